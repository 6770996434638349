/* Stand-in for Eclipse CDT's ManagedBuilderCorePlugin (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.Plugin;

public class ManagedBuilderCorePlugin extends Plugin {
	private static ManagedBuilderCorePlugin plugin;

	public static synchronized ManagedBuilderCorePlugin getDefault() {
		if (plugin == null)
			plugin = new ManagedBuilderCorePlugin();
		return plugin;
	}
}
