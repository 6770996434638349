/* Stand-in for Eclipse CDT's IManagedDependencyCalculator (org.eclipse.cdt.managedbuilder.makegen): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.makegen;

import org.eclipse.core.runtime.IPath;

public interface IManagedDependencyCalculator extends IManagedDependencyInfo {
	IPath[] getDependencies();

	IPath[] getAdditionalTargets();
}
