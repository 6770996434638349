/* Stand-in for Eclipse CDT's FileInfo (org.eclipse.cdt.managedbuilder.internal.core): the settings of a file of a configuration, its tools and custom build step. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Element;

public class FileInfo extends BuildObject implements IFileInfo {
	private final IConfiguration parent;
	private final IPath path;
	private int rcbsApplicability = KIND_DISABLE_RCBS_TOOL;
	private final List<ITool> tools = new ArrayList<>();

	public FileInfo(IConfiguration parent, IPath path, String id, String name) {
		this.parent = parent;
		this.path = path;
		init(id, name, false);
	}

	/* a file info read from the .cproject */
	FileInfo(IConfiguration parent, IManagedConfigElement element) {
		this.parent = parent;
		load(element);
		path = new Path(element.getAttribute("path")); //$NON-NLS-1$
		rcbsApplicability = Integer.parseInt(element.getAttribute("rcbsApplicability")); //$NON-NLS-1$
		for (IManagedConfigElement child : element.getChildren("tool")) //$NON-NLS-1$
			tools.add(new Tool(this, child, null));
	}

	void serialize(Element parentElement) {
		Element element = serialize(parentElement, "fileInfo", null); //$NON-NLS-1$
		set(element, "path", path); //$NON-NLS-1$
		set(element, "rcbsApplicability", rcbsApplicability); //$NON-NLS-1$
		for (ITool tool : tools)
			((Tool) tool).serialize(element);
	}

	@Override
	public IConfiguration getParent() {
		return parent;
	}

	@Override
	public IPath getPath() {
		return path;
	}

	@Override
	public String getResourcePath() {
		return parent.getOwner().getFullPath().append(path).toString();
	}

	@Override
	public boolean isExcluded() {
		return parent.getSourceEntries() != null && CDataUtil.isExcluded(path, parent.getSourceEntries());
	}

	@Override
	public ITool[] getTools() {
		return tools.toArray(new ITool[0]);
	}

	@Override
	public ITool createTool(ITool superClass, String toolId, String toolName, boolean isExtensionElement) {
		Tool tool = new Tool(this, superClass, toolId, toolName, isExtensionElement);
		tools.add(tool);
		return tool;
	}

	@Override
	public int getRcbsApplicability() {
		return rcbsApplicability;
	}

	@Override
	public void setRcbsApplicability(int applicability) {
		rcbsApplicability = applicability;
	}

	/* the tools that build the file: its custom build step tools, its other tools, or both, as the applicability says */
	@Override
	public ITool[] getToolsToInvoke() {
		List<ITool> rcbsTools = new ArrayList<>();
		List<ITool> otherTools = new ArrayList<>();
		for (ITool tool : tools)
			(tool.getCustomBuildStep() ? rcbsTools : otherTools).add(tool);
		List<ITool> result = new ArrayList<>();
		switch (rcbsApplicability) {
		case KIND_APPLY_RCBS_TOOL_AS_OVERRIDE:
			result.addAll(rcbsTools.isEmpty() ? otherTools : rcbsTools);
			break;
		case KIND_APPLY_RCBS_TOOL_AFTER:
			result.addAll(otherTools);
			result.addAll(rcbsTools);
			break;
		case KIND_APPLY_RCBS_TOOL_BEFORE:
			result.addAll(rcbsTools);
			result.addAll(otherTools);
			break;
		default:
			result.addAll(otherTools);
		}
		return result.toArray(new ITool[0]);
	}
}
