package com.ti.ccs.project.build;

import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.build.temp.ProcessClosure;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.CommandLauncher;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * This is a CCS extension of CommandLauncher for gmake. It treats interrupts
 * slightly differently to ensure that builds will actually cancel.
 */
public class CCSGmakeLauncher extends CommandLauncher {
	private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");

	// Returns the line separator repeated count times
	private static String repeatLineSeparator(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(LINE_SEPARATOR);
		}
		return sb.toString();
	}

	/**
	 * Synchronized because requests can come from other threads while the build thread polls.
	 */
	private static final Map<IProject,String> hardKillQueue = Collections.synchronizedMap(new HashMap<IProject,String>());

	/**
	 * Flags a project for a hard kill, with the specified reason (to be displayed to the user).
	 * Note that the hard kill will not occur immediately after calling this method. If the build
	 * is not running, the hard kill will occur instead on the next build attempt.
	 *
	 * If this project is already queued for a hard kill, this just updates the reason the kill will occur,
	 * so kills only occur at most once per project until the hard kill has occurred.
	 */
	public static void requestHardKill(IProject project, String reason) {
		hardKillQueue.put(project, reason);
	}

	@Override
	protected String[] constructCommandArray(String command, String[] arguments) {
		//Hardcoded -r to disable default builtin GNU rules
		List<String> lst = new LinkedList<String>(Arrays.asList(arguments));
		lst.add("-r"); //$NON-NLS-1$
		if(!BuildVerbosityPolicy.INSTANCE.echoToolCommand()) {
			lst.add("-s"); //$NON-NLS-1$
		}

		if(BuildSecurityPolicy.INSTANCE.stopAtFirstError()) {
			//Remove the continue on error policy. This makes make report that there was an error if any of the rules fail
			lst.remove("-k"); //$NON-NLS-1$
		}

		if(BuildSecurityPolicy.INSTANCE.allowParallelBuild()) {
			// -O is added only for a standalone "-j" token; "-j4" gets no output sync.
			if(lst.contains("-j")) //$NON-NLS-1$
				lst.add("-O"); //$NON-NLS-1$
		}
		else {
			int jIndex = lst.indexOf("-j"); //$NON-NLS-1$
			if(jIndex == -1) {
				//Remove all -j and --jobs arguments
				Iterator<String> iter = lst.iterator();
				while(iter.hasNext()) {
					String s = iter.next();
					if(s.startsWith("-j") || s.startsWith("--jobs")) {
						iter.remove();
					}
				}
			}
			else {
				//We need to remove the flag and its argument
				lst.remove(jIndex); //Remove the flag

				//If the flag is followed by a non-zero job count, remove that as well
				try {
					// For example, [-k, -j, 4] becomes [-k]. With [-j, -k] only -j goes, and a
					// non-numeric token after -j is kept.
					if(lst.size() > jIndex && !lst.get(jIndex).startsWith("-") && Integer.parseInt(lst.get(jIndex)) != 0) //$NON-NLS-1$
						lst.remove(jIndex);
				}
				catch(NumberFormatException nfe) {
					//Not a job count; keep it
				}
			}
		}

		arguments = lst.toArray(new String[lst.size()]);

		return super.constructCommandArray(command, arguments);
	}

	@SuppressWarnings("deprecation")
	@Override
	public int waitAndRead(OutputStream out, OutputStream err, IProgressMonitor monitor) {
		if (fShowCommand)
			printCommandLine(out);

		if(fProcess == null)
			return -1;

		final ProcessClosure closure = new ProcessClosure(fProcess, out, err);
		closure.runNonBlocking();

		long toolStartTimestamp = System.currentTimeMillis();

		boolean hardKill = false;
		String hardKillMessage = null;

		// Every 50 ms, check for the user requesting a cancel, a hard kill, or the build time limit being exceeded
		while(!monitor.isCanceled() && closure.isAlive()) {
			// remove() consumes the request, so each request kills at most one build. A request
			// made while no build runs is taken by the next build's first poll.
			hardKillMessage = hardKillQueue.remove(getProject());
			if (hardKillMessage != null) {
				hardKill = true;
				break;
			}

			int totalBuildTimeLimit = BuildSecurityPolicy.INSTANCE.limitTotalBuildTime();
			// The limit is in seconds and is reread on each poll; 0 or less disables it. For
			// example, 600 kills the tools once more than 600000 ms have passed.
			if (totalBuildTimeLimit > 0 && System.currentTimeMillis() - toolStartTimestamp > totalBuildTimeLimit * 1000) {
				hardKillMessage = NLS.bind(ProjectCoreMessages.buildSecurityPolicy_msg_timeLimitExceeded, getProject().getName());
				hardKill = true;
				break;
			}

			try {
				Thread.sleep(50);
			} catch(InterruptedException ie) {
				// Keep polling
			}
		}

		if (!hardKill) {
			// A hard kill may have been requested after the loop ended
			hardKillMessage = hardKillQueue.remove(getProject());
			hardKill = hardKillMessage != null;
		}

		// If the build was canceled or hard killed, stop the build tools
		int returnValue = 0;

		if (monitor.isCanceled() || hardKill) {
			final boolean[] didTerminate = new boolean[1];
			// Terminating on a separate thread with a 7000 ms join keeps a hung termination from
			// blocking this thread for longer than that.
			Thread t = new Thread() {
				public void run() {
					closure.terminate();
					didTerminate[0] = true;
				}
			};
			try {
				//Terminate in another thread so a hanging termination can't block us
				t.start();

				//Wait a bit. If it doesn't finish in this amount of time, just forget it.
				t.join(7000);
			} catch(InterruptedException ie) {
				//Just continue on.
			}

			try {
				if (hardKill && hardKillMessage != null && !hardKillMessage.isBlank()) {
					out.write((LINE_SEPARATOR + hardKillMessage + repeatLineSeparator(2)).getBytes());

					ProjectCorePlugin.log(hardKillMessage, null);
				}

				out.write((LINE_SEPARATOR + ProjectCoreMessages.gmakeLauncher_msg_buildCanceled + repeatLineSeparator(2)).getBytes());
			} catch(IOException ioe) {
				//Do nothing
			}

			// Follows CommandLauncher's return codes: 0 for OK, 1 for cancelled, -1 for an illegal
			// command.
			returnValue = 1;
		}

		try {
			// Make's exit code does not change the value returned here.
			fProcess.waitFor();
		} catch (InterruptedException e) {
			// Do nothing
		}

		return returnValue;
	}
}
