/* Stand-in for Eclipse CDT's Configuration (org.eclipse.cdt.managedbuilder.internal.core): a build configuration of a managed project,
 * kept in the project's .cproject. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.dataprovider.BuildConfigurationData;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.w3c.dom.Element;

public class Configuration extends BuildObject implements IConfiguration {
	private IConfiguration parent;
	private IManagedProject managedProject;
	/* the resource infos by absolute project-relative path; the root folder info (path "/") holds the tool-chain */
	private final Map<IPath, IResourceInfo> resourceInfos = new LinkedHashMap<>();
	private String artifactName;
	private String artifactExtension;
	private String cleanCommand;
	private String prebuildStep;
	private String postbuildStep;
	private ICSourceEntry[] sourceEntries;
	private boolean rebuildState;
	private boolean dirty;
	private BuildConfigurationData configurationData;

	/* a configuration of a project type, with its tool-chain */
	public Configuration(ProjectType projectType, IManagedConfigElement element, String managedBuildRevision) {
		load(element);
		artifactName = element.getAttribute("artifactName"); //$NON-NLS-1$
		artifactExtension = element.getAttribute("artifactExtension"); //$NON-NLS-1$
		cleanCommand = element.getAttribute("cleanCommand"); //$NON-NLS-1$
		prebuildStep = element.getAttribute("prebuildStep"); //$NON-NLS-1$
		postbuildStep = element.getAttribute("postbuildStep"); //$NON-NLS-1$
		for (IManagedConfigElement child : element.getChildren("toolChain")) { //$NON-NLS-1$
			FolderInfo root = new FolderInfo(this, Path.ROOT, ManagedBuildManager.calculateChildId(id, null), "/"); //$NON-NLS-1$
			root.setToolChain(new ToolChain(root, child, managedBuildRevision));
			resourceInfos.put(Path.ROOT, root);
		}
	}

	/* a configuration of a project read from its .cproject */
	private Configuration(ManagedProject managedProject, IManagedConfigElement element) {
		this.managedProject = managedProject;
		load(element);
		artifactName = element.getAttribute("artifactName"); //$NON-NLS-1$
		artifactExtension = element.getAttribute("artifactExtension"); //$NON-NLS-1$
		cleanCommand = element.getAttribute("cleanCommand"); //$NON-NLS-1$
		prebuildStep = element.getAttribute("prebuildStep"); //$NON-NLS-1$
		postbuildStep = element.getAttribute("postbuildStep"); //$NON-NLS-1$
		String parentId = element.getAttribute("parent"); //$NON-NLS-1$
		if (parentId != null && managedProject.getProjectType() != null)
			for (IConfiguration c : managedProject.getProjectType().getConfigurations())
				if (c.getId().equals(parentId))
					parent = c;
		if (parentId != null && parent == null)
			parent = managedProject.getConfiguration(parentId);
		for (IManagedConfigElement child : element.getChildren("folderInfo")) { //$NON-NLS-1$
			FolderInfo info = new FolderInfo(this, child);
			resourceInfos.put(info.getPath(), info);
		}
		for (IManagedConfigElement child : element.getChildren("fileInfo")) { //$NON-NLS-1$
			FileInfo info = new FileInfo(this, child);
			resourceInfos.put(info.getPath(), info);
		}
		for (IManagedConfigElement entries : element.getChildren("sourceEntries")) { //$NON-NLS-1$
			List<ICSourceEntry> list = new ArrayList<>();
			for (IManagedConfigElement entry : entries.getChildren("entry")) //$NON-NLS-1$
				list.add(new CSourceEntry(new Path(entry.getAttribute("path")), //$NON-NLS-1$
						Arrays.stream(entry.getChildren("exclusion")).map(e -> new Path(e.getAttribute("path"))) //$NON-NLS-1$ //$NON-NLS-2$
								.toArray(IPath[]::new),
						Integer.parseInt(entry.getAttribute("flags")))); //$NON-NLS-1$
			sourceEntries = list.toArray(new ICSourceEntry[0]);
		}
		try {
			rebuildState = getOwner().getPersistentProperty(rebuildStateName()) != null;
		} catch (CoreException e) {
			// a project that is not open has no rebuild state
		}
	}

	/* reads a configuration of the project; the super-classes of its objects are found among the objects read before them, else
	 * among the extension objects */
	public static Configuration read(ManagedProject managedProject, IManagedConfigElement element) {
		projectObjects.set(new HashMap<>());
		try {
			Configuration configuration = new Configuration(managedProject, element);
			for (IResourceInfo info : configuration.getResourceInfos()) {
				if (info instanceof FolderInfo)
					((ToolChain) ((FolderInfo) info).getToolChain()).resolveReferences();
				else
					for (ITool tool : info.getTools())
						((Tool) tool).resolveReferences();
			}
			return configuration;
		} finally {
			projectObjects.remove();
		}
	}

	public void serialize(Element parentElement) {
		Element element = serialize(parentElement, "configuration", null); //$NON-NLS-1$
		set(element, "parent", parent != null ? parent.getId() : null); //$NON-NLS-1$
		set(element, "artifactName", artifactName); //$NON-NLS-1$
		set(element, "artifactExtension", artifactExtension); //$NON-NLS-1$
		set(element, "cleanCommand", cleanCommand); //$NON-NLS-1$
		set(element, "prebuildStep", prebuildStep); //$NON-NLS-1$
		set(element, "postbuildStep", postbuildStep); //$NON-NLS-1$
		for (IResourceInfo info : resourceInfos.values()) {
			if (info instanceof FolderInfo)
				((FolderInfo) info).serialize(element);
			else
				((FileInfo) info).serialize(element);
		}
		if (sourceEntries != null) {
			Element entries = child(element, "sourceEntries"); //$NON-NLS-1$
			for (ICSourceEntry entry : sourceEntries) {
				Element e = child(entries, "entry"); //$NON-NLS-1$
				set(e, "path", entry.getFullPath()); //$NON-NLS-1$
				set(e, "flags", entry.getFlags()); //$NON-NLS-1$
				for (IPath pattern : entry.getExclusionPatterns())
					set(child(e, "exclusion"), "path", pattern); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/* a configuration of a project, its tool-chain, tools and resource infos children of those of the base configuration */
	public Configuration(ManagedProject managedProject, Configuration base, String id, String name) {
		this.managedProject = managedProject;
		this.parent = base;
		init(id, name, false);
		artifactName = base.artifactName;
		artifactExtension = base.artifactExtension;
		cleanCommand = base.cleanCommand;
		prebuildStep = base.prebuildStep;
		postbuildStep = base.postbuildStep;
		sourceEntries = base.sourceEntries;
		for (IResourceInfo baseInfo : base.getResourceInfos()) {
			IPath path = baseInfo.getPath();
			if (baseInfo instanceof IFolderInfo) {
				IToolChain baseToolChain = ((IFolderInfo) baseInfo).getToolChain();
				FolderInfo info = new FolderInfo(this, path, ManagedBuildManager.calculateChildId(id, null), baseInfo.getName());
				info.setToolChain(createChild(baseToolChain, info));
				resourceInfos.put(path, info);
			} else {
				FileInfo info = new FileInfo(this, path, ManagedBuildManager.calculateChildId(id, null), baseInfo.getName());
				info.setRcbsApplicability(((IFileInfo) baseInfo).getRcbsApplicability());
				for (ITool tool : baseInfo.getTools())
					info.createTool(tool, ManagedBuildManager.calculateChildId(tool.getId(), null), tool.getName(), false);
				resourceInfos.put(path, info);
			}
		}
	}

	/* a child of the tool-chain with a child of each of its tools */
	private static ToolChain createChild(IToolChain superClass, FolderInfo info) {
		ToolChain toolChain = new ToolChain(info, superClass, ManagedBuildManager.calculateChildId(superClass.getId(), null),
				superClass.getName(), false);
		for (ITool tool : superClass.getTools())
			toolChain.createTool(tool, ManagedBuildManager.calculateChildId(tool.getId(), null), tool.getName(), false);
		return toolChain;
	}

	@Override
	public CConfigurationData getConfigurationData() {
		if (configurationData == null)
			configurationData = new BuildConfigurationData(this);
		return configurationData;
	}

	@Override
	public IConfiguration getParent() {
		return parent;
	}

	@Override
	public IResource getOwner() {
		return managedProject != null ? managedProject.getOwner() : null;
	}

	@Override
	public IManagedProject getManagedProject() {
		return managedProject;
	}

	@Override
	public IToolChain getToolChain() {
		IFolderInfo root = getRootFolderInfo();
		return root != null ? root.getToolChain() : null;
	}

	@Override
	public IToolChain createToolChain(IToolChain superClass, String toolChainId, String toolChainName,
			boolean isExtensionElement) {
		FolderInfo root = new FolderInfo(this, Path.ROOT, ManagedBuildManager.calculateChildId(id, null), "/"); //$NON-NLS-1$
		ToolChain toolChain = new ToolChain(root, superClass, toolChainId, toolChainName, isExtensionElement);
		root.setToolChain(toolChain);
		resourceInfos.put(Path.ROOT, root);
		return toolChain;
	}

	@Override
	public IBuilder getBuilder() {
		return ((ToolChain) getToolChain()).getBuilder();
	}

	@Override
	public IBuilder getEditableBuilder() {
		return ((ToolChain) getToolChain()).getEditableBuilder();
	}

	@Override
	public ITool[] getTools() {
		return getToolChain().getTools();
	}

	@Override
	public ITool getTool(String toolId) {
		return getToolChain().getTool(toolId);
	}

	@Override
	public ITool[] getToolsBySuperClassId(String toolId) {
		return getToolChain().getToolsBySuperClassId(toolId);
	}

	@Override
	public ITool getTargetTool() {
		String ids = getToolChain().getTargetToolIds();
		if (ids == null)
			return null;
		List<String> idList = Arrays.asList(ids.split(";")); //$NON-NLS-1$
		for (ITool tool : getTools())
			for (ITool t = tool; t != null; t = t.getSuperClass())
				if (idList.contains(t.getId()))
					return tool;
		return null;
	}

	@Override
	public boolean buildsFileType(String extension) {
		for (ITool tool : getTools())
			if (tool.buildsFileType(extension))
				return true;
		return false;
	}

	@Override
	public String getArtifactName() {
		return artifactName;
	}

	@Override
	public void setArtifactName(String name) {
		artifactName = name;
	}

	@Override
	public String getArtifactExtension() {
		return artifactExtension;
	}

	@Override
	public void setArtifactExtension(String extension) {
		artifactExtension = extension;
	}

	@Override
	public String getCleanCommand() {
		// When the clean command is unset, CDT falls back to the parent's command and then to a
		// default for the platform. This stub gives null and never asks the parent.
		return cleanCommand;
	}

	@Override
	public String getPrebuildStep() {
		// When no pre-build step is set, CDT asks the parent configuration and gives an empty
		// string only when there is no parent. This stub ignores the parent and gives an empty
		// string at once.
		return prebuildStep == null ? "" : prebuildStep; // as CDT: empty when not set
	}

	@Override
	public void setPrebuildStep(String step) {
		prebuildStep = step;
	}

	@Override
	public String getPostbuildStep() {
		// The same holds here as for the pre-build step: CDT falls back to the parent's post-build
		// step, while this stub gives an empty string whenever none is set.
		return postbuildStep == null ? "" : postbuildStep; // as CDT: empty when not set
	}

	@Override
	public void setPostbuildStep(String step) {
		postbuildStep = step;
	}

	@Override
	public IFolderInfo getRootFolderInfo() {
		return (IFolderInfo) resourceInfos.get(Path.ROOT);
	}

	@Override
	public IResourceInfo[] getResourceInfos() {
		return resourceInfos.values().toArray(new IResourceInfo[0]);
	}

	@Override
	public IResourceInfo getResourceInfo(IPath path, boolean exactPath) {
		IPath p = path.makeAbsolute();
		IResourceInfo info = resourceInfos.get(p);
		while (info == null && !exactPath && p.segmentCount() > 0) {
			p = p.removeLastSegments(1);
			info = resourceInfos.get(p);
		}
		return info;
	}

	@Override
	public IResourceConfiguration[] getResourceConfigurations() {
		return resourceInfos.values().stream().filter(IResourceConfiguration.class::isInstance)
				.toArray(IResourceConfiguration[]::new);
	}

	@Override
	public IResourceConfiguration getResourceConfiguration(String resourcePath) {
		for (IResourceConfiguration rc : getResourceConfigurations())
			if (rc.getResourcePath().equals(resourcePath))
				return rc;
		return null;
	}

	/* a file info holding a child of each tool of the enclosing folder that builds the file */
	@Override
	public IFileInfo createFileInfo(IPath path) {
		IPath p = path.makeAbsolute();
		FileInfo info = new FileInfo(this, p, ManagedBuildManager.calculateChildId(id, null), p.lastSegment());
		IResourceInfo folder = getResourceInfo(p.removeLastSegments(1), false);
		for (ITool tool : folder.getTools())
			if (tool.buildsFileType(p.getFileExtension()))
				info.createTool(tool, ManagedBuildManager.calculateChildId(tool.getId(), null), tool.getName(), false);
		resourceInfos.put(p, info);
		return info;
	}

	/* a folder info holding a child of the tool-chain of the enclosing folder, with a child of each of its tools */
	@Override
	public IFolderInfo createFolderInfo(IPath path) {
		IPath p = path.makeAbsolute();
		FolderInfo info = new FolderInfo(this, p, ManagedBuildManager.calculateChildId(id, null), p.lastSegment());
		info.setToolChain(createChild(((IFolderInfo) getResourceInfo(p.removeLastSegments(1), false)).getToolChain(), info));
		resourceInfos.put(p, info);
		return info;
	}

	@Override
	public void removeResourceInfo(IPath path) {
		if (path.makeAbsolute().segmentCount() > 0)
			resourceInfos.remove(path.makeAbsolute());
	}

	/* until set, one entry: the whole project */
	@Override
	public ICSourceEntry[] getSourceEntries() {
		return sourceEntries != null ? sourceEntries : new ICSourceEntry[] { new CSourceEntry(Path.EMPTY, null, 0) };
	}

	@Override
	public void setSourceEntries(ICSourceEntry[] entries) {
		setSourceEntries(entries, true);
	}

	public void setSourceEntries(ICSourceEntry[] entries, boolean setRebuildState) {
		sourceEntries = entries;
		if (setRebuildState)
			setRebuildState(true);
	}

	@Override
	public boolean isManagedBuildOn() {
		return getBuilder().isManagedBuildOn();
	}

	@Override
	public void setManagedBuildOn(boolean on) throws BuildException {
		((Builder) getEditableBuilder()).setManagedBuildOn(on);
	}

	@Override
	public boolean needsRebuild() {
		if (rebuildState)
			return true;
		for (ITool tool : getTools())
			if (tool.needsRebuild())
				return true;
		return false;
	}

	@Override
	public boolean needsFullRebuild() {
		return rebuildState;
	}

	/* as CDT's PropertyManager keeps it, the rebuild state lasts until the next build, in later runs too: a persistent property of
	 * the project */
	private QualifiedName rebuildStateName() {
		return new QualifiedName("org.eclipse.cdt.managedbuilder.core", "rebuildState." + id); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void setRebuildState(boolean rebuild) {
		try {
			if (rebuild != rebuildState && getOwner() != null)
				getOwner().setPersistentProperty(rebuildStateName(), rebuild ? Boolean.TRUE.toString() : null);
		} catch (CoreException e) {
			ILog.of(Configuration.class).log(e.getStatus());
		}
		rebuildState = rebuild;
		if (!rebuild)
			for (ITool tool : getTools())
				tool.setRebuildState(false);
	}

	@Override
	public void setDirty(boolean isDirty) {
		// Only this method changes the flag here. In CDT, setters mark the configuration dirty
		// when a value changes, clearing the flag also clears it on the resource infos, and
		// isDirty also reports dirty children. This stub keeps one plain flag.
		dirty = isDirty;
	}

	public boolean isDirty() {
		return dirty;
	}
}
