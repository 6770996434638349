/* Stand-in for Eclipse CDT's IInputType (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IInputType extends IBuildObject {
	IAdditionalInput[] getAdditionalInputs();

	IAdditionalInput createAdditionalInput(String paths);

	String getBuildVariable();

	boolean getMultipleOfType();

	void setMultipleOfType(boolean multiple);

	boolean isSourceExtension(ITool tool, String ext);
}
