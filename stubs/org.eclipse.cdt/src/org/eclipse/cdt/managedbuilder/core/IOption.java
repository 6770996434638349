/* Stand-in for Eclipse CDT's IOption (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.managedbuilder.macros.IOptionContextData;

public interface IOption extends IBuildObject {
	int BOOLEAN = 0;
	int ENUMERATED = 1;
	int STRING = 2;
	int STRING_LIST = 3;
	int INCLUDE_PATH = 4;
	int PREPROCESSOR_SYMBOLS = 5;
	int LIBRARIES = 6;
	int OBJECTS = 7;
	/**
	 * CDT's INCLUDE_FILES (8) and its later value types are not declared in this stub, which is
	 * why the numbering skips 8.
	 */
	int LIBRARY_PATHS = 9;

	int BROWSE_NONE = 0;
	int BROWSE_FILE = 1;
	int BROWSE_DIR = 2;

	IOption getSuperClass();

	IHoldsOptions getOptionHolder();

	boolean isValid();

	Object getValue();

	Object getDefaultValue();

	int getValueType() throws BuildException;

	int getBasicValueType() throws BuildException;

	boolean getBooleanValue() throws BuildException;

	String getStringValue() throws BuildException;

	String[] getStringListValue() throws BuildException;

	String[] getBasicStringListValue() throws BuildException;

	String[] getApplicableValues();

	String getEnumCommand(String id) throws BuildException;

	String getEnumName(String id) throws BuildException;

	String getEnumeratedId(String name) throws BuildException;

	String getCommand();

	String getCommandFalse();

	int getBrowseType();

	IOptionApplicability getApplicabilityCalculator();

	IOptionCommandGenerator getCommandGenerator();

	IOptionContextData getOptionContextData(IHoldsOptions holder);
}
