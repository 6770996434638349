/* Stand-in for Eclipse CDT's IFolderInfo (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IFolderInfo extends IResourceInfo {
	IToolChain getToolChain();

	ITool[] getFilteredTools();
}
