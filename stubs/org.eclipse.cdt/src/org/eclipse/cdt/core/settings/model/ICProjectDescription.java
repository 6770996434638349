/* Stand-in for Eclipse CDT's ICProjectDescription (org.eclipse.cdt.core.settings.model): only the members com.ti.ccs.project calls,
 * plus the creation of a configuration from build-system data. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public interface ICProjectDescription {
	IProject getProject();

	String getName();

	ICConfigurationDescription[] getConfigurations();

	ICConfigurationDescription getConfigurationById(String id);

	ICConfigurationDescription getActiveConfiguration();

	void setActiveConfiguration(ICConfigurationDescription cfg);

	ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data) throws CoreException;

	ICConfigurationDescription createConfiguration(String id, String name, ICConfigurationDescription base)
			throws CoreException;

	void removeConfiguration(ICConfigurationDescription cfg);
}
