/* Stand-in for Eclipse CDT's CdtVariableException (org.eclipse.cdt.core.cdtvariables): thrown when a variable cannot be resolved. */
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class CdtVariableException extends CoreException {
	private static final long serialVersionUID = 1L;

	public CdtVariableException(IStatus status) {
		super(status);
	}

	public CdtVariableException(int code, String macroName, String expression, String referencedName) {
		super(new CdtVariableStatus(code, macroName, expression, referencedName));
	}
}
