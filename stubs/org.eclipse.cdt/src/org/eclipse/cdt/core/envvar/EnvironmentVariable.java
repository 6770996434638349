/* Stand-in for Eclipse CDT's EnvironmentVariable (org.eclipse.cdt.core.envvar): a plain environment variable. */
package org.eclipse.cdt.core.envvar;

import java.io.File;

public class EnvironmentVariable implements IEnvironmentVariable {
	protected String fName;
	protected String fValue;
	protected int fOperation;
	protected String fDelimiter;

	public EnvironmentVariable(String name, String value, int op, String delimiter) {
		fName = name;
		fValue = value;
		fOperation = op;
		fDelimiter = delimiter != null ? delimiter : File.pathSeparator;
	}

	public EnvironmentVariable(String name, String value) {
		this(name, value, ENVVAR_REPLACE, null);
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public String getValue() {
		return fValue;
	}

	@Override
	public int getOperation() {
		return fOperation;
	}

	@Override
	public String getDelimiter() {
		return fDelimiter;
	}
}
