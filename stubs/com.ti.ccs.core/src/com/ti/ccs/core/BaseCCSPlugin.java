/* Stand-in for CCS core's BaseCCSPlugin (com.ti.ccs.core): only the members com.ti.ccs.project calls or overrides. */
package com.ti.ccs.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;

public abstract class BaseCCSPlugin extends Plugin {

	protected abstract void singletonInit();

	protected abstract void singletonDispose();

	protected void doStart(BundleContext context) throws Exception {
	}

	protected void doStop(BundleContext context) throws Exception {
	}

	@Override
	public final void start(BundleContext context) throws Exception {
		super.start(context);
		singletonInit();
		doStart(context);
	}

	@Override
	public final void stop(BundleContext context) throws Exception {
		try {
			doStop(context);
			singletonDispose();
		} finally {
			super.stop(context);
		}
	}

	public IEclipsePreferences getPreferences() {
		return InstanceScope.INSTANCE.getNode(getBundle().getSymbolicName());
	}

	public IStatus doCreateStatus(int severity, int code, String message, Throwable t) {
		return new Status(severity, getBundle().getSymbolicName(), code, message, t);
	}

	public void doLog(IStatus status) {
		getLog().log(status);
	}

	public void doLog(Throwable t) {
		if (t instanceof CoreException)
			doLog(((CoreException) t).getStatus());
		else
			doLog(t.getMessage(), t);
	}

	public void doLog(String message, Throwable t) {
		if (message == null && t != null)
			message = t.toString();
		doLog(doCreateStatus(IStatus.ERROR, 0, message, t));
	}
}
