/*
 * Checks a system project's list of member project configurations, derives a build order in which
 * dependencies come first along with each configuration's direct dependencies, and, for
 * OptiShare-enabled projects, checks that each configuration in that order has the needed
 * toolchain support. validateProject is the entry point: it clears old problem markers, computes
 * the build order through validateSystemFile on its first run only, then runs the OptiShare
 * checks. validateSystemFile walks each listed configuration with the recursive collectBuildOrder,
 * which shares the buildOrder and dependencyTree fields plus two coverage maps across the whole
 * walk. Failures become error markers, on the system file for build-order problems and on the
 * system project for OptiShare problems, and the walk stops at the first error while warnings let
 * it continue.
 */
package com.ti.ccs.project.build;

import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.model.ProjectStateMonitor;
import com.ti.ccs.project.settings.ConfigurationSettings.ConfigurationReference;
import com.ti.ccs.project.settings.SystemProjectSettings;
import com.ti.ccs.project.settings.SystemProjectSettings.ProjectConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Keeps the result of one build-order walk in its fields; getBuildOrder returns null and
 * getDependencies cannot work until validateSystemFile has run.
 */
public class SystemProjectValidator extends ProjectValidator {

	public final SystemProjectSettings systemProjectSettings;
	
	public final IConfiguration systemBuildConfiguration;
	
	public final IProject systemProject;
	
	/**
	 * Insertion-ordered set filled in post-order, so each configuration sits after every
	 * configuration it depends on; null until validateSystemFile runs, and validateProject uses
	 * that null to decide whether to run it.
	 */
	private Set<ProjectConfiguration> buildOrder;
	
	/**
	 * Direct dependencies of each visited configuration, in the order found; an entry is created
	 * as soon as a configuration is visited, even when its checks then fail.
	 */
	private Map<ProjectConfiguration, Set<ProjectConfiguration>> dependencyTree;
	
	public SystemProjectValidator(SystemProjectSettings systemProjectSettings) {

		// Validates against whatever build configuration is currently active in the settings'
		// system project.
		this(systemProjectSettings, ProjectCoreUtils.getActiveBuildConfiguration(systemProjectSettings.getSystemProject()));
	}

	public SystemProjectValidator(SystemProjectSettings systemProjectSettings, IConfiguration systemBuildConfiguration) {

		super(systemBuildConfiguration);

		this.systemProjectSettings = systemProjectSettings;

		this.systemBuildConfiguration = systemBuildConfiguration;

		// The project is taken from the owner of the given configuration, not from the settings.
		this.systemProject = this.systemBuildConfiguration.getOwner().getProject();
	}

	@Override
	public IStatus run() throws CoreException {
		return validateProject();
	}
	
	public IStatus validateProject() throws CoreException {
		
	    // DEPTH_ZERO clears markers on the project resource itself, subtypes included; markers on
	    // the system file are cleared separately by validateSystemFile.
	    this.systemProject.deleteMarkers("com.ti.ccs.project.problemmarker", true, IResource.DEPTH_ZERO);

	    ProjectStateMonitor.INSTANCE.updateProjectCoreModel(this.systemProject, this.systemBuildConfiguration);

	    ValidationStatus validationStatus = new ValidationStatus();

        String message = null;
        
        IMarker marker = null;
	        
		// The build order is computed once per instance, so later calls reuse it and skip the
		// system file checks; on failure the status carries the error text the walk just left on
		// the system file.
		if (this.buildOrder == null) {
			if (!validateSystemFile()) {
				return validationStatus.fail(getSystemFileErrorMessage());
			}
		}

		if (ProjectCoreUtils.isOptiShareEnabledProject(this.systemProject)) {

			String expansion = ProjectCoreUtils.expandMacros(ProjectCoreUtils.createMacroRef("CG_TOOL_OPTISHARE"), this.systemBuildConfiguration);

			// The system configuration itself must expand this macro to non-empty text before any
			// member project is checked.
			if ((expansion == null) || (expansion.isEmpty())) {

				marker = this.systemProject.createMarker("com.ti.ccs.project.problemmarker");

				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
				marker.setAttribute(IMarker.LINE_NUMBER, 1);

				message = NLS.bind(ProjectCoreMessages.systemProjectSettings_msg_optiShareSupportMissing, this.systemProject.getName());

				marker.setAttribute(IMarker.MESSAGE, message);

				return validationStatus.fail(message);
			}
				
			// every referenced project has to support OptiShare as well
			for (ProjectConfiguration projectConfiguration : this.buildOrder) {

				// The build configuration is resolved again here rather than taken from the walk.
				IConfiguration buildConfiguration = projectConfiguration.resolveBuildConfiguration(this.systemBuildConfiguration);

				IProject project = projectConfiguration.project;

				boolean isOptishareSupportMissing = false;

				expansion = ProjectCoreUtils.expandMacros(ProjectCoreUtils.createMacroRef("CG_TOOL_OPTISHARE"), buildConfiguration);

				// A member lacks support when the macro is empty, or when a linker tool exists but
				// lacks either option tag; a configuration with no linker tool found is not
				// flagged.
				if ((expansion == null) || (expansion.isEmpty())) {
				
					isOptishareSupportMissing = true;
					
				} else {
				
			    	ITool linkerTool = ProjectCoreUtils.getLinkerTool(buildConfiguration.getToolChain());

			    	if (linkerTool != null) {

			    		IOption optGenFuncHash = ProjectCoreUtils.getOptionByTag(linkerTool, "GEN_XML_FUNC_HASH");
						IOption optImportSso = ProjectCoreUtils.getOptionByTag(linkerTool, "IMPORT_SSO");

						isOptishareSupportMissing = (optGenFuncHash == null) || (optImportSso == null);
			    	}
				}
				
				if (isOptishareSupportMissing) {

					// This marker goes on the project from the settings, while the first OptiShare
					// marker goes on the project owning the build configuration.
					marker = this.systemProjectSettings.getSystemProject().createMarker("com.ti.ccs.project.problemmarker");

					marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
					marker.setAttribute(IMarker.LINE_NUMBER, 1);

					message = NLS.bind(ProjectCoreMessages.systemProjectSettings_msg_optiShareSupportMissing, project.getName());

					marker.setAttribute(IMarker.MESSAGE, message);

					return validationStatus.fail(message);
				}
			}
		}
		
		// A status that was never failed, so success includes any warnings left as markers.
		return validationStatus;
	}
	
	public boolean validateSystemFile() throws CoreException {

	    IFile systemFile = this.systemProjectSettings.getSystemFile();
	    
	    // Clearing old markers first means the markers after the walk reflect only this run, which
	    // getSystemFileErrorMessage relies on.
	    systemFile.deleteMarkers("com.ti.ccs.project.problemmarker", true, IResource.DEPTH_ZERO);

    	Map<IConfiguration, ProjectConfiguration> buildConfigurationsCovered = null;

    	// Both results are rebuilt from empty on every call, discarding any earlier walk.
    	this.buildOrder = new LinkedHashSet<ProjectConfiguration>();
    	this.dependencyTree = new HashMap<ProjectConfiguration, Set<ProjectConfiguration>>();

    	buildConfigurationsCovered = new HashMap<IConfiguration, ProjectConfiguration>();

        Map<IProject, ProjectConfiguration> projectsCovered = new HashMap<IProject, ProjectConfiguration>();

        // the system project itself counts as covered but is never part of the build order
        projectsCovered.put(this.systemProjectSettings.getSystemProject(), null);

	    // Each top-level entry starts with an empty recursion trail, because cycles are tracked
	    // per path, while the coverage maps are shared so a configuration already reached through
	    // an earlier entry is not walked twice.
	    for (ProjectConfiguration projectConfiguration : this.systemProjectSettings.getProjectConfigurations()) {

	        if (!collectBuildOrder(
	        		projectConfiguration,
					this.buildOrder,
					this.dependencyTree,
					buildConfigurationsCovered, 
					projectsCovered, 
					new HashSet<IProject>())) {

	        	return false;
	        }
	    }

	    return true;
	}
	
	public Set<ProjectConfiguration> getBuildOrder() {
		return this.buildOrder;
	}
	
	private String getSystemFileErrorMessage() throws CoreException {
		String message = null;
		// The message of the last error-severity marker found wins, each one overwriting the
		// previous; warnings are skipped and null is returned when no error marker exists.
		for (IMarker marker : this.systemProjectSettings.getSystemFile().findMarkers("com.ti.ccs.project.problemmarker", true, IResource.DEPTH_ZERO)) {
			if (marker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO) == IMarker.SEVERITY_ERROR) {
				message = marker.getAttribute(IMarker.MESSAGE, message);
			}
		}
		return message;
	}
	
	public Set<ProjectConfiguration> getDependencies(ProjectConfiguration projectConfiguration) {
		// Null for a configuration the walk never visited.
		return this.dependencyTree.get(projectConfiguration);
	}
	
	/**
	 * Depth-first walk that adds a configuration only after its dependencies. Example: A
	 * references B, and B references nothing. Visiting A puts A on the copied trail, finds B
	 * uncovered with one listed configuration and recurses; B has no references, so B is added and
	 * covered, then A is added, giving the order [B, A]. When the top-level loop later visits B,
	 * the same object is found for its build configuration and B is already covered, so it returns
	 * true.
	 */
	private boolean collectBuildOrder(ProjectConfiguration projectConfiguration, 
									  Set<ProjectConfiguration> out_buildOrder, 
									  Map<ProjectConfiguration, Set<ProjectConfiguration>> out_dependencyTree, 
									  Map<IConfiguration, ProjectConfiguration> out_buildConfigurationsCovered, 
									  Map<IProject, ProjectConfiguration> out_projectsCovered, 
									  Set<IProject> recursionTrail) throws CoreException {

        String message;
        IMarker marker = null;

        IFile systemFile = this.systemProjectSettings.getSystemFile();

        Set<ProjectConfiguration> dependencies = out_dependencyTree.get(projectConfiguration);

		if (dependencies == null) {
			// The entry exists before any check, so even a failed visit leaves an empty dependency
			// set.
			out_dependencyTree.put(projectConfiguration, dependencies = new LinkedHashSet<ProjectConfiguration>());
		}
		
	    IProject project = projectConfiguration.project;

	    if (!project.isAccessible()) {

	    	marker = systemFile.createMarker("com.ti.ccs.project.problemmarker");

	    	marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
	    	marker.setAttribute(IMarker.LINE_NUMBER, 1);

	    	message = NLS.bind(ProjectCoreMessages.systemProjectSettings_msg_badProjectReference, project.getName());

	    	marker.setAttribute(IMarker.MESSAGE, message);

	        return false;
	    }
	    
	    // A configuration name that does not resolve against the system configuration is an error,
	    // reported with that name.
	    IConfiguration buildConfiguration = projectConfiguration.resolveBuildConfiguration(this.systemBuildConfiguration);

	    if (buildConfiguration == null) {

	    	marker = systemFile.createMarker("com.ti.ccs.project.problemmarker");

	    	marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
	    	marker.setAttribute(IMarker.LINE_NUMBER, 1);

	    	message = NLS.bind(ProjectCoreMessages.systemProjectSettings_msg_badConfigurationReference, projectConfiguration.configurationName, project.getName());

	    	marker.setAttribute(IMarker.MESSAGE, message);

	        return false;
	    }
	    
	    ProjectConfiguration duplicateProjectConfiguration = out_buildConfigurationsCovered.get(buildConfiguration);

	    // Only two distinct configurations resolving to the same build configuration are a
	    // duplicate; meeting the same object again is normal when it is reached both as a
	    // dependency and as a top-level entry.
	    if ((duplicateProjectConfiguration != null) && (duplicateProjectConfiguration != projectConfiguration)) {

	    	marker = systemFile.createMarker("com.ti.ccs.project.problemmarker");

	    	marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
	    	marker.setAttribute(IMarker.LINE_NUMBER, 1);

	    	message = NLS.bind(ProjectCoreMessages.systemProjectSettings_msg_duplicateProjectConfiguration, 
	    			new String[] { projectConfiguration.id, duplicateProjectConfiguration.id, buildConfiguration.getName(), project.getName() });

	    	marker.setAttribute(IMarker.MESSAGE, message);

	        return false;
	    }

	    out_buildConfigurationsCovered.put(buildConfiguration, projectConfiguration);
	    
	    // Covered projects are finished (or are the system project), and this test comes before
	    // the cycle test so reaching a finished project again is not taken as a cycle.
	    if (out_projectsCovered.containsKey(projectConfiguration.project)) {
	        return true;
	    }
	    
	    // Example: A references B and B references A; A's trail copy is {A}, B's is {A, B}, and
	    // revisiting A finds A uncovered but on the trail, so a recursive reference is reported.
	    if (recursionTrail.contains(projectConfiguration.project)) {

	    	marker = systemFile.createMarker("com.ti.ccs.project.problemmarker");

			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			marker.setAttribute(IMarker.LINE_NUMBER, 1);

			message = NLS.bind(ProjectCoreMessages.systemProjectSettings_msg_recursiveProjectReference, projectConfiguration.id, projectConfiguration.project.getName());

			marker.setAttribute(IMarker.MESSAGE, message);

	        return false;
	    }

	    // Each branch gets its own copy so sibling branches do not see each other's paths as
	    // cycles.
	    Set<IProject> recursionTrail_copy = new HashSet<IProject>(recursionTrail);

	    recursionTrail_copy.add(projectConfiguration.project);
	    
	    // A null value means no configuration name is given; a static reference to the same
	    // project later overwrites the value but keeps the project's first position.
	    Map<IProject, String> references = new LinkedHashMap<IProject, String>();
	    
	    for (IProject projectReference : projectConfiguration.findProjectReferences()) {
	        references.put(projectReference, null);
	    }
	    
	    Map<IProject, ConfigurationReference> staticReferences = ProjectCoreUtils.getDependencies(buildConfiguration);

	    // Static references only raise a warning; the walk continues and they are merged into the
	    // references.
	    if ((staticReferences != null) && (!staticReferences.isEmpty())) {

	    	marker = systemFile.createMarker("com.ti.ccs.project.problemmarker");

			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			marker.setAttribute(IMarker.LINE_NUMBER, 1);

			message = NLS.bind(ProjectCoreMessages.systemProjectSettings_msg_eclipseReference, project.getName(), "system.xml");

			marker.setAttribute(IMarker.MESSAGE, message);

	        for (Map.Entry<IProject, ConfigurationReference> e : staticReferences.entrySet()) {

	            IProject referencedProject = e.getKey();
	            String referencedConfigurationName = null;

	            // An ACTIVE reference is recorded as "@active"; any other reference is resolved to
	            // a configuration name, or left null when it does not resolve.
	            if (e.getValue() == ConfigurationReference.ACTIVE) {

	                referencedConfigurationName = "@active";
	                
	            } else {

	                IConfiguration resolvedConfgurationReference = e.getValue().resolve(referencedProject);

	                if (resolvedConfgurationReference != null) {
	                    referencedConfigurationName = resolvedConfgurationReference.getName();
	                }
	            }

	            references.put(referencedProject, referencedConfigurationName);
	        }
	    }

	    if (!references.isEmpty()) {

	        Map<IProject, String> projectsNotCovered = new LinkedHashMap<IProject, String>();

	        for (Map.Entry<IProject, String> e : references.entrySet()) {

	            IProject referencedProject = e.getKey();

	            String referencedConfigurationName = e.getValue();

	            if (out_projectsCovered.containsKey(referencedProject)) {

	                ProjectConfiguration referencedProjectConfiguration = out_projectsCovered.get(referencedProject);

	                // The system project is covered with a null value, so a reference to it adds
	                // no dependency.
	                if (referencedProjectConfiguration != null) {            	
	                	dependencies.add(referencedProjectConfiguration);
	                }

	            } else {
	                projectsNotCovered.put(referencedProject, referencedConfigurationName);
	            }
	        }
	        
	        // When every reference is already covered, the configuration can be placed at once.
	        if (projectsNotCovered.isEmpty()) {

	            out_buildOrder.add(projectConfiguration);

	            out_projectsCovered.put(projectConfiguration.project, projectConfiguration);

	            return true;
	        }

	        for (Map.Entry<IProject, String> e : projectsNotCovered.entrySet()) {

	            IProject referencedProject = e.getKey();
	            
	            String referencedConfigurationName = e.getValue();
	            
	            // Checked again because recursing into an earlier entry of this loop may have
	            // covered this project meanwhile.
	            if (out_projectsCovered.containsKey(referencedProject)) {
	                continue;
	            }

	            Set<ProjectConfiguration> projectConfigurationsForProject = this.systemProjectSettings.findProjectConfigurations(referencedProject);

	            // A project not listed in the settings gets an implicit configuration, created
	            // with the recorded configuration name, plus a warning, and is then walked like a
	            // listed one.
	            if (projectConfigurationsForProject == null) {

	                marker = systemFile.createMarker("com.ti.ccs.project.problemmarker");

	                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
	                marker.setAttribute(IMarker.LINE_NUMBER, 1);

	                message = NLS.bind(ProjectCoreMessages.systemProjectSettings_msg_implicitProjectReference, projectConfiguration.id, referencedProject.getName());

	                marker.setAttribute(IMarker.MESSAGE, message);

	                ProjectConfiguration implicitProjectConfiguration = this.systemProjectSettings.createImplicitProjectConfiguration(referencedProject, referencedConfigurationName);
	             
	                dependencies.add(implicitProjectConfiguration);
	                
	                if (!collectBuildOrder(
	                		implicitProjectConfiguration, 
	                		out_buildOrder, 
	                		out_dependencyTree, 
	                		out_buildConfigurationsCovered,
	                		out_projectsCovered, recursionTrail_copy)) {

	                    return false;
	                }
	                
	            } else if (projectConfigurationsForProject.size() == 1) {

		               ProjectConfiguration referencedProjectConfiguration = projectConfigurationsForProject.iterator().next();
		               	                
	                dependencies.add(referencedProjectConfiguration);
	                
	                if (!collectBuildOrder(
	                		referencedProjectConfiguration, 
	                        out_buildOrder, 
	                        out_dependencyTree, 
	                        out_buildConfigurationsCovered,
	                        out_projectsCovered, 
	                        recursionTrail_copy)) {

	                    return false;
	                }
	                
	            } else {

	                // Any other result, an empty set included, leaves no single configuration to
	                // choose, so it is an error.
	                marker = systemFile.createMarker("com.ti.ccs.project.problemmarker");

	                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
	                marker.setAttribute(IMarker.LINE_NUMBER, 1);

	                message = NLS.bind(ProjectCoreMessages.systemProjectSettings_msg_ambiguousProjectReference, projectConfiguration.id, referencedProject.getName());

	                marker.setAttribute(IMarker.MESSAGE, message);

	                return false;
	            }
	        }
	    }
	    
	    // Post-order placement: every dependency was added by the recursion above, so this
	    // configuration follows them.
	    out_buildOrder.add(projectConfiguration);

	    out_projectsCovered.put(projectConfiguration.project, projectConfiguration);

	    return true;
	}
}
