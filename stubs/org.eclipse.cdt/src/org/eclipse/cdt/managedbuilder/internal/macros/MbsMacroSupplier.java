/* Stand-in for Eclipse CDT's MbsMacroSupplier (org.eclipse.cdt.managedbuilder.internal.macros): the names of the macros the managed build system defines. */
package org.eclipse.cdt.managedbuilder.internal.macros;

import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;

public class MbsMacroSupplier {
	private static final MbsMacroSupplier INSTANCE = new MbsMacroSupplier();

	private static final String[] FILE_MACROS = { "InputFileName", "InputFileExt", "InputFileBaseName", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"InputFileRelPath", "InputDirRelPath", "OutputFileName", "OutputFileExt", "OutputFileBaseName", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"OutputFileRelPath", "OutputDirRelPath" }; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String[] CONFIGURATION_MACROS = { "ConfigName", "ConfigDescription", "BuildArtifactFileName", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"BuildArtifactFileExt", "BuildArtifactFileBaseName", "BuildArtifactFilePrefix", "TargetOsList", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"TargetArchList", "ToolChainVersion" }; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String[] PROJECT_MACROS = { "ProjName", "ProjDirPath" }; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String[] WORKSPACE_MACROS = { "WorkspaceDirPath", "DirectoryDelimiter", "PathDelimiter" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public static MbsMacroSupplier getInstance() {
		return INSTANCE;
	}

	public String[] getMacroNames(int contextType) {
		switch (contextType) {
		case IBuildMacroProvider.CONTEXT_FILE:
			return FILE_MACROS.clone();
		case IBuildMacroProvider.CONTEXT_CONFIGURATION:
			return CONFIGURATION_MACROS.clone();
		case IBuildMacroProvider.CONTEXT_PROJECT:
			return PROJECT_MACROS.clone();
		case IBuildMacroProvider.CONTEXT_WORKSPACE:
			return WORKSPACE_MACROS.clone();
		default:
			return new String[0];
		}
	}
}
