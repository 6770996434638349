/* Stand-in for Eclipse CDT's StorableCdtVariables (org.eclipse.cdt.internal.core.cdtvariables): a named set of user variables. */
package org.eclipse.cdt.internal.core.cdtvariables;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IStorableCdtVariables;

public class StorableCdtVariables implements IStorableCdtVariables {
	private final Map<String, ICdtVariable> fMacros = new LinkedHashMap<String, ICdtVariable>();

	public StorableCdtVariables() {
	}

	public StorableCdtVariables(StorableCdtVariables base) {
		fMacros.putAll(base.fMacros);
	}

	@Override
	public ICdtVariable createMacro(String name, int type, String value) {
		// This stub checks neither the name nor the type and stores any entry, while CDT trims the
		// name and returns null for a null or blank name or for a list type.
		ICdtVariable macro = new CdtVariable(name, type, value);
		fMacros.put(name, macro);
		return macro;
	}

	@Override
	public ICdtVariable createMacro(String name, int type, String[] value) {
		ICdtVariable macro = new CdtVariable(name, type, value == null ? null : value.clone());
		fMacros.put(name, macro);
		return macro;
	}

	@Override
	public ICdtVariable deleteMacro(String name) {
		return fMacros.remove(name);
	}

	@Override
	public ICdtVariable getMacro(String name) {
		return fMacros.get(name);
	}

	@Override
	public ICdtVariable[] getMacros() {
		return fMacros.values().toArray(new ICdtVariable[fMacros.size()]);
	}
}
