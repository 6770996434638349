package com.ti.ccs.project.services;

import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * A callback that collects the errors, warnings and notes it is told into a status.
 */
public class CommonServiceCallback extends AServiceCallback
{
	private final MultiStatus status = new MultiStatus(ProjectCorePlugin.PLUGIN_ID, 0, ProjectCoreMessages.reason_seeDetailsBelow, null);

	@Override
	public void handleError(String message, int code, Object data)
	{
		super.handleError(message, code, data);
		add(IStatus.ERROR, ProjectCoreMessages.msg_error, message, code, data);
	}

	@Override
	public void handleWarning(String message, int code)
	{
		add(IStatus.WARNING, ProjectCoreMessages.msg_warning, message, code, null);
	}

	@Override
	public void handleInfo(String message, int code)
	{
		add(IStatus.INFO, ProjectCoreMessages.msg_note, message, code, null);
	}

	/**
	 * @return The status holding one child for each message reported so far.
	 */
	public IStatus getStatus()
	{
		return status;
	}

	private void add(int severity, String prefix, String message, int code, Object data)
	{
		status.add(new Status(severity, ProjectCorePlugin.PLUGIN_ID, code, prefix + ": " + message, //$NON-NLS-1$
				(data instanceof Throwable) ? (Throwable) data : null));
	}
}
