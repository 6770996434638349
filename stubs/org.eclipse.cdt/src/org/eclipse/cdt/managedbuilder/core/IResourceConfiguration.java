/* Stand-in for Eclipse CDT's IResourceConfiguration (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IResourceConfiguration extends IResourceInfo {
	int KIND_DISABLE_RCBS_TOOL = 1;
	int KIND_APPLY_RCBS_TOOL_AS_OVERRIDE = 2;
	int KIND_APPLY_RCBS_TOOL_AFTER = 3;
	int KIND_APPLY_RCBS_TOOL_BEFORE = 4;

	String getResourcePath();

	int getRcbsApplicability();

	ITool[] getToolsToInvoke();
}
