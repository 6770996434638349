package com.ti.ccs.project.services;

import org.eclipse.core.resources.IProject;

/**
 * Receives what a project service (see {@link AProjectService}) reports while it runs. The
 * callback counts the errors itself; subclasses that override
 * {@link #handleError(String, int, Object)} call <code>super</code> to keep them counted.
 */
public abstract class AServiceCallback
{
	private int errorCount;

	/**
	 * Reports an error.
	 *
	 * @param message The error message.
	 * @param code The error code (-1 for exceptions).
	 */
	public void handleError(String message, int code)
	{
		handleError(message, code, null);
	}

	/**
	 * Reports an error.
	 *
	 * @param message The error message.
	 * @param code The error code (-1 for exceptions).
	 * @param data Data about the error, e.g. the {@link Throwable} that caused it, or <code>null</code>.
	 */
	public void handleError(String message, int code, Object data)
	{
		errorCount++;
	}

	/** Reports a warning. */
	public void handleWarning(String message, int code)
	{
	}

	/** Reports a note (code -100 is a default the service has chosen). */
	public void handleInfo(String message, int code)
	{
	}

	/** Reports an event of the service, e.g. {@link ProjectBuilder#EVENT__STARTING_BUILD}. */
	public void handleEvent(int eventId, Object data)
	{
	}

	/** Reports a project the service has created or imported, and where it came from. */
	public void handleNewProject(IProject project, String origin)
	{
	}

	/**
	 * @return <code>true</code> if any error has been reported to this callback.
	 */
	public boolean hasErrors()
	{
		return errorCount > 0;
	}

	/**
	 * @return The number of errors reported to this callback so far.
	 */
	int getErrorCount()
	{
		return errorCount;
	}

	/**
	 * A callback that reports nothing, but still counts the errors.
	 */
	public static class Null extends AServiceCallback
	{
	}
}
