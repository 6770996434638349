/* Stand-in for Eclipse CDT's MbsMacroSupplier (org.eclipse.cdt.managedbuilder.internal.macros): the macros the managed build system defines. */
package org.eclipse.cdt.managedbuilder.internal.macros;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IResource;

public class MbsMacroSupplier {
	private static final MbsMacroSupplier INSTANCE = new MbsMacroSupplier();

	private static final String[] FILE_MACROS = { "InputFileName", "InputFileExt", "InputFileBaseName", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"InputFileRelPath", "InputDirRelPath", "OutputFileName", "OutputFileExt", "OutputFileBaseName", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"OutputFileRelPath", "OutputDirRelPath" }; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String[] CONFIGURATION_MACROS = { "ConfigName", "BuildArtifactFileName", "BuildArtifactFileExt", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"BuildArtifactFileBaseName" }; //$NON-NLS-1$
	private static final String[] PROJECT_MACROS = { "ProjName", "ProjDirPath" }; //$NON-NLS-1$ //$NON-NLS-2$

	public static MbsMacroSupplier getInstance() {
		return INSTANCE;
	}

	/* the value of a configuration's or a project's macro, or null */
	public String getMacroValue(String macroName, int contextType, Object contextData) {
		if (contextType == IBuildMacroProvider.CONTEXT_CONFIGURATION) {
			IConfiguration cfg = (IConfiguration) contextData;
			String ext = cfg.getArtifactExtension();
			switch (macroName) {
			case "ConfigName": //$NON-NLS-1$
				return cfg.getName();
			case "BuildArtifactFileExt": //$NON-NLS-1$
				return ext;
			case "BuildArtifactFileBaseName": //$NON-NLS-1$
				return cfg.getArtifactName();
			case "BuildArtifactFileName": //$NON-NLS-1$
				return ext == null || ext.isEmpty() ? cfg.getArtifactName() : cfg.getArtifactName() + '.' + ext;
			default:
				return null;
			}
		}
		if (contextType == IBuildMacroProvider.CONTEXT_PROJECT) {
			IResource owner = ((IManagedProject) contextData).getOwner();
			switch (macroName) {
			case "ProjName": //$NON-NLS-1$
				return owner.getName();
			case "ProjDirPath": //$NON-NLS-1$
				return owner.getLocation() != null ? owner.getLocation().toString() : null;
			default:
				return null;
			}
		}
		// The file context gives null for every macro in this stub, even though getMacroNames
		// lists ten file macros, while CDT's supplier works them out from the input and output
		// file paths.
		return null;
	}

	public String[] getMacroNames(int contextType) {
		switch (contextType) {
		case IBuildMacroProvider.CONTEXT_FILE:
			return FILE_MACROS.clone();
		case IBuildMacroProvider.CONTEXT_CONFIGURATION:
			return CONFIGURATION_MACROS.clone();
		case IBuildMacroProvider.CONTEXT_PROJECT:
			return PROJECT_MACROS.clone();
		default:
			return new String[0];
		}
	}
}
