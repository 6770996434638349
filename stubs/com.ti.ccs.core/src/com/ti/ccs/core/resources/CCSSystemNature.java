/* Stand-in for CCS core's CCSSystemNature (com.ti.ccs.core.resources): the nature of CCS system projects and the member com.ti.ccs.project calls. */
package com.ti.ccs.core.resources;

import org.eclipse.core.resources.IProject;

public class CCSSystemNature extends CCSNature {

	public static final String NATURE_ID = "com.ti.ccstudio.core.ccsSystemNature"; //$NON-NLS-1$

	public static void addTo(IProject project) {
		addNature(project, NATURE_ID);
	}
}
