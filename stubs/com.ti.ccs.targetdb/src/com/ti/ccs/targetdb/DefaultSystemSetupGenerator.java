/* Stand-in for CCS's DefaultSystemSetupGenerator (com.ti.ccs.targetdb): only the members com.ti.ccs.project calls. */
package com.ti.ccs.targetdb;

import java.io.File;

public class DefaultSystemSetupGenerator {

	/** The default name of a target configuration for a device or board: its file name with the .ccxml extension. */
	public static String composeDefaultTargetConfigurationFileName(SystemSetupWriter.SetupItem deviceOrBoard) {
		String name = new File(deviceOrBoard.fileName).getName();
		int dot = name.lastIndexOf('.');
		return (dot > 0 ? name.substring(0, dot) : name) + ".ccxml"; //$NON-NLS-1$
	}
}
