/*
 * Builds the linker command line and, when it grows too long, rewrites it to read from a response
 * file. processFlags merges the compiler's flags with the linker's own flags. Compiler flags that
 * the codegen descriptor marks as link-time critical are kept apart and filtered before they are
 * added. processInputResources removes source-list makefile variables from the input list and
 * swaps the object list for its ordered form. doGenerateCommandLineInfo first moves a "-z"
 * embedded in the command name into the flags, then measures the resulting command and writes the
 * response-file steps if it exceeds the limit.
 */
package com.ti.ccs.project.build;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.ISAFamily;
import com.ti.ccs.project.options.ToolArgumentParser;
import com.ti.ccs.project.settings.ConfigurationSettings;
import com.ti.ccs.project.settings.SystemProjectSettings;
import com.ti.ccs.project.tools.CodegenToolDescriptor;
import com.ti.ccs.project.tools.CodegenToolDiscoveryManager;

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
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Generates command line info for the linker tool. Defines various
 * processing steps in order to support large command-line invocations of the
 * linker tool through response files.
 *
 */
public class LinkerCommandLineGenerator extends ACommandLineGenerator
{
    /**
     * Matches at least one whitespace, then "-z", then any whitespace. For example, "lnk -z -m
     * a.map" matches, but a command that begins with "-z" has no whitespace before it and does not
     * match.
     */
    private static final String RGX__Z = "(\\s)+-z(\\s)*"; //$NON-NLS-1$

    /**
     * Flags are appended in this order: the compiler's non-critical flags, the filtered critical
     * flags, the compiler command-file step, the linker flags that are not suppressed, the legacy
     * additional flags, the system-project additional flags and finally the security flags.
     */
    @Override
    protected String[] processFlags
    (
        String[] flags,
        String[] inputResources,
        ITool tool,
        IFile inputFile,
        IPath inputFileLocation,
        boolean isInputFileGenerated,
        Map<String, Boolean> options
    )
    {
    	IConfiguration configuration = ProjectCoreUtils.getConfiguration(tool);
    	IProject project = configuration.getOwner().getProject();
    	Version toolVersion = ProjectCoreUtils.getCodegenVersion(configuration);
    	CCStudioCoreTypes.ToolChain toolChain = ProjectCoreUtils.getToolChain(configuration);
    	ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(configuration);
    	List<String> flagList = new LinkedList<String>();
        // Only forwarded to the compiler command-file step; the system-project suppression and
        // additions below are applied either way.
        boolean omitSystemSettings = ACommandLineGenerator.isOptionEnabled
        (
            "OMIT_SYSTEM_SETTINGS", //$NON-NLS-1$
            options
        );
        
        try
        {
            ITool compilerTool = ProjectCoreUtils.getCompilerTool(configuration.getToolChain());
        	CodegenToolDescriptor codegenTool = 
        		CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, toolVersion);
        	
        	// If either the compiler tool or the codegen descriptor is missing, no compiler flags
        	// reach the linker.
        	if ((compilerTool != null) && (codegenTool != null)) {
	        	String[] compilerFlags = compilerTool.getToolCommandFlags(null, null);
	        	IOption includePathOption = ProjectCoreUtils.getIncludePathOption(compilerTool);
	        	IOption otherFlagsOption  = ProjectCoreUtils.getOptionByTag(compilerTool, "OTHER_FLAGS"); //$NON-NLS-1$
	        	List<String> otherFlags = new LinkedList<String>();
	        	StringBuilder otherFlagsGroupSB = new StringBuilder();
	        		 
		            	// Each option entry is pre-parsed into separate arguments, and the
		            	// arguments are also joined with single spaces. For example, entries ["-a
		            	// -b", "-c"] give otherFlags [-a, -b, -c] and the group string "-a -b -c".
		            	// The group string is later compared with a compiler flag to recognise it.
		            	if (otherFlagsOption != null) {
			                @SuppressWarnings("unchecked")
			                List<String> otherFlagsOptionValue = (List<String>) otherFlagsOption.getValue();
			                otherFlagsOptionValue = 
			                		ProjectCoreUtils.expandMacros(otherFlagsOptionValue, otherFlagsOption, compilerTool);
			                for (String valueEntry : otherFlagsOptionValue) {
			                    for (String otherFlag : ToolArgumentParser.preParseLine(valueEntry)) {
		                            otherFlags.add(otherFlag);
		                            otherFlagsGroupSB.append(otherFlag + " ");
			                	}
			                }
		            	}
		            	String otherFlagsGroup = otherFlagsGroupSB.toString().trim(); 
	        		
	        		// okay, iterate over compiler flags to filter out link time critical ones
		            Set<String> linkTimeCriticalCompilerFlags = new LinkedHashSet<String>();
		            // Any flag that starts with the include-path option's command is dropped,
		            // since include paths are not passed to the linker.
		            for (String compilerFlag : compilerFlags) {
		            	if (!compilerFlag.startsWith(includePathOption.getCommand())) {
		                	// A compiler flag equal to the whole other-flags group is split back
		                	// into its parts, so each part is classified on its own.
		                	if (compilerFlag.equals(otherFlagsGroup)) {
		                		// not the whole group, just those within that are link time critical
		                		for (String otherFlag : otherFlags) {
		                			if (codegenTool.isLinkTimeCriticalCompilerFlag(otherFlag)) {
		                				linkTimeCriticalCompilerFlags.add(otherFlag);
		                			} else {
			            				flagList.add(otherFlag);	                				
		                			}
		                		}
		                	} else {
		                		if (codegenTool.isLinkTimeCriticalCompilerFlag(compilerFlag)) {
		                			linkTimeCriticalCompilerFlags.add(compilerFlag);
		                		} else {
		                			flagList.add(compilerFlag);
		                		}
		                	}
		            	}
		            }
		            
		            // The LinkedHashSet removes duplicate critical flags but keeps their
		            // first-seen order; the filtered result is placed after all non-critical
		            // compiler flags.
		            if (!linkTimeCriticalCompilerFlags.isEmpty()) {
		            	flagList.addAll(codegenTool.filterLinkTimeCriticalCompilerFlags(linkTimeCriticalCompilerFlags));
		            }
		            CompilerCommandLineGenerator.flags_prependCommandFiles
		            (flagList, compilerTool, configuration, false, omitSystemSettings); 
	            	}
        }
        catch (BuildException bx)
        {
            // Flags collected before the failure stay in flagList, and the linker's own flags
            // below are still added.
            ProjectCorePlugin.log(bx);
        }	            
            
        String[] suppressedSystemProjectFlags =
            SystemProjectSettings.getSuppressedToolFlags(project, "linkerID"); //$NON-NLS-1$
        
        if (suppressedSystemProjectFlags != null)
        {
            for (String flag : flags)
            {
                boolean suppressed = false;
                for (String suppressedFlagCommand : suppressedSystemProjectFlags)
                {
                    // Suppression is a prefix match. For example, a suppressed entry "--opt" also
                    // removes "--opt_level=2".
                    if (flag.startsWith(suppressedFlagCommand))
                    {
                        suppressed = true;
                        break;
                    }
                }
                if (!suppressed)
                {
                    flagList.add(flag);
                }
            }
        }
        else
        {
            flagList.addAll(Arrays.asList(flags));
        }
        
        // The legacy setting is added as one element, without being split into separate arguments.
        String additionalFlags =
            ConfigurationSettings.getInstance(configuration).get(ConfigurationSettings.LEGACY_STG__ADDITIONAL_FLAGS(tool));
        
        if ((additionalFlags != null) && !additionalFlags.isEmpty())
        {
            flagList.add(additionalFlags);
        }
        
        String[] additionalSystemProjectFlags =
            SystemProjectSettings.getAdditionalToolFlags(project, "linkerID"); //$NON-NLS-1$
        
        if (additionalSystemProjectFlags != null)
        {
            flagList.addAll(Arrays.asList(additionalSystemProjectFlags));
        }

        List<String> securityFlags = BuildSecurityPolicy.INSTANCE.appendLinkerFlags(toolChain);
        if( securityFlags != null ) flagList.addAll(securityFlags);
        
        return flagList.toArray(new String[flagList.size()]);
    }

    @Override
    protected String[] processInputResources
    (
        String[] flags,
        String[] inputResources,
        ITool tool,
        IFile inputFile,
        IPath inputFileLocation,
        boolean isInputFileGenerated,
        Map<String, Boolean> options
    )
    {
        return processLinkerInputResources(inputResources);
    }

    /**
     * Returns an empty array for null input; otherwise it keeps the surviving entries in their
     * original order.
     */
    protected static String[] processLinkerInputResources
    (
        String[] inputResources
    )
    {
        List<String> inputResourcesList = new LinkedList<String>();
        
        if (inputResources != null)
        {
            for (String inputResource : inputResources)
            {
                // Each empty branch drops that variable reference from the inputs.
                if (inputResource.equals(CCSMakefileGenerator.ref("GEN_CMDS")))  //$NON-NLS-1$
                {
                    ;
                }
                else if (inputResource.equals(CCSMakefileGenerator.ref("CMD_SRCS")))  //$NON-NLS-1$
                {
                    ;
                }
                else if (inputResource.equals(CCSMakefileGenerator.ref("CMD_UPPER_SRCS")))  //$NON-NLS-1$
                {
                    ;
                }
                else if (inputResource.equals(CCSMakefileGenerator.ref("LD_SRCS")))  //$NON-NLS-1$
                {
                    ;
                }
                else if (inputResource.equals(CCSMakefileGenerator.ref("LDS_SRCS")))  //$NON-NLS-1$
                {
                    ;
                }
                else if (inputResource.equals(CCSMakefileGenerator.ref("LIB_SRCS")))  //$NON-NLS-1$
                {
                    ;
                }
                else if (inputResource.equals(CCSMakefileGenerator.ref("OBJ_SRCS")))  //$NON-NLS-1$
                {
                    ;
                }
                else if (inputResource.equals(CCSMakefileGenerator.ref("O_SRCS")))  //$NON-NLS-1$
                {
                    ;
                }
                else if (inputResource.equals(CCSMakefileGenerator.ref("OBJS")))  //$NON-NLS-1$
                {
                    // The objects are passed to the linker in their ordered form.
                    inputResourcesList.add(CCSMakefileGenerator.ref("ORDERED_OBJS"));  //$NON-NLS-1$
                }
                else
                {
                    inputResourcesList.add(inputResource);
                }
            }
        }
        
        return inputResourcesList.toArray(new String[inputResourcesList.size()]);
    }

    @Override
    protected IManagedCommandLineInfo doGenerateCommandLineInfo
    (
        ITool tool,
        String commandName,
        String[] flags,
        String outputFlag,
        String outputPrefix,
        String outputName,
        String[] inputResources,
        String commandLinePattern,
        IFile inputFile,
        IPath inputFileLocation,
        boolean isInputFileGenerated,
        Map<String, Boolean> options
    )
    {
        // The regex is matched against the whole command name. For example, "lnk -z -m a.map"
        // splits into the command "lnk" and the remainder "-m a.map". Then "-z" and the remainder,
        // as one element, are appended after the existing flags.
        if (commandName.matches(".*" + RGX__Z + ".*")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            String[] tokens = commandName.split(RGX__Z, 2);
            
            // A limit of 2 yields at most two tokens, and a trailing "-z" yields an empty second
            // token. For example, "lnk -z" gives ["lnk", ""], so only "-z" is added.
            if (tokens.length == 1 || tokens.length == 2)
            {
                commandName = tokens[0];
            }
            
            if (tokens.length == 2)
            {
                List<String> flagList = new LinkedList<String>(Arrays.asList(flags));
                flagList.add("-z"); // -z //$NON-NLS-1$
                if (!tokens[1].isEmpty())
                {
                    flagList.add(tokens[1]);
                }
                flags = flagList.toArray(new String[flagList.size()]);
            }
        }

    	IManagedCommandLineInfo cli = 
    		super.doGenerateCommandLineInfo(tool, commandName, flags, outputFlag, outputPrefix, outputName, inputResources, commandLinePattern, inputFile, inputFileLocation, isInputFileGenerated, options);
       
        // Without inputs, no response file is considered and the plain command line is returned.
        if (inputResources == null)
    	{
    		return cli;
    	}
        
        IConfiguration configuration = ProjectCoreUtils.getConfiguration(tool);
    	IProject project = configuration.getOwner().getProject();
    	IPath buildDir = project.getLocation().append(configuration.getName());
    	CCStudioCoreTypes.ToolChain toolChain = ProjectCoreUtils.getToolChain(configuration);

        // The default option-file path is used unless the compiler's temp-directory option is set
        // and not blank. In that case the path is placed under that directory, and its parent
        // folders are created if they do not exist.
        IPath linkerOptfilePath = CCSMakefileGenerator.OPTFILE_LINKER;
        ITool compilerTool = ProjectCoreUtils.getCompilerTool(configuration.getToolChain());
        if(compilerTool != null) 
        {
            IOption tempDirectoryOption = 
                    ProjectCoreUtils.getTempDirectoryOption(compilerTool);
            if(tempDirectoryOption != null) 
            {
                String tempDirectoryPathString = 
                        (String) tempDirectoryOption.getValue();
                if(tempDirectoryPathString != null && tempDirectoryPathString.trim().length() !=0) 
                {
                    tempDirectoryPathString = 
                            ProjectCoreUtils.expandMacros(tempDirectoryPathString, tempDirectoryOption, compilerTool);
                    linkerOptfilePath = new Path(tempDirectoryPathString).append(linkerOptfilePath);
                    File linkerOptfileLocation = linkerOptfilePath.removeLastSegments(1).toFile();
                    if(!linkerOptfileLocation.exists()) 
                    {
                        linkerOptfileLocation.mkdirs();
                    }
                }
                
            }
        }
    	
        // The size in bytes of the objects option file is added to the estimate because its
        // contents end up in the link invocation.
        int commandLength = cli.getCommandLine().length();
        File objsOptfile  = buildDir.append(CCSMakefileGenerator.OPTFILE_OBJS).toFile();
        
        if (objsOptfile.isFile())
        {
            commandLength += objsOptfile.length();
        }
        
        // The measured length is recorded before the limit check, so it is updated whether or not
        // a response file is used.
        updateMaxCommandLengthProperty(project, commandLength);
        
        // Over the limit, sbCmd becomes a sequence of steps that write flags and inputs into the
        // linker option file, followed by the command name.
        if (commandLength > getCommandLengthLimit())
        {
            StringBuilder sbCmd = new StringBuilder();
            List<String> compilerFlagList = new LinkedList<String>();

            // For TI Clang, group 1 of the pattern selects the text after "-Wl,", so the file
            // receives the bare linker argument.
            if (toolChain == CCStudioCoreTypes.ToolChain.TICLANG)
            {
        		// response file needs the flags without the "-Wl," prefix
            	genFlagsToFile(flags, "-Wl,(.+)", 1, //$NON-NLS-1$
            			       compilerFlagList, linkerOptfilePath, sbCmd, configuration); 
            } else {
            	genFlagsToFile(flags, linkerOptfilePath, sbCmd, configuration);  
            }
            
            for (String inputResource : inputResources) {
            	
            	// For other toolchains, the objects option file is concatenated into the linker
            	// option file. TI Clang instead receives it as a separate "-Wl," argument further
            	// down.
            	if (CCSMakefileGenerator.ref("ORDERED_OBJS").equals(inputResource)) { //$NON-NLS-1$
            		
                    // For TI Clang the objects response file is passed to the linker directly below.
                    if (toolChain != CCStudioCoreTypes.ToolChain.TICLANG) {
                    	
                        genCatToFile(CCSMakefileGenerator.OPTFILE_OBJS, linkerOptfilePath, sbCmd);
                    }
                    
            	} else if (inputResource.matches("(\\$\\(.*_SRCS\\))|(.*_SRCS)")) { //$NON-NLS-1$ 
                	// A reference to a "_SRCS" variable, bare or in "$(...)" form, is replaced by
                	// its "__QUOTED" counterpart. For example, "$(FOO_SRCS)" becomes the reference
                	// built from "FOO_SRCS__QUOTED".
                	genEchoToFile(CCSMakefileGenerator.ref(CCSMakefileGenerator.unref(inputResource) + "__QUOTED"), linkerOptfilePath, sbCmd); //$NON-NLS-1$
            	} else { 
            		genEchoToFile(inputResource, linkerOptfilePath, sbCmd);
            	}
            }

            // The command name comes after every file-writing step, so the linker runs only once
            // the option file is complete.
            sbCmd.append(commandName);
            
            if (toolChain == CCStudioCoreTypes.ToolChain.TICLANG)
            {
            	compilerFlagList.add("-Wl," + ProjectCoreUtils.quote(linkerOptfilePath.toString())); //$NON-NLS-1$
            	compilerFlagList.add("-Wl," + CCSMakefileGenerator.OPTFILE_OBJS); //$NON-NLS-1$
            }
            else
            {
            	// Other toolchains take a single argument: the toolchain's option-file prefix
            	// followed by the quoted file path.
            	compilerFlagList.add(OPT_AT(toolChain) + ProjectCoreUtils.quote(linkerOptfilePath.toString()));
            }
        	// The second call passes no inputs, because they now reach the linker through the
        	// option file, and it replaces the original command line info.
        	cli =
        		super.doGenerateCommandLineInfo
                (
                    tool,
                    sbCmd.toString(),
                    compilerFlagList.toArray(new String[compilerFlagList.size()]),
                    outputFlag,
                    outputPrefix,
                    outputName,
                    new String[0],
                    commandLinePattern,
                    inputFile,
                    inputFileLocation,
                    isInputFileGenerated,
                    options
                );    
        }
        
        return cli;
    }
}
