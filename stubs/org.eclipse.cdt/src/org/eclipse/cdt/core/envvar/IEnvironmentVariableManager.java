/* Stand-in for Eclipse CDT's IEnvironmentVariableManager (org.eclipse.cdt.core.envvar): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.core.envvar;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public interface IEnvironmentVariableManager {
	IEnvironmentVariable[] getVariables(ICConfigurationDescription cfg, boolean resolveMacros);

	IContributedEnvironment getContributedEnvironment();
}
