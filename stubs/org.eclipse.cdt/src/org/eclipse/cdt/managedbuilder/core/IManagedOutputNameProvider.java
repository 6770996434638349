/* Stand-in for Eclipse CDT's IManagedOutputNameProvider (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface IManagedOutputNameProvider {
	IPath[] getOutputNames(ITool tool, IPath[] primaryInputNames);
}
