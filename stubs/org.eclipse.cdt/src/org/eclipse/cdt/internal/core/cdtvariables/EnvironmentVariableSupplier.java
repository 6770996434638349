/* Stand-in for Eclipse CDT's EnvironmentVariableSupplier (org.eclipse.cdt.internal.core.cdtvariables): environment variables as text variables. */
package org.eclipse.cdt.internal.core.cdtvariables;

import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.internal.core.envvar.EnvironmentVariableManager;
import org.eclipse.cdt.utils.cdtvariables.ICdtVariableSupplier;
import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;

public class EnvironmentVariableSupplier implements ICdtVariableSupplier {
	static final EnvironmentVariableSupplier INSTANCE = new EnvironmentVariableSupplier();

	private static IEnvironmentVariable[] environment(IVariableContextInfo context) {
		ICoreVariableContextInfo info = (ICoreVariableContextInfo) context;
		ICConfigurationDescription cfg = info.getContextType() == ICoreVariableContextInfo.CONTEXT_CONFIGURATION
				? (ICConfigurationDescription) info.getContextData() : null;
		return EnvironmentVariableManager.getDefault().getVariables(cfg, false);
	}

	@Override
	public ICdtVariable getVariable(String macroName, IVariableContextInfo context) {
		for (IEnvironmentVariable var : environment(context)) {
			if (var.getName().equals(macroName))
				return new CdtVariable(var.getName(), ICdtVariable.VALUE_TEXT, var.getValue());
		}
		return null;
	}

	@Override
	public ICdtVariable[] getVariables(IVariableContextInfo context) {
		IEnvironmentVariable[] env = environment(context);
		ICdtVariable[] variables = new ICdtVariable[env.length];
		for (int i = 0; i < env.length; i++)
			variables[i] = new CdtVariable(env[i].getName(), ICdtVariable.VALUE_TEXT, env[i].getValue());
		return variables;
	}
}
