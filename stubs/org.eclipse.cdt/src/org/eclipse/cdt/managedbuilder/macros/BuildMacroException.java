/* Stand-in for Eclipse CDT's BuildMacroException (org.eclipse.cdt.managedbuilder.macros): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.macros;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;

public class BuildMacroException extends CdtVariableException {
	private static final long serialVersionUID = 1L;

	public BuildMacroException(CdtVariableException e) {
		super(e.getStatus());
	}
}
