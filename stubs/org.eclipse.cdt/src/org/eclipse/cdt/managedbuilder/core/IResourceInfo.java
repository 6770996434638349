/* Stand-in for Eclipse CDT's IResourceInfo (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface IResourceInfo extends IBuildObject {
	IConfiguration getParent();

	IPath getPath();

	ITool[] getTools();

	boolean isExcluded();
}
