/* Stand-in for Eclipse CDT's IManagedDependencyGeneratorType (org.eclipse.cdt.managedbuilder.makegen): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.makegen;

public interface IManagedDependencyGeneratorType {
	int TYPE_BUILD_COMMANDS = 4;

	int getCalculatorType();
}
