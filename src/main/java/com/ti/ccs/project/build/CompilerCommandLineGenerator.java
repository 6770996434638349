/*
 * Builds compiler command lines for generated makefiles by overriding generateCommandLineInfo,
 * processFlags, processInputResources and doGenerateCommandLineInfo of ACommandLineGenerator.
 * processFlags starts from the tool's flags and adds, in order, command-file references, implicit
 * include and object directories, per-source flags, additional settings, policy flags and
 * references to generated options files. processInputResources rewrites input make macros into
 * quoted forms. doGenerateCommandLineInfo builds the ordinary line through the superclass and
 * records its length. When that length exceeds the limit, it moves flags and inputs into an
 * options file and rebuilds the command around that file. Per-build state from
 * CCSMakefileGenerator.state decides which sources are considered and whether the shared include
 * options file has already been written.
 */
package com.ti.ccs.project.build;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.IProjectCoreDelegateFactory;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.options.DirectoryOptionApplicabilityCalculator;
import com.ti.ccs.project.options.SourceSpecificOptionApplicability;
import com.ti.ccs.project.options.ToolArgumentParser;
import com.ti.ccs.project.settings.ConfigurationSettings;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * The static helpers take the caller's flag list and change it in place rather than returning a
 * new one, so the order in which processFlags calls them shapes the final line.
 */
public class CompilerCommandLineGenerator extends ACommandLineGenerator {

    /* ********************************************************************** */
    /* OPTIONS                                                                */
    /* ********************************************************************** */
    public static final String OPT__EXPAND_GEN_OPTS_FILES = "EXPAND_GEN_OPTS_FILES";

    /* ********************************************************************** */
    /* IManagedCommandLineGenerator INTERFACE                                 */
    /* ********************************************************************** */
    /* ================================================ */
    /* (non-Javadoc)                                    */
    /* @see #generateCommandLineInfo                    */
    /* ================================================ */
    @Override
    final public IManagedCommandLineInfo generateCommandLineInfo(ITool tool, String commandName, String[] flags, String outputFlag, String outputPrefix, String outputName, String[] inputResources, String commandLinePattern, IFile inputFile, IPath inputFileLocation, boolean isInputFileGenerated, Map<String, Boolean> options) {
        // A non-null prefix is joined straight onto the command name with no separator, so any
        // space between them has to come from the returned string itself; null leaves the command
        // name unchanged.
        String limitCommand = BuildSecurityPolicy.INSTANCE.limitPerFileResources();
        if (limitCommand != null) {
            commandName = limitCommand + commandName;
        }

        // Every other argument passes through unchanged; only the command name can differ from
        // what the caller supplied.
        return super.generateCommandLineInfo(tool, commandName, flags, outputFlag, outputPrefix, outputName, inputResources, commandLinePattern, inputFile, inputFileLocation, isInputFileGenerated, options);
    }

    /* ********************************************************************** */
    /* ACommandLineGenerator DELEGATION                                       */
    /* ********************************************************************** */
    /* ================================================ */
    /* (non-Javadoc)                                    */
    /* @see #processFlags                               */
    /* ================================================ */
    @Override
    protected String[] processFlags(String[] flags, String[] inputResources, ITool tool, IFile inputFile, IPath inputFileLocation, boolean isInputFileGenerated, Map<String, Boolean> options) {
        // The configuration, tool-chain flavor and owning project are resolved once here and
        // reused by the later steps and by the GEN_OPTS expansion.
        IConfiguration configuration = ProjectCoreUtils.getConfiguration(tool);
        CCStudioCoreTypes.ToolChain toolChain = ProjectCoreUtils.getToolChain(configuration);
        IProject project = configuration.getOwner().getProject();

        /* Initialize result */
        List<String> flagList = new LinkedList<>(Arrays.asList(flags));

        /* Append remaining common flags */
        boolean omitSystemSettings = isOptionEnabled("OMIT_SYSTEM_SETTINGS", options);
        // This runs first because it inserts at index 0 and may strip include-path flags already
        // in the list into a shared file. The include flag appended by the next call therefore
        // stays on the command line. Passing true marks the compile context, which is what allows
        // that include offloading.
        flags_prependCommandFiles(flagList, tool, configuration, true, omitSystemSettings);
        flags_appendImplicitIncludeDirectories(flagList, tool, configuration, omitSystemSettings);
        // A null input file is allowed here and means no per-source relative path is added to the
        // object directory.
        flags_appendObjDirectory(flagList, tool, inputFile, inputFileLocation, isInputFileGenerated, omitSystemSettings);

        /* Append source-specific flags */
        CCSMakefileGenerator.MakefileGeneratorState state = CCSMakefileGenerator.state(configuration);
        // With one input file only its own name is matched. Otherwise every input name in the
        // makefile generator state contributes, and the LinkedHashSet keeps first-seen order while
        // dropping repeats: two C++ files that both yield the same exceptions flag add it once.
        // With no input file and no state, nothing is added.
        if (inputFile != null) {
            String sourceFileName = inputFile.getName();
            flagList.addAll(getSourceSpecificFlags(sourceFileName, tool));
        } else if (state != null) {
            Set<String> sourceSpecificFlags = new LinkedHashSet<>();
            for (String inputFileName : state.getInputFileNames()) {
                sourceSpecificFlags.addAll(getSourceSpecificFlags(inputFileName, tool));
            }
            flagList.addAll(sourceSpecificFlags);
        }

        /* Append additional flags */
        ConfigurationSettings configurationSettings = ConfigurationSettings.getInstance(configuration);
        // The setting is appended as a single string, not split, so it can hold several
        // space-separated flags; null or empty adds nothing.
        String additionalFlags = configurationSettings.get(ConfigurationSettings.LEGACY_STG__ADDITIONAL_FLAGS(tool));
        if (additionalFlags != null && !additionalFlags.isEmpty()) {
            flagList.add(additionalFlags);
        }

        /* Append verbosity flags */
        List<String> verbosityFlags = BuildVerbosityPolicy.INSTANCE.appendCompilerFlags(toolChain);
        // A null list from the verbosity policy means there is nothing to add for this tool chain.
        if (verbosityFlags != null) {
            flagList.addAll(verbosityFlags);
        }

        /* Append security flags */
        List<String> securityFlags = BuildSecurityPolicy.INSTANCE.appendCompilerFlags(toolChain);
        // A null list from the security policy is treated the same way and adds nothing.
        if (securityFlags != null) {
            flagList.addAll(securityFlags);
        }

        /* Append flags that reference generated *_opts files */
        if (inputResources != null) {
            // Only the GEN_OPTS reference among the inputs affects the flags here;
            // processInputResources drops that same reference from the inputs, so it appears only
            // as flags.
            for (String inputResource : inputResources) {
                /* If generated compiler options files are a resource, either
                   expand them to individual file references or reference the
                   generated options flag
                */
                if (inputResource.equals(CCSMakefileGenerator.ref("GEN_OPTS"))) {
                    // With expansion on, paths from sysconfig and from every delegate participant
                    // are gathered into an ordered set, so a path reported twice is referenced
                    // once. Otherwise the single GEN_OPTS__FLAG make reference stands in for all
                    // of them.
                    if (isOptionEnabled(OPT__EXPAND_GEN_OPTS_FILES, options)) {
                        Set<IPath> generatedCompilerOptsFilePaths = new LinkedHashSet<>();

                        /* Scrape file paths from the sysconfig tool, if any */
                        ITool sysconfigTool = ProjectCoreUtils.getSysConfigTool(configuration.getToolChain());
                        if (sysconfigTool != null) {
                            // The cast requires the sysconfig tool's primary output name provider
                            // to be a SysConfigOutputNameProvider; any other provider throws
                            // ClassCastException here.
                            SysConfigOutputNameProvider onp = (SysConfigOutputNameProvider) sysconfigTool.getPrimaryOutputType().getNameProvider();
                            // Each sysconfig script in the project is queried separately with its
                            // own absolute location, and the results are merged into the set.
                            for (IFile syscfgFile : ProjectCoreUtils.findAllFilesOfContentType("com.ti.ccs.project.sysConfigScript", project)) {
                                generatedCompilerOptsFilePaths.addAll(onp.getCompilerOptionsFiles(sysconfigTool, new IPath[]{syscfgFile.getLocation()}));
                            }
                        }

                        /* Search for any path providers and combine results */
                        for (IProjectCoreDelegateFactory delegate : ProjectCorePlugin.getDefault().getDelegateFactories()) {
                            // Factories without a participant, and participants that return a null
                            // path, are skipped rather than treated as errors.
                            CCSMakefileGenerator.IParticipant participant = delegate.getMakefileGenerationParticipant();
                            if (participant != null) {
                                IPath compilerOptsFilePath = participant.getGeneratedCompilerOptionsFilePath(configuration);
                                if (compilerOptsFilePath != null) {
                                    generatedCompilerOptsFilePaths.add(compilerOptsFilePath);
                                }
                            }
                        }

                        /* Add a command for each (combined) file path, if the
                        tool supports command files
                        */
                        IOption compilerOptsFileOption = ProjectCoreUtils.getCmdFileOption(tool);
                        // Without a command-file option on the tool, the collected paths are
                        // discarded and no reference at all is emitted.
                        if (compilerOptsFileOption != null) {
                            for (IPath compilerOptsFilePath : generatedCompilerOptsFilePaths) {
                                // Each entry is the command-file switch followed directly by the
                                // quoted path, with no space, one flag per file.
                                flagList.add(compilerOptsFileOption.getCommand() + ProjectCoreUtils.quote(compilerOptsFilePath.toString()));
                            }
                        }
                    }
                    /* Legacy behavior */
                    else {
                        // Emits the make reference instead of concrete paths, leaving the lookup
                        // to the makefile.
                        flagList.add(CCSMakefileGenerator.ref("GEN_OPTS__FLAG"));
                    }
                }
            }
        }

        /* Return result */
        return flagList.toArray(new String[flagList.size()]);
    }

    /* ================================================ */
    /* (non-Javadoc)                                    */
    /* @see #processInputResources                      */
    /* ================================================ */
    @Override
    protected String[] processInputResources(String[] flags, String[] inputResources, ITool tool, IFile inputFile, IPath inputFileLocation, boolean isInputFileGenerated, Map<String, Boolean> options) {
        /* Initialize result */
        List<String> inputResourceList = new LinkedList<>();

        /* Process input resources */
        boolean inMacroSpecified = false;
        // The loop dereferences inputResources directly, so a null array throws
        // NullPointerException here.
        for (String inputResource : inputResources) {
            if (inputResource.equals("$<")) {
                // On Linux the automatic input variable is wrapped in make's shell function with
                // echo before quoting; on other systems the bare $< is quoted.
                if ("linux".equals(Platform.getOS())) {
                    inputResourceList.add(ProjectCoreUtils.quote("$(shell echo $<)"));
                } else {
                    inputResourceList.add(ProjectCoreUtils.quote("$<"));
                }
                // After $< is seen, later plain resources are dropped, while earlier ones are
                // kept. For example, ["a.c", "$<", "b.c"] yields a.c followed by quoted $<, and
                // b.c is dropped.
                inMacroSpecified = true;
            }
            /* Expand macros for all input-referencing macros */ else if (inputResource.equals(CCSMakefileGenerator.ref("GEN_FILES"))) {
                // Outside program compilation mode the generated-files macro contributes nothing
                // to the inputs.
                if (ProjectCoreUtils.isInProgramCompilationMode(tool)) {
                    inputResourceList.add(CCSMakefileGenerator.ref("S??_SRCS__QUOTED"));
                }
            } else if (inputResource.equals(CCSMakefileGenerator.ref("GEN_OPTS"))) {
                /* noop */
            } else if (inputResource.matches("(\\$\\(.*_SRCS\\))|(.*_SRCS)")) {
                // The pattern accepts both a make reference such as $(C_SRCS) and a bare name such
                // as C_SRCS. Either is unreferenced, given a __QUOTED suffix and turned back into
                // a reference.
                inputResourceList.add(CCSMakefileGenerator.ref(CCSMakefileGenerator.unref(inputResource) + "__QUOTED"));
            } else if (!inMacroSpecified) {
                // Resources that match none of the macros pass through verbatim, but only until $<
                // has appeared.
                inputResourceList.add(inputResource);
            }
        }

        /* Return result */
        return inputResourceList.toArray(new String[inputResourceList.size()]);
    }

    /* ================================================ */
    /* (non-Javadoc)                                    */
    /* @see #doGenerateCommandLineInfo                  */
    /* ================================================ */
    @Override
    protected IManagedCommandLineInfo doGenerateCommandLineInfo(ITool tool, String commandName, String[] flags, String outputFlag, String outputPrefix, String outputName, String[] inputResources, String commandLinePattern, IFile inputFile, IPath inputFileLocation, boolean isInputFileGenerated, Map<String, Boolean> options) {
        // The ordinary command line is built first; its length decides whether the overflow path
        // below replaces it.
        IManagedCommandLineInfo cli = super.doGenerateCommandLineInfo(tool, commandName, flags, outputFlag, outputPrefix, outputName, inputResources, commandLinePattern, inputFile, inputFileLocation, isInputFileGenerated, options);

        /* No inputs, no need for detailed processing */
        if (inputResources == null) {
            // Returning here also skips recording the command length in the project property.
            return cli;
        }

        IConfiguration configuration = ProjectCoreUtils.getConfiguration(tool);
        IProject project = configuration.getOwner().getProject();
        // The build directory is the project location plus the configuration name; only the
        // sources options file is looked up under it.
        IPath buildDir = project.getLocation().append(configuration.getName());
        CCStudioCoreTypes.ToolChain toolChain = ProjectCoreUtils.getToolChain(configuration);

        /* Retrieve compiler options file path */
        IPath compilerOptfilePath = CCSMakefileGenerator.OPTFILE_COMPILER;

        /* If we are compiling a single source file... */
        if ((inputFile != null) && !(ProjectCoreUtils.isInProgramCompilationMode(project))) {
            /* ...then point to a specific options file */
            IPath projectRelativePath = inputFile.getProjectRelativePath();
            // For a generated input the leading path segment is dropped, so Debug/gen/a.c becomes
            // gen/a.c before its folder is used.
            if (isInputFileGenerated) {
                projectRelativePath = projectRelativePath.removeFirstSegments(1);
            }
            // Each source gets its own options file name. On GNU, make replaces .o in the target,
            // so target obj/a.o gives obj/a_ plus the options file name. Elsewhere the source
            // folder is combined with $(basename $(<F)), so src/a.c resolves in make to src/a_
            // plus that name.
            if (toolChain == CCStudioCoreTypes.ToolChain.GNU) {
                /* GNU flavor uses cmdline substitution to generate a build-specific filename */
                compilerOptfilePath = Path.fromOSString("$(@:%.o=%)_" + CCSMakefileGenerator.OPTFILE_COMPILER);
            } else {
                compilerOptfilePath = projectRelativePath.removeLastSegments(1).append("$(basename $(<F))_" + CCSMakefileGenerator.OPTFILE_COMPILER);
            }

            /* Place the options file in the temp dir, if one is specified */
            IOption tempDirectoryOption = ProjectCoreUtils.getTempDirectoryOption(tool);
            // A missing, null, blank or whitespace-only temp directory value leaves the options
            // path as computed. Otherwise the macro-expanded directory is prepended, and its
            // parent directory is created now, during generation; the mkdirs result is not
            // checked.
            if (tempDirectoryOption != null) {
                String tempDirectoryPathString = (String) tempDirectoryOption.getValue();
                if ((tempDirectoryPathString != null) && !(tempDirectoryPathString.trim().length() == 0)) {
                    tempDirectoryPathString = ProjectCoreUtils.expandMacros(tempDirectoryPathString, tempDirectoryOption, tool);
                    compilerOptfilePath = new Path(tempDirectoryPathString).append(compilerOptfilePath);

                    /* Create temp dir if it doesn't already exist */
                    File compilerOptfileLocation = compilerOptfilePath.removeLastSegments(1).toFile();
                    if (!compilerOptfileLocation.exists()) {
                        compilerOptfileLocation.mkdirs();
                    }
                }
            }
        }

        /* Determine new command length */
        int commandLength = cli.getCommandLine().length();
        // In program compilation mode the sources are listed in a separate options file, so its
        // size in bytes is counted as if its contents were on the command line. A file that does
        // not exist adds nothing.
        if (ProjectCoreUtils.isInProgramCompilationMode(configuration)) {
            File optfile = buildDir.append(CCSMakefileGenerator.OPTFILE_SRCS).toFile();
            if (optfile.isFile()) {
                commandLength += optfile.length();
            }
        }

        /* Keep track of command length in project properties */
        updateMaxCommandLengthProperty(project, commandLength);

        /* Overflow command line to options file */
        if (commandLength > getCommandLengthLimit()) {
            /* Initialize the new command to execute */
            StringBuilder sbCmd = new StringBuilder();

            /* Dump flags to options file */
            genFlagsToFile(flags, compilerOptfilePath, sbCmd, configuration);

            /* Dump input resources to options file */
            boolean inMacroAppended = false;
            // These two flags make the sources options file get catted in at most once, even when
            // several *SRCS__QUOTED inputs appear. No cat happens at all once a quoted $< has
            // already been echoed. For example, [quoted $<, $(C_SRCS__QUOTED)] echoes $< and skips
            // the cat.
            boolean srcsOptfileAppended = false;

            // sbCmd collects the file-writing steps, then the command name is appended. The
            // superclass rebuilds the line with a single flag, the OPT_AT prefix plus the quoted
            // options file path, and with an empty input list.
            for (String input : inputResources) {
                // The check runs on the unreferenced name, so both $(C_SRCS__QUOTED) and
                // C_SRCS__QUOTED match.
                if (CCSMakefileGenerator.unref(input).endsWith("SRCS__QUOTED")) {
                    if (!inMacroAppended && !srcsOptfileAppended) {
                        /* Cat the sources opt-file into the options file once */
                        genCatToFile(CCSMakefileGenerator.OPTFILE_SRCS, compilerOptfilePath, sbCmd);
                        srcsOptfileAppended = true;
                    }
                } else {
                    // Each non-sources input is echoed into the options file one by one, in input
                    // order, after the flags written by genFlagsToFile.
                    genEchoToFile(input, compilerOptfilePath, sbCmd);
                    if (input.equals(ProjectCoreUtils.quote("$<"))) {
                        inMacroAppended = true;
                    }
                }
            }

            /* Tie the tool completion to the successful execution of the sub-commands */
            sbCmd.append(commandName);

            /* Re-generate output bundle */
            cli = super.doGenerateCommandLineInfo(tool, sbCmd.toString(), new String[] { OPT_AT(toolChain) + ProjectCoreUtils.quote(compilerOptfilePath.toString()) }, outputFlag, outputPrefix, outputName, new String[] {}, commandLinePattern, inputFile, inputFileLocation, isInputFileGenerated, options);
        }

        /* Return result */
        return cli;
    }

    /* ********************************************************************** */
    /* HELPER METHODS                                                         */
    /* ********************************************************************** */
    /* ================================================ */
    /* Return source-specific flags                     */
    /* ================================================ */
    public static List<String> getSourceSpecificFlags(String sourceFileName, ITool tool) {
        /* Initialize essential data */
        IConfiguration configuration = ProjectCoreUtils.getConfiguration(tool);
        // The flavor selects the strategy below; a tool chain that is neither TI, GNU nor TICLANG
        // yields an empty list.
        CCStudioCoreTypes.ToolChain toolChain = ProjectCoreUtils.getToolChain(configuration);

        /* Initialize result */
        List<String> flagList = new LinkedList<>();

        /* ================ */
        /* FLAVOR-SPECIFIC */
        /* ================ */
        if (toolChain == CCStudioCoreTypes.ToolChain.TI) {
            /* Exception-related options apply to C++ source files only */
            IOption exceptionsOption = ProjectCoreUtils.getOptionByTag(tool, "EXCEPTIONS");
            // The flag is added only when the option exists, its value is true, and the file has
            // the C++ source content type; C sources get nothing.
            if ((exceptionsOption != null) && (Boolean) exceptionsOption.getValue()) {
                if (ProjectCoreUtils.isFileOfContentType(sourceFileName, "com.ti.ccs.project.cxxSource")) {
                    flagList.add(exceptionsOption.getCommand());
                }
            }

            IOption externCCanThrowOption = ProjectCoreUtils.getOptionByTag(tool, "EXTERN_C_CAN_THROW");
            // Follows the same three conditions as the exceptions option: the option exists, its
            // value is true, and the file is a C++ source.
            if ((externCCanThrowOption != null) && (Boolean) externCCanThrowOption.getValue()) {
                if (ProjectCoreUtils.isFileOfContentType(sourceFileName, "com.ti.ccs.project.cxxSource")) {
                    flagList.add(externCCanThrowOption.getCommand());
                }
            }
        } else if ((toolChain == CCStudioCoreTypes.ToolChain.GNU) || (toolChain == CCStudioCoreTypes.ToolChain.TICLANG)) {
            // Only options whose applicability calculator is a SourceSpecificOptionApplicability
            // that accepts this file name are emitted; options with any other calculator are
            // skipped.
            for (IOption opt : tool.getOptions()) {
                /* Test option for applicability for this file */
                boolean isApplicable = false;
                IOptionApplicability applicability = opt.getApplicabilityCalculator();
                if (applicability instanceof SourceSpecificOptionApplicability) {
                    isApplicable = ((SourceSpecificOptionApplicability) applicability).isApplicableTo(sourceFileName);
                }

                /* If applicable... */
                if (isApplicable) {
                    try {
                        // A boolean option emits its command as is, and an enumerated option emits
                        // the command for its current value. A string list is parsed as described
                        // below, and other value types add nothing.
                        switch (opt.getBasicValueType()) {
                            case IOption.BOOLEAN: {
                                flagList.add(opt.getCommand());
                                break;
                            }
                            case IOption.ENUMERATED: {
                                flagList.add(opt.getEnumCommand(opt.getStringValue()));
                                break;
                            }
                            case IOption.STRING_LIST: {
                                /* Process [.ext,...: EXTRA_FLAGS LIST] syntax */

                                for (String line : opt.getStringListValue()) {
                                    // Bracketed groups are collected per list entry, so a group
                                    // cannot span two entries.
                                    List<String> fileExtensionSpecificFlagList = new LinkedList<>();

                                    StringBuilder fileExtensionSpecificFlags_sb = null;
                                    // A token starting with [ opens a group, and tokens are joined
                                    // with single spaces until one ending with ] closes it. A
                                    // token like [x] is a whole group by itself, and tokens
                                    // outside any group become flags directly. Tokens of a group
                                    // still open at the end of the entry are dropped.
                                    for (String flag : ToolArgumentParser.preParseLine(line, true)) {
                                        // A [ token that arrives while a group is already open
                                        // falls through to the branches below and is treated as an
                                        // ordinary group member.
                                        if (flag.startsWith("[") && (fileExtensionSpecificFlags_sb == null)) {
                                            if (flag.endsWith("]")) {
                                                fileExtensionSpecificFlagList.add(flag.substring(1, flag.length() - 1));
                                            } else {
                                                fileExtensionSpecificFlags_sb = new StringBuilder(flag.substring(1));
                                            }
                                        } else if (flag.endsWith("]") && (fileExtensionSpecificFlags_sb != null)) {
                                            fileExtensionSpecificFlags_sb.append(" " + flag.substring(0, flag.length() - 1));
                                            fileExtensionSpecificFlagList.add(fileExtensionSpecificFlags_sb.toString());
                                            fileExtensionSpecificFlags_sb = null;
                                        } else if (fileExtensionSpecificFlags_sb != null) {
                                            fileExtensionSpecificFlags_sb.append(" " + flag);
                                        } else {
                                            flagList.add(flag);
                                        }
                                    }

                                    for (String fileExtensionSpecificFlags : fileExtensionSpecificFlagList) {
                                        // For example, tokens "[c,h:", "-DX" and "-DY]" build
                                        // "c,h: -DX -DY". Splitting with limit 2 gives extensions
                                        // "c,h" and flags "-DX -DY", so colons inside the flags
                                        // survive. A group without a colon is ignored.
                                        String[] pair = fileExtensionSpecificFlags.split(":", 2);
                                        if (pair.length == 2) {
                                            String fileExtensions = pair[0].trim();
                                            String fileFlags = pair[1].trim();
                                            for (String ext : fileExtensions.split(",")) {
                                                // A dot is prepended to each trimmed extension, so
                                                // "c" matches a.c. The break adds the flags once
                                                // even when several listed extensions match, and
                                                // they are added as one string.
                                                if (sourceFileName.endsWith("." + ext.trim())) {
                                                    flagList.add(fileFlags);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    } catch (BuildException bx) {
                        // A BuildException only skips the current option; it is logged and the
                        // remaining options are still processed.
                        ProjectCorePlugin.log(bx);
                    }
                }
            }
        }

        return flagList;
    }

    /* ================================================ */
    /* Prepend command files                            */
    /* ================================================ */
    protected static void flags_prependCommandFiles(List<String> flagList, ITool tool, IConfiguration configuration, boolean inContextOfCompileCommand, boolean omitSystemSettings) {
        // Every system-supplied addition is skipped in this mode, including the include-path
        // offloading below.
        if (omitSystemSettings) {
            return;
        }

        /* Initialize essential data */
        IOption cmdFileOption = ProjectCoreUtils.getCmdFileOption(tool);
        if (cmdFileOption == null) {
            return;
        }

        /* If the tool supports command files, make sure they are prepended
           to the command line
         */
        @SuppressWarnings("unchecked")
        List<String> value = (List<String>) cmdFileOption.getValue();
        // Macros are expanded before use. Each entry becomes the switch, the quoted path and a
        // trailing space, all within one combined string.
        value = ProjectCoreUtils.expandMacros(value, cmdFileOption, tool);

        /* Build command line to prepend */
        StringBuilder sb = new StringBuilder();
        for (String commandFile : value) {
            sb.append(cmdFileOption.getCommand() + ProjectCoreUtils.quote(commandFile) + " ");
        }

        /* For very large projects, offload include flags to a separate options file */
        CCSMakefileGenerator.MakefileGeneratorState state = CCSMakefileGenerator.state(configuration);
        // Offloading only happens for a compile command, for a tool whose parent is a tool chain,
        // and only while makefile generation state exists.
        if (inContextOfCompileCommand && (tool.getParent() instanceof IToolChain) && (state != null)) {
            IOption includePathOption = ProjectCoreUtils.getIncludePathOption(tool);
            @SuppressWarnings("unchecked")
            List<String> includePathEntries = ProjectCoreUtils.expandMacros((List<String>) includePathOption.getValue(), includePathOption, tool);

            // The threshold is strict: 21 include entries trigger offloading, while 20 stay on the
            // command line.
            if (includePathEntries.size() > 20) {
                List<String> flagList_filtered = new LinkedList<>();

                /* The includes options file is generated only once per build */
                if (!state.hasCompilerIncludesOptFileBeenGenerated) {
                    /* Generate a file that lists all the include directories */
                    final CCSMakefileGenerator.OptFileWriter includesOptFileWriter = new CCSMakefileGenerator.OptFileWriter(ProjectCoreUtils.getBuildDirectory(configuration).append(CCSMakefileGenerator.OPTFILE_INCLUDES).toFile());
                    // Flags are recognised as includes by the include option's command prefix.
                    // They are written one per line into the includes file in the build directory
                    // and removed from the list.
                    for (String flag : flagList) {
                        if (flag.startsWith(includePathOption.getCommand())) {
                            includesOptFileWriter.buffer(flag + "\n");
                        } else {
                            flagList_filtered.add(flag);
                        }
                    }
                    includesOptFileWriter.flushAndClose();
                    // Setting this in the shared state makes later calls in the same build strip
                    // include flags without rewriting the file.
                    state.hasCompilerIncludesOptFileBeenGenerated = true;
                } else {
                    // Later calls drop the include flags and rely on the file written by the first
                    // call.
                    for (String flag : flagList) {
                        if (flag.startsWith(includePathOption.getCommand())) {
                            /* ignore */
                        } else {
                            flagList_filtered.add(flag);
                        }
                    }
                }

                // Clearing and refilling keeps the caller's list object, which processFlags keeps
                // using after this call.
                flagList.clear();
                flagList.addAll(flagList_filtered);

                /* Reference the generated options file instead */
                sb.append(cmdFileOption.getCommand() + ProjectCoreUtils.quote(CCSMakefileGenerator.OPTFILE_INCLUDES.toString()) + " ");
            }

        }

        if (sb.length() != 0) {
            // All command-file references go in as one string at index 0, trailing space included;
            // nothing is inserted when there are neither command files nor an offload.
            flagList.add(0, sb.toString());
        }
    }

    /* ================================================ */
    /* Append implicit include directories              */
    /* ================================================ */
    protected static void flags_appendImplicitIncludeDirectories(List<String> flagList, ITool tool, IConfiguration configuration, boolean omitSystemSettings) {
        if (omitSystemSettings) {
            return;
        }

        /* Add sysconfig's automatic output directory as an include path */
        ITool sysConfigTool = ProjectCoreUtils.getSysConfigTool(configuration.getToolChain());
        // Only sysconfig's automatic output mode adds an include path; with no sysconfig tool
        // nothing is added.
        if ((sysConfigTool != null) && DirectoryOptionApplicabilityCalculator.inAutomaticMode(sysConfigTool)) {
            IOption optOutputDir = ProjectCoreUtils.getOptionByTag(sysConfigTool, "OUTPUT_DIR__AUTOMATIC");
            String value = (String) optOutputDir.getValue();
            value = ProjectCoreUtils.expandMacros(value, optOutputDir, sysConfigTool);
            IPath pathValue = Path.fromOSString(value);
            // A relative output directory is resolved against the build directory, so "syscfg"
            // becomes the build directory followed by /syscfg.
            if (!pathValue.isAbsolute()) {
                pathValue = ProjectCoreUtils.getBuildDirectory(configuration).append(pathValue);
            }

            IOption optIncludePath = ProjectCoreUtils.getIncludePathOption(tool);
            // Without an include-path option on the compiler, the computed directory is discarded.
            if (optIncludePath != null) {
                flagList.add(optIncludePath.getCommand() + ProjectCoreUtils.quote(pathValue.toString()));
            }
        }
    }

    /* ================================================ */
    /* Append object directory                          */
    /* ================================================ */
    protected static void flags_appendObjDirectory(List<String> flagList, ITool tool, IFile inputFile, IPath inputFileLocation, boolean isInputFileGenerated, boolean omitSystemSettings) {
        if (omitSystemSettings) {
            return;
        }

        /* Nothing to add in manual-strict mode or without an object directory option */
        if (DirectoryOptionApplicabilityCalculator.inManualStrictMode(tool)) {
            // Manual-strict mode adds no object directory flag at all.
            return;
        }
        IOption objDirectoryOption = ProjectCoreUtils.getObjDirectoryOption(tool);
        if (objDirectoryOption == null) {
            return;
        }

        /* Determine base and working directories */
        IPath objDirectoryPath = Path.EMPTY;
        // Only manual mode takes a base directory from the option's unquoted value. In other modes
        // the base is empty, so only the per-file relative path can contribute.
        if (DirectoryOptionApplicabilityCalculator.inManualMode(tool)) {
            objDirectoryPath = Path.fromOSString(ProjectCoreUtils.unquote((String) objDirectoryOption.getValue()));
        }

        IConfiguration configuration = ProjectCoreUtils.getConfiguration(tool);
        IProject project = configuration.getOwner().getProject();

        /* Take into account input's relative path if we build a single file */
        boolean preserveRelativePath = (inputFile != null);
        // The relative path is kept for a single input file, unless program compilation mode
        // applies and the file is not exempt from it.
        if (preserveRelativePath
                && ProjectCoreUtils.isInProgramCompilationMode(tool) // program compilation mode
                && !ProjectCoreUtils.isFileExemptFromProgramCompilationMode(inputFile, configuration)) // file not exempt
        {
            /* The input file is not exempt from program compilation. */
            preserveRelativePath = false;
        }
        if (preserveRelativePath) {
            // The starting point is the folder holding the file within the project, for example
            // src for src/a.c.
            IPath relativePath = inputFile.getProjectRelativePath().removeLastSegments(1);

            /* For a linked input file located inside the project directory,
               derive the relative path from its actual location
             */
            if (inputFile.isLinked() && project.getLocation().isPrefixOf(inputFileLocation)) {
                // For a linked file whose real location lies inside the project directory, the
                // folder comes from that location. A link src/a.c pointing at the project's
                // lib/a.c therefore gives lib.
                relativePath = inputFileLocation.makeRelativeTo(project.getLocation()).removeLastSegments(1);
            }

            // A generated file under the configuration folder loses that first segment, so
            // Debug/gen becomes gen; the isEmpty check prevents segment(0) on an empty path.
            if (!(relativePath.isEmpty()) && isInputFileGenerated && relativePath.segment(0).equals(configuration.getName())) {
                relativePath = relativePath.removeFirstSegments(1);
            }
            objDirectoryPath = objDirectoryPath.append(relativePath);
        }

        /* Early exit if there is no directory to specify */
        if (objDirectoryPath.isEmpty()) {
            // An empty result adds no flag, for example in automatic mode for a file at the
            // project root.
            return;
        }

        /* Add the option to the list */
        flagList.add(objDirectoryOption.getCommand() + ProjectCoreUtils.quote(objDirectoryPath.toString()));
    }

}
