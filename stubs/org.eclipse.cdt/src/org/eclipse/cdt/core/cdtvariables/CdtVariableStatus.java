/* Stand-in for Eclipse CDT's CdtVariableStatus (org.eclipse.cdt.core.cdtvariables): the status of a failed variable resolution. */
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.core.runtime.Status;

public class CdtVariableStatus extends Status {
	public static final int TYPE_MACRO_UNDEFINED = -1;
	public static final int TYPE_MACROS_REFERENCE_EACHOTHER = -2;
	public static final int TYPE_MACRO_NOT_STRING = -4;
	public static final int TYPE_MACRO_NOT_STRINGLIST = -5;

	private final String fReferencedName;

	/**
	 * The expression argument is dropped and the macro name reaches only the message. CDT's status
	 * keeps both, readable through getExpression and getMacroName.
	 */
	public CdtVariableStatus(int code, String macroName, String expression, String referencedName) {
		super(ERROR, "org.eclipse.cdt.core", code, message(code, macroName, referencedName), null); //$NON-NLS-1$
		fReferencedName = referencedName;
	}

	private static String message(int code, String macroName, String referencedName) {
		switch (code) {
		case TYPE_MACRO_UNDEFINED:
			return "Macro \"" + referencedName + "\" is undefined"; //$NON-NLS-1$ //$NON-NLS-2$
		case TYPE_MACROS_REFERENCE_EACHOTHER:
			return "Macros \"" + macroName + "\" and \"" + referencedName + "\" reference each other"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		case TYPE_MACRO_NOT_STRING:
			return "Macro \"" + macroName + "\" is not of String type"; //$NON-NLS-1$ //$NON-NLS-2$
		case TYPE_MACRO_NOT_STRINGLIST:
			return "Macro \"" + macroName + "\" is not of String-list type"; //$NON-NLS-1$ //$NON-NLS-2$
		default:
			return "Macro resolution error"; //$NON-NLS-1$
		}
	}

	public String getReferencedMacroName() {
		return fReferencedName;
	}
}
