/* Stand-in for Eclipse CDT's IManagedBuildInfo (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {
	IManagedProject getManagedProject();

	IConfiguration getDefaultConfiguration();

	void setDefaultConfiguration(IConfiguration configuration);

	String getConfigurationName();

	String[] getConfigurationNames();

	boolean isValid();
}
