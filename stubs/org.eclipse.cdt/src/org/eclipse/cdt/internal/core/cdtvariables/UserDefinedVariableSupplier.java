/* Stand-in for Eclipse CDT's UserDefinedVariableSupplier (org.eclipse.cdt.internal.core.cdtvariables): the user build variables of
 * configurations (kept in their descriptions) and of the workspace (kept in the instance preferences of org.eclipse.cdt.core). */
package org.eclipse.cdt.internal.core.cdtvariables;

import java.util.Arrays;

import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IStorableCdtVariables;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.internal.core.settings.model.CConfigurationDescription;
import org.eclipse.cdt.utils.cdtvariables.CdtVariableResolver;
import org.eclipse.cdt.utils.cdtvariables.ICdtVariableSupplier;
import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class UserDefinedVariableSupplier implements IUserVarSupplier, ICdtVariableSupplier {
	private static final UserDefinedVariableSupplier fInstance = new UserDefinedVariableSupplier();
	private static final String NODE = "workspaceVariables"; //$NON-NLS-1$

	private StorableCdtVariables fWorkspaceVariables;

	public static UserDefinedVariableSupplier getInstance() {
		return fInstance;
	}

	private synchronized StorableCdtVariables variables(ICConfigurationDescription cfg) {
		if (cfg != null)
			return ((CConfigurationDescription) cfg).getUserVariables();
		if (fWorkspaceVariables == null)
			fWorkspaceVariables = loadWorkspaceVariables();
		return fWorkspaceVariables;
	}

	private static Preferences node() {
		return InstanceScope.INSTANCE.getNode("org.eclipse.cdt.core").node(NODE); //$NON-NLS-1$
	}

	/* Each variable is stored as its type, then its value or list entries, one a line. */
	private static StorableCdtVariables loadWorkspaceVariables() {
		StorableCdtVariables vars = new StorableCdtVariables();
		try {
			Preferences node = node();
			for (String name : node.keys()) {
				String[] lines = node.get(name, "").split("\n", -1); //$NON-NLS-1$ //$NON-NLS-2$
				int type = Integer.parseInt(lines[0]);
				if (CdtVariableResolver.isStringListVariable(type))
					vars.createMacro(name, type, Arrays.copyOfRange(lines, 1, lines.length));
				else
					vars.createMacro(name, type, lines.length > 1 ? lines[1] : ""); //$NON-NLS-1$
			}
		} catch (BackingStoreException | NumberFormatException e) {
			// unreadable preferences: start with no workspace variables
		}
		return vars;
	}

	@Override
	public ICdtVariable createMacro(String macroName, int type, String value, ICConfigurationDescription contextData) {
		setModified(contextData);
		return variables(contextData).createMacro(macroName, type, value);
	}

	@Override
	public ICdtVariable createMacro(String macroName, int type, String[] value, ICConfigurationDescription contextData) {
		setModified(contextData);
		return variables(contextData).createMacro(macroName, type, value);
	}

	@Override
	public ICdtVariable deleteMacro(String name, ICConfigurationDescription contextData) {
		setModified(contextData);
		return variables(contextData).deleteMacro(name);
	}

	private static void setModified(ICConfigurationDescription cfg) {
		if (cfg != null)
			((CConfigurationDescription) cfg).setModified();
	}

	@Override
	public ICdtVariable getMacro(String macroName, ICConfigurationDescription contextData) {
		return variables(contextData).getMacro(macroName);
	}

	@Override
	public ICdtVariable[] getMacros(ICConfigurationDescription contextData) {
		return variables(contextData).getMacros();
	}

	@Override
	public IStorableCdtVariables getWorkspaceVariablesCopy() {
		return new StorableCdtVariables(variables(null));
	}

	@Override
	public synchronized boolean setWorkspaceVariables(IStorableCdtVariables vars) throws CoreException {
		StorableCdtVariables newVars = new StorableCdtVariables((StorableCdtVariables) vars);
		try {
			Preferences node = node();
			node.clear();
			for (ICdtVariable var : newVars.getMacros()) {
				int type = var.getValueType();
				String value = CdtVariableResolver.isStringListVariable(type)
						? String.join("\n", var.getStringListValue()) //$NON-NLS-1$
						: var.getStringValue();
				node.put(var.getName(), type + "\n" + value); //$NON-NLS-1$
			}
			node.flush();
		} catch (BackingStoreException e) {
			throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.core", e.getMessage(), e)); //$NON-NLS-1$
		}
		fWorkspaceVariables = newVars;
		return true;
	}

	/* As a supplier: the configuration's variables in a configuration context, the workspace's in a workspace context. */
	private static ICConfigurationDescription contextConfiguration(IVariableContextInfo context) {
		ICoreVariableContextInfo info = (ICoreVariableContextInfo) context;
		return info.getContextType() == ICoreVariableContextInfo.CONTEXT_CONFIGURATION
				? (ICConfigurationDescription) info.getContextData() : null;
	}

	@Override
	public ICdtVariable getVariable(String macroName, IVariableContextInfo context) {
		return getMacro(macroName, contextConfiguration(context));
	}

	@Override
	public ICdtVariable[] getVariables(IVariableContextInfo context) {
		return getMacros(contextConfiguration(context));
	}
}
