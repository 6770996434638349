/*
 * Declares a single call that returns a configuration's build environment variables as a
 * String-keyed map.
 */
package com.ti.ccs.project.build;

import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.envvar.IBuildEnvironmentVariable;

public interface IConfigurationEnvironmentSupplierDelegate {
	Map<String, IBuildEnvironmentVariable> getVariables(IConfiguration configuration);
}
