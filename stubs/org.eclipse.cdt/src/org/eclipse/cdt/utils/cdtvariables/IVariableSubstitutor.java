/* Stand-in for Eclipse CDT's IVariableSubstitutor (org.eclipse.cdt.utils.cdtvariables): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.utils.cdtvariables;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;

public interface IVariableSubstitutor {
	String resolveToString(String macroName) throws CdtVariableException;

	String[] resolveToStringList(String macroName) throws CdtVariableException;
}
