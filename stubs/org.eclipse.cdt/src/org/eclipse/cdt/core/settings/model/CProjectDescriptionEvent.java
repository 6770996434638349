/* Stand-in for Eclipse CDT's CProjectDescriptionEvent (org.eclipse.cdt.core.settings.model): a project description was loaded or is applied. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;

public class CProjectDescriptionEvent {
	/**
	 * Only three of CDT's event types are defined here; CDT also has COPY_CREATED, DATA_APPLIED
	 * and ALL, which this stub lacks.
	 */
	public static final int LOADED = 1;
	public static final int ABOUT_TO_APPLY = 1 << 1;
	public static final int APPLIED = 1 << 2;

	private final int fType;
	private final ICProjectDescription fNewDescription;
	private final ICProjectDescription fOldDescription;
	private final ICProjectDescription fAppliedDescription;

	public CProjectDescriptionEvent(int type, ICProjectDescription newDescription, ICProjectDescription oldDescription,
			ICProjectDescription appliedDescription) {
		fType = type;
		fNewDescription = newDescription;
		fOldDescription = oldDescription;
		fAppliedDescription = appliedDescription;
	}

	public int getEventType() {
		return fType;
	}

	public IProject getProject() {
		return (fNewDescription != null ? fNewDescription : fOldDescription).getProject();
	}

	public ICProjectDescription getNewCProjectDescription() {
		return fNewDescription;
	}

	public ICProjectDescription getOldCProjectDescription() {
		return fOldDescription;
	}

	public ICProjectDescription getAppliedCProjectDescription() {
		return fAppliedDescription;
	}
}
