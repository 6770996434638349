/* Stand-in for Eclipse CDT's CSourceEntry (org.eclipse.cdt.core.settings.model): a plain source entry. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.runtime.IPath;

public final class CSourceEntry implements ICSourceEntry {
	private final IPath fPath;
	private final IPath[] fExclusionPatterns;
	private final int fFlags;

	public CSourceEntry(IPath path, IPath[] exclusionPatterns, int flags) {
		fPath = path;
		fExclusionPatterns = exclusionPatterns != null ? exclusionPatterns.clone() : new IPath[0];
		fFlags = flags;
	}

	@Override
	public IPath getFullPath() {
		return fPath;
	}

	@Override
	public IPath[] getExclusionPatterns() {
		return fExclusionPatterns.clone();
	}

	@Override
	public int getFlags() {
		return fFlags;
	}
}
