/* Stand-in for Eclipse CDT's IOutputType (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOutputType extends IBuildObject {
	ITool getParent();

	IInputType getPrimaryInputType();

	String[] getOutputNames();

	void setOutputNames(String names);

	IManagedOutputNameProvider getNameProvider();

	String getBuildVariable();

	void setBuildVariable(String variableName);
}
