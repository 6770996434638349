/* Stand-in for Eclipse CDT's IEnvironmentVariableProvider (org.eclipse.cdt.managedbuilder.envvar): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.envvar;

public interface IEnvironmentVariableProvider {
}
