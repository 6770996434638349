/* Stand-in for Eclipse CDT's IBuildMacro (org.eclipse.cdt.managedbuilder.macros): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.macros;

import org.eclipse.cdt.core.cdtvariables.ICdtVariable;

public interface IBuildMacro extends ICdtVariable {
	int getMacroValueType();

	@Override
	String getStringValue() throws BuildMacroException;

	@Override
	String[] getStringListValue() throws BuildMacroException;
}
