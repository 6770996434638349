/* Stand-in for CCS core's CCSNature (com.ti.ccs.core.resources): the CCS project nature and the members com.ti.ccs.project calls. */
package com.ti.ccs.core.resources;

import com.ti.ccs.core.CCStudioCorePlugin;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

public class CCSNature implements IProjectNature {

	public static final String NATURE_ID = "com.ti.ccstudio.core.ccsNature"; //$NON-NLS-1$

	private IProject project;

	public static void addTo(IProject project) {
		addNature(project, NATURE_ID);
	}

	public static boolean isSetOn(IProject project) {
		return hasNature(project, NATURE_ID);
	}

	/* Adds the nature to the project's description; failures are logged. */
	static void addNature(IProject project, String natureId) {
		try {
			IProjectDescription description = project.getDescription();
			String[] natures = description.getNatureIds();
			if (Arrays.asList(natures).contains(natureId))
				return;
			String[] newNatures = Arrays.copyOf(natures, natures.length + 1);
			newNatures[natures.length] = natureId;
			description.setNatureIds(newNatures);
			project.setDescription(description, null);
		} catch (CoreException x) {
			CCStudioCorePlugin.log(x);
		}
	}

	static boolean hasNature(IProject project, String natureId) {
		try {
			return project != null && project.isAccessible() && project.hasNature(natureId);
		} catch (CoreException x) {
			return false;
		}
	}

	public void configure() throws CoreException {
	}

	public void deconfigure() throws CoreException {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
