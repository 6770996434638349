/* Stand-in for Eclipse CDT's CCorePlugin (org.eclipse.cdt.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.envvar.IEnvironmentVariableManager;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.internal.core.SystemBuildConsole;
import org.eclipse.cdt.internal.core.cdtvariables.UserDefinedVariableSupplier;
import org.eclipse.cdt.internal.core.envvar.EnvironmentVariableManager;
import org.osgi.framework.BundleContext;

public class CCorePlugin {
	private static final CCorePlugin fInstance = new CCorePlugin();

	public static CCorePlugin getDefault() {
		return fInstance;
	}

	/* The stand-in's services are created on first use and keep no state to open or close, so starting and
	 * stopping (also more than once, with any bundle's context) changes nothing. */
	public void start(BundleContext context) throws Exception {
	}

	public void stop(BundleContext context) throws Exception {
	}

	public static IUserVarSupplier getUserVarSupplier() {
		return UserDefinedVariableSupplier.getInstance();
	}

	public IEnvironmentVariableManager getBuildEnvironmentManager() {
		return EnvironmentVariableManager.getDefault();
	}

	public IConsole getConsole() {
		return new SystemBuildConsole();
	}
}
