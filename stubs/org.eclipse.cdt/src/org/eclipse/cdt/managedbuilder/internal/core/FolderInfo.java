/* Stand-in for Eclipse CDT's FolderInfo (org.eclipse.cdt.managedbuilder.internal.core): the settings of a folder of a configuration, held by its tool-chain. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.runtime.IPath;

public class FolderInfo extends BuildObject implements IFolderInfo {
	private final IConfiguration parent;
	private final IPath path;
	private IToolChain toolChain;

	public FolderInfo(IConfiguration parent, IPath path, String id, String name) {
		this.parent = parent;
		this.path = path;
		init(id, name, false);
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
		return getTools();
	}

	@Override
	public boolean isExcluded() {
		return parent.getSourceEntries() != null && CDataUtil.isExcluded(path, parent.getSourceEntries());
	}
}
