/* Stand-in for Eclipse CDT's IFileInfo (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IFileInfo extends IResourceConfiguration {
	void setRcbsApplicability(int applicability);

	ITool createTool(ITool superClass, String id, String name, boolean isExtensionElement);
}
