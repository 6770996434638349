/* Stand-in for Eclipse CDT's IConfiguration (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public interface IConfiguration extends IBuildObject {
	void setName(String name);

	IConfiguration getParent();

	IResource getOwner();

	IManagedProject getManagedProject();

	IToolChain getToolChain();

	IToolChain createToolChain(IToolChain superClass, String id, String name, boolean isExtensionElement);

	IBuilder getBuilder();

	IBuilder getEditableBuilder();

	ITool[] getTools();

	ITool getTool(String id);

	ITool[] getToolsBySuperClassId(String id);

	ITool getTargetTool();

	boolean buildsFileType(String extension);

	String getArtifactName();

	void setArtifactName(String name);

	String getArtifactExtension();

	void setArtifactExtension(String extension);

	String getCleanCommand();

	String getPrebuildStep();

	void setPrebuildStep(String step);

	String getPostbuildStep();

	void setPostbuildStep(String step);

	IFolderInfo getRootFolderInfo();

	IResourceInfo[] getResourceInfos();

	IResourceInfo getResourceInfo(IPath path, boolean exactPath);

	IResourceConfiguration[] getResourceConfigurations();

	IResourceConfiguration getResourceConfiguration(String path);

	IFileInfo createFileInfo(IPath path);

	IFolderInfo createFolderInfo(IPath path);

	void removeResourceInfo(IPath path);

	ICSourceEntry[] getSourceEntries();

	void setSourceEntries(ICSourceEntry[] entries);

	boolean isManagedBuildOn();

	void setManagedBuildOn(boolean on) throws BuildException;

	CConfigurationData getConfigurationData();

	boolean needsRebuild();

	boolean needsFullRebuild();

	void setRebuildState(boolean rebuild);

	void setDirty(boolean isDirty);
}
