/* Stand-in for Eclipse CDT's BuildSettingsUtil (org.eclipse.cdt.managedbuilder.internal.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.internal.core.settings.model.CConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class BuildSettingsUtil {
	/* gives the configuration a description in the project description if it has none, else marks its description modified when
	 * forced or when the configuration is dirty; true if the project description is to be applied */
	public static boolean applyConfiguration(IConfiguration cfg, ICProjectDescription des, boolean force) throws CoreException {
		ICConfigurationDescription cfgDes = des.getConfigurationById(cfg.getId());
		if (cfgDes == null) {
			des.createConfiguration(ManagedBuildManager.CFG_DATA_PROVIDER_ID, cfg.getConfigurationData());
			return true;
		}
		if (!force && !((Configuration) cfg).isDirty())
			return false;
		cfg.setDirty(false);
		((CConfigurationDescription) cfgDes).setModified();
		return true;
	}

	public static void checkApplyDescription(IProject project, ICProjectDescription des, boolean avoidSerialization)
			throws CoreException {
		CoreModel.getDefault().getProjectDescriptionManager().setProjectDescription(project, des,
				avoidSerialization ? ICProjectDescriptionManager.SET_NO_SERIALIZE : 0, null);
	}
}
