/*
 * Builds archiver command lines in three overridden stages: processFlags, processInputResources
 * and doGenerateCommandLineInfo. processFlags must run first, because it stores in the shared
 * options map whether the tool's command-file option has a value, and the other two stages read
 * that entry. When a command file is in use, loose flags, inputs and the output name are all
 * dropped. When the finished command plus the size of the object option file exceeds the length
 * limit, the command is rebuilt. The rebuilt command is a sequence of steps that fill an archiver
 * option file, followed by a tool call that reads "@" and that file.
 */
package com.ti.ccs.project.build;

import com.ti.ccs.project.ProjectCoreUtils;

import java.io.File;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public class ArchiverCommandLineGenerator extends ACommandLineGenerator
{

    /**
     * Key in the options map that carries the processFlags decision to the later stages through
     * isOptionEnabled.
     */
    private static final String OPT__CMD_FILE_SPECIFIED = "CMD_FILE_SPECIFIED";
    private static final String OPT_AT = "@";

    @SuppressWarnings("boxing")
 	@Override
    protected String[] processFlags(String[] flags, String[] inputResources, ITool tool, IFile inputFile, IPath inputFileLocation, boolean isInputFileGenerated,
            Map<String, Boolean> options)
    {
        StringBuilder flagBuilder = new StringBuilder();
        // The command-file flag, if any, is written before anything else, so it always leads the
        // flag string.
        boolean cmdFileSpecified = appendCmdFileFlag(flagBuilder, tool);
        options.put(OPT__CMD_FILE_SPECIFIED, cmdFileSpecified);

        // With a command file, the tool's other flags are discarded and only the command-file flag
        // is passed; without one, flags {"-r", "-q"} become "-r -q".
        if (!cmdFileSpecified)
        {
        	for(String flag: flags)
        	{
        		flagBuilder.append(flagBuilder.length() == 0 ? "" : " ").append(flag); //$NON-NLS-1$ //$NON-NLS-2$
        	}
        }
        // All flags are returned as one pre-joined element rather than one element per flag.
        return new String[] {flagBuilder.toString()};
    }

    @SuppressWarnings("boxing")
	@Override
    protected String[] processInputResources(String[] flags, String[] inputResources, ITool tool, IFile inputFile, IPath inputFileLocation,
            boolean isInputFileGenerated, Map<String, Boolean> options)
    {
        // Reads the entry stored by processFlags; if that stage has not run on this map, inputs
        // are passed as normal.
        boolean cmdFileSpecified = isOptionEnabled(OPT__CMD_FILE_SPECIFIED, options);
        if (cmdFileSpecified)
        {
            //
            // Do not pass input resources on the command line when
            // input is carried over in a command file.
            //
            return new String[0];
        }

        return LinkerCommandLineGenerator.processLinkerInputResources(inputResources);
    }

    @SuppressWarnings("boxing")
	@Override
    protected IManagedCommandLineInfo doGenerateCommandLineInfo(ITool tool, String commandName, String[] flags, String outputFlag, String outputPrefix,
            String outputName, String[] inputResources, String commandLinePattern, IFile inputFile, IPath inputFileLocation, boolean isInputFileGenerated,
            Map<String, Boolean> options)
    {
        boolean cmdFileSpecified = isOptionEnabled(OPT__CMD_FILE_SPECIFIED, options);
        // Emptying outputName here also stops it from being written into the archiver option file
        // in the overflow branch below.
        if (cmdFileSpecified)
        {
            //
            // Output name is not passed on the command line when a command file is specified
            //
            outputName = ""; //$NON-NLS-1$
        }

        IManagedCommandLineInfo cli = super.doGenerateCommandLineInfo(tool, commandName, flags, outputFlag, outputPrefix, outputName, inputResources, commandLinePattern, inputFile,
                inputFileLocation, isInputFileGenerated, options);

        // Without inputs, no length is measured, the max-length property is not updated, and the
        // overflow branch never runs.
        if (inputResources == null)
        {
            return cli;
        }

        IConfiguration configuration = ProjectCoreUtils.getConfiguration(tool);
        IProject project = configuration.getOwner().getProject();
        // The build directory is the project location with the configuration name appended, which
        // is where the object option file is looked up.
        IPath buildDir = project.getLocation().append(configuration.getName());

        //
        // Calculate command-line length
        //
        int commandLength = cli.getCommandLine().length();
        // The object option file's byte size is added to the command length, so a 7000-character
        // command plus a 2000-byte file counts as 9000.
        File objsOptfile = buildDir.append(CCSMakefileGenerator.OPTFILE_OBJS).toFile();
        // Only counted when it exists as a regular file; otherwise the command length alone is
        // used.
        if (objsOptfile.isFile())
        {
            commandLength += objsOptfile.length();
        }

        //
        // Save command-line length (modify build-info)
        //
        updateMaxCommandLengthProperty(project, commandLength);

        //
        // Handle command-line length overflow (use a command file)
        //
        if (commandLength > getCommandLengthLimit())
        {
            // sbCmd collects the steps that each gen helper appends, all aimed at
            // OPTFILE_ARCHIVER, ending with the command name.
            StringBuilder sbCmd = new StringBuilder();
            genFlagsToFile(flags, CCSMakefileGenerator.OPTFILE_ARCHIVER, sbCmd, configuration);
            // Skipped when the output name is empty, as it is when a command file was specified.
            if (outputName != null && outputName.length() != 0)
            {
                genEchoToFile(ProjectCoreUtils.quote(outputName), CCSMakefileGenerator.OPTFILE_ARCHIVER, sbCmd);
            }
            for (String input : inputResources)
            {
                // The ORDERED_OBJS reference is not echoed literally; the object option file is
                // copied into the archiver option file in its place.
                if (CCSMakefileGenerator.ref("ORDERED_OBJS").equals(input))
                {
                    genCatToFile(CCSMakefileGenerator.OPTFILE_OBJS, CCSMakefileGenerator.OPTFILE_ARCHIVER, sbCmd);
                }
                else
                {
                    genEchoToFile(input, CCSMakefileGenerator.OPTFILE_ARCHIVER, sbCmd);
                }
            }
            // The command name goes last, so the file-writing steps come before the tool
            // invocation in the command string.
            sbCmd.append(commandName);

            // The second build passes a single flag, "@" plus the quoted archiver option file,
            // together with an empty output name and no inputs, so everything reaches the tool
            // through that file.
            cli = super.doGenerateCommandLineInfo(tool, sbCmd.toString(), new String[] {OPT_AT + ProjectCoreUtils.quote(CCSMakefileGenerator.OPTFILE_ARCHIVER.toString())}, outputFlag, outputPrefix,
                    "", new String[0], commandLinePattern, inputFile, inputFileLocation, isInputFileGenerated, options); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return cli;
    }

    /**
     * Returns true only when the tool has a command-file option whose macro-expanded value is
     * non-empty. In that case it appends the option's command, the quoted value and a space;
     * otherwise the builder is left untouched.
     */
    private static boolean appendCmdFileFlag(StringBuilder flagBuilder, ITool tool)
    {
        IOption cmdFileOption = ProjectCoreUtils.getCmdFileOption(tool);
        if (cmdFileOption == null)
        {
            return false;
        }

        String value = (String) cmdFileOption.getValue();
        value = ProjectCoreUtils.expandMacros(value, cmdFileOption, tool);
        if (value == null || value.length() == 0)
        {
            return false;
        }

        flagBuilder.append(cmdFileOption.getCommand() + ProjectCoreUtils.quote(value) + " ");

        return true;
    }

}
