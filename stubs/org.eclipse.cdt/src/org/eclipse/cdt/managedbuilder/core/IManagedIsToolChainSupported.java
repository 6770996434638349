/* Stand-in for Eclipse CDT's IManagedIsToolChainSupported (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.osgi.framework.Version;

public interface IManagedIsToolChainSupported {
	boolean isSupported(IToolChain toolChain, Version version, String instance);
}
