package com.ti.ccs.project.model;

import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * Managed build project model visitor.
 */
public abstract class AManagedBuildProjectModelVisitor 
{
    /**
     * <p>
     * Visits every configuration of the project and, for each configuration,
     * every resource configuration that refers to a buildable file.
     * </p><p>
     * Returns true if changes to the project resources were made, or false otherwise.
     * If any changes were made, the build info of the project is saved.
     * </p>
     * 
     * @param project managed project.
     * 
     * @return true if changes were made, false otherwise.
     */
    public final boolean visit( IManagedProject project )
    {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        boolean changed = false;
        
        try 
        {
            for ( IConfiguration configuration : project.getConfigurations() )
            {
                boolean configurationChanged = false;
                
                // Visit the configuration.
                configurationChanged = visit( configuration, project ) || configurationChanged;
                
                // Visit the configuration's resources.
                for ( IResourceConfiguration config : configuration.getResourceConfigurations() )
                {
                    // findMember returns null when nothing exists at the path, so resource
                    // configurations whose file is gone are skipped.
                    IFile objectFile = (IFile)root.findMember( 
                            Path.fromOSString( config.getResourcePath() ) );
                    
                    if ( objectFile != null && ProjectCoreUtils.isBuildableFile( objectFile ) )
                    {
                        // The visit call sits on the left of || so it runs even after an earlier
                        // change; swapping the operands would short-circuit and skip the rest.
                        configurationChanged = visit( config, project ) || configurationChanged;
                    }
                }
                
                if ( configurationChanged )
                {
                    // Allow visitor to fixup anything that may now be stale.
                    handleConfigurationChanged( configuration );
                }
                
                // Track changes to any configuration.
                changed = configurationChanged || changed;
            }
        }
        catch ( CoreException cx ) 
        {
            // One CoreException stops all remaining configurations. Changes already added to
            // changed are still saved below. Changes flagged for the configuration being visited
            // when it threw are dropped, and handleConfigurationChanged is not called for it.
            ProjectCorePlugin.log( cx );
        }
        
        // Build info is saved at most once per call, after every configuration has been visited.
        if ( changed )
        {
            // Persist the changes on disk.
            ProjectCoreUtils.saveBuildInfo( project );
        }
        
        return changed;
    }
    
    /**
     * <p>
     * This method is called once for each configuration in a project.
     * </p><p>
     * Returns true if a change to the configuration was made, or false otherwise.
     * Child classes can override this method if there is some work to be done at the
     * configuration level.
     * </p>
     * 
     * @param configuration configuration.
     * @param project managed project.
     * 
     * @return true if changes were made to the configuration, false otherwise.
     * 
     * @throws CoreException
     */
    protected boolean visit( IConfiguration configuration, IManagedProject project )
        throws CoreException
    {
        // The default reports no change, so a visitor that overrides nothing never triggers a
        // save.
        return false;
    }

    /**
     * This method is called once for each resource configuration in a project's configuration.
     * Returns true if changes to the resource configuration were made, or false otherwise.
     * Child classes can override this method if there is some work to be done at the
     * resource configuration level.
     * 
     * @param resConfiguration
     *      resource configuration.
     */
    protected boolean visit( IResourceConfiguration resConfiguration, IManagedProject project )
        throws CoreException
    {
        // The default reports no change; only buildable files whose resource exists get here.
        return false;
    }

    /**
     * This method is called any time a configuration, or one of its resource configurations,
     * was changed by the visit methods.
     * Child classes can choose to override this method to perform any fixups that are needed.
     */
    protected void handleConfigurationChanged( IConfiguration dirtyConfiguration ) throws CoreException
    {
    }
}
