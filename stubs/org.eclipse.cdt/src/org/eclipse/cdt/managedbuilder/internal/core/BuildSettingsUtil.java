/* Stand-in for Eclipse CDT's BuildSettingsUtil (org.eclipse.cdt.managedbuilder.internal.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class BuildSettingsUtil {
	public static boolean applyConfiguration(IConfiguration cfg, ICProjectDescription des, boolean force) {
		throw new UnsupportedOperationException("not yet: applying a configuration to a project description"); //$NON-NLS-1$
	}

	public static void checkApplyDescription(IProject project, ICProjectDescription des, boolean avoidSerialization)
			throws CoreException {
		throw new UnsupportedOperationException("not yet: applying a project description"); //$NON-NLS-1$
	}
}
