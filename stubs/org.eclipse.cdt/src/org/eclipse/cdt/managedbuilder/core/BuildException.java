/* Stand-in for Eclipse CDT's BuildException (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

public class BuildException extends Exception {
	private static final long serialVersionUID = 1L;

	public BuildException(String msg) {
		super(msg);
	}
}
