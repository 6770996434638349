/* Stand-in for Eclipse CDT's IConsole (org.eclipse.cdt.core.resources): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.core.resources;

import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public interface IConsole {
	void start(IProject project);

	ConsoleOutputStream getOutputStream() throws CoreException;

	ConsoleOutputStream getErrorStream() throws CoreException;

	void dispose();
}
