/* Stand-in for Eclipse CDT's IBuildEnvironmentVariable (org.eclipse.cdt.managedbuilder.envvar): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.envvar;

import org.eclipse.cdt.core.envvar.IEnvironmentVariable;

public interface IBuildEnvironmentVariable extends IEnvironmentVariable {
}
