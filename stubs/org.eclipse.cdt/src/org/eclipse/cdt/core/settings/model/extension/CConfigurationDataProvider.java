/* Stand-in for Eclipse CDT's CConfigurationDataProvider (org.eclipse.cdt.core.settings.model.extension): the build system that
 * creates and removes the data of configurations, and writes it to and reads it from the configuration's element of the stand-in's
 * .cproject; contributed on org.eclipse.cdt.core.CConfigurationDataProvider. */
package org.eclipse.cdt.core.settings.model.extension;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Element;

public abstract class CConfigurationDataProvider {
	public abstract CConfigurationData createConfiguration(ICConfigurationDescription des,
			ICConfigurationDescription baseDescription, CConfigurationData baseData, boolean clone,
			IProgressMonitor monitor) throws CoreException;

	public abstract void removeConfiguration(ICConfigurationDescription des, CConfigurationData data,
			IProgressMonitor monitor);

	public abstract CConfigurationData loadConfiguration(ICConfigurationDescription des, Element element) throws CoreException;

	public abstract void storeConfiguration(ICConfigurationDescription des, CConfigurationData data, Element element);
}
