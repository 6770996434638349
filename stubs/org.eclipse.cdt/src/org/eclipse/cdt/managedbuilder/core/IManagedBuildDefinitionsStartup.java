/* Stand-in for Eclipse CDT's IManagedBuildDefinitionsStartup (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildDefinitionsStartup {
	void buildDefsLoaded();

	void buildDefsResolved();
}
