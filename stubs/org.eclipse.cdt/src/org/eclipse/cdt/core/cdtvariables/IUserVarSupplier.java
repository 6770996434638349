/* Stand-in for Eclipse CDT's IUserVarSupplier (org.eclipse.cdt.core.cdtvariables): the user-defined build variables of a configuration, or of the workspace when the configuration is null. */
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.runtime.CoreException;

public interface IUserVarSupplier {
	ICdtVariable createMacro(String macroName, int type, String value, ICConfigurationDescription contextData);

	ICdtVariable createMacro(String macroName, int type, String[] value, ICConfigurationDescription contextData);

	ICdtVariable deleteMacro(String name, ICConfigurationDescription contextData);

	ICdtVariable getMacro(String macroName, ICConfigurationDescription contextData);

	ICdtVariable[] getMacros(ICConfigurationDescription contextData);

	IStorableCdtVariables getWorkspaceVariablesCopy();

	boolean setWorkspaceVariables(IStorableCdtVariables vars) throws CoreException;
}
