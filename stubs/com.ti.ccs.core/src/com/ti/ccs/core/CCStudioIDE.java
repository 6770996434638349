/* Stand-in for CCS core's CCStudioIDE (com.ti.ccs.core): the IDE's modes, files, jobs and startup participants that com.ti.ccs.project uses. */
package com.ti.ccs.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class CCStudioIDE {

	private static final String EXTP__STARTUP_PARTICIPANTS = "com.ti.ccs.core.startupParticipants"; //$NON-NLS-1$

	public interface IStartupParticipant {
		void runWhenReady(Runnable r);
	}

	private static final CCStudioIDE INSTANCE = new CCStudioIDE();

	private List<IStartupParticipant> participants;

	public static CCStudioIDE getInstance() {
		return INSTANCE;
	}

	public static boolean inDesktopMode() {
		return !CCStudioCorePlugin.inCloudMode();
	}

	public static boolean inCloudMode() {
		return CCStudioCorePlugin.inCloudMode();
	}

	public static boolean inHeadlessMode() {
		return CCStudioCorePlugin.inHeadlessMode();
	}

	/* the cloud IDE's server side, i.e. not a headless run */
	public static boolean inServerMode() {
		return inCloudMode() && !inHeadlessMode();
	}

	public static boolean inInitializeMode() {
		return CCStudioCorePlugin.inInitializeMode();
	}

	/* true once the framework is stopping */
	public boolean isShuttingDown() {
		Bundle bundle = FrameworkUtil.getBundle(CCStudioIDE.class);
		if (bundle == null)
			return false;
		BundleContext context = bundle.getBundleContext();
		return context == null || context.getBundle(0).getState() == Bundle.STOPPING;
	}

	private final List<Job> jobs = new ArrayList<Job>();

	/* the IDE keeps the job, so that the headless applications wait for it before they exit (joinJobs) */
	public synchronized Job registerJob(Job job) {
		jobs.add(job);
		return job;
	}

	/* waits for the registered jobs, as the IDE finishes their work before it exits */
	public void joinJobs() throws InterruptedException {
		for (Job job : new ArrayList<Job>(jobs))
			job.join();
	}

	/* Starts the participants contributed on the startup-participants extension point. */
	private synchronized List<IStartupParticipant> start() {
		if (participants == null) {
			participants = new ArrayList<IStartupParticipant>();
			for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTP__STARTUP_PARTICIPANTS)) {
				try {
					participants.add((IStartupParticipant) e.createExecutableExtension("class")); //$NON-NLS-1$
				} catch (CoreException x) {
					CCStudioCorePlugin.log(x);
				}
			}
		}
		return participants;
	}

	/* Runs r once every participant is ready: each participant hands it on to the next. */
	public void runWhenReady(Runnable r) {
		Runnable chain = r;
		for (IStartupParticipant p : start()) {
			final Runnable next = chain;
			chain = () -> p.runWhenReady(next);
		}
		chain.run();
	}

	/* taken on first use: the platform no longer answers once it shuts down, when discovery paths are persisted */
	private static File configDir;

	private static synchronized File configurationFile(String name, Bundle bundle) {
		if (configDir == null)
			configDir = new File(Platform.getConfigurationLocation().getURL().getFile());
		return new File(new File(configDir, bundle.getSymbolicName()), name);
	}

	/* <configuration area>/<bundle symbolic name>/<name>, or null if there is no such file */
	public File findFile_forReading(String name, Bundle bundle) {
		File file = configurationFile(name, bundle);
		return file.isFile() ? file : null;
	}

	/* <configuration area>/<bundle symbolic name>/<name>, its folder created */
	public File getFile_forWriting(String name, Bundle bundle) {
		File file = configurationFile(name, bundle);
		file.getParentFile().mkdirs();
		return file;
	}
}
