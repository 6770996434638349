/* Stand-in for Eclipse CDT's CommandLauncher (org.eclipse.cdt.core): launches a command as a process and copies its output. */
package org.eclipse.cdt.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandLauncher {
	public static final int OK = 0;
	public static final int COMMAND_CANCELED = 1;
	public static final int ILLEGAL_COMMAND = -1;

	protected Process fProcess;
	protected boolean fShowCommand;
	protected String[] fCommandArgs;
	private String fErrorMessage = ""; //$NON-NLS-1$
	private IProject fProject;

	public void showCommand(boolean show) {
		fShowCommand = show;
	}

	public String getErrorMessage() {
		return fErrorMessage;
	}

	public IProject getProject() {
		return fProject;
	}

	public void setProject(IProject project) {
		fProject = project;
	}

	protected String[] constructCommandArray(String command, String[] commandArgs) {
		String[] args = new String[1 + commandArgs.length];
		args[0] = command;
		System.arraycopy(commandArgs, 0, args, 1, commandArgs.length);
		return args;
	}

	/* env holds "name=value" entries and replaces the inherited environment; null keeps it. */
	public Process execute(IPath commandPath, String[] args, String[] env, IPath workingDirectory, IProgressMonitor monitor)
			throws CoreException {
		fCommandArgs = constructCommandArray(commandPath.toOSString(), args);
		ProcessBuilder builder = new ProcessBuilder(fCommandArgs);
		if (workingDirectory != null)
			builder.directory(workingDirectory.toFile());
		if (env != null) {
			Map<String, String> environment = builder.environment();
			environment.clear();
			for (String entry : env) {
				int eq = entry.indexOf('=');
				if (eq > 0)
					environment.put(entry.substring(0, eq), entry.substring(eq + 1));
			}
		}
		try {
			fProcess = builder.start();
			fProcess.getOutputStream().close();
			fErrorMessage = ""; //$NON-NLS-1$
		} catch (IOException e) {
			fErrorMessage = e.getMessage();
			fProcess = null;
		}
		return fProcess;
	}

	protected void printCommandLine(OutputStream os) {
		if (os == null || fCommandArgs == null)
			return;
		StringBuilder sb = new StringBuilder();
		for (String arg : fCommandArgs) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(arg.indexOf(' ') != -1 ? '"' + arg + '"' : arg);
		}
		sb.append(System.lineSeparator());
		try {
			os.write(sb.toString().getBytes());
			os.flush();
		} catch (IOException e) {
			// the command line is only informative
		}
	}

	/* Copies the process output until it ends; a cancel kills the process. */
	public int waitAndRead(OutputStream out, OutputStream err, IProgressMonitor monitor) {
		if (fShowCommand)
			printCommandLine(out);
		if (fProcess == null)
			return ILLEGAL_COMMAND;
		Thread outReader = copy(fProcess.getInputStream(), out);
		Thread errReader = copy(fProcess.getErrorStream(), err);
		int state = OK;
		try {
			while (!fProcess.waitFor(50, TimeUnit.MILLISECONDS)) {
				if (monitor != null && monitor.isCanceled()) {
					fProcess.destroyForcibly();
					state = COMMAND_CANCELED;
					break;
				}
			}
			outReader.join();
			errReader.join();
		} catch (InterruptedException e) {
			fProcess.destroyForcibly();
			state = COMMAND_CANCELED;
		}
		return state;
	}

	private static Thread copy(InputStream in, OutputStream out) {
		Thread t = new Thread(() -> {
			byte[] buffer = new byte[8192];
			try {
				for (int n; (n = in.read(buffer)) != -1;) {
					if (out != null) {
						out.write(buffer, 0, n);
						out.flush();
					}
				}
			} catch (IOException e) {
				// the process ended or the target closed
			}
		}, "CommandLauncher output"); //$NON-NLS-1$
		t.setDaemon(true);
		t.start();
		return t;
	}
}
