/* Stand-in for Eclipse CDT's CdtVariable (org.eclipse.cdt.core.cdtvariables): a named variable holding a string or a string list. */
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.cdt.utils.cdtvariables.CdtVariableResolver;

public class CdtVariable implements ICdtVariable {
	protected String fName;
	protected int fType;
	protected String fStringValue;
	protected String[] fStringListValue;

	public CdtVariable(String name, int type, String value) {
		fName = name;
		fType = type;
		fStringValue = value;
	}

	public CdtVariable(String name, int type, String[] value) {
		fName = name;
		fType = type;
		fStringListValue = value;
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public int getValueType() {
		return fType;
	}

	@Override
	public String getStringValue() throws CdtVariableException {
		if (CdtVariableResolver.isStringListVariable(fType))
			throw new CdtVariableException(CdtVariableStatus.TYPE_MACRO_NOT_STRING, fName, null, fName);
		return fStringValue;
	}

	@Override
	public String[] getStringListValue() throws CdtVariableException {
		if (!CdtVariableResolver.isStringListVariable(fType))
			throw new CdtVariableException(CdtVariableStatus.TYPE_MACRO_NOT_STRINGLIST, fName, null, fName);
		return fStringListValue;
	}
}
