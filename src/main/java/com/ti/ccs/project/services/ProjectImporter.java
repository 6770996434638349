package com.ti.ccs.project.services;

import com.ti.ccs.core.CCStudioIDE;
import com.ti.ccs.core.XTIPath;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.model.ProjectChangeOperation;
import com.ti.ccs.project.products.ProductDiscoveryManager;
import com.ti.ccs.project.settings.ProjectSettings;
import com.ti.ccs.project.settings.SystemProjectSettings;
import com.ti.ccs.project.templates.IProjectTemplate;
import com.ti.ccs.project.tools.CodegenToolModelLoader;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * An importer for CCS projects.
 */
public final class ProjectImporter extends AProjectService {
	
	// A command that describes the project(s) to be imported.
	public static class ProjectImportCommand extends AServiceCommand {
		
		// The location of the project to be imported.
		public final IPath location;
		
		// Whether to copy the imported project into the workspace.
		public boolean copyIntoWorkspace;
		
		// The outside directory to duplicate the project into.
		public IPath copyIntoExternalLocation;
		
		// Whether to automatically import referenced projects.
		public boolean autoImportReferencedProjects;
		
		// Where referenced projects would be searched for.
		// If not provided the search path would default to the parent directory of the main project location.
		public IPath referencedProjectSearchDirectory;
		
		// The default import destination.
		public IPath defaultImportDestination;

		// The path variables that should be defined for the imported project.
		private final Set<IProjectTemplate.PathVariableData> pathVariables = new LinkedHashSet<>();

		// Cached project description.
		private IProjectDescription projectDescription;
		
		// Cached import spec descriptor.
		private ImportSpecParser.ImportSpecDescriptor projectImportSpec;
		
		// Create a new command to control the import of the specified project.
		public ProjectImportCommand(IPath location) {
			this.location = location;
		}
		
		// Define a new path variable to be assigned to the imported project.
		public void definePathVariable(String name, String value, boolean isProjectScope) {
			pathVariables.add(new IProjectTemplate.PathVariableData(name, value, isProjectScope));
		}
		
		// Check if the project specified by this command can be imported.
		private boolean validate(AServiceCallback callback) {
			try {
				IWorkspaceRoot wr = ResourcesPlugin.getWorkspace().getRoot();
				
				// check if we're looking at a valid project directory
				File projectDescriptionFile = location.append(IProjectDescription.DESCRIPTION_FILE_NAME).toFile();
				if (!projectDescriptionFile.isFile()) {
					callback.handleError(NLS.bind(ProjectCoreMessages.projectImporter_msg_notValidProject, this.location), 0);
					return false;
				}
				
				// check if a project with the same name/
				// location already exists in the workspace
				String projectName = this.getProjectDescription().getName();
				IProject existingProject = wr.getProject(projectName);
				if (existingProject.exists()) {
					// does the existing project's location still exist?
					if (existingProject.getLocation().toFile().exists()) {
						// yes.
						callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_projectExists, projectName), 0);
						return false;
					}
					
					// Only reached when the existing project's directory is gone, so the delete
					// just drops the dangling workspace entry.
					try {
						// silently remove the stale workspace entry of the existing project
						existingProject.delete(IProject.ALWAYS_DELETE_PROJECT_CONTENT, null);
					} catch (CoreException x) {
						// refuse to overwrite the existing project
						callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_projectExists, projectName), 0);
						return false;
					}
				}
				
				// check if the project has an import spec file, and if so,
				// make sure proper settings have been applied to the project.
				File importspecFile = ImportSpecParser.findProjectImportSpecFile(this.location);
				if (importspecFile != null) {
					// An import spec forces copying and auto-import of references. The mode checks
					// below may still redirect the copy to an external location.
					this.copyIntoWorkspace = true;
					this.autoImportReferencedProjects = true;
				}
				
				// validate target project locations
				if (CCStudioIDE.inDesktopMode()) {
					// copy into the default import destination instead of the workspace, unless the project already lives there
					if (copyIntoWorkspace && this.defaultImportDestination != null && !this.defaultImportDestination.isPrefixOf(this.location)) {
						copyIntoExternalLocation = this.defaultImportDestination.append(this.getProjectDescription().getName());
						copyIntoWorkspace = false;
					}
					else {
						copyIntoWorkspace = false;
					}
				}
				else if (CCStudioIDE.inCloudMode()) {
					if (CCStudioIDE.inHeadlessMode()) {
						// always import into the default import destination
						copyIntoExternalLocation = this.defaultImportDestination.append(this.getProjectDescription().getName());
						copyIntoWorkspace = false;
					}
					else if (CCStudioIDE.inServerMode()) {
						// copy into the workspace in server mode
						copyIntoWorkspace = true;
					}
				}
				
				// check if the directory to be created already exists
				if (this.copyIntoWorkspace && this.getProjectDescription().getLocationURI() != null) {
					// Target is <workspace root>/<project name>, the same directory
					// internalImportProject copies into. A null location URI means no copy
					// happens, so nothing is checked.
					File projectDir = wr.getLocation().append(this.getProjectDescription().getName()).toFile();
					if (projectDir.exists()) {
						// yes.
						callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_fileExists, projectDir), 0);
						return false;
					}
				}
				else if (this.copyIntoExternalLocation != null && this.getProjectDescription().getLocationURI() != null) {
					File projectDir = this.copyIntoExternalLocation.toFile();
					if (projectDir.exists()) {
						// yes.
						callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_fileExists, projectDir), 0);
						return false;
					}
				}
				
				//  after this validation step we register this project as an owned project
				ProductDiscoveryManager.INSTANCE.registerOwnerProduct(this.location);
				return true;
			}
			catch (Exception x) {
				// Any unexpected exception is reported with code -1 and fails validation.
				callback.handleError(x.getLocalizedMessage(), -1, x);
				return false;
			}
		}

		// get the project description of the project being imported
		public IProjectDescription getProjectDescription() throws CoreException {
			if (this.projectDescription == null) {
				// Loaded once and cached. internalImportProject later calls setLocation on this
				// same object, so later calls see the changed location.
				this.projectDescription = ResourcesPlugin.getWorkspace().loadProjectDescription(this.location.append(IProjectDescription.DESCRIPTION_FILE_NAME));
			}
			return this.projectDescription;
		}

		// retrieve the import spec of the project
		public ImportSpecParser.ImportSpecDescriptor getProjectImportSpec() {
			// A missing spec file is not cached, so every call repeats the file search.
			if (this.projectImportSpec == null) {
				File importspecFile = ImportSpecParser.findProjectImportSpecFile(this.location);
				if (importspecFile != null) {
					this.projectImportSpec = new ImportSpecParser(importspecFile).parse();
				}
			}
			return this.projectImportSpec;
		}
		
	}

	// Path variable related macro names.
	public static final String VAR__PROJECT_LOC = "PROJECT_LOC"; //$NON-NLS-1$
	public static final String VAR__PROJECT_ROOT = "PROJECT_ROOT"; //$NON-NLS-1$
	public static final String VAR__ORIGINAL_PROJECT_ROOT = "ORIGINAL_PROJECT_ROOT"; //$NON-NLS-1$

	// Path variable related expressions used internally.
	private static final String REF__PROJECT_LOC = ProjectCoreUtils.createMacroRef(VAR__PROJECT_LOC);
	private static final String REF__PROJECT_ROOT = ProjectCoreUtils.createMacroRef(VAR__PROJECT_ROOT);
	private static final String REF__ORIGINAL_PROJECT_ROOT = ProjectCoreUtils.createMacroRef(VAR__ORIGINAL_PROJECT_ROOT);
	
	// The singleton instance of this importer.
	public static final ProjectImporter INSTANCE = new ProjectImporter();
	
	// Default constructor -- no public instances of this class are allowed.
	private ProjectImporter() {
	}
	
	//
	// Imports the status quo project into the workspace.
	//
	@Override
	public Object run(AServiceCommand operation, AServiceCallback callback, IProgressMonitor monitor) throws CoreException {
		// Any other command type fails the assertion.
		Assert.isTrue(operation instanceof ProjectImportCommand);
		return importProject((ProjectImportCommand)operation, callback, monitor);
	}
	
	//
	// Entry point for all importProject(...) calls.
	//
	public IProject importProject(ProjectImportCommand operation, AServiceCallback callback) throws CoreException {
		return importProject(operation, callback, null);
	}
	
	//
	// Entry point for all importProject(...) calls.
	//
	public synchronized IProject importProject(ProjectImportCommand operation, AServiceCallback callback, IProgressMonitor monitor) throws CoreException {
		if (callback == null) {
			callback = new AServiceCallback.Null();
		}
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		
		//
		// special treatment of *.projectspec files
		//
		if ("projectspec".equals(operation.location.getFileExtension())) { //$NON-NLS-1$
			ProjectCreator.ProjectCreateCommand cmdCreate = new ProjectCreator.ProjectCreateCommand(operation.location.toFile());
			cmdCreate.defaultImportDestination = operation.defaultImportDestination;

			return ProjectCreator.INSTANCE.createCCSProject(cmdCreate, callback, monitor);
		}
		
		//
		// special treatment of *.importspec files
		//
		if ("importspec".equals(operation.location.getFileExtension())) { //$NON-NLS-1$
			ImportSpecParser.ImportSpecDescriptor isd = new ImportSpecParser(operation.location.toFile()).parse();
			
			IProject firstImportedProject = null;
		
			// 10 ticks per listed project. The first non-null result is returned; entries that
			// fail to import are skipped.
			monitor.beginTask(ProjectCoreMessages.projectImporter_task_importingProject, 10 * isd.projectLocations.size());
			try {
				for (Map.Entry<IPath, IProjectTemplate.FileData.Action> e : isd.projectLocations.entrySet()) {
					final IPath projectLocation = e.getKey();
					final IProjectTemplate.FileData.Action action = e.getValue();
					
					ProjectImportCommand subCmd = new ProjectImportCommand(projectLocation);
					// Any action other than COPY imports that project in place.
					if (action == IProjectTemplate.FileData.Action.COPY) {
						subCmd.copyIntoWorkspace = true;
						subCmd.defaultImportDestination = operation.defaultImportDestination;
					}
					IProject importedProject = importProject(subCmd, callback, new SubProgressMonitor(monitor, 10));
					
					if (firstImportedProject == null) {
						firstImportedProject = importedProject;
					}
				}
				
				return firstImportedProject;
			}
			finally {
				monitor.done();
			}
		}
		
		// validate the project and locate its referenced projects before importing
		if (!operation.validate(callback)) {
			return null;
		}
		final List<IPath> referencedProjectLocations = findReferencedProjectLocations(operation, callback);
		
		// we have successfully validated this project and its referenced projects, so go
		// for it
		monitor.beginTask(ProjectCoreMessages.projectImporter_task_importingProject, (1 * 10) + (10 * referencedProjectLocations.size()));
		try {
			// schedule the import operation
			final ProjectImportCommand cmd = operation;
			final AServiceCallback fCallback = callback;
			final IProject[] projectHolder = new IProject[1];
			final IWorkspace ws = ResourcesPlugin.getWorkspace();
			final IWorkspaceRoot root = ws.getRoot();
			
			// Runs with the workspace root as scheduling rule and AVOID_UPDATE, so the whole
			// creation is one batch. The one-element array carries the result out of the anonymous
			// runnable.
			ws.run(new IWorkspaceRunnable() {
				@Override
				public void run(IProgressMonitor monitor) throws CoreException {
                	ProjectChangeOperation projectChangeOperation = ProjectChangeOperation.getInstance(root.getProject(cmd.getProjectDescription().getName()));

					try {
						projectHolder[0] = internalImportProject(cmd, fCallback, monitor);
						if (projectHolder[0] == null) {
							return;
						}
						
						// define path variables for imported projects, but
						// only if the project can be created
						if (cmd.pathVariables != null) {
							// Path variables are defined only when a project was actually created.
							definePathVariables(cmd.pathVariables, projectHolder[0], fCallback);
						}

						// explicitly save the IProject-specific dynamic build information
						ProjectCoreUtils.saveBuildInfo(projectHolder[0]);
					}
					finally {
						projectChangeOperation.release();
					}
				}
			}, ws.getRoot(), IWorkspace.AVOID_UPDATE, new SubProgressMonitor(monitor, 10));
			
			IProject project = projectHolder[0];
			if (project != null) {
                // The new project is reported before its referenced projects are imported.
                callback.handleNewProject(project, cmd.location.toString());

                // sub-import the referenced projects
                for (IPath referencedProjectLocation : referencedProjectLocations) {
                	ProjectImportCommand subCmd = new ProjectImportCommand(referencedProjectLocation);
                	subCmd.copyIntoWorkspace = cmd.copyIntoWorkspace;
                	subCmd.autoImportReferencedProjects = cmd.autoImportReferencedProjects;
                	subCmd.referencedProjectSearchDirectory = cmd.referencedProjectSearchDirectory;
                	subCmd.defaultImportDestination = cmd.defaultImportDestination;
                	
                	// adapt the destination directory for the sub-projects
                	if (cmd.copyIntoExternalLocation != null) {
                    	// Referenced projects land beside the main copy. For example, /dest/main
                    	// gives /dest/<referenced name>.
                    	subCmd.copyIntoExternalLocation = cmd.copyIntoExternalLocation.removeLastSegments(1).append(subCmd.getProjectDescription().getName());
                	}
                	// if not all of the referenced projects can be automatically imported,
                	// we issue a warning to give users a chance to address this
                	// problem on their own
                	try {
                		// A referenced import can itself pull in further references. Its
                		// CoreException becomes a warning, so the main project is still returned.
                		importProject(subCmd, callback, new SubProgressMonitor(monitor, 10));
                	}
                	catch (CoreException cx) {
                            callback.handleWarning(NLS.bind(ProjectCoreMessages.projectImporter_msg_referencedProjectImportFailed, referencedProjectLocation, project.getName()), 0);
                	}
                }
			}
			return project;
		}
		finally {
			monitor.done();
		}
	}

	//
	// Imports the status quo project into the workspace.
	//
	private IProject internalImportProject(ProjectImportCommand cmd, AServiceCallback callback, IProgressMonitor monitor) throws CoreException {
		IProjectDescription pd = cmd.getProjectDescription();
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IProject project = ws.getRoot().getProject(pd.getName());
		final boolean[] conversionCancelled = new boolean[1];

		// Stays NEVER_DELETE for an in-place import, so every failure cleanup below removes only
		// the workspace entry and never the user's original files. It switches to ALWAYS_DELETE
		// only after a copy, when the content being deleted is the copy.
		int projectContentDeletionFlag = IProject.NEVER_DELETE_PROJECT_CONTENT; 

		try {
			monitor.beginTask(NLS.bind(ProjectCoreMessages.projectImporter_task_creatingProject, pd.getName()), 10);
			
			// fix whatever problems are known to exist in this project
			preProcessProjectArtifacts(cmd);
			
			// create/copy the project
			if (cmd.copyIntoWorkspace && pd.getLocationURI() != null) {
				IFileStore s_fs = EFS.getStore(pd.getLocationURI());
				IFileStore t_fs = EFS.getStore(ws.getRoot().getLocation().append(project.getName()).toFile().toURI());

				// copy the project content to the workspace location
				s_fs.copy(t_fs, EFS.OVERWRITE, new SubProgressMonitor(monitor, 3));

                // make the destination files writeable
                makeFilesWriteable(t_fs);

                // create the project in the workspace
				pd.setLocation(null);
				project.create(pd, new SubProgressMonitor(monitor, 2));
				projectContentDeletionFlag = IProject.ALWAYS_DELETE_PROJECT_CONTENT;
			}
			else if (cmd.copyIntoExternalLocation != null && pd.getLocationURI() != null) {
				IFileStore s_fs = EFS.getStore(pd.getLocationURI());
				IFileStore t_fs = EFS.getStore(cmd.copyIntoExternalLocation.toFile().toURI());
				
				s_fs.copy(t_fs, EFS.OVERWRITE, new SubProgressMonitor(monitor, 3));
                // make the destination files writeable
                makeFilesWriteable(t_fs);

                // create the project in the workspace
				pd.setLocation(cmd.copyIntoExternalLocation);
				project.create(pd, new SubProgressMonitor(monitor, 2));
				projectContentDeletionFlag = IProject.ALWAYS_DELETE_PROJECT_CONTENT;
			}
			else {
				project.create(pd, new SubProgressMonitor(monitor, 5));
			}
			// Creation can return without the project existing; that is treated as a failed
			// import.
			if (!project.exists()) {
				return null;
			}
			
			project.open(new SubProgressMonitor(monitor, 2));

			// check if we're looking at a valid CCS project
			
			// query any missing tool definitions, which have to be loaded explicitly when importing
			// a project
			Set<String> errors = CodegenToolModelLoader.INSTANCE.preGenerateDynamicBuildDefinitions(project);
			// Any non-null set aborts the import, even an empty one, and the created project is
			// removed using the deletion flag chosen above.
			if (errors != null) {
                for (String error : errors) {
                    callback.handleError(NLS.bind(ProjectCoreMessages.projectImporter_msg_toolDefinitionMissing, project.getName(), error), 0);
                }
				project.delete(projectContentDeletionFlag, null);
				return null;
			}

            monitor.worked(1);

			try {
                // if the project doesn't have necessary metadata yet, the call below
                // may actually convert it to a build model project
                IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
				if (buildInfo == null || !buildInfo.isValid() || !buildInfo.getManagedProject().isValid()) {
	                callback.handleError(NLS.bind(ProjectCoreMessages.projectImporter_msg_projectInvalid, project.getName()), 0);
					project.delete(projectContentDeletionFlag, null);
					return null;
				}
			}
			catch (IllegalStateException iisx) {
				// imported projects with read-only metadata may fail to import,
				// so we provide this "friendly" error
				if (conversionCancelled[0]) {
		        	callback.handleError(NLS.bind(ProjectCoreMessages.projectImporter_msg_metadataReadOnly, project.getName()), 0);
					project.delete(projectContentDeletionFlag, null);
					return null;
				}
				// Any other IllegalStateException is rethrown unchanged.
				throw iisx;
			}
			
			// process project import specification
			processProjectImportSpec(cmd, project, callback);
			monitor.worked(1);
			
			// merge any modifications made to a variables.ini file
			processVariablesIniFiles(project);
			
			// normalize build variables
			processVariables(cmd, project);
			monitor.worked(1);
			
			// disable CodAn for the imported project
			ProjectCoreUtils.disableCodan(project);

            // Origin is recorded only for copies; an in-place import keeps no origin.
            if (cmd.copyIntoWorkspace || cmd.copyIntoExternalLocation != null) {
            	// mark this project as imported
				ProjectSettings.setOrigin(project, cmd.location.toString(), true);

				// remove the importspec artifact from the workspace copy, if we
				// imported its contents
				if (projectContentDeletionFlag == IProject.ALWAYS_DELETE_PROJECT_CONTENT) {
					IFile importspecFile = ImportSpecParser.findProjectImportSpecFile(project);
					if (importspecFile != null) {
						importspecFile.delete(true, null);
					}
				}
            }
			
			return project;
		}
		finally {
			monitor.done();
		}
	}

	//
	// Explicitly set problem workarounds.
	//
	private void preProcessProjectArtifacts(ProjectImportCommand cmd) {
		// Does nothing when the location is not an existing directory.
		if (cmd.location == null || !cmd.location.toFile().isDirectory()) return;
		
		try {
			// remove the <filteredResources> section from the project's description file
			File projectDescriptionFile = new File(cmd.location.toFile(), IProjectDescription.DESCRIPTION_FILE_NAME);
			if (projectDescriptionFile.isFile()) {
				String content = Files.readString(projectDescriptionFile.toPath());
				boolean changesMade = false;
				int i_start = content.indexOf("<filteredResources>"); //$NON-NLS-1$
				if (i_start > 0) {
					int i_end = content.indexOf("</filteredResources>", i_start); //$NON-NLS-1$
					if (i_end > i_start) {
						// Cuts from the opening tag through the closing tag and trims whitespace
						// before it. For example, "a  <filteredResources>x</filteredResources>b"
						// becomes "ab".
						content = content.substring(0, i_start).stripTrailing() + content.substring(i_end + "</filteredResources>".length()); //$NON-NLS-1$
						changesMade = true;
					}
				}
				
				if (changesMade) {
					Files.writeString(projectDescriptionFile.toPath(), content);
				}
			}
		}
		catch (Exception x) {
			ProjectCorePlugin.log(x);
		}
	}

	//
	// Identify all referenced projects that need to be imported together
	// with the project specified by the command passed in.
	//
	private List<IPath> findReferencedProjectLocations(ProjectImportCommand cmd, AServiceCallback callback) throws CoreException {
		List<IPath> locations = new LinkedList<>();
		if (!cmd.autoImportReferencedProjects) {
			return locations;
		}
		Set<String> projectNamesToFind = new LinkedHashSet<>();
		Map<String, File> referenceIndex = new LinkedHashMap<>();
		
		// check if the project has an import spec
		ImportSpecParser.ImportSpecDescriptor projectImportSpec = cmd.getProjectImportSpec();
		if (projectImportSpec != null) {
			// Spec entries are keyed by their path string in both collections, so no disk search
			// is needed for them.
			for (IPath referencedProjectLocation : projectImportSpec.projectLocations.keySet()) {
				projectNamesToFind.add(referencedProjectLocation.toString());
				referenceIndex.put(referencedProjectLocation.toString(), referencedProjectLocation.toFile());
			}
		}
		else {
			// include direct references from the .project file
			for (IProject referencedProject : cmd.getProjectDescription().getReferencedProjects()) {
				// skip already existing projects
				if (referencedProject.exists()) continue;
				projectNamesToFind.add(referencedProject.getName());
			}
			
			// get the project names from the system project file
			URI projectLocationURI = cmd.getProjectDescription().getLocationURI();
			// Falls back to the import location when the description carries no location.
			if (projectLocationURI == null) {
				projectLocationURI = cmd.location.toFile().toURI();
			}
			if (projectLocationURI != null) {
				File systemProjectFile = SystemProjectSettings.findSystemFile(projectLocationURI);
				if (systemProjectFile != null) {
					SystemProjectSettings.SystemProjectDescriptor spd = SystemProjectSettings.quickParse(systemProjectFile);
					if (spd != null) {
						projectNamesToFind.addAll(spd.projectNames);
					}
				}
			}
			
			// find the project on the local drive(s)
			File mainProjectDirectory = cmd.location.toFile(); 
			File parentDirectory = mainProjectDirectory.getParentFile();
			
			// initialize the search directory to the parent directory
			File rootSearchDirectory = parentDirectory;
			
			// override the search path with user supplied one 
			if (cmd.referencedProjectSearchDirectory != null && cmd.referencedProjectSearchDirectory.toFile().isDirectory() && !cmd.referencedProjectSearchDirectory.equals(cmd.location)) {
				rootSearchDirectory = cmd.referencedProjectSearchDirectory.toFile();
			}
			List<File> searchDirectories = new LinkedList<>(Arrays.asList(rootSearchDirectory));
			// calculate search depth
			int originalDepth = Path.fromOSString(rootSearchDirectory.getAbsolutePath()).segmentCount();
			
			// Breadth-first search: directories are taken from the front and appended at the back.
			// It stops once every wanted name is found or nothing is left to search.
			while (!searchDirectories.isEmpty() && referenceIndex.size() < projectNamesToFind.size()) {
				File searchDirectory = searchDirectories.remove(0);
				
				// check all child directories
				File[] children = searchDirectory.listFiles();
				if (children == null) continue;
				for (File child : children) {
					// Skips the main project's own directory.
					if (child.equals(mainProjectDirectory)) continue;
					if (!child.isDirectory()) continue;
					File projectFile = new File(child, IProjectDescription.DESCRIPTION_FILE_NAME);
					if (!projectFile.isFile()) {
						// if this child directory doesn't contain a .project file, check any of its child directories
						// but only if we haven't exceeded maximum search depth
						if (Path.fromOSString(child.getAbsolutePath()).segmentCount() - originalDepth > 20) continue;
						searchDirectories.add(child);
						continue;
					}
					try {
						IProjectDescription projectDescription =
							ResourcesPlugin.getWorkspace().loadProjectDescription(Path.fromOSString(projectFile.getAbsolutePath()));
						if (projectNamesToFind.contains(projectDescription.getName())) {
							referenceIndex.put(projectDescription.getName(), child);
						}
					}
					catch (CoreException x) {
						// just skip over invalid files
					}
				}
			}
		}

		// include the locations we found
		for (String referencedProjectName : projectNamesToFind) {
			// Iteration keeps the discovery order of names. Names that were not found only warn,
			// and importing continues without them.
			File referencedProjectDirectory = referenceIndex.get(referencedProjectName);
			if (referencedProjectDirectory != null && referencedProjectDirectory.isDirectory()) {
				locations.add(Path.fromOSString(referencedProjectDirectory.getAbsolutePath()));
			}
			else {
                callback.handleWarning(NLS.bind(ProjectCoreMessages.projectImporter_msg_referencedProjectNotFound, referencedProjectName, cmd.getProjectDescription().getName()), 0);
			}
		}
		
		return locations;
	}

	//
	// Processes files and directories included via import spec.
	//
	private void processProjectImportSpec(ProjectImportCommand cmd, IProject project, AServiceCallback callback) throws CoreException {
		ImportSpecParser.ImportSpecDescriptor projectImportSpec = cmd.getProjectImportSpec();
		if (projectImportSpec == null) {
			return;
		}
		
		// add copied files and directories
		addCopiedResources(projectImportSpec.filesToCopy, project, callback);
	}
	
	//
	// Process build variables in the imported project.
	//
	private static void processVariables(final ProjectImportCommand cmd, final IProject project) throws CoreException {
		// we only need to process build variables if the project has actually
		// been imported
		if (!cmd.copyIntoWorkspace && cmd.copyIntoExternalLocation == null) {
			return;
		}
		
		final IPathVariableManager pathVars = project.getPathVariableManager();
		final IUserVarSupplier buildVars = CCorePlugin.getUserVarSupplier();
		
		// check if the project has already been processed
		URI exportRoot = pathVars.getURIValue(VAR__ORIGINAL_PROJECT_ROOT);
		// A defined ORIGINAL_PROJECT_ROOT marks the project as already processed. Without this
		// check, a second run would rewrite values that already point at the original root.
		if (exportRoot != null) {
			return;
		}
		
		// determine if we need to define ${ORIGINAL_PROJECT_ROOT}
		final boolean[] needOriginalProjectRootVariable = new boolean[1];
		
		for (String name : pathVars.getPathVariableNames()) {
			final URI uriValue = pathVars.getURIValue(name);
			if (uriValue == null) continue;
			String pathValue = pathVars.convertToUserEditableFormat(Path.fromOSString(uriValue.getPath()).toOSString(), false);
			boolean changesMade = false;
			
			// handle path variables relative to the project location
			if (pathValue.startsWith(REF__PROJECT_LOC)) {
				needOriginalProjectRootVariable[0] = true;

				pathValue = REF__ORIGINAL_PROJECT_ROOT + pathValue.substring(REF__PROJECT_LOC.length());
				changesMade = true;
			}

			if (changesMade) {
				pathValue = Path.fromOSString(pathVars.convertFromUserEditableFormat(pathValue, false)).toString();
				try {
					// The rebuilt URI keeps the original scheme, host and fragment.
					pathVars.setURIValue(name, new URI(uriValue.getScheme(), uriValue.getHost(), pathValue, uriValue.getFragment()));
				}
				catch (URISyntaxException x) {
					ProjectCorePlugin.log(x);
				}
			}
		}
		
		// re-point linked resources that are relative to the project location
		project.accept(new IResourceProxyVisitor() {
			
			@Override
			public boolean visit(IResourceProxy proxy) throws CoreException {
				if (proxy.isLinked()) {
                        IResource resource = proxy.requestResource();
                        if (resource == null) {
                                return false;
                        }
                        URI locationURI = resource.getRawLocationURI();
                        if (locationURI == null) {
                                return false;
                        }
					String pathValue = pathVars.convertToUserEditableFormat(Path.fromOSString(locationURI.getPath()).toOSString(), true);
					boolean changesMade = false;
					
					// handle links relative to the project location
					if (pathValue.startsWith(VAR__PROJECT_LOC)) {
						needOriginalProjectRootVariable[0] = true;

						pathValue = VAR__ORIGINAL_PROJECT_ROOT + pathValue.substring(VAR__PROJECT_LOC.length());
						changesMade = true;
					}
					
					if (changesMade) {
						pathValue = Path.fromOSString(pathVars.convertFromUserEditableFormat(pathValue, true)).toString();
						try {
							URI adjustedURI = new URI(locationURI.getScheme(), locationURI.getHost(), pathValue, locationURI.getFragment());
							if (resource.getType() == IResource.FILE) {
								((IFile)resource).createLink(adjustedURI, IResource.REPLACE | IResource.ALLOW_MISSING_LOCAL, null);
							}
							else if (resource.getType() == IResource.FOLDER) {
								((IFolder)resource).createLink(adjustedURI, IResource.REPLACE | IResource.ALLOW_MISSING_LOCAL, null);
							}
						}
						catch (URISyntaxException x) {
							ProjectCorePlugin.log(x);
						}
					}
					// Linked resources are never descended; only the project and folders are
					// traversed.
					return false;
				}
				else if (proxy.getType() == IResource.PROJECT || proxy.getType() == IResource.FOLDER) {
					return true;
				}
				
				// skip any other resource type; technically, this statement is unnecessary but adds clarity
				return false;
			}
			
		}, IResource.DEPTH_INFINITE, 16);

		// set/adjust the project's build-related path variables
		ICProjectDescription pd = CoreModel.getDefault().getProjectDescription(project);
		for (ICConfigurationDescription cd : pd.getConfigurations()) {
			for (ICdtVariable var : buildVars.getMacros(cd)) {
				switch (var.getValueType()) {
				// single-valued variables
				case 1:
				case 3:
				case 5:
				case 7:
					String pathValue = var.getStringValue();
					String[] out_pathValue = new String[1];
					if (processBuildVariableValue(pathValue, out_pathValue)) {
						needOriginalProjectRootVariable[0] = true;

						buildVars.createMacro(var.getName(), var.getValueType(), out_pathValue[0], cd);
					}
					break;
				// list-valued variables
				case 2:
				case 4:
				case 6:
				case 8:
					String[] listValue = var.getStringListValue();
					if (listValue == null) break;
					boolean listChangesMade = false;
					for (int i = 0; i < listValue.length; i++) {
						// Entries are unquoted for the check. Unchanged entries keep their
						// original text.
						pathValue = ProjectCoreUtils.unquote(listValue[i]);					
						out_pathValue = new String[1];
						if (processBuildVariableValue(pathValue, out_pathValue)) {
							listChangesMade = true;
							listValue[i] = out_pathValue[0];
						}						
					}
					if (listChangesMade) {
						needOriginalProjectRootVariable[0] = true;

						buildVars.createMacro(var.getName(), var.getValueType(), listValue, cd);
					}
					break;
				}
			}
			
			IConfiguration c = ManagedBuildManager.getConfigurationForDescription(cd);
			if (c == null) continue;
			
			for (ITool tool : c.getTools()) {
				if (processBuildVariables(tool)) {
					needOriginalProjectRootVariable[0] = true;
				}
			}
			
			for (IResourceConfiguration rc : c.getResourceConfigurations()) {
				for (ITool tool : rc.getTools()) {
					if (processBuildVariables(tool)) {
						needOriginalProjectRootVariable[0] = true;
					}
				}
			}
		}

		if (needOriginalProjectRootVariable[0]) {
			// Defined only when something was actually rewritten. It points at the source location
			// the project was copied from, so rewritten paths keep resolving to the files next to
			// the original.
			pathVars.setURIValue(VAR__ORIGINAL_PROJECT_ROOT, ProjectCoreUtils.asURI(cmd.location));
		}
		
		// make sure the project description is persisted with new variables
		CoreModel.getDefault().setProjectDescription(project, pd);
	}

	//
	// Process all the build variables for the specified tool.
	//
	private static boolean processBuildVariables(ITool tool) throws CoreException {
		boolean changesMade = false;
		
		for (IOption option : tool.getOptions()) {
			// make sure we're not looking at a derived option (i.e. option defined
			// at tool level, but we're using a resource configuration)
			if (option.getOptionHolder() != tool) continue;
			// Only file and directory options can hold paths.
			if (option.getBrowseType() != IOption.BROWSE_FILE && option.getBrowseType() != IOption.BROWSE_DIR) continue; 
			
            try {
				// A BuildException skips just this option; the remaining options are still
				// processed.
				if (option.getBasicValueType() == IOption.STRING) {
					String pathValue = ProjectCoreUtils.unquote(option.getStringValue());
					String[] out_pathValue = new String[1];	
					if (processBuildVariableValue(pathValue, out_pathValue)) {
						changesMade = true;
						ProjectCoreUtils.setBuildOption(tool, option, out_pathValue[0]);
					}
				}
				else if (option.getBasicValueType() == IOption.STRING_LIST) {
					String[] listValue = option.getBasicStringListValue();
					if (listValue == null) continue;
					boolean listChangesMade = false;										
					for (int i = 0; i < listValue.length; i++) {
						String pathValue = ProjectCoreUtils.unquote(listValue[i]);
						String[] out_pathValue = new String[1];
						if (processBuildVariableValue(pathValue, out_pathValue)) {
							listChangesMade = true;
							listValue[i] = out_pathValue[0];
						}						
					}
					if (listChangesMade) {
						changesMade = true;
						ProjectCoreUtils.setBuildOption(tool, option, listValue);
					}
				}
            }
            catch (BuildException x) {
            		// ignore
            		continue;
            }
		}
		
		return changesMade;
	}

	//
	// Process a single build variable's value.
	//
	private static boolean processBuildVariableValue(String pathValue, String[] out_pathValue) {
		if (pathValue == null) {
			return false;
		}
		
		IPath path = XTIPath.fromOSString(ProjectCoreUtils.unquote(pathValue));
		if (path.isEmpty()) {
			return false;
		}
		
		boolean changesMade = false;
		
		// repair path variables for items that point outside of the
		// project's root directory
		if (path.segment(0).equals("..") || //$NON-NLS-1$
			(path.segmentCount() > 1 && path.segment(1).equals("..") && //$NON-NLS-1$
				(path.segment(0).equals(REF__PROJECT_ROOT) || path.segment(0).equals(REF__PROJECT_LOC)))) {
			changesMade = true;
			
			if (path.segment(0).equals("..")) {//$NON-NLS-1$
				out_pathValue[0] = REF__ORIGINAL_PROJECT_ROOT + '/' + pathValue;
			}
			else if (path.segment(0).equals(REF__PROJECT_ROOT)) {
				out_pathValue[0] = REF__ORIGINAL_PROJECT_ROOT + pathValue.substring(REF__PROJECT_ROOT.length());
			}
			else if (path.segment(0).equals(REF__PROJECT_LOC)) {
				out_pathValue[0] = REF__ORIGINAL_PROJECT_ROOT + pathValue.substring(REF__PROJECT_LOC.length());
			}
			
			pathValue = out_pathValue[0];
		}
		
		return changesMade;
	}
	
}
