/* Stand-in for Eclipse CDT's ManagedBuildInfo (org.eclipse.cdt.managedbuilder.internal.core): the managed-build information of a
 * project; its default configuration is the one of the active configuration description. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.Arrays;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;

public class ManagedBuildInfo implements IManagedBuildInfo {
	private IManagedProject managedProject;

	@Override
	public IManagedProject getManagedProject() {
		return managedProject;
	}

	public void setManagedProject(IManagedProject managedProject) {
		this.managedProject = managedProject;
	}

	/* the configuration of the project's active configuration description, else the first one of the managed project */
	@Override
	public IConfiguration getDefaultConfiguration() {
		ICProjectDescription des = managedProject != null
				? CoreModel.getDefault().getProjectDescription(managedProject.getOwner().getProject(), false) : null;
		IConfiguration configuration = des != null
				? ManagedBuildManager.getConfigurationForDescription(des.getActiveConfiguration()) : null;
		if (configuration == null && managedProject != null && managedProject.getConfigurations().length > 0)
			return managedProject.getConfigurations()[0];
		return configuration;
	}

	/* makes the configuration's description the active one and applies the project description */
	@Override
	public void setDefaultConfiguration(IConfiguration configuration) {
		IProject project = managedProject.getOwner().getProject();
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project);
		ICConfigurationDescription cfgDes = des != null ? des.getConfigurationById(configuration.getId()) : null;
		if (cfgDes == null || cfgDes.isActive())
			return;
		des.setActiveConfiguration(cfgDes);
		try {
			BuildSettingsUtil.checkApplyDescription(project, des, false);
		} catch (CoreException e) {
			ILog.of(ManagedBuildInfo.class).log(e.getStatus());
		}
	}

	@Override
	public String getConfigurationName() {
		IConfiguration configuration = getDefaultConfiguration();
		return configuration != null ? configuration.getName() : ""; //$NON-NLS-1$
	}

	@Override
	public String[] getConfigurationNames() {
		if (managedProject == null)
			return new String[0];
		return Arrays.stream(managedProject.getConfigurations()).map(IConfiguration::getName).toArray(String[]::new);
	}

	@Override
	public boolean isValid() {
		return managedProject != null && managedProject.isValid();
	}
}
