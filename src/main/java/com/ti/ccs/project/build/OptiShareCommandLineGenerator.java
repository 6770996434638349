package com.ti.ccs.project.build;

import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.options.MemspecOptionApplicabilityCalculator;
import com.ti.ccs.project.settings.SystemProjectSettings;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Generates command line info for the OptiShare tool.
 *
 */
public class OptiShareCommandLineGenerator extends ACommandLineGenerator
{
    /** The name of the default OptiShare memory specification file name. */
    public static final String DEFAULT_MEMSPEC_FILE_NAME = "optishare_memspec.json"; //$NON-NLS-1$

    /**
     * The memspec flag, if any, follows the tool's own flags. The input XML link info files come
     * last.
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
        List<String> flagList = new LinkedList<String>(Arrays.asList(flags));
        
        flags_insertMemspecFlag(flagList, tool);
        flags_insertInputFiles(flagList, tool);
        
        return flagList.toArray(new String[flagList.size()]);
    }
    
    /**
     * Inserts the memory specification file argument into the OptiShare tool flags list.
     * 
     * @param flagList the list of all OptiShare tool flags.
     * @param tool the runtime information for the OptiShare tool.
     */
    private static void flags_insertMemspecFlag(List<String> flagList, ITool tool)
    {
        // If the memory specification file will not be automatically supplied to OptiShare
        // then leave OptiShare on its own:
        if (!MemspecOptionApplicabilityCalculator.inAutomaticMode(tool))
        {
            // In manual mode nothing is added here.
            return;
        }
        
        IPath memspecFileLocation = getMemspecFileLocation(tool);
        
        if (memspecFileLocation != null)
        {
            // The MEM_SPEC option command is used as a template, with ${value} replaced by the
            // quoted memspec location.
            flagList.add
            (
                ProjectCoreUtils.getOptionByTag(tool, "MEM_SPEC") //$NON-NLS-1$
                                .getCommand()
                                .replace("${value}", ProjectCoreUtils.quote(memspecFileLocation.toString())) //$NON-NLS-1$
             );
        }
    }
    
    /**
     * With no system project validator, no input files are added.
     */
    private static void flags_insertInputFiles(List<String> flagList, ITool tool)
    {
        IPath [] inputXMLLinkInfoFileLocations = getInputXMLLinkInfoFileLocations(tool);
        
        if (inputXMLLinkInfoFileLocations == null)
        {
            return;
        }
        
        for (IPath inputFileLocation : inputXMLLinkInfoFileLocations)
        {
            flagList.add(ProjectCoreUtils.quote(inputFileLocation.toString()));
        }
    }
    
    /**
     * Gets an array containing all of the dependencies that are needed by the given OptiShare tool.
     * 
     * The returned array contains:
     * - an optional OptiShare memory specification file location.
     * - OptiShare input file locations,
     * 
     * @param optiShareTool the OptiShare tool.
     * 
     * @return an array containing all the dependencies required by the given tool.
     */
    public static IPath[] getAllDependencies(ITool optiShareTool)
    {
        // The LinkedHashSet keeps the memspec file first, then the link info files in build order,
        // and drops duplicates.
        Set<IPath> allDependencies = new LinkedHashSet<IPath>();
        
        IPath memspecFileLocation = getMemspecFileLocation(optiShareTool);
        if (memspecFileLocation != null)
        {
            allDependencies.add(memspecFileLocation);
        }
        
        IPath [] linkInfoFileLocations = getInputXMLLinkInfoFileLocations(optiShareTool);
        if (linkInfoFileLocations != null)
        {
            allDependencies.addAll(Arrays.asList(linkInfoFileLocations));
        }
        
        return allDependencies.toArray(new IPath[allDependencies.size()]);
    }
    
    /**
     * Gets the OptiShare memory specification file location.
     * 
     * The OptiShare tool supports automatic or manual memory specification file setting
     * depending on the containing build settings.
     * 
     * If OptiShare settings are set for automatic mode then the selected memory specification
     * file will be the one that the SysConfig tool produced within this build or, failing that,
     * the first one found in a referenced configuration in build order.
     * 
     * If OptiShare settings are set for manual mode then the user supplied path will be returned,
     * resolved against the build directory if it is relative.
     * 
     * @param optiShareTool the OptiShare tool.
     * 
     * @return the memory specification file location to be used by this invocation of the
     * OptiShare tool. Might be null if no memory specification file available.
     */
    public static IPath getMemspecFileLocation(ITool optiShareTool)
    {
        IConfiguration systemBuildConfiguration = ProjectCoreUtils.getConfiguration(optiShareTool);
        IProject systemProject = systemBuildConfiguration.getOwner().getProject();
        
        // The first existing file wins. The current build's SysConfig output is checked first,
        // then each referenced configuration in build order. Configurations that cannot be
        // resolved are skipped.
        if (MemspecOptionApplicabilityCalculator.inAutomaticMode(optiShareTool))
        {
            /* Search *within* the current build context first: */
            
            // If memspec file was generated by the SysConfig within the same build then pick that
            // memspec file:
            IPath sysConfigOutputFolderLocation = 
                SysConfigOutputNameProvider.getOutputFolderLocation(systemBuildConfiguration);
            
            if (sysConfigOutputFolderLocation != null)
            {
                IPath memspecFileLocation = sysConfigOutputFolderLocation.append(DEFAULT_MEMSPEC_FILE_NAME);
                
                if (memspecFileLocation.toFile().isFile())
                {
                    return memspecFileLocation;
                }
            }
            
            /* Search *outside* the current build context next: */
            
            SystemProjectValidator systemProjectValidator = 
                SystemProjectSettings.retrieveSystemProjectValidator(systemProject);
            
            if (systemProjectValidator != null)
            {
                for (SystemProjectSettings.ProjectConfiguration projectConfiguration: systemProjectValidator.getBuildOrder())
                {
                    IConfiguration referencedConfiguration = 
                        projectConfiguration.resolveBuildConfiguration(systemBuildConfiguration);
                    
                    if (referencedConfiguration == null)
                    {
                        continue;
                    }
                    
                    sysConfigOutputFolderLocation = 
                        SysConfigOutputNameProvider.getOutputFolderLocation(referencedConfiguration);
                    
                    if (sysConfigOutputFolderLocation != null)
                    {
                        IPath memspecFileLocation = 
                            sysConfigOutputFolderLocation.append(DEFAULT_MEMSPEC_FILE_NAME);
                        
                        if (memspecFileLocation.toFile().isFile())
                        {
                            return memspecFileLocation;
                        }
                    }
                }
            }
        }
        else
        {
            // A manual path is not checked for existence. A relative path is resolved against the
            // build directory, and an empty value gives null.
            String value = (String) ProjectCoreUtils.getOptionByTag
            (
                optiShareTool,
                "MEM_SPEC" //$NON-NLS-1$
            ).getValue();
            
            if (value != null && !value.isEmpty())
            {
                IPath memspecFileLocation = Path.fromOSString(value);
                
                if (!memspecFileLocation.isAbsolute())
                {
                    memspecFileLocation =
                        ProjectCoreUtils.getBuildDirectory(systemBuildConfiguration).append(memspecFileLocation);
                }
                
                return memspecFileLocation;
            }
        }
        
        // Reached when automatic mode finds no file or the manual value is null or empty.
        return null;
    }
    
    /**
     * Gets an array containing all of the input OptiShare XML link info file locations.
     * 
     * The returned array contains a set of IPaths describing the XML link info files
     * of the configurations referenced in the build order of the system project.
     * 
     * @param optiShareTool the OptiShare tool.
     * 
     * @return an array containing the input XML link info files to the OptiShare tool,
     * or null if the system project has no validator.
     */
    public static IPath[] getInputXMLLinkInfoFileLocations(ITool optiShareTool)
    {
        IConfiguration systemBuildConfiguration = ProjectCoreUtils.getConfiguration(optiShareTool);
        IProject systemProject = systemBuildConfiguration.getOwner().getProject();
        
        SystemProjectValidator systemProjectValidator = 
            SystemProjectSettings.retrieveSystemProjectValidator(systemProject);
        
        if (systemProjectValidator == null)
        {
            return null;
        }
        
        // Build order is kept, duplicate paths across configurations collapse to one, and null or
        // empty paths are skipped.
        Set<IPath> locations = new LinkedHashSet<IPath>();
        
        for (SystemProjectSettings.ProjectConfiguration projectConfiguration: systemProjectValidator.getBuildOrder())
        {
            IConfiguration referencedConfiguration = 
                projectConfiguration.resolveBuildConfiguration(systemBuildConfiguration);
            
            if (referencedConfiguration == null)
            {
                continue;
            }
            
            IPath xmlLinkInfoFileLocation = ProjectCoreUtils.getXMLLinkInfoPath(referencedConfiguration);
            
            if (xmlLinkInfoFileLocation != null && !xmlLinkInfoFileLocation.isEmpty())
            {
                locations.add(xmlLinkInfoFileLocation);
            }
        }
        
        return locations.toArray(new IPath[locations.size()]);
    }
    
    /**
     * Generates the secondary link command to be executed by OptiShare tool.
     * 
     * The secondary link command combines the link tool with the command file, the map file
     * and the output file of the OptiShare tool, where these are set.
     * 
     * @param optiShareTool the OptiShare tool.
     * 
     * @return the secondary link command to be executed by the OptiShare tool.
     */
    public static String generateSecondaryLinkCommand(ITool optiShareTool)
    {
        // The CG_TOOL_CLANG macro is left unexpanded in the command.
        StringBuilder secondaryCommand = new StringBuilder(ProjectCoreUtils.quote("${CG_TOOL_CLANG}")); //$NON-NLS-1$
        
        String cmdFile =  (String) ProjectCoreUtils.getOptionByTag
        (
            optiShareTool,
            "CMD_FILE" //$NON-NLS-1$
        ).getValue();
        // Only a null value skips an option here; an empty string is still appended.
        if (cmdFile != null)
        {
            secondaryCommand.append(String.format(" %s", ProjectCoreUtils.quote(cmdFile))); //$NON-NLS-1$
        }
        
        String mapFile = (String) ProjectCoreUtils.getOptionByTag
        (
            optiShareTool,
            "MAP_FILE" //$NON-NLS-1$
        ).getValue(); 
        if (mapFile != null)
        {
            // The map and output names go to the linker through "-Wl," with "-m" and "-o" joined
            // directly to the quoted name.
            secondaryCommand.append(String.format(" -Wl,-m%s", ProjectCoreUtils.quote(mapFile))); //$NON-NLS-1$
        }
        
        String outFile = 
            (String)ProjectCoreUtils.getOutputFileOption(optiShareTool).getValue();
        if (outFile != null)
        {
            secondaryCommand.append(String.format(" -Wl,-o%s", ProjectCoreUtils.quote(outFile))); //$NON-NLS-1$
        }
        
        return secondaryCommand.toString();
    }

}
