/* Stand-in for Eclipse CDT's CConfigurationData (org.eclipse.cdt.core.settings.model.extension): the build system's data behind a
 * configuration description (the managed-build stand-in subclasses it). */
package org.eclipse.cdt.core.settings.model.extension;

public abstract class CConfigurationData {
	public abstract String getId();

	public abstract String getName();
}
