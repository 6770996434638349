package com.ti.ccs.project.services;

import com.ti.ccs.core.XTIPath;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.legacy.ImplicitLegacyProjectMigratorDelegate;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.ProductDiscoveryManager;
import com.ti.ccs.project.templates.IProjectTemplate;
import com.ti.ccs.project.variables.VariableImporter;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.IStorableCdtVariables;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.envvar.EnvironmentVariable;
import org.eclipse.cdt.core.envvar.IContributedEnvironment;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.envvar.EnvironmentVariableManager;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.utils.envvar.StorableEnvironment;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.osgi.util.NLS;

/**
 * Abstract project service class that should be used by any services working
 * with the project components. This class uses {@link AServiceCallback} to
 * report information about the process of the operation. The actual run of
 * the service is defined by {@link #run(AServiceCommand, AServiceCallback, IProgressMonitor)}.
 * The returned result type of this methid is defined by sub classes.
 * <br><br>
 * <b>Please note that arguments setter method are defined differently</b>
 * in each sub class. Refer to the documentation in the sub class for more
 * details.
 *
 */
@SuppressWarnings("nls")
public abstract class AProjectService {
	/**
	 * Runs the service.
	 *
	 * @param command The service command to run.
	 * @param callback The service callback to inform about the service progress.
	 * @param monitor The progress monitor callback for the service. This
	 * 			allows partial monitoring of the running service and even
	 * 			canceling.
	 * @return The result of the service progress.
	 * @throws CoreException In case of major problems happen.
	 */
	public abstract Object run (AServiceCommand command,  AServiceCallback callback,
			IProgressMonitor monitor) throws CoreException;

	/**
	 * Represents command line configuration data.
	 */
	public static class CommandLineData  {
		public final String line;
		public final boolean prepend;
		public final Set<IPath> files;
		public final Set<IPath> folders;
		public final Set<String> applicableConfigurations;
		public CommandLineData (String line) {
			this (line, false, null, null, null);
		}
		public CommandLineData (String line, Set<String> applicableConfigurations) {
			this (line, false, null, null, applicableConfigurations);
		}
		public CommandLineData (String line, boolean prepend, Set<IPath> files,
				Set<IPath> folders, Set<String> applicableConfigurations) {
			// perform deprecated name replacement
			for (Map.Entry<String, String> e : ImplicitLegacyProjectMigratorDelegate.OBSOLETE_VAR_NAME_MAPPING.entrySet()) {
				// Macro references that use obsolete names are rewritten to their current names
				// before the line is stored. The sets are stored as given, without copying.
				line = line.replace(
						ProjectCoreUtils.createMacroRef(e.getKey()),
						ProjectCoreUtils.createMacroRef(e.getValue()));
			}
			this.line = line;
			this.prepend = prepend;
			this.files = files;
			this.folders = folders;
			this.applicableConfigurations = applicableConfigurations;
		}
	}

	/**
	 * Represents key-value configuration data.
	 */
	public static class KeyValueData  {
		public final String key;
		public final String value;
		public final boolean prepend;
		public final Set<String> applicableConfigurations;
		public KeyValueData (String key, String value, boolean prepend, Set<String> applicableConfigurations) {
			// perform deprecated name replacement
			for (Map.Entry<String, String> e : ImplicitLegacyProjectMigratorDelegate.OBSOLETE_VAR_NAME_MAPPING.entrySet()) {
				// Only the value is migrated; the key is stored as given.
				value = value.replace(
						ProjectCoreUtils.createMacroRef(e.getKey()),
						ProjectCoreUtils.createMacroRef(e.getValue()));
			}
			this.key = key;
			this.value = value;
			this.prepend = prepend;
			this.applicableConfigurations = applicableConfigurations;
		}
	}

	/**
	 * Represents file location resolver for the given location of the files.
	 *
	 */
	public static interface IResolver  {
		/**
		 * Resolves location of a file.
		 *
		 * @param fileData The file data to resolve location for
		 *  	(see {@link IProjectTemplate.FileData}).
		 * @param priorityPass Indicates whether this is the priority
		 * 		resolution pass.
		 * @return The resolved location of the file.
		 */
		URI resolveLocation (IProjectTemplate.FileData fileData, boolean priorityPass);
	}

	/**
	 * Returns default implementation of the file data resolver based on
	 * the project modifier command.
	 *
	 * @param cmd The project modifier command that will be used for
	 * 		the resolution process.
	 * @return The resolver for the project modifier command and the files.
	 */
	public static IResolver getFileDataResolver (final ProjectModifier.ProjectModifyCommand cmd) {
		return new IResolver() {
			@Override
			public URI resolveLocation(IProjectTemplate.FileData fileData, boolean priorityPass) {
				// Every call is delegated to cmd, which this resolver keeps a reference to.
				return cmd.resolveLocation(fileData, priorityPass);
			}
		};
	}

	/**
	 * Adds the files to be copied to the specified project.
	 *
	 * @param filesToCopy The set of files that will be copied to the project.
	 * @param project The project that will be used to copy the files into.
	 * @param callback The callback that will report progress.
	 * @return The list of the target resources (see {@link IProjectTemplate.FileData#targetResource}
	 * 	that were copied.
	 * @throws CoreException if failed to copy the resources.
	 */
	public static List<IResource> addCopiedResources (Collection<IProjectTemplate.FileData> filesToCopy,
			IProject project, AServiceCallback callback) throws CoreException {
		// Without a resolver or filter, the default resolution applies and every COPY entry is
		// considered.
		return addCopiedResources(filesToCopy, project, callback, null, null);
	}

	/**
	 * Adds the files to be copied to the specified project.
	 * <br><br>
	 * A resolver can be provided to modify the default behavior of
	 * {@link IProjectTemplate.FileData#resolveLocation(IProject, IResolver)}.
	 * If the resolver is <code>null</code> then the default filed resolving
	 * behavior is applied.
	 * <br><br>
	 * A filter could be applied to select only part of the files to be
	 * copied to the project.
	 *
	 * @param filesToCopy The set of files that will be copied to the project.
	 * @param project The project that will be used to copy the files into.
	 * @param callback The callback that will report progress.
	 * @param resolver The file location resolver for the project.
	 * @param filter The file filter that will select the files to be copied.
	 * @return The list of the target resources (see {@link IProjectTemplate.FileData#targetResource}
	 * 	that were copied.
	 * @throws CoreException if failed to copy the resources.
	 */
	public static List<IResource> addCopiedResources (Collection<IProjectTemplate.FileData> filesToCopy,
			IProject project, AServiceCallback callback,
			IResolver resolver, IFilter filter) throws CoreException {

		// The null callback lets the rest of the method report without null checks.
		if (callback == null) {
			callback = new AServiceCallback.Null();
		}

		List<IResource> resources = new ArrayList<IResource>(filesToCopy.size());
		for (IProjectTemplate.FileData fileToCopy : filesToCopy) {
			if (fileToCopy.targetResource != null ||
			    fileToCopy.action != IProjectTemplate.FileData.Action.COPY ||
			    (filter != null && !filter.select(fileToCopy))) {
				continue;
			}
			URI location = fileToCopy.resolveLocation (project, resolver);
			// An unresolved location stays relative. The entry gets a null result and an error,
			// and its targetResource stays unset, so a later call can try it again.
			if (!location.isAbsolute()) {
				resources.add(null);
				callback.handleError(NLS.bind(ProjectCoreMessages.aProjectService_msg_pathNotResolved, location),
						0);
				continue;
			}

			String fileName = URIUtil.lastSegment (location);
			if (fileToCopy.targetName != null) {
				fileName = fileToCopy.targetName;
			}

			IPath targetResourcePath = Path.fromOSString(fileName);
			// An absolute targetDirectory is ignored and the target is placed at the project root
			// under fileName.
			if (fileToCopy.targetDirectory != null &&
					!fileToCopy.targetDirectory.isAbsolute()) {
				targetResourcePath = fileToCopy.targetDirectory.append(fileName);

                File targetDirectoryFile = project.getLocation().append(fileToCopy.targetDirectory).toFile();
                if (!targetDirectoryFile.exists()) {
                    // The refresh makes the newly created directories known to the workspace
                    // before resources are looked up under them.
                    targetDirectoryFile.mkdirs();
                    project.refreshLocal (IResource.DEPTH_INFINITE, null);
                }
			}

			File file = new File(location);
		    boolean isFolder = file.isDirectory();
		    boolean isFile = file.isFile();
		    IResource resource = null;
		    if (isFile) {
		    	// The resource is added to the result before the existing-resource checks, so the
		    	// list can include resources that were not overwritten. Skipped entries add
		    	// nothing and failures add null, so the list does not line up with filesToCopy by
		    	// index.
		    	resources.add(resource = project.getFile(targetResourcePath));
		    } else if (isFolder) {
		    	resources.add(resource = project.getFolder(targetResourcePath));
		    } else {
		    	// The source is neither a file nor a directory (it is missing). targetResource
		    	// stays unset here too.
		    	resources.add(null);
				callback.handleError(NLS.bind(ProjectCoreMessages.aProjectService_msg_fileNotFound, location),
						0);
				continue;
		    }

			// targetResource is set before the existing-resource checks. From here on, this entry
			// counts as handled: later copy or link passes skip it, even when it was left alone
			// because the target already existed.
			fileToCopy.targetResource = resource;
			fileToCopy.originalFile = file;

			if (resource.exists()) {
				// An existing linked resource is always replaced, even without overwriteExisting.
				if (fileToCopy.overwriteExisting || resource.isLinked()) {
					// A resource that sits under a linked ancestor but is not linked itself is
					// refused, since deleting it would reach into the linked folder's target
					// location.
					if (resource.isLinked(IResource.CHECK_ANCESTORS) &&
						!resource.isLinked()) {
						callback.handleError(NLS.bind(ProjectCoreMessages.aProjectService_msg_linkedResourceCannotBeOverwritten, fileName),
											 0);
						continue;
					}
					resource.delete(true, null);
				} else {
					// preserveExisting keeps the existing resource silently; otherwise a warning
					// is reported. Either way the entry is not copied.
					if (fileToCopy.preserveExisting) {
						continue;
					} else {
						callback.handleWarning(NLS.bind(ProjectCoreMessages.aProjectService_msg_resourceExists, fileName),
											   0);
						continue;
					}
				}
			}

			// a 'startup_*x_*' or 'system_*x.*' file replaces any top-level
			// project file of the same kind whose name part doesn't end in 'x',
			// so such files are deleted prior to copying the new file
			if (file.getName().matches("startup_.*x_.*")) {
				for (IResource r : project.members()) {
					if (r.getType() == IResource.FILE && r.getName().matches("startup_.*[^x]_.*")) {
						r.delete(true, null);
					}
				}
			}
			else if (file.getName().matches("system_.*x\\..*")) {
				for (IResource r : project.members()) {
					if (r.getType() == IResource.FILE && r.getName().matches("system_.*[^x]\\..*")) {
						r.delete(true, null);
					}
				}
			}

			IFileStore sourceStore = EFS.getStore(file.toURI());
			IFileStore targetStore = EFS.getStore(resource.getLocationURI());
			sourceStore.copy(targetStore, EFS.OVERWRITE,  null);
			// Copied files are made writable and get the current time as their modification time,
			// so read-only sources can be edited in the project. Directories are walked, but their
			// own attributes are left unchanged.
			makeFilesWriteable(targetStore);
		    // The refresh lets the workspace see the copied resource before excludeFromBuild works
		    // on it.
		    resource.refreshLocal (IResource.DEPTH_ZERO, null);

			IManagedBuildInfo bi = ProjectCoreUtils.getBuildInfo (project);
			// A null applicableConfigurations means every configuration. An empty set excludes the
			// resource from all of them.
			if (bi != null && fileToCopy.applicableConfigurations != null) {
				for (IConfiguration configuration : bi.getManagedProject().getConfigurations()) {
					if (!fileToCopy.applicableConfigurations.contains(configuration.getName())) {
						ProjectCoreUtils.excludeFromBuild (resource, configuration, true);
					}
				}
			}
		}

		return resources;
	}

	/**
	 * Adds the files to be linked to the specified project.
	 *
	 * @param filesToLink The set of files that will be linked to the project.
	 * @param project The project that will be used to add the linked files
	 * 		into.
	 * @param callback The callback that will report progress.
	 * @return The list of the target resources (see {@link IProjectTemplate.FileData#targetResource}
	 * 	that were linked.
	 * @throws CoreException if failed to link the resources.
	 */
	public static List<IResource> addLinkedResources (Collection<IProjectTemplate.FileData> filesToLink,
			IProject project, AServiceCallback callback) throws CoreException {
		// Without a resolver or filter, the default resolution applies and every LINK entry is
		// considered.
		return addLinkedResources (filesToLink, project, callback, null, null);
	}

	/**
	 * Adds the files to be linked to the specified project.
	 * <br><br>
	 * A resolver can be provided to modify the default behavior of
	 * {@link IProjectTemplate.FileData#resolveLocation(IProject, IResolver)}.
	 * If the resolver is <code>null</code> then the default filed resolving
	 * behavior is applied.
	 * <br><br>
	 * A filter could be applied to select only part of the files to be
	 * linked to the project.
	 *
	 * @param filesToLink The set of files that will be linked to the project.
	 * @param project The project that will be used to add the linked files
	 * 		into.
	 * @param callback The callback that will report progress.
	 * @param resolver The file location resolver for the project.
	 * @param filter The file filter that will select the files to be linked.
	 * @return The list of the target resources (see {@link IProjectTemplate.FileData#targetResource}
	 * 	that were linked.
	 * @throws CoreException if failed to link the resources.
	 */
	public static List<IResource> addLinkedResources (Collection<IProjectTemplate.FileData> filesToLink,
			IProject project, AServiceCallback callback,
			IResolver resolver, IFilter filter) throws CoreException {
		// The null callback lets the rest of the method report without null checks.
		if (callback == null) {
			callback = new AServiceCallback.Null();
		}
		List<IResource> resources = new ArrayList<IResource>(filesToLink.size());
		for (IProjectTemplate.FileData fileToLink : filesToLink) {
			if (fileToLink.targetResource != null ||
			    fileToLink.action != IProjectTemplate.FileData.Action.LINK ||
			    (filter != null && !filter.select(fileToLink))) {
				continue;
			}
			URI fileLocationUri  = fileToLink.resolveLocation (project);
			String fileName = URIUtil.lastSegment (fileLocationUri);
			if (fileToLink.targetName != null) {
				fileName = fileToLink.targetName;
			}

			IPath targetResourcePath = Path.fromOSString(fileName);

			if (fileToLink.targetDirectory != null &&
					!fileToLink.targetDirectory.isAbsolute()) {
				targetResourcePath = fileToLink.targetDirectory.append (fileName);

                File targetDirectoryFile = project.getLocation().append(fileToLink.targetDirectory).toFile();
                if (!targetDirectoryFile.exists()) {
                    // A virtual folder is created instead of a directory on disk, so nothing is
                    // written to the project location.
                    if (fileToLink.createVirtualFolders) {
                        IFolder targetFolder = project.getFolder (fileToLink.targetDirectory);
                        createVirtualFolder(targetFolder);
                    } else {
                        targetDirectoryFile.mkdirs();
                        project.refreshLocal (IResource.DEPTH_INFINITE, null);
                    }
                }
			}

			// fileLocationUri is resolved without the resolver and becomes the stored link
			// location, so it is rewritten into variable-relative form rather than kept as a
			// resolved path.
			if (fileLocationUri.isAbsolute()) {
				// an absolute path inside a product is made relative to
				// the product's root macro
				IPath absolutePath = ProjectCoreUtils.asPath(fileLocationUri);
				IProduct ownerProduct = ProductDiscoveryManager.INSTANCE.findOwnerProduct(absolutePath);
				// The isPrefixOf check keeps makeRelativeTo from producing "../" segments. For
				// example, with a product at /p and a path of /p/lib/a.lib, the link becomes
				// <rootMacro>/lib/a.lib.
				if (ownerProduct != null && ownerProduct.getLocation().isPrefixOf(absolutePath)) {
					IPath relativePath = absolutePath.makeRelativeTo(ownerProduct.getLocation());
					fileLocationUri = ProjectCoreUtils.asURI(Path.fromOSString(ownerProduct.getType().getRootMacroName()).append(relativePath));
				}
			} else {
				String relativePathString = fileLocationUri.getPath();
				// A "../src/a.c" path becomes "PROJECT_LOC/../src/a.c", so it is anchored to the
				// project location instead of being left relative.
				if (relativePathString.startsWith("../")) { //$NON-NLS-1$
					relativePathString = "PROJECT_LOC/" + relativePathString; //$NON-NLS-1$
				} else if (relativePathString.startsWith("${")) { //$NON-NLS-1$
					// path already has a build variable, so we don't need "PROJECT_LOC" prepended to it
					IPath relativePath = Path.fromOSString(relativePathString);
					// "${VAR}/inc/a.h" becomes "VAR/inc/a.h". Every '$', '{' and '}' is stripped
					// from the first segment only, because the path-variable form names the
					// variable as a bare first segment.
					String variableRef = relativePath.segment(0);
					variableRef = variableRef.replaceAll("[\\$\\{\\}]", ""); //$NON-NLS-1$ //$NON-NLS-2$
					relativePath = Path.fromOSString(variableRef).append(relativePath.removeFirstSegments(1));
					relativePathString = relativePath.toString();
				}

				// Relative paths that start with neither "../" nor "${" reach this conversion
				// unchanged.
				relativePathString =
					project.getPathVariableManager()
				    .convertFromUserEditableFormat(relativePathString, true);
				fileLocationUri = ProjectCoreUtils.asURI(relativePathString);
			}

			boolean isFile = true;
	        boolean isFolder = false;
	       	File originalFile = null;
			// This location goes through the resolver and is used only to decide between file and
			// folder; the link itself points at fileLocationUri. If it is not absolute, the entry
			// is treated as a file and originalFile stays null.
			URI resolvedLocation = fileToLink.resolveLocation (project, resolver);
			if (resolvedLocation.isAbsolute()) {
				originalFile = new File(resolvedLocation);
				isFolder = originalFile.isDirectory();
				isFile = !isFolder;
			}

			IResource resource = null;
			    if (isFile) {
			    	resources.add(resource = project.getFile(targetResourcePath));
			    } else if (isFolder) {
			    	resources.add(resource = project.getFolder(targetResourcePath));
			    }

			fileToLink.targetResource = resource;
			fileToLink.originalFile = originalFile;

			if (resource.exists()) {
				// Unlike the copy path, an existing linked resource is replaced here only when
				// overwriteExisting is set.
				if (fileToLink.overwriteExisting) {
					if (resource.isLinked(IResource.CHECK_ANCESTORS) &&
						!resource.isLinked()) {
						callback.handleError(NLS.bind(ProjectCoreMessages.aProjectService_msg_linkedResourceCannotBeOverwritten, fileName),
											 0);
						continue;
					}
					resource.delete(true, null);
				} else {
					if (fileToLink.preserveExisting) {
						continue;
					} else {
						callback.handleWarning(NLS.bind(ProjectCoreMessages.aProjectService_msg_resourceExists, fileName),
											   0);
						continue;
					}
				}
			}

			if (isFile) {
				IFile file = (IFile) resource;
				// ALLOW_MISSING_LOCAL lets the link be created even when its target does not exist
				// on disk yet.
				file.createLink(fileLocationUri, IResource.ALLOW_MISSING_LOCAL, null);
			} else if (isFolder) {
				IFolder f = (IFolder) resource;
				f.createLink(fileLocationUri, IResource.ALLOW_MISSING_LOCAL, null);
			}

			IManagedBuildInfo bi = ProjectCoreUtils.getBuildInfo (project);
			// Only files are excluded per configuration; linked folders stay in every
			// configuration. A null set means the file applies to all configurations, and an empty
			// set excludes it from all of them.
			if (bi != null && fileToLink.applicableConfigurations != null && isFile) {
				for (IConfiguration configuration : bi.getManagedProject().getConfigurations()) {
					if (!fileToLink.applicableConfigurations.contains(configuration.getName())) {
						ProjectCoreUtils.excludeFromBuild ((IFile) resource, configuration, true);
					}
				}
			}


		}

		return resources;
	}

	/**
	 * Defines the path variables.
	 *
	 * @param variables The set of variables to be defined.
	 * @param project The configuration project to define the variables in.
	 * @param callback The callback that will report progress about the
	 * 		resolving process.
	 * @throws CoreException In case of major errors in the defining process.
	 */
	public static void definePathVariables (Set<IProjectTemplate.PathVariableData> variables,
			IProject project, AServiceCallback callback) throws CoreException {
		definePathVariables(variables, project, true, callback);
	}

	/**
	 * Defines the path variables.
	 *
	 * @param variables The set of variables to be defined.
	 * @param projectDescription The configuration project description to define the variables in.
	 * @param callback The callback that will report progress about the
	 * 		resolving process.
	 * @throws CoreException In case of major errors in the defining process.
	 */
	public static boolean definePathVariables (Set<IProjectTemplate.PathVariableData> variables,
			ICProjectDescription projectDescription, AServiceCallback callback) throws CoreException {
		return definePathVariables(variables, projectDescription, true, callback);
	}

	/**
	 * Defines the path variables.
	 *
	 * @param variables The set of variables to be defined.
	 * @param project The configuration project to define the variables in.
	 * @param syncBuildVariables If <code>true</code>, each path variable is
	 * 		also defined as a build variable with the same name and value,
	 * 		in the same scope.
	 * @param callback The callback that will report progress about the
	 * 		resolving process.
	 * @throws CoreException In case of major errors in the defining process.
	 */
	public static void definePathVariables (Set<IProjectTemplate.PathVariableData> variables,
			IProject project, boolean syncBuildVariables, AServiceCallback callback) throws CoreException {
		if (variables == null) {
			return;
		}

		ICProjectDescription projectDescription = null;
		if (project != null) {
			projectDescription = CoreModel.getDefault().getProjectDescription(project);
		}
		// A null project leaves projectDescription null, so only workspace-scope variables are
		// defined.
		boolean projectModified = definePathVariables(variables, projectDescription, syncBuildVariables, callback);
		if (projectModified && projectDescription != null) {
			CoreModel.getDefault().setProjectDescription(project, projectDescription);
		}
	}

	/**
	 * Defines the path variables.
	 *
	 * @param variables The set of variables to be defined.
	 * @param projectDescription The configuration project description to define the variables in.
	 * @param syncBuildVariables If <code>true</code>, each path variable is
	 * 		also defined as a build variable with the same name and value,
	 * 		in the same scope.
	 * @param callback The callback that will report progress about the
	 * 		resolving process.
	 * @throws CoreException In case of major errors in the defining process.
	 */
	public static boolean definePathVariables (Set<IProjectTemplate.PathVariableData> variables,
			ICProjectDescription projectDescription, boolean syncBuildVariables, AServiceCallback callback) throws CoreException {
		if (variables == null) {
			return false;
		}

		// The null callback lets the rest of the method report without null checks.
		if (callback == null) {
			callback = new AServiceCallback.Null();
		}

		IPathVariableManager workspacePathVariableManager = ResourcesPlugin.getWorkspace().getPathVariableManager();

		IUserVarSupplier buildVariableSupplier = CCorePlugin.getUserVarSupplier();
		IStorableCdtVariables workspaceBuildVariables = buildVariableSupplier.getWorkspaceVariablesCopy();
		boolean workspaceModified = false;
		boolean projectModified = false;

		for (IProjectTemplate.PathVariableData variable : variables) {
			IPathVariableManager pathVariableManager = workspacePathVariableManager;
			if (variable.isProjectScope) {
				pathVariableManager = projectDescription != null ?
					projectDescription.getProject().getPathVariableManager() : null;
			}
			// The manager is null only for a project-scope variable without a project description,
			// so such variables are skipped. For the same reason, projectDescription is non-null
			// wherever it is used below.
			if (pathVariableManager != null) {
				if (variable.value == null) {
					try {
						// A null value removes the variable. Its name is not validated on this
						// path.
						pathVariableManager.setURIValue(variable.name, null);
					} catch (Exception e) {
						// if path variables can't be removed for some
						// reason, then ensure that the build variable is removed
					}
					if (syncBuildVariables) {
						if (variable.isProjectScope) {
							for (ICConfigurationDescription cd : projectDescription.getConfigurations()) {
								buildVariableSupplier.deleteMacro(variable.name, cd);
								projectModified = true;
							}
						}
						else {
							workspaceBuildVariables.deleteMacro(variable.name);
							workspaceModified = true;
						}
					}
				}
				else if (!pathVariableManager.validateName(variable.name).isOK()) {
					callback.handleError(NLS.bind(ProjectCoreMessages.aProjectService_msg_badVariableName, variable.name),
							0);
				}
				else {
					IPath pathValue = XTIPath.fromOSString(
							pathVariableManager.convertFromUserEditableFormat(variable.value, false));
					if (pathValue != null && pathVariableManager.validateValue(pathValue).isOK()) {
						URI uriValue = ProjectCoreUtils.asURI(pathValue);
						if (uriValue != null) {
							// any workspace value of the same variable is cleared
							// temporarily while the project value is set, and
							// restored afterwards
							if (variable.isProjectScope) {
								// The finally block restores the saved workspace value even when
								// setting the project value throws.
								URI workspaceValue = workspacePathVariableManager.getURIValue(variable.name);

								if (workspaceValue != null) {
									workspacePathVariableManager.setURIValue(variable.name, null);
								}
								try {
									pathVariableManager.setURIValue(variable.name, uriValue);
								} finally {
									if (workspaceValue != null) {
										workspacePathVariableManager.setURIValue(variable.name, workspaceValue);
									}
								}
							}
							else {
								pathVariableManager.setURIValue(variable.name, uriValue);
							}

							if (syncBuildVariables) {
								if (variable.isProjectScope) {
									for (ICConfigurationDescription cd : projectDescription.getConfigurations()) {
										// The build variable gets the raw user-editable value, not
										// the converted pathValue.
										buildVariableSupplier.createMacro(
												variable.name, 7, variable.value, cd);
										projectModified = true;
									}
								}
								else {
									workspaceBuildVariables.createMacro(
											variable.name, 7, variable.value);
									workspaceModified = true;
								}
							}
						}
						else {
							callback.handleError(NLS.bind(ProjectCoreMessages.aProjectService_msg_badVariableValue, variable.value, variable.name),
									0);
						}
					}
					else {
						callback.handleError(NLS.bind(ProjectCoreMessages.aProjectService_msg_badVariableValue, variable.value, variable.name),
								0);
					}
				}
			}
		}

		// Workspace build variables are edited on a copy and written back once, only if something
		// changed. Project-scope changes live in projectDescription, and saving them is left to
		// the caller, as signalled by the return value.
		if (workspaceModified) {
			buildVariableSupplier.setWorkspaceVariables(workspaceBuildVariables);
		}
		return projectModified;
	}

	/**
	 * Defines the build configuration variables.
	 *
	 * @param variables The set of variables to be defined.
	 * @param project The configuration project to define the variables in.
	 * @param callback The callback that will report progress about the
	 * 		resolving process.
	 * @throws CoreException In case of major errors in the defining process.
	 */
	public static void defineBuildVariables (Set<IProjectTemplate.BuildVariableData> variables,
			IProject project, AServiceCallback callback) throws CoreException {
		if (variables == null) {
			return;
		}

		ICProjectDescription projectDescription = null;
		if (project != null) {
			projectDescription = CoreModel.getDefault().getProjectDescription(project);
		}
		boolean projectModified = defineBuildVariables(variables, projectDescription, callback);
		if (projectModified && projectDescription != null) {
			CoreModel.getDefault().setProjectDescription(project, projectDescription);
		}
	}

	/**
	 * Defines the build configuration variables.
	 *
	 * @param variables The set of variables to be defined.
	 * @param projectDescription The configuration project to define the variables in.
	 * @param callback The callback that will report progress about the
	 * 		resolving process.
	 * @throws CoreException In case of major errors in the defining process.
	 */
	public static boolean defineBuildVariables (Set<IProjectTemplate.BuildVariableData> variables,
			ICProjectDescription projectDescription, AServiceCallback callback) throws CoreException {
		if (variables == null) {
			return false;
		}

		IUserVarSupplier buildVariableSupplier = CCorePlugin.getUserVarSupplier();
		IStorableCdtVariables workspaceBuildVariables = buildVariableSupplier.getWorkspaceVariablesCopy();
		boolean workspaceModified = false;
		boolean projectModified = false;

		for (IProjectTemplate.BuildVariableData variable : variables) {
			// Context types other than these three are ignored. The project and configuration
			// kinds are also ignored when projectDescription is null.
			if (variable.contextType == 5) { // workspace context
				if (variable.value == null) {
					workspaceBuildVariables.deleteMacro(variable.name);
				}
				else {
					if (variable.isListType()) {
						workspaceBuildVariables.createMacro(variable.name, variable.type, variable.value);
					}
					else { // must be scalar-type
						// A scalar variable takes the first array element, or "" when the array is
						// empty.
						workspaceBuildVariables.createMacro(variable.name, variable.type, variable.value.length>0 ? variable.value[0] : ""); //$NON-NLS-1$
					}
				}
				// This is set even when the variable being deleted did not exist, which forces a
				// write-back.
				workspaceModified = true;
			}
			else if (variable.contextType == 4 && projectDescription != null) { // project context
				for (ICConfigurationDescription cd : projectDescription.getConfigurations()) {
					if (variable.value == null) {
						buildVariableSupplier.deleteMacro(variable.name, cd);
					}
					else {
						if (variable.isListType()) {
							buildVariableSupplier.createMacro(variable.name, variable.type, variable.value, cd);
						}
						else { // must be scalar-type
							buildVariableSupplier.createMacro(variable.name, variable.type, variable.value.length>0 ? variable.value[0] : "", cd); //$NON-NLS-1$
						}
					}
					projectModified = true;
				}
			}
			else if (variable.contextType == 3 && projectDescription != null) { // configuration context
				for (ICConfigurationDescription cd : projectDescription.getConfigurations()) {
					// A null applicableConfigurations applies the variable to every configuration.
					if (variable.applicableConfigurations == null ||
							variable.applicableConfigurations.contains(cd.getName())) {
						if (variable.value == null) {
							buildVariableSupplier.deleteMacro(variable.name, cd);
						}
						else {
							if (variable.isListType()) {
								buildVariableSupplier.createMacro(variable.name, variable.type, variable.value, cd);
							}
							else { // must be scalar-type
								buildVariableSupplier.createMacro(variable.name, variable.type, variable.value.length>0 ? variable.value[0] : "", cd); //$NON-NLS-1$
							}
						}
						projectModified = true;
					}
				}
			}
		}

		// The workspace copy is written back once after the loop. The returned flag tells the
		// caller whether projectDescription needs saving.
		if (workspaceModified) {
			buildVariableSupplier.setWorkspaceVariables(workspaceBuildVariables);
		}
		return projectModified;
	}

	/**
	 * Defines the environment variables.
	 *
	 * @param variables The set of variables to be defined.
	 * @param project The configuration project to define the variables in.
	 * @param callback The callback that will report progress about the
	 * 		resolving process.
	 * @throws CoreException In case of major errors in the defining process.
	 */
	public static void defineEnvVariables (Set<IProjectTemplate.EnvVariableData> variables,
			IProject project, AServiceCallback callback) throws CoreException {
		if (variables == null) {
			return;
		}

		ICProjectDescription pd = CoreModel.getDefault().getProjectDescription(project);
		// Without a project description, nothing is defined, not even global variables.
		if (pd == null) return;

		IContributedEnvironment projectEnvironment= CCorePlugin.getDefault().getBuildEnvironmentManager().getContributedEnvironment();
		StorableEnvironment workspaceEnvironment = EnvironmentVariableManager.fUserSupplier.getWorkspaceEnvironmentCopy();
		boolean workspaceModified = false;
		boolean projectModified = false;

		for (IProjectTemplate.EnvVariableData var : variables) {
			if ("global".equals(var.scope)) { //$NON-NLS-1$
				// Existing global variables are never overwritten.
				if (workspaceEnvironment.getVariable(var.name) == null) {
					// don't overwrite existing global variables
					workspaceEnvironment.createVariable(var.name, var.value);
					workspaceModified = true;
				}
			}
			else if ("project".equals(var.scope)) { //$NON-NLS-1$
				// Project-scope variables are added to every configuration. Scopes other than
				// "global" and "project" are ignored.
				for (ICConfigurationDescription cd : pd.getConfigurations()) {
					projectEnvironment.addVariable(new EnvironmentVariable(var.name, var.value), cd);
					projectModified = true;
				}
			}
		}

		// The workspace environment is edited on a copy and only written back if it changed.
		if (workspaceModified) {
			EnvironmentVariableManager.fUserSupplier.setWorkspaceEnvironment(workspaceEnvironment);
		}
		if (projectModified) {
			CoreModel.getDefault().setProjectDescription(project, pd);
		}
	}

	/**
	 * Imports each variables file found at the project root, then renames it with an "_initial"
	 * suffix so a later call does not import it again.
	 */
	protected static void processVariablesIniFiles (IProject project) {
		for (String importFileName : VariableImporter.IMPORT_FILE_NAMES) {
			IFile importFile = project.getFile(importFileName);
			if (importFile.exists()) {
				try {
					new VariableImporter(importFile.getLocation().toFile(), project).run(null);
					// If the import throws, the file is not renamed, so it will be tried again
					// next time. The failure is logged and the remaining files are still
					// processed.
					importFile.move(new Path(importFile.getFullPath().toOSString() + "_initial"), true, null); //$NON-NLS-1$
				} catch (Exception x) {
					ProjectCorePlugin.log(x);
				}
			}
		}
	}

	/**
	 * Makes files writeable.
	 *
	 * @param fileStore The EFS file store to make all the resources behind
	 * 		the file store writeable.
	 * @throws CoreException In case of major errors.
	 */
	public static void makeFilesWriteable(IFileStore fileStore) throws CoreException {
		// A null store is a no-op.
		if (fileStore == null) {
			return;
		}
		IFileInfo fileInfo = fileStore.fetchInfo();
		if (fileInfo.isDirectory()) {
			for (IFileStore childStore : fileStore.childStores(EFS.NONE, null)) {
				makeFilesWriteable(childStore);
			}
			return;
		}
		fileInfo.setAttribute(EFS.ATTRIBUTE_READ_ONLY, false);
		fileInfo.setLastModified(System.currentTimeMillis());
		fileStore.putInfo(fileInfo, EFS.SET_ATTRIBUTES | EFS.SET_LAST_MODIFIED, null);
	}

	/**
	 * Creates a virtual folder in the specified location.
	 *
	 * @param f The folder location to create a virtual folder at.
	 * @throws CoreException In case of major errors.
	 */
	public static void createVirtualFolder(IFolder f) throws CoreException {
		if (f.exists()) {
			return;
		}
		// Missing parent folders are created first, because a folder cannot be created under a
		// missing parent. Recursion stops at the project, and existing parents are left as they
		// are.
		if (f.getParent() instanceof IFolder) {
			createVirtualFolder((IFolder) f.getParent());
		}
		f.create(IResource.VIRTUAL, true, null);
	}

	/**
	 * Represents service files filter.
	 *
	 */
	public static interface IFilter {
		/**
		 * Selection state for a service file.
		 *
		 * @param fileData The file data to select or unselect.
		 * @return <code>true</code> if the file is selected for processing.
		 * 		<code>false</code> if it should not be selected.
		 */
		boolean select (IProjectTemplate.FileData fileData);
	}
}
