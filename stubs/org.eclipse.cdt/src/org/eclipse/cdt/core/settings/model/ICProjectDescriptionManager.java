/* Stand-in for Eclipse CDT's ICProjectDescriptionManager (org.eclipse.cdt.core.settings.model): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ICProjectDescriptionManager {
	int SET_NO_SERIALIZE = 1 << 1;

	ICProjectDescription getProjectDescription(IProject project);

	ICProjectDescription getProjectDescription(IProject project, boolean write);

	ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) throws CoreException;

	void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException;

	void setProjectDescription(IProject project, ICProjectDescription des, int flags, IProgressMonitor monitor)
			throws CoreException;

	void addCProjectDescriptionListener(ICProjectDescriptionListener listener, int eventTypes);

	void removeCProjectDescriptionListener(ICProjectDescriptionListener listener);
}
