package com.ti.ccs.project.build;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Base of the command-line generators of the CCS tools. A command line is generated in three
 * steps that subclasses refine: processFlags, processInputResources (skipped when there are no
 * inputs) and doGenerateCommandLineInfo, which fills the tool's command-line pattern. The inputs
 * are put on the command line as they are: the subclasses quote them where needed.
 * Lines too long for the shell are moved into response files by make functions built with
 * the gen*ToFile helpers.
 */
public abstract class ACommandLineGenerator implements IManagedCommandLineGenerator {

	private static final String DEFAULT_PATTERN = "${COMMAND} ${FLAGS} ${OUTPUT_FLAG}${OUTPUT_PREFIX}${OUTPUT} ${INPUTS}"; //$NON-NLS-1$
	private static final QualifiedName MAX_COMMAND_LENGTH = new QualifiedName(ProjectCorePlugin.PLUGIN_ID, "maxCommandLength"); //$NON-NLS-1$
	private static final boolean WINDOWS_SHELL = File.separatorChar == '\\'; // the makefiles run under cmd.exe on Windows

	@Override
	public IManagedCommandLineInfo generateCommandLineInfo(ITool tool, String commandName, String[] flags, String outputFlag, String outputPrefix, String outputName, String[] inputResources, String commandLinePattern) {
		return generateCommandLineInfo(tool, commandName, flags, outputFlag, outputPrefix, outputName, inputResources, commandLinePattern, null, null, false);
	}

	public IManagedCommandLineInfo generateCommandLineInfo(ITool tool, String commandName, String[] flags, String outputFlag, String outputPrefix, String outputName, String[] inputResources, String commandLinePattern, IFile inputFile, IPath inputFileLocation, boolean isInputFileGenerated) {
		return generateCommandLineInfo(tool, commandName, flags, outputFlag, outputPrefix, outputName, inputResources, commandLinePattern, inputFile, inputFileLocation, isInputFileGenerated, Collections.<String, Boolean>emptyMap());
	}

	public IManagedCommandLineInfo generateCommandLineInfo(ITool tool, String commandName, String[] flags, String outputFlag, String outputPrefix, String outputName, String[] inputResources, String commandLinePattern, IFile inputFile, IPath inputFileLocation, boolean isInputFileGenerated, Map<String, Boolean> options) {
		Map<String, Boolean> steps = new HashMap<String, Boolean>(options); // one mutable map for all steps
		flags = processFlags(flags, inputResources, tool, inputFile, inputFileLocation, isInputFileGenerated, steps);
		if (inputResources != null) {
			inputResources = processInputResources(flags, inputResources, tool, inputFile, inputFileLocation, isInputFileGenerated, steps);
		}
		return doGenerateCommandLineInfo(tool, commandName, flags, outputFlag, outputPrefix, outputName, inputResources, commandLinePattern, inputFile, inputFileLocation, isInputFileGenerated, steps);
	}

	protected String[] processFlags(String[] flags, String[] inputResources, ITool tool, IFile inputFile, IPath inputFileLocation, boolean isInputFileGenerated, Map<String, Boolean> options) {
		return flags;
	}

	protected String[] processInputResources(String[] flags, String[] inputResources, ITool tool, IFile inputFile, IPath inputFileLocation, boolean isInputFileGenerated, Map<String, Boolean> options) {
		return inputResources;
	}

	protected IManagedCommandLineInfo doGenerateCommandLineInfo(ITool tool, String commandName, String[] flags, String outputFlag, String outputPrefix, String outputName, String[] inputResources, String commandLinePattern, IFile inputFile, IPath inputFileLocation, boolean isInputFileGenerated, Map<String, Boolean> options) {
		String commandLine = (commandLinePattern == null || commandLinePattern.trim().isEmpty()) ? DEFAULT_PATTERN : commandLinePattern;
		String output = (outputName == null || outputName.isEmpty()) ? "" : ProjectCoreUtils.quote(outputName); //$NON-NLS-1$
		String[][] values = {
				{ "COMMAND", commandName }, //$NON-NLS-1$
				{ "FLAGS", join(flags) }, //$NON-NLS-1$
				{ "OUTPUT_FLAG", outputFlag }, //$NON-NLS-1$
				{ "OUTPUT_PREFIX", outputPrefix }, //$NON-NLS-1$
				{ "OUTPUT", output }, //$NON-NLS-1$
				{ "INPUTS", join(inputResources) } }; //$NON-NLS-1$
		for (String[] value : values) {
			commandLine = Pattern.compile("\\$\\{" + value[0] + "\\}", Pattern.CASE_INSENSITIVE).matcher(commandLine) //$NON-NLS-1$ //$NON-NLS-2$
					.replaceAll(Matcher.quoteReplacement(value[1] == null ? "" : value[1])); //$NON-NLS-1$
		}
		final String result = commandLine.trim();
		return new IManagedCommandLineInfo() {
			@Override
			public String getCommandLine() {
				return result;
			}
		};
	}

	private static String join(String[] items) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			for (String item : items) {
				if (item != null && !item.isEmpty()) {
					sb.append(sb.length() == 0 ? "" : " ").append(item); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return sb.toString();
	}

	public static boolean isOptionEnabled(String option, Map<String, Boolean> options) {
		return options != null && Boolean.TRUE.equals(options.get(option));
	}

	/** The prefix that makes the tools read further arguments from a response file. */
	public static String OPT_AT(CCStudioCoreTypes.ToolChain toolChain) {
		return toolChain == CCStudioCoreTypes.ToolChain.TI ? "-@" : "@"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The longest command line the build shell takes: cmd.exe on Windows, one argument of sh -c elsewhere. */
	public static int getCommandLengthLimit() {
		return WINDOWS_SHELL ? 8191 : 131071;
	}

	/** Keeps the longest command length seen since the last reset in a project property. */
	public static void updateMaxCommandLengthProperty(IProject project, int commandLength) {
		try {
			String max = project.getPersistentProperty(MAX_COMMAND_LENGTH);
			if (max == null || Integer.parseInt(max) < commandLength) {
				project.setPersistentProperty(MAX_COMMAND_LENGTH, Integer.toString(commandLength));
			}
		} catch (CoreException x) {
			ProjectCorePlugin.log(x);
		}
	}

	public static void resetMaxCommandLengthProperty(IProject project) {
		try {
			project.setPersistentProperty(MAX_COMMAND_LENGTH, null);
		} catch (CoreException x) {
			ProjectCorePlugin.log(x);
		}
	}

	/*
	 * Recipe helpers: each appends a make function, $(file ...), that writes to a response file when
	 * make expands the recipe, so that the long text never reaches the shell (whose command line is
	 * what is too long); the function expands to nothing, and the caller appends the tool's command last.
	 */

	/** Starts the response file with the flags. */
	protected static void genFlagsToFile(String[] flags, IPath optFile, StringBuilder sbCmd, IConfiguration configuration) {
		genToFile(join(flags), ">", optFile, sbCmd); //$NON-NLS-1$
	}

	/** Starts the response file with the given group of the flags that match the regex; the others go to unmatchedFlags. */
	protected static void genFlagsToFile(String[] flags, String regex, int group, List<String> unmatchedFlags, IPath optFile, StringBuilder sbCmd, IConfiguration configuration) {
		Pattern pattern = Pattern.compile(regex);
		List<String> matchedFlags = new LinkedList<String>();
		for (String flag : flags) {
			Matcher m = pattern.matcher(flag);
			if (m.matches()) {
				matchedFlags.add(m.group(group));
			} else {
				unmatchedFlags.add(flag);
			}
		}
		genFlagsToFile(matchedFlags.toArray(new String[matchedFlags.size()]), optFile, sbCmd, configuration);
	}

	protected static void genEchoToFile(String text, IPath optFile, StringBuilder sbCmd) {
		genToFile(text, ">>", optFile, sbCmd); //$NON-NLS-1$
	}

	protected static void genCatToFile(IPath srcFile, IPath optFile, StringBuilder sbCmd) {
		genToFile("$(file <" + srcFile + ")", ">>", optFile, sbCmd); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/* an empty text truncates (">") or leaves (">>") the file; a text is written as a line */
	private static void genToFile(String text, String redirection, IPath optFile, StringBuilder sbCmd) {
		if (text == null || text.isEmpty()) {
			if (">".equals(redirection)) { //$NON-NLS-1$
				sbCmd.append("$(file >").append(optFile).append(')'); //$NON-NLS-1$
			}
		} else {
			sbCmd.append("$(file ").append(redirection).append(optFile).append(',').append(text).append(')'); //$NON-NLS-1$
		}
	}
}
