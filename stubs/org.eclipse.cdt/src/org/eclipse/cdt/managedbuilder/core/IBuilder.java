/* Stand-in for Eclipse CDT's IBuilder (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.Map;

import org.eclipse.cdt.core.CommandLauncher;
import org.eclipse.cdt.managedbuilder.makegen.IManagedBuilderMakefileGenerator;
import org.eclipse.core.runtime.CoreException;

public interface IBuilder extends IHoldsOptions {
	boolean isExtensionElement();

	boolean isManagedBuildOn();

	IManagedBuilderMakefileGenerator getBuildFileGenerator();

	CommandLauncher getCommandLauncher();

	AbstractBuildRunner getBuildRunner();

	String[] getErrorParsers();

	String getCommand();

	String getBuildArguments();

	String getIncrementalBuildTarget();

	String getCleanBuildTarget();

	String getBuildPath();

	void setBuildPath(String path);

	void setParallelBuildOn(boolean on);

	void setUseDefaultBuildCmd(boolean on) throws CoreException;

	void setCommand(String command);

	void setArguments(String arguments);

	void setIncrementalBuildTarget(String target) throws CoreException;

	void setCleanBuildTarget(String target) throws CoreException;

	boolean appendEnvironment();

	Map<String, String> getExpandedEnvironment() throws CoreException;
}
