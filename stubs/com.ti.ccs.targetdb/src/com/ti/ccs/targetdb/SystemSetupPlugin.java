/* Stand-in for CCS's SystemSetupPlugin (com.ti.ccs.targetdb): only the members com.ti.ccs.project calls. */
package com.ti.ccs.targetdb;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;

public class SystemSetupPlugin extends Plugin {

	public static final boolean TRACE__INIT_DEVICES =
			Boolean.parseBoolean(Platform.getDebugOption("com.ti.ccs.targetdb/init/devices")); //$NON-NLS-1$

	private static SystemSetupPlugin plugin;

	public SystemSetupPlugin() {
		plugin = this;
	}

	public static SystemSetupPlugin getDefault() {
		return plugin;
	}
}
