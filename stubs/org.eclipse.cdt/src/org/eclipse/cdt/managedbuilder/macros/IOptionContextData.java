/* Stand-in for Eclipse CDT's IOptionContextData (org.eclipse.cdt.managedbuilder.macros): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.macros;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;

public interface IOptionContextData {
	IBuildObject getParent();
}
