package com.ti.ccs.project.build;

import com.ti.ccs.project.ProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Build output location resolver for the OptiShare tool.
 *
 */
public class OptiShareOutputNameProvider implements IManagedOutputNameProvider 
{
	public OptiShareOutputNameProvider() 
	{
		super();
	}

	/**
	 * Always returns one path from the output file option, unquoted and macro-expanded. A relative
	 * value stays relative here, unlike getOutputSSOBinaryFileLocation.
	 */
	@Override
	public IPath[] getOutputNames(ITool tool, IPath[] primaryInputNames) 
	{
	    IOption optOutputFile = ProjectCoreUtils.getOutputFileOption(tool);
	    String outputFile = (String) optOutputFile.getValue();
	   
		// Configuration option macros need expansion:
		//
        String expandedOutputFile = 
            ProjectCoreUtils.expandMacros
            (
                /* just in case it is quoted */ ProjectCoreUtils.unquote(outputFile),
                optOutputFile,
                tool
            );
        
		return new IPath [] { 
			Path.fromOSString(expandedOutputFile)
		};
	}
	
    /**
     * Resolves the full path to the output binary of the
     * OptiShare tool within the current build context.
     * 
     * @param optiShareTool the OptiShare tool which produces the output SSO binary.
     * 
     * @return the full path to the output SSO binary, or an empty path if it cannot be resolved.
     */
    public static IPath getOutputSSOBinaryFileLocation(ITool optiShareTool) 
    {
        // Each step that cannot be resolved returns Path.EMPTY, never null.
        IOption optOutputFile = ProjectCoreUtils.getOutputFileOption(optiShareTool);
        
        if (optOutputFile == null)
        {
            return Path.EMPTY;
        }
        
        String outputFile = (String) optOutputFile.getValue();
        
        if (outputFile == null)
        {
            return Path.EMPTY;
        }
        
        IPath artifactPath = 
            Path.fromOSString
            (
                ProjectCoreUtils.expandMacros(ProjectCoreUtils.unquote(outputFile), optOutputFile, optiShareTool)
            );
        
        if (!artifactPath.isAbsolute())
        {
            IConfiguration configuration = ProjectCoreUtils.getConfiguration(optiShareTool);
            
            if (configuration == null)
            {
                return Path.EMPTY;
            }
            
            IPath projectLocation = configuration.getOwner().getProject().getLocation();
            
            if (projectLocation == null)
            {
                return Path.EMPTY;
            }
            
            // A relative output is placed under the project location plus the configuration name,
            // e.g. "out/a.sso" becomes "<project>/<config>/out/a.sso".
            artifactPath = projectLocation.append(configuration.getName()).append(artifactPath);
        }
        
        return artifactPath;
    }
}
