/* Stand-in for Eclipse CDT's IConfigurationBuildMacroSupplier (org.eclipse.cdt.managedbuilder.macros): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.macros;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public interface IConfigurationBuildMacroSupplier {
	IBuildMacro getMacro(String macroName, IConfiguration configuration, IBuildMacroProvider provider);

	IBuildMacro[] getMacros(IConfiguration configuration, IBuildMacroProvider provider);
}
