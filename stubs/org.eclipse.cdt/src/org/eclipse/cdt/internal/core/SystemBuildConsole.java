/* Stand-in for Eclipse CDT's SystemBuildConsole (org.eclipse.cdt.internal.core): the build console of a headless run, on standard output and standard error. */
package org.eclipse.cdt.internal.core;

import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.core.resources.IProject;

public class SystemBuildConsole implements IConsole {
	private final ConsoleOutputStream fOutput = new ConsoleOutputStream(System.out);
	private final ConsoleOutputStream fError = new ConsoleOutputStream(System.err);

	@Override
	public void start(IProject project) {
	}

	@Override
	public ConsoleOutputStream getOutputStream() {
		return fOutput;
	}

	@Override
	public ConsoleOutputStream getErrorStream() {
		return fError;
	}

	@Override
	public void dispose() {
		System.out.flush();
		System.err.flush();
	}
}
