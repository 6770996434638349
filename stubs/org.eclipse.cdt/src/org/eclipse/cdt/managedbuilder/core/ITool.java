/* Stand-in for Eclipse CDT's ITool (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyGeneratorType;
import org.eclipse.core.runtime.IPath;

public interface ITool extends IHoldsOptions {
	IBuildObject getParent();

	IResourceInfo getParentResourceInfo();

	ITool getSuperClass();

	boolean isExtensionElement();

	IInputType[] getInputTypes();

	IOutputType[] getOutputTypes();

	IOutputType getPrimaryOutputType();

	IInputType createInputType(IInputType superClass, String id, String name, boolean isExtensionElement);

	IOutputType createOutputType(IOutputType superClass, String id, String name, boolean isExtensionElement);

	boolean buildsFileType(String extension);

	IManagedDependencyGeneratorType getDependencyGeneratorForExtension(String sourceExt);

	String getOutputExtension(String inputExtension);

	String getOutputFlag();

	String getOutputPrefix();

	void setOutputPrefix(String prefix);

	void setOutputPrefixForPrimaryOutput(String prefix);

	String getToolCommand();

	boolean setToolCommand(String command);

	String getCommandLinePattern();

	void setCommandLinePattern(String pattern);

	IManagedCommandLineGenerator getCommandLineGenerator();

	String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation) throws BuildException;

	boolean getCustomBuildStep();

	void setCustomBuildStep(boolean customBuildStep);

	boolean needsRebuild();

	void setRebuildState(boolean rebuild);
}
