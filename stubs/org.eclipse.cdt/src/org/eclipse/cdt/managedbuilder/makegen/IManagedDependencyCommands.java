/* Stand-in for Eclipse CDT's IManagedDependencyCommands (org.eclipse.cdt.managedbuilder.makegen): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.makegen;

import org.eclipse.core.runtime.IPath;

public interface IManagedDependencyCommands extends IManagedDependencyInfo {
	IPath[] getDependencyFiles();

	String[] getDependencyCommandOptions();

	boolean areCommandsGeneric();
}
