/* Stand-in for Eclipse CDT's IToolChain (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain extends IHoldsOptions {
	IConfiguration getParent();

	ITool[] getTools();

	ITool getTool(String id);

	ITool createTool(ITool superClass, String id, String name, boolean isExtensionElement);

	ITool[] getToolsBySuperClassId(String id);

	String getTargetToolIds();

	void setTargetToolIds(String ids);

	IOutputType[] getSecondaryOutputs();

	void setSecondaryOutputs(String ids);
}
