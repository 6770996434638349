/* Stand-in for Eclipse CDT's ICdtVariable (org.eclipse.cdt.core.cdtvariables): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.core.cdtvariables;

public interface ICdtVariable {
	int VALUE_TEXT = 1;
	int VALUE_TEXT_LIST = 2;
	int VALUE_PATH_FILE = 3;
	int VALUE_PATH_FILE_LIST = 4;
	int VALUE_PATH_DIR = 5;
	int VALUE_PATH_DIR_LIST = 6;
	int VALUE_PATH_ANY = 7;
	int VALUE_PATH_ANY_LIST = 8;

	String getName();

	int getValueType();

	String getStringValue() throws CdtVariableException;

	String[] getStringListValue() throws CdtVariableException;
}
