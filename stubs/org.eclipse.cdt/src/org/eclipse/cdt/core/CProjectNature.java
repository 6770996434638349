/* Stand-in for Eclipse CDT's project natures CProjectNature, CCProjectNature (org.eclipse.cdt.core) and ManagedCProjectNature
 * (org.eclipse.cdt.managedbuilder.core): the natures of a managed-build C/C++ project. Their projects are given the builder by
 * their creator, so configuring them does nothing. */
package org.eclipse.cdt.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class CProjectNature implements IProjectNature {
	private IProject fProject;

	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return fProject;
	}

	@Override
	public void setProject(IProject project) {
		fProject = project;
	}
}
