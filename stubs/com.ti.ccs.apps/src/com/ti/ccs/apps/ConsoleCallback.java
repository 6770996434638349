/* Stand-in for the callback of CCS's headless applications (com.ti.ccs.apps): prints what a project service reports. */
package com.ti.ccs.apps;

import com.ti.ccs.project.services.AServiceCallback;
import com.ti.ccs.project.services.ProjectBuilder;

import org.eclipse.core.resources.IProject;

class ConsoleCallback extends AServiceCallback {
	@Override
	public void handleError(String message, int code, Object data) {
		super.handleError(message, code, data);
		System.out.println("!ERROR: " + message); //$NON-NLS-1$
		if (data instanceof Throwable)
			((Throwable) data).printStackTrace(System.out);
	}

	@Override
	public void handleWarning(String message, int code) {
		System.out.println("!WARNING: " + message); //$NON-NLS-1$
	}

	@Override
	public void handleInfo(String message, int code) {
		System.out.println(message);
	}

	@Override
	public void handleEvent(int eventId, Object data) {
		if (eventId == ProjectBuilder.EVENT__PROCESS_OUTPUT)
			System.out.print(data);
	}

	@Override
	public void handleNewProject(IProject project, String origin) {
		System.out.println("Created project '" + project.getName() + "' at " + project.getLocation()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
