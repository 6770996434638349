/* Stand-in for Eclipse CDT's FolderInfo (org.eclipse.cdt.managedbuilder.internal.core): the settings of a folder of a configuration, held by its tool-chain. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Element;

public class FolderInfo extends BuildObject implements IFolderInfo {
	private final IConfiguration parent;
	private final IPath path;
	private IToolChain toolChain;

	public FolderInfo(IConfiguration parent, IPath path, String id, String name) {
		this.parent = parent;
		this.path = path;
		init(id, name, false);
	}

	/* a folder info read from the .cproject */
	FolderInfo(IConfiguration parent, IManagedConfigElement element) {
		this.parent = parent;
		load(element);
		path = new Path(element.getAttribute("path")); //$NON-NLS-1$
		for (IManagedConfigElement child : element.getChildren("toolChain")) //$NON-NLS-1$
			toolChain = new ToolChain(this, child, null);
	}

	void serialize(Element parentElement) {
		Element element = serialize(parentElement, "folderInfo", null); //$NON-NLS-1$
		set(element, "path", path); //$NON-NLS-1$
		((ToolChain) toolChain).serialize(element);
	}

	void setToolChain(IToolChain toolChain) {
		this.toolChain = toolChain;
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
	public IToolChain getToolChain() {
		return toolChain;
	}

	@Override
	public ITool[] getTools() {
		return toolChain != null ? toolChain.getTools() : new ITool[0];
	}

	@Override
	public ITool[] getFilteredTools() {
		// CDT filters these tools, dropping those that do not suit the project, such as by its
		// natures. This stub gives every tool of the tool-chain.
		return getTools();
	}

	@Override
	public boolean isExcluded() {
		return parent.getSourceEntries() != null && CDataUtil.isExcluded(path, parent.getSourceEntries());
	}
}
