/* Stand-in for Eclipse CDT's GnuMakefileGenerator (org.eclipse.cdt.managedbuilder.makegen.gnu): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.makegen.gnu;

public class GnuMakefileGenerator {
	/* the path with each whitespace escaped by a backslash, as make needs it */
	public static String escapeWhitespaces(String path) {
		return path.trim().replaceAll("\\s", "\\\\ "); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
