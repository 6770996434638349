/* Stand-in for Eclipse CDT's EclipseVariablesVariableSupplier (org.eclipse.cdt.internal.core.cdtvariables): the value and dynamic
 * variables of org.eclipse.core.variables (e.g. ${workspace_loc:/p}) as text variables. */
package org.eclipse.cdt.internal.core.cdtvariables;

import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.utils.cdtvariables.ICdtVariableSupplier;
import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.IValueVariable;
import org.eclipse.core.variables.VariablesPlugin;

public class EclipseVariablesVariableSupplier implements ICdtVariableSupplier {
	static final EclipseVariablesVariableSupplier INSTANCE = new EclipseVariablesVariableSupplier();

	@Override
	public ICdtVariable getVariable(String macroName, IVariableContextInfo context) {
		IStringVariableManager manager = VariablesPlugin.getDefault().getStringVariableManager();
		int colon = macroName.indexOf(':');
		String name = colon == -1 ? macroName : macroName.substring(0, colon);
		String argument = colon == -1 ? null : macroName.substring(colon + 1);
		try {
			IDynamicVariable dynamic = manager.getDynamicVariable(name);
			if (dynamic != null) {
				String dynamicValue = dynamic.getValue(argument); // null is an empty value, as in the platform's substitution
				return new CdtVariable(macroName, ICdtVariable.VALUE_TEXT, dynamicValue != null ? dynamicValue : ""); //$NON-NLS-1$
			}
		} catch (CoreException e) {
			return null;
		}
		IValueVariable value = manager.getValueVariable(name);
		return value != null && argument == null ? new CdtVariable(macroName, ICdtVariable.VALUE_TEXT, value.getValue()) : null;
	}

	@Override
	public ICdtVariable[] getVariables(IVariableContextInfo context) {
		IValueVariable[] values = VariablesPlugin.getDefault().getStringVariableManager().getValueVariables();
		ICdtVariable[] variables = new ICdtVariable[values.length];
		for (int i = 0; i < values.length; i++)
			variables[i] = new CdtVariable(values[i].getName(), ICdtVariable.VALUE_TEXT, values[i].getValue());
		return variables;
	}
}
