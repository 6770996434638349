/* Stand-in for Eclipse CDT's ConfigurationDataProvider (org.eclipse.cdt.managedbuilder.internal.dataprovider): makes the managed-build configuration of a new configuration description. */
package org.eclipse.cdt.managedbuilder.internal.dataprovider;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationDataProvider;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.runtime.IProgressMonitor;

public class ConfigurationDataProvider extends CConfigurationDataProvider {
	/* a configuration of the base configuration's project, based on the base configuration */
	@Override
	public CConfigurationData createConfiguration(ICConfigurationDescription des, ICConfigurationDescription baseDescription,
			CConfigurationData baseData, boolean clone, IProgressMonitor monitor) {
		IConfiguration base = ((BuildConfigurationData) baseData).getConfiguration();
		ManagedProject managedProject = (ManagedProject) base.getManagedProject();
		Configuration configuration = (Configuration) managedProject.createConfiguration(base, des.getId());
		configuration.setName(des.getName());
		return configuration.getConfigurationData();
	}

	@Override
	public void removeConfiguration(ICConfigurationDescription des, CConfigurationData data, IProgressMonitor monitor) {
		IConfiguration configuration = ((BuildConfigurationData) data).getConfiguration();
		((ManagedProject) configuration.getManagedProject()).removeConfiguration(configuration.getId());
	}
}
