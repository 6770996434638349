/* Stand-in for Eclipse CDT's IOptionPathConverter (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface IOptionPathConverter {
	IPath convertToPlatformLocation(String toolSpecificPath, IOption option, ITool tool);
}
