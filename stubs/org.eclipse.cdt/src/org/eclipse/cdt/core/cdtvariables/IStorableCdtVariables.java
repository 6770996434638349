/* Stand-in for Eclipse CDT's IStorableCdtVariables (org.eclipse.cdt.core.cdtvariables): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.core.cdtvariables;

public interface IStorableCdtVariables {
	ICdtVariable createMacro(String name, int type, String value);

	ICdtVariable createMacro(String name, int type, String[] value);

	ICdtVariable deleteMacro(String name);

	ICdtVariable getMacro(String name);

	ICdtVariable[] getMacros();
}
