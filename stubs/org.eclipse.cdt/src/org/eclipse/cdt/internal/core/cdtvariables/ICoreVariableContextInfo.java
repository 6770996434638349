/* Stand-in for Eclipse CDT's ICoreVariableContextInfo (org.eclipse.cdt.internal.core.cdtvariables): the context types of variable resolution (com.ti.ccs.project passes 5 for the workspace). */
package org.eclipse.cdt.internal.core.cdtvariables;

import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;

public interface ICoreVariableContextInfo extends IVariableContextInfo {
	int CONTEXT_CONFIGURATION = 3;
	int CONTEXT_WORKSPACE = 5;
	int CONTEXT_ECLIPSEENV = 7;

	int getContextType();

	Object getContextData();
}
