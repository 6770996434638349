/* Stand-in for CCS core's PathManager (com.ti.ccs.core): the install locations com.ti.ccs.project asks for, taken from settings. */
package com.ti.ccs.core;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/*
 * Each location is a system property (config.ini or -D on the command line); without it,
 * the CCS install layout is assumed: <product>/eclipse is the install, <product>/ccs_base,
 * <product>/tools/compiler, <ccs_base>/utils, <product>/tools/node/node.
 */
public class PathManager {

	public static final PathManager INSTANCE = new PathManager();

	private PathManager() {
	}

	private static IPath setting(String property, IPath defaultPath) {
		String value = System.getProperty(property);
		return (value != null && !value.isEmpty()) ? Path.fromOSString(value) : defaultPath;
	}

	/* the CCS product folder (CCS_INSTALL_ROOT) */
	public IPath getProductDir() {
		return setting("ccs.productDir", //$NON-NLS-1$
				Path.fromOSString(Platform.getInstallLocation().getURL().getFile()).removeTrailingSeparator().removeLastSegments(1));
	}

	/* ccs_base (CCS_BASE_ROOT) */
	public IPath getCCSBaseDir() {
		return setting("ccs.baseDir", getProductDir().append("ccs_base")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/* the compilers that come with CCS */
	public IPath getCodegenDir() {
		return setting("ccs.codegenDir", getProductDir().append("tools/compiler")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public IPath getUtilsDir() {
		return setting("ccs.utilsDir", getCCSBaseDir().append("utils")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public IPath getNodeToolPath() {
		String node = Platform.OS_WIN32.equals(Platform.getOS()) ? "node.exe" : "node"; //$NON-NLS-1$ //$NON-NLS-2$
		return setting("ccs.nodeToolPath", getProductDir().append("tools/node").append(node)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public IPath getWorkspaceDir() {
		return ResourcesPlugin.getWorkspace().getRoot().getLocation();
	}

	/* a path relative to base made absolute; absolute paths and null are returned as they are */
	public static String toAbsolute(String path, IPath base) {
		if (path == null || base == null)
			return path;
		IPath p = Path.fromOSString(path);
		return p.isAbsolute() ? path : base.append(p).toOSString();
	}

	/* a path under base made relative to it; other paths and null are returned as they are */
	public static String toRelative(String path, IPath base) {
		if (path == null || base == null)
			return path;
		IPath p = Path.fromOSString(path);
		return base.isPrefixOf(p) ? p.makeRelativeTo(base).toString() : path;
	}
}
