/* Stand-in for Eclipse CDT's ManagedBuildInfo (org.eclipse.cdt.managedbuilder.internal.core): the managed-build information of a project. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.Arrays;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;

public class ManagedBuildInfo implements IManagedBuildInfo {
	private IManagedProject managedProject;
	private IConfiguration defaultConfiguration;

	@Override
	public IManagedProject getManagedProject() {
		return managedProject;
	}

	public void setManagedProject(IManagedProject managedProject) {
		this.managedProject = managedProject;
	}

	/* the chosen default configuration, else the first one of the managed project */
	@Override
	public IConfiguration getDefaultConfiguration() {
		if (defaultConfiguration == null && managedProject != null && managedProject.getConfigurations().length > 0)
			return managedProject.getConfigurations()[0];
		return defaultConfiguration;
	}

	@Override
	public void setDefaultConfiguration(IConfiguration configuration) {
		defaultConfiguration = configuration;
	}

	@Override
	public String getConfigurationName() {
		IConfiguration configuration = getDefaultConfiguration();
		return configuration != null ? configuration.getName() : ""; //$NON-NLS-1$
	}

	@Override
	public String[] getConfigurationNames() {
		if (managedProject == null)
			return new String[0];
		return Arrays.stream(managedProject.getConfigurations()).map(IConfiguration::getName).toArray(String[]::new);
	}

	@Override
	public boolean isValid() {
		return managedProject != null && managedProject.isValid();
	}
}
