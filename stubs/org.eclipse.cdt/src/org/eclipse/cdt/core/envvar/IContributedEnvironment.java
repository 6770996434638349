/* Stand-in for Eclipse CDT's IContributedEnvironment (org.eclipse.cdt.core.envvar): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.core.envvar;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public interface IContributedEnvironment {
	void addVariable(IEnvironmentVariable var, ICConfigurationDescription des);
}
