/* Stand-in for Eclipse CDT's BuildConfigurationData (org.eclipse.cdt.managedbuilder.internal.dataprovider): a managed-build configuration as the data of a configuration description. */
package org.eclipse.cdt.managedbuilder.internal.dataprovider;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public class BuildConfigurationData extends CConfigurationData {
	private final IConfiguration configuration;

	public BuildConfigurationData(IConfiguration configuration) {
		this.configuration = configuration;
	}

	public IConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public String getId() {
		return configuration.getId();
	}

	@Override
	public String getName() {
		return configuration.getName();
	}
}
