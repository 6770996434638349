/* Stand-in for CCS core's CCStudioCorePlugin (com.ti.ccs.core): the run modes and log that com.ti.ccs.project calls. */
package com.ti.ccs.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class CCStudioCorePlugin {

	private static final String PLUGIN_ID = "com.ti.ccs.core"; //$NON-NLS-1$

	/* The application that runs the CCS IDE; any other application runs headless. */
	private static final String IDE_APPLICATION_ID = "org.eclipse.ui.ide.workbench"; //$NON-NLS-1$
	private static final String INITIALIZE_APPLICATION_ID = "com.ti.common.core.initialize"; //$NON-NLS-1$

	/* Settings: system properties, given in config.ini or as -D on the command line. */
	private static final String PROP__TEST_MODE = "ccs.testMode"; //$NON-NLS-1$
	private static final String PROP__CLOUD_MODE = "ccs.cloudMode"; //$NON-NLS-1$

	private static String application() {
		return System.getProperty("eclipse.application"); //$NON-NLS-1$
	}

	public static boolean inTestMode() {
		return Boolean.getBoolean(PROP__TEST_MODE);
	}

	public static boolean inDebugMode() {
		return Platform.inDebugMode();
	}

	public static boolean inDevelopmentMode() {
		return Platform.inDevelopmentMode();
	}

	/* -clean on the command line */
	public static boolean inCleanMode() {
		return Boolean.getBoolean("osgi.clean"); //$NON-NLS-1$
	}

	public static boolean inInitializeMode() {
		return INITIALIZE_APPLICATION_ID.equals(application());
	}

	public static boolean inCloudMode() {
		return Boolean.getBoolean(PROP__CLOUD_MODE);
	}

	public static boolean inHeadlessMode() {
		String app = application();
		return app != null && !app.equals(IDE_APPLICATION_ID);
	}

	public static void log(Throwable t) {
		IStatus status = (t instanceof CoreException) ? ((CoreException) t).getStatus()
				: new Status(IStatus.ERROR, PLUGIN_ID, t.toString(), t);
		Platform.getLog(CCStudioCorePlugin.class).log(status);
	}
}
