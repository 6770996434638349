/* Stand-in for Eclipse CDT's IAdditionalInput (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IAdditionalInput {
	int KIND_ADDITIONAL_INPUT = 2;
	int KIND_ADDITIONAL_DEPENDENCY = 3;
	int KIND_ADDITIONAL_INPUT_DEPENDENCY = 4;

	String[] getPaths();

	int getKind();

	void setKind(int kind);
}
