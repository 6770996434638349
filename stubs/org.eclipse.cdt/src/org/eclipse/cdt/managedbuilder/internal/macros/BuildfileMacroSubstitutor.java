/* Stand-in for Eclipse CDT's BuildfileMacroSubstitutor (org.eclipse.cdt.managedbuilder.internal.macros): resolves build macros of a context for the makefile. */
package org.eclipse.cdt.managedbuilder.internal.macros;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.utils.cdtvariables.SupplierBasedCdtVariableSubstitutor;

public class BuildfileMacroSubstitutor extends SupplierBasedCdtVariableSubstitutor {
	public BuildfileMacroSubstitutor(IConfiguration cfg, String inexistentMacroValue, String listDelimiter) {
		this(IBuildMacroProvider.CONTEXT_CONFIGURATION, cfg, inexistentMacroValue, listDelimiter);
	}

	public BuildfileMacroSubstitutor(int contextType, Object contextData, String inexistentMacroValue,
			String listDelimiter) {
		// Unlike CDT's, which can keep some macros as make references, this stub resolves every
		// macro like the plain substitutor.
		super(BuildMacroProvider.getDefault().getMacroContextInfo(contextType, contextData), inexistentMacroValue,
				listDelimiter);
	}
}
