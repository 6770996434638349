/* Stand-in for Eclipse CDT's ContributedEnvironment (org.eclipse.cdt.internal.core.envvar): the user environment of configurations, kept in their descriptions. */
package org.eclipse.cdt.internal.core.envvar;

import org.eclipse.cdt.core.envvar.IContributedEnvironment;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.internal.core.settings.model.CConfigurationDescription;

public class ContributedEnvironment implements IContributedEnvironment {
	@Override
	public void addVariable(IEnvironmentVariable var, ICConfigurationDescription des) {
		CConfigurationDescription cfg = (CConfigurationDescription) des;
		cfg.getUserEnvironment().addVariable(var);
		cfg.setModified();
	}
}
