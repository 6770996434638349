/* Stand-in for Eclipse CDT's BuildMacroProvider (org.eclipse.cdt.managedbuilder.internal.macros): resolves build macros through the suppliers of a macro context. */
package org.eclipse.cdt.managedbuilder.internal.macros;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.utils.cdtvariables.CdtVariableResolver;
import org.eclipse.cdt.utils.cdtvariables.ICdtVariableSupplier;
import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;
import org.eclipse.cdt.utils.cdtvariables.SupplierBasedCdtVariableSubstitutor;

public class BuildMacroProvider implements IBuildMacroProvider {
	private static final BuildMacroProvider DEFAULT = new BuildMacroProvider();

	public static BuildMacroProvider getDefault() {
		return DEFAULT;
	}

	/* the suppliers of the context, chained to those of the wider contexts */
	public IVariableContextInfo getMacroContextInfo(int contextType, Object contextData) {
		throw new UnsupportedOperationException("not yet: build macro contexts"); //$NON-NLS-1$
	}

	@Override
	public IBuildMacro getMacro(String macroName, int contextType, Object contextData, boolean includeParentContexts) {
		for (IVariableContextInfo info = getMacroContextInfo(contextType, contextData); info != null; info = includeParentContexts ? info.getNext() : null)
			for (ICdtVariableSupplier supplier : info.getSuppliers()) {
				ICdtVariable macro = supplier.getVariable(macroName, info);
				if (macro instanceof IBuildMacro)
					return (IBuildMacro) macro;
			}
		return null;
	}

	@Override
	public String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, int contextType,
			Object contextData) throws BuildMacroException {
		try {
			return CdtVariableResolver.resolveToString(value, new SupplierBasedCdtVariableSubstitutor(
					getMacroContextInfo(contextType, contextData), nonexistentMacrosValue, listDelimiter));
		} catch (CdtVariableException e) {
			throw new BuildMacroException(e);
		}
	}

	@Override
	public String[] resolveStringListValues(String[] value, String nonexistentMacrosValue, String listDelimiter,
			int contextType, Object contextData) throws BuildMacroException {
		try {
			return CdtVariableResolver.resolveStringListValues(value, new SupplierBasedCdtVariableSubstitutor(
					getMacroContextInfo(contextType, contextData), nonexistentMacrosValue, listDelimiter), false);
		} catch (CdtVariableException e) {
			throw new BuildMacroException(e);
		}
	}

	@Override
	public String resolveValueToMakefileFormat(String value, String nonexistentMacrosValue, String listDelimiter,
			int contextType, Object contextData) throws BuildMacroException {
		try {
			return CdtVariableResolver.resolveToString(value,
					new BuildfileMacroSubstitutor(contextType, contextData, nonexistentMacrosValue, listDelimiter));
		} catch (CdtVariableException e) {
			throw new BuildMacroException(e);
		}
	}

	@Override
	public String[] resolveStringListValuesToMakefileFormat(String[] value, String nonexistentMacrosValue,
			String listDelimiter, int contextType, Object contextData) throws BuildMacroException {
		try {
			return CdtVariableResolver.resolveStringListValues(value,
					new BuildfileMacroSubstitutor(contextType, contextData, nonexistentMacrosValue, listDelimiter), false);
		} catch (CdtVariableException e) {
			throw new BuildMacroException(e);
		}
	}
}
