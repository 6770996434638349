/* Stand-in for Eclipse CDT's ICSourceEntry (org.eclipse.cdt.core.settings.model): a source folder with exclusion patterns (project-relative here, as the managed-build configuration keeps them). */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.runtime.IPath;

public interface ICSourceEntry {
	IPath getFullPath();

	IPath[] getExclusionPatterns();

	int getFlags();
}
