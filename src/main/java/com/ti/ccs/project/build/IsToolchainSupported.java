/*
 * Treats a tool chain as supported unless its parent configuration's id ends with .Default; the
 * version and instance arguments are ignored.
 */
package com.ti.ccs.project.build;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedIsToolChainSupported;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.osgi.framework.Version;

public class IsToolchainSupported implements IManagedIsToolChainSupported {
	@Override
	public boolean isSupported(IToolChain toolChain, Version version, String instance) {
		IConfiguration configuration = toolChain.getParent();
		
		return !configuration.getId().endsWith(".Default");
	}
}
