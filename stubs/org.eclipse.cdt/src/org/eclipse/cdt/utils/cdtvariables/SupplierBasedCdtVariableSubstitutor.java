/* Stand-in for Eclipse CDT's SupplierBasedCdtVariableSubstitutor (org.eclipse.cdt.utils.cdtvariables): resolves names through the suppliers of a context chain. */
package org.eclipse.cdt.utils.cdtvariables;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.CdtVariableStatus;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;

public class SupplierBasedCdtVariableSubstitutor implements IVariableSubstitutor {
	private final IVariableContextInfo fContextInfo;
	private final String fInexistentMacroValue;
	private final String fListDelimiter;
	private final Deque<String> fResolving = new ArrayDeque<String>();

	public SupplierBasedCdtVariableSubstitutor(IVariableContextInfo contextInfo, String inexistentMacroValue,
			String listDelimiter) {
		fContextInfo = contextInfo;
		fInexistentMacroValue = inexistentMacroValue;
		fListDelimiter = listDelimiter;
	}

	private ICdtVariable findVariable(String macroName) {
		for (IVariableContextInfo info = fContextInfo; info != null; info = info.getNext()) {
			for (ICdtVariableSupplier supplier : info.getSuppliers()) {
				ICdtVariable variable = supplier.getVariable(macroName, info);
				if (variable != null)
					return variable;
			}
		}
		return null;
	}

	@Override
	public String resolveToString(String macroName) throws CdtVariableException {
		ICdtVariable variable = findVariable(macroName);
		if (variable == null) {
			if (fInexistentMacroValue != null)
				return fInexistentMacroValue;
			throw new CdtVariableException(CdtVariableStatus.TYPE_MACRO_UNDEFINED, null, null, macroName);
		}
		if (CdtVariableResolver.isStringListVariable(variable.getValueType())) {
			if (fListDelimiter == null)
				throw new CdtVariableException(CdtVariableStatus.TYPE_MACRO_NOT_STRING, macroName, null, macroName);
			return String.join(fListDelimiter, resolveToStringList(macroName));
		}
		enter(macroName);
		try {
			return CdtVariableResolver.resolveToString(variable.getStringValue(), this);
		} finally {
			fResolving.pop();
		}
	}

	@Override
	public String[] resolveToStringList(String macroName) throws CdtVariableException {
		ICdtVariable variable = findVariable(macroName);
		if (variable == null || !CdtVariableResolver.isStringListVariable(variable.getValueType()))
			return new String[] { resolveToString(macroName) };
		enter(macroName);
		try {
			String[] values = variable.getStringListValue();
			return values == null ? new String[0] : CdtVariableResolver.resolveStringListValues(values, this, false);
		} finally {
			fResolving.pop();
		}
	}

	private void enter(String macroName) throws CdtVariableException {
		if (fResolving.contains(macroName))
			throw new CdtVariableException(CdtVariableStatus.TYPE_MACROS_REFERENCE_EACHOTHER, fResolving.peek(), null,
					macroName);
		fResolving.push(macroName);
	}
}
