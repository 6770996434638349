/* Stand-in for Eclipse CDT's IProjectType (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IProjectType extends IBuildObject {
	IConfiguration[] getConfigurations();
}
