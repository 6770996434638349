/* Stand-in for Eclipse CDT's ConfigurationDataProvider (org.eclipse.cdt.managedbuilder.internal.dataprovider): makes the managed-build
 * configuration of a new configuration description, and keeps it in the description's element of the .cproject. */
package org.eclipse.cdt.managedbuilder.internal.dataprovider;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationDataProvider;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedConfigStorageElement;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;

public class ConfigurationDataProvider extends CConfigurationDataProvider {
	/* a copy of the base configuration, in the base configuration's project */
	@Override
	public CConfigurationData createConfiguration(ICConfigurationDescription des, ICConfigurationDescription baseDescription,
			CConfigurationData baseData, boolean clone, IProgressMonitor monitor) {
		Configuration base = (Configuration) ((BuildConfigurationData) baseData).getConfiguration();
		ManagedProject managedProject = (ManagedProject) base.getManagedProject();
		// The clone flag and the monitor are not read here, so a clone and a new configuration are
		// made the same way, while CDT's provider treats the two cases differently.
		return managedProject.cloneConfiguration(base, des.getId(), des.getName()).getConfigurationData();
	}

	@Override
	public void removeConfiguration(ICConfigurationDescription des, CConfigurationData data, IProgressMonitor monitor) {
		IConfiguration configuration = ((BuildConfigurationData) data).getConfiguration();
		((ManagedProject) configuration.getManagedProject()).removeConfiguration(configuration.getId());
	}

	/* the first configuration read of a project makes its build information and managed project anew */
	@Override
	public CConfigurationData loadConfiguration(ICConfigurationDescription des, Element element) throws CoreException {
		IProject project = des.getProjectDescription().getProject();
		IManagedConfigElement storage = new ManagedConfigStorageElement(element);
		if (des.getProjectDescription().getConfigurations().length == 0) {
			ManagedBuildManager.createBuildInfo(project);
			try {
				ManagedBuildManager.createManagedProject(project,
						ManagedBuildManager.getExtensionProjectType(storage.getChildren("project")[0].getAttribute("projectType"))); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (BuildException e) {
				throw new CoreException(Status.error(e.getMessage(), e));
			}
		}
		ManagedProject managedProject = (ManagedProject) ManagedBuildManager.getBuildInfo(project, false).getManagedProject();
		return managedProject.loadConfiguration(storage.getChildren("configuration")[0]).getConfigurationData(); //$NON-NLS-1$
	}

	/* the project (its type, which marks a CCS project) and the configuration */
	@Override
	public void storeConfiguration(ICConfigurationDescription des, CConfigurationData data, Element element) {
		Configuration configuration = (Configuration) ((BuildConfigurationData) data).getConfiguration();
		IManagedProject managedProject = configuration.getManagedProject();
		Element project = (Element) element.appendChild(element.getOwnerDocument().createElement("project")); //$NON-NLS-1$
		project.setAttribute("id", managedProject.getId()); //$NON-NLS-1$
		project.setAttribute("name", managedProject.getName()); //$NON-NLS-1$
		if (managedProject.getProjectType() != null)
			project.setAttribute("projectType", managedProject.getProjectType().getId()); //$NON-NLS-1$
		configuration.serialize(element);
	}
}
