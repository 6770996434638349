/*
 * Works out the hex tool's output file name. A non-blank value of the tool's output file option
 * wins; otherwise a default is built. Either way the result is macro-expanded into a single path.
 * For an enabled tool, the default is the artifact base name plus an extension picked from the
 * OUTPUT_FORMAT or OUTPUT_TARGET option. For a disabled tool, a name found in the configuration's
 * post-build steps is used when one exists.
 */
package com.ti.ccs.project.build;

import com.ti.ccs.project.ProjectCoreUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class HexOutputNameProvider implements IManagedOutputNameProvider {
	@Override
	public IPath[] getOutputNames(ITool tool, IPath[] primaryInputNames) {

		IOption opt_outputFile = ProjectCoreUtils.getOutputFileOption(tool);
		String outputFileString = (String) opt_outputFile.getValue();
		// Whitespace-only values count as unset, just like null.
		if (outputFileString == null || outputFileString.trim().isEmpty()) {
			outputFileString = getDefaultOutputFileName(tool);
		}

		outputFileString = ProjectCoreUtils.expandMacros(outputFileString, opt_outputFile, tool);

		return new IPath[] { Path.fromOSString(outputFileString) };
	}

	public static String getDefaultOutputFileName(ITool hexTool) {
		String ext = "hex";

		if (ProjectCoreUtils.isToolEnabled(hexTool)) {
			// A BuildException from reading the options is caught, and ext keeps its current
			// value, normally hex.
			try {
				// Get the option <strong>Output Format</strong> if present
				IOption opt_outputFormat = ProjectCoreUtils.getOptionByTag(hexTool,
						"OUTPUT_FORMAT");
				// OUTPUT_FORMAT takes priority, and OUTPUT_TARGET is only examined when
				// OUTPUT_FORMAT is absent or not enumerated.
				if (opt_outputFormat != null
						&& opt_outputFormat.getValueType() == IOption.ENUMERATED) {
					// The command of the selected enum entry is compared, not its id. An entry
					// whose command is --binary gives bin, and any other command keeps hex.
					if ("--ti_txt".equals(opt_outputFormat.getEnumCommand((String)opt_outputFormat.getValue()))) {
						ext = "txt";
					} else if ("--binary".equals(opt_outputFormat.getEnumCommand((String)opt_outputFormat.getValue()))) {
						ext = "bin";
					}
				} else {
					// Get the option <strong>Output Target (-O)</strong> if present
					IOption opt_outputTarget = ProjectCoreUtils.getOptionByTag(hexTool,
							"OUTPUT_TARGET");
					// OUTPUT_TARGET may be an enumerated option, checked by command, or a plain
					// string, checked by value.
					if (opt_outputTarget != null && opt_outputTarget.getValueType() == IOption.ENUMERATED) {
						if ("-O binary".equals(opt_outputTarget.getEnumCommand((String)opt_outputTarget.getValue()))) {
							ext = "bin";
						}
					} else if (opt_outputTarget != null
							&& opt_outputTarget.getValueType() == IOption.STRING) {
						if ("binary".equals(opt_outputTarget.getValue())) {
							ext = "bin";
						} // else keep default
					}
				}
			} catch (BuildException e) {
			}
		} else {
			// A disabled tool falls back to a name found in post-build steps, and to the built
			// default only when none is found.
			IConfiguration configuration = ProjectCoreUtils.getConfiguration(hexTool);
			if (configuration != null) {
				String outputFileName = getLegacyOutputFileName(configuration);
				if (outputFileName != null) {
					return outputFileName;
				}
			}
		}

		// For example, a format command of --ti_txt yields ${BuildArtifactFileBaseName}.txt.
		return "${BuildArtifactFileBaseName}." + ext;
	}

	public static String getLegacyOutputFileName(IConfiguration configuration) {
		String outputFileName = null;
		String postBuildSteps = configuration.getPostbuildStep();
		if (postBuildSteps != null) {
			// Steps are split on semicolons and examined in order. Only steps mentioning
			// CG_TOOL_HEX, CG_TOOL_OBJCOPY or tiobj2bin are searched.
			for (String postBuildStep : postBuildSteps.split(";")) {
				// Post-build steps that run the hex tool, objcopy or tiobj2bin
				if (postBuildStep.contains("CG_TOOL_HEX") || postBuildStep.contains("CG_TOOL_OBJCOPY") || postBuildStep.contains("tiobj2bin")) {
					// Find the first instance of a valid output file
					Pattern pattern = Pattern.compile("\"([^\"]*\\.(bin|hex|txt))\"");
					Matcher matcher = pattern.matcher(postBuildStep);
					if (matcher.find()) {
						outputFileName = matcher.group(1);
					} else {
						// The unquoted form needs whitespace on both sides, e.g. the text ' -o
						// app.bin app.out' yields app.bin.
						pattern = Pattern.compile("\\s([^\\s]*\\.(bin|hex|txt))\\s");
						matcher = pattern.matcher(postBuildStep);
						if (matcher.find()) {
							outputFileName = matcher.group(1);
						}
					}
					
				}
				// The first step with a match ends the search.
				if (outputFileName != null) {
					return outputFileName;
				}
			}
	
		}
		// Null here means there were no post-build steps or none matched.
		return outputFileName;
	}
}
