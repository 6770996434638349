package com.ti.ccs.project.services;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.devices.Device;
import com.ti.ccs.project.initializer.ProjectInitializer;
import com.ti.ccs.project.initializer.ProjectInitializerCommand;
import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.model.ProjectChangeOperation;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.settings.ProjectAttributes;
import com.ti.ccs.project.settings.ProjectSettings;
import com.ti.ccs.project.templates.IProjectTemplate;
import com.ti.ccs.project.templates.ProjectTemplateReference;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * A service for creating CCS projects, from parameters or from a .projectspec file.
 */
public final class ProjectCreator
                    extends AProjectService
{
	/**
	 * The command for the creator service. A command made for a .projectspec file creates the
	 * projects the file describes (its {@link #subCommands}); any other command creates one project.
	 */
	public static class ProjectCreateCommand
	                        extends ProjectModifier.ProjectModifyCommand
	{
		/** The name of the project. */
		public String         name;
		/** Where the project comes from, e.g. its .projectspec file. */
		public String         origin;
		/** Indicates whether an existing project of the same name is kept as it is, instead of being an error. */
		public boolean        ignoreIfExists;
		/** Flags for the new-project wizard. */
		public int            wizardFlags;
		/** The devices the project can be created for, when its device is uncertain. */
		public Set<Device>    deviceRange;
		/** The location of the project, or <code>null</code> for the default location. */
		public IPath          location;
		/** The names of the build configurations to create (Debug and Release if <code>null</code>). */
		public Set<String>    configurationNames;
		/** The name of the build artifact. */
		public String         artifactName;
		/** The extension of the build artifact. */
		public String         artifactExtension;
		/** The prefix of the output of the linker (or archiver). */
		public String         outputPrefix;
		/** Indicates whether the makefiles are generated (a managed build). */
		public boolean        autoGenerateMakefiles     = true;
		/** The build directory. */
		public IPath          buildLocation;
		/** The build command. */
		public String         buildCommand;
		/** The flags of the build command. */
		public Set<String>    buildCommandFlags;
		/** The target of the (incremental) build. */
		public String         buildTarget;
		/** The target of the clean. */
		public String         cleanTarget;
		/** The executable actions of the project. */
		public Map<String, IProduct.ExecutableAction>
		                      executableActions;
		/** Indicates whether the device of this command overrides the device of a .projectspec file. */
		public boolean        overrideProjectspecDevice;
		/** The directory in which projects without a location are placed, or <code>null</code> for the workspace. */
		public IPath          defaultImportDestination;
		/** The commands for the projects of a .projectspec file. */
		public final List<ProjectCreateCommand>
		                      subCommands               = new LinkedList<ProjectCreateCommand>();

		/** The .projectspec file of the command, if any. */
		private final File    projectSpec;
		/** Whether the .projectspec file has been parsed successfully; <code>null</code> until it is parsed. */
		private Boolean       isProjectSpecParsed;
		/** The sub-command of the primary project of a .projectspec file. */
		private ProjectCreateCommand
		                      primaryCommand;

		/**
		 * Constructor for the projects of a .projectspec file.
		 *
		 * @param projectSpec
		 *            The .projectspec file.
		 */
		public ProjectCreateCommand(File projectSpec)
		{
			super((Device) null);
			this.projectSpec = projectSpec;
		}

		/**
		 * Constructor by parameters.
		 *
		 * @param name
		 *            The name of the project.
		 * @param deviceId
		 *            The ID of the device for which to build.
		 */
		public ProjectCreateCommand(String name, String deviceId)
		{
			super(Device.getInstance(deviceId));
			this.projectSpec = null;
			this.name = name;
			this.deviceId = deviceId;
		}

		/**
		 * Constructor for one of the projects of a .projectspec file; the command becomes a
		 * sub-command of the command for the file.
		 */
		protected ProjectCreateCommand(String name, Device device, ProjectCreateCommand overridingCommand, boolean isPrimaryProject)
		{
			super(device);
			this.projectSpec = null;
			this.name = name;
			this.overridingCommand = overridingCommand;
			overridingCommand.subCommands.add(this);
			if (isPrimaryProject)
				overridingCommand.primaryCommand = this;
		}

		@Override
		public boolean validate(AServiceCallback callback)
		{
			if (inJITValidationMode && (jitValidationResult != null))
				return jitValidationResult;

			if (callback == null)
				callback = new CommonServiceCallback();

			if (projectSpec != null)
			{
				// the .projectspec file is parsed once; the projects it describes are validated like this command
				if (isProjectSpecParsed == null)
				{
					if (!projectSpec.isFile())
						callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_projectSpecNotFound, projectSpec), 0);
					isProjectSpecParsed = projectSpec.isFile() && (new ProjectSpecParser(projectSpec).parse(this, callback) != null);
				}
				if (!isProjectSpecParsed)
					return false;

				boolean isValid = true;
				for (ProjectCreateCommand subCmd : subCommands)
				{
					subCmd.inJITValidationMode = inJITValidationMode;
					subCmd.jitValidationResult = subCmd.validate(callback);
					isValid &= subCmd.jitValidationResult;
				}
				return isValid;
			}

			IStatus nameStatus = ResourcesPlugin.getWorkspace().validateName(name, IResource.PROJECT);
			if (!nameStatus.isOK())
			{
				callback.handleError(nameStatus.getMessage(), 0);
				return false;
			}

			if ((device == null) && (deviceId != null))
				device = Device.getInstance(deviceId);
			if (device != null)
			{
				if ((toolChain == null) && (toolVersion == null))
					toolChain = (device.getDefaultToolChain() != null) ? device.getDefaultToolChain() : CCStudioCoreTypes.ToolChain.TI;

				if (endianness == null)
				{
					endianness = device.getDefaultEndianness();
					if (endianness != null)
						reportDefault(callback, ProjectCoreMessages.projectCreator_msg_noEndianness, endianness);
				}

				// the templates that apply are those of the output type, so it is known before the template is looked up
				if (outputType == null)
				{
					outputType = OutputType.EXECUTABLE.createReference();
					reportDefault(callback, ProjectCoreMessages.projectCreator_msg_noOutputType, outputType);
				}

				// the empty assembly-only project is made from the device's empty assembly-only fragment
				if ((template == null) && IProjectTemplate.ID__EMPTY_ASSEMBLY_ONLY_PROJECT.equals(templateId))
				{
					ProjectTemplateReference[] foundTemplate = new ProjectTemplateReference[1];
					ProjectCorePlugin.getDefault().getProjectTemplates(createContext(), false, false)
					                .accept(new ProjectCreatorProjectCreateCommandClosure(this, foundTemplate));
					setTemplate(foundTemplate[0]);
				}
			}

			if (!super.validate(callback))
				return false;

			// defaults that depend on the template and on the tool version
			if (outputFormat == null)
			{
				outputFormat = device.getDefaultOutputFormat();
				if (!ProjectCoreUtils.supportsOutputFormat(device.getISAFamily(), toolVersion, outputFormat))
					outputFormat = (outputFormat == CCStudioCoreTypes.OutputFormat.ELF) ? CCStudioCoreTypes.OutputFormat.COFF : CCStudioCoreTypes.OutputFormat.ELF;
				reportDefault(callback, ProjectCoreMessages.projectCreator_msg_noOutputFormat, outputFormat);
			}
			// the device's linker command file and run-time library are defaulted only right before the
			// creation, as a template set later (e.g., by the .projectspec parser) may bring its own
			if (inJITValidationMode && outputType.isSubTypeOf(OutputType.EXECUTABLE))
			{
				ProjectAttributes context = createContext();
				if (linkerCommandFile == null)
				{
					IPath defaultLinkerCommandFile = device.getDefaultLinkerCommandFile(context);
					if (defaultLinkerCommandFile != null)
					{
						setLinkerCommandFile(defaultLinkerCommandFile, false);
						reportDefault(callback, ProjectCoreMessages.projectCreator_msg_noCmdFile, defaultLinkerCommandFile);
					}
				}
				if (runtimeSupportLibrary == null)
				{
					IPath defaultRuntimeSupportLibrary = device.getDefaultRuntimeSupportLibrary(context,
					                ProjectCoreUtils.supportsAutoRts(device.getISAFamily(), toolVersion));
					if (defaultRuntimeSupportLibrary != null)
					{
						setRuntimeSupportLibrary(defaultRuntimeSupportLibrary, false);
						reportDefault(callback, ProjectCoreMessages.projectCreator_msg_noRTSLibrary, defaultRuntimeSupportLibrary);
					}
				}
			}
			return true;
		}

		@Override
		protected Map<String, Object> getInitializerData()
		{
			Map<String, Object> data = super.getInitializerData();
			if (deviceRange != null)
				ProjectInitializerCommand.setDeviceRange(deviceRange, data);
			if (executableActions != null)
				ProjectInitializerCommand.setExecutableActions(executableActions, data);
			return data;
		}

		/**
		 * Creates the attributes of the project from the command's settings, without resolving its files
		 * (the project does not exist yet).
		 */
		private ProjectAttributes createContext()
		{
			Map<String, Object> args = ProjectInitializerCommand.createArguments(outputType, device, endianness, toolVersion, outputFormat);
			ProjectInitializerCommand.setIgnoreDefaultDeviceSettings(ignoreDefaultDeviceSettings, args);
			ProjectInitializerCommand.setIgnoreDefaultCCSSettings(ignoreDefaultCCSSettings, args);
			return ProjectAttributes.createFrom(args);
		}

		private static void reportDefault(AServiceCallback callback, String setting, Object value)
		{
			callback.handleInfo(NLS.bind(ProjectCoreMessages.projectCreator_msg_defaultingTo, setting, value), -100);
		}
	}

	/**
	 * The project creator service instance.
	 */
	public static final ProjectCreator INSTANCE = new ProjectCreator();

	/** The ID prefix of the configuration a project has until its own configurations are created. */
	private static final String DEFAULT_CONFIGURATION_ID = "com.ti.ccs.project.default.config"; //$NON-NLS-1$
	/** The natures of a managed-build C/C++ project. */
	private static final String[] NATURE_IDS = { "org.eclipse.cdt.core.cnature", "org.eclipse.cdt.core.ccnature", //$NON-NLS-1$ //$NON-NLS-2$
	                                             "org.eclipse.cdt.managedbuilder.core.managedBuildNature" }; //$NON-NLS-1$
	/** The builder of a managed-build project. */
	private static final String BUILDER_ID = "org.eclipse.cdt.managedbuilder.core.genmakebuilder"; //$NON-NLS-1$

	/**
	 * Restricted constructor.
	 */
	private ProjectCreator()
	{
		// private to get a single-instance service
	}

	/**
	 * Composes a project name from a title: leading and trailing whitespace is removed, and each run of
	 * characters that a project name cannot hold becomes an underscore.
	 *
	 * @param title
	 *            The title.
	 * @param replaceWhitespace
	 *            Indicates whether whitespace is replaced as well.
	 * @return The project name, or <code>null</code> if the title is <code>null</code>.
	 */
	public static String composeProjectName(String title, boolean replaceWhitespace)
	{
		if (title == null)
			return null;

		return title.trim().replaceAll(replaceWhitespace ? "[\\s\\p{Cntrl}\\\\/:*?\"<>|]+" : "[\\p{Cntrl}\\\\/:*?\"<>|]+", "_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public Object run(AServiceCommand cmd, AServiceCallback callback, IProgressMonitor monitor)
	                throws CoreException
	{
		Assert.isTrue(cmd instanceof ProjectCreateCommand);
		return this.createCCSProject((ProjectCreateCommand) cmd, callback, monitor);
	}

	/**
	 * Creates the CCS project(s) of the command.
	 *
	 * @see #createCCSProject(ProjectCreateCommand, AServiceCallback, IProgressMonitor)
	 */
	public IProject createCCSProject(ProjectCreateCommand cmd, AServiceCallback callback)
	                throws CoreException
	{
		return this.createCCSProject(cmd, callback, null);
	}

	/**
	 * Creates the CCS project(s) of the command.
	 *
	 * @param cmd
	 *            The command for project creation.
	 * @param callback
	 *            An optional callback to be notified of failures and warnings.
	 * @param monitor
	 *            A monitor to which to report job progress.
	 * @return The created project (the primary project of a .projectspec file), or <code>null</code> if
	 *         the creation failed.
	 * @throws CoreException
	 *             If an error occurs (e.g., a CoreException) and it is rather critical that
	 *             it be completely handled here.
	 */
	public IProject createCCSProject(ProjectCreateCommand cmd, AServiceCallback callback, IProgressMonitor monitor)
	                throws CoreException
	{
		if (callback == null)
			callback = new AServiceCallback.Null();
		if (monitor == null)
			monitor = new NullProgressMonitor();

		// validate the command(s)
		cmd.inJITValidationMode = true;
		cmd.jitValidationResult = cmd.validate(callback);
		if (!cmd.jitValidationResult)
			return null;

		List<ProjectCreateCommand> cmds = (cmd.projectSpec != null) ? cmd.subCommands : Collections.singletonList(cmd);
		if (cmds.isEmpty())
			return null;

		// nothing is created if one of the projects exists and may not be kept
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		for (ProjectCreateCommand subCmd : cmds)
		{
			subCmd.project = root.getProject(subCmd.name);
			if (subCmd.project.exists() && !subCmd.ignoreIfExists)
			{
				callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_projectExists, subCmd.name), 0);
				return null;
			}
		}

		monitor.beginTask(ProjectCoreMessages.projectCreator_task_creatingProjects, cmds.size());
		// the creation succeeds or fails as a whole: if any error is reported, the projects it made are deleted
		int errorCount = callback.getErrorCount();
		Map<ProjectCreateCommand, Integer> createdCmds = new LinkedHashMap<ProjectCreateCommand, Integer>();
		boolean isComplete = false;
		try
		{
			for (ProjectCreateCommand subCmd : cmds)
			{
				if (subCmd.project.exists())
				{
					monitor.worked(1);
					continue;
				}
				if (!createProject(subCmd, cmd.defaultImportDestination, callback, createdCmds, new SubProgressMonitor(monitor, 1)))
					return null;
			}

			// a project may reference projects created after it, so the references are set again once all exist
			for (ProjectCreateCommand subCmd : createdCmds.keySet())
				if (subCmd.referencedProjectNames != null)
				{
					ProjectModifier.setProjectReferences(subCmd.referencedProjectNames, subCmd.project, callback);
					ProjectCoreUtils.saveBuildInfo(subCmd.project);
				}
			if (callback.getErrorCount() > errorCount)
				return null;

			for (ProjectCreateCommand subCmd : createdCmds.keySet())
				callback.handleNewProject(subCmd.project, subCmd.origin);
			isComplete = true;
			return ((cmd.primaryCommand != null) ? cmd.primaryCommand : cmds.get(0)).project;
		}
		finally
		{
			if (!isComplete)
				for (Map.Entry<ProjectCreateCommand, Integer> e : createdCmds.entrySet())
					e.getKey().project.delete(e.getValue(), null);
			monitor.done();
		}
	}

	/**
	 * Creates the project of a command, and adds it to the created ones with how its content is deleted
	 * (only if its folder is new).
	 *
	 * @return <code>true</code> if the project was created.
	 */
	private static boolean createProject(final ProjectCreateCommand cmd, IPath defaultImportDestination, final AServiceCallback callback,
	                                     final Map<ProjectCreateCommand, Integer> createdCmds, IProgressMonitor monitor) throws CoreException
	{
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IPath location = cmd.location;
		if ((location == null) && (defaultImportDestination != null))
			location = defaultImportDestination.append(cmd.name);

		File projectDir = ((location != null) ? location : ws.getRoot().getLocation().append(cmd.name)).toFile();
		if (new File(projectDir, IProjectDescription.DESCRIPTION_FILE_NAME).exists())
		{
			callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_fileExists, projectDir), 0);
			return false;
		}

		final int deleteFlag = projectDir.exists() ? IResource.NEVER_DELETE_PROJECT_CONTENT : IResource.ALWAYS_DELETE_PROJECT_CONTENT;
		final IProjectDescription description = ws.newProjectDescription(cmd.name);
		description.setLocation(location);
		description.setNatureIds(NATURE_IDS);
		ICommand builder = description.newCommand();
		builder.setBuilderName(BUILDER_ID);
		description.setBuildSpec(new ICommand[] { builder });

		final boolean[] isCreated = new boolean[1];
		ws.run(new IWorkspaceRunnable()
		{
			@Override
			public void run(IProgressMonitor monitor) throws CoreException
			{
				cmd.project.create(description, null);
				createdCmds.put(cmd, deleteFlag);
				cmd.project.open(null);
				ProjectChangeOperation projectChangeOperation = ProjectChangeOperation.getInstance(cmd.project);
				try
				{
					isCreated[0] = initializeProject(cmd, callback, monitor);
				}
				finally
				{
					projectChangeOperation.release();
				}
			}
		}, ws.getRoot(), IWorkspace.AVOID_UPDATE, monitor);
		return isCreated[0];
	}

	/**
	 * Sets up the managed build of a new project and applies the command to it.
	 *
	 * @return <code>true</code> if the project was set up.
	 */
	private static boolean initializeProject(ProjectCreateCommand cmd, AServiceCallback callback, IProgressMonitor monitor)
	                throws CoreException
	{
		IProject project = cmd.project;
		IProjectType projectType = ManagedBuildManager.getExtensionProjectType(
		                MessageFormat.format(ProjectCoreUtils.FMT__PROJECT_TYPE_ID, cmd.device.getISAFamily().getId()));
		if ((projectType == null) || (projectType.getConfigurations().length == 0))
		{
			callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_noCGT,
			                              new Object[] { cmd.toolChain, cmd.device.getISAFamily().getBuildToolFamilyName(), cmd.device.getName() }), 0);
			return false;
		}
		IConfiguration[] baseConfigurations = projectType.getConfigurations();

		// the project gets a default configuration first, and its own configurations once it is a CCS
		// project, so that the project state monitor reports the project as created
		ICProjectDescription projectDescription = CoreModel.getDefault().createProjectDescription(project, false);
		ManagedBuildManager.createBuildInfo(project);
		IManagedProject managedProject;
		try
		{
			managedProject = ManagedBuildManager.createManagedProject(project, projectType);
		}
		catch (BuildException bx)
		{
			callback.handleError(bx.getLocalizedMessage(), -1, bx);
			return false;
		}
		IConfiguration defaultConfiguration = managedProject.createConfiguration(baseConfigurations[0],
		                ManagedBuildManager.calculateChildId(DEFAULT_CONFIGURATION_ID, null));
		projectDescription.createConfiguration(ManagedBuildManager.CFG_DATA_PROVIDER_ID, defaultConfiguration.getConfigurationData());
		CoreModel.getDefault().setProjectDescription(project, projectDescription);

		new ProjectInitializer(managedProject).initialize(cmd.getInitializerData());

		projectDescription = CoreModel.getDefault().getProjectDescription(project);
		ICConfigurationDescription defaultConfigurationDescription = projectDescription.getActiveConfiguration();
		Set<String> configurationNames = (cmd.configurationNames != null) ? cmd.configurationNames
		                : new LinkedHashSet<String>(Arrays.asList("Debug", "Release")); //$NON-NLS-1$ //$NON-NLS-2$
		for (String configurationName : configurationNames)
		{
			// a configuration is based on the project type's configuration of the same name, or else on its first one
			IConfiguration baseConfiguration = baseConfigurations[0];
			for (IConfiguration c : baseConfigurations)
				if (c.getName().equalsIgnoreCase(configurationName))
					baseConfiguration = c;
			IConfiguration configuration = managedProject.createConfiguration(baseConfiguration,
			                ManagedBuildManager.calculateChildId(baseConfiguration.getId(), null));
			configuration.setName(configurationName);
			ICConfigurationDescription configurationDescription =
			                projectDescription.createConfiguration(ManagedBuildManager.CFG_DATA_PROVIDER_ID, configuration.getConfigurationData());
			if (projectDescription.getActiveConfiguration() == defaultConfigurationDescription)
				projectDescription.setActiveConfiguration(configurationDescription);
		}
		projectDescription.removeConfiguration(defaultConfigurationDescription);
		CoreModel.getDefault().setProjectDescription(project, projectDescription);

		// the configurations' tool chains are set up, and the template, files, variables, options,
		// build steps, references and source lookup path applied, the way a modification does it
		ProjectModifier.INSTANCE.modifyCCSProject(cmd, callback, monitor);
		try
		{
			setBuildSettings(cmd);
		}
		catch (BuildException bx)
		{
			callback.handleError(bx.getLocalizedMessage(), -1, bx);
		}
		ProjectCoreUtils.saveBuildInfo(project);

		Set<IFile> filesToOpen = new LinkedHashSet<IFile>();
		if (cmd.template != null)
			for (IProjectTemplate.FileData fd : cmd.template.getFiles())
				if (fd.openOnCreation && (fd.targetResource instanceof IFile))
					filesToOpen.add((IFile) fd.targetResource);
		ProjectSettings.setOrigin(project, cmd.origin, false);
		ProjectSettings.setOriginalName(project, cmd.name, false);
		ProjectSettings.setFilesToOpen(project, filesToOpen, true);

		processVariablesIniFiles(project);
		return true;
	}

	/**
	 * Applies the artifact and builder settings of the command to the project's configurations.
	 */
	private static void setBuildSettings(ProjectCreateCommand cmd) throws BuildException, CoreException
	{
		for (IConfiguration configuration : cmd.getAffectedConfigurations())
		{
			if (cmd.artifactName != null)
				configuration.setArtifactName(cmd.artifactName);
			if (cmd.artifactExtension != null)
				configuration.setArtifactExtension(cmd.artifactExtension);
			if (cmd.outputPrefix != null)
			{
				ITool targetTool = ProjectCoreUtils.getLinkerTool(configuration.getToolChain());
				if (targetTool == null)
					targetTool = ProjectCoreUtils.getArchiverTool(configuration.getToolChain());
				if (targetTool != null)
					targetTool.setOutputPrefix(cmd.outputPrefix);
			}
			if (!cmd.autoGenerateMakefiles)
				configuration.setManagedBuildOn(false);

			IBuilder builder = configuration.getEditableBuilder();
			if (cmd.buildLocation != null)
				builder.setBuildPath(cmd.buildLocation.toString());
			if (cmd.buildCommand != null)
			{
				builder.setUseDefaultBuildCmd(false);
				builder.setCommand(cmd.buildCommand);
			}
			if (cmd.buildCommandFlags != null)
				builder.setArguments(String.join(" ", cmd.buildCommandFlags)); //$NON-NLS-1$
			if (cmd.buildTarget != null)
				builder.setIncrementalBuildTarget(cmd.buildTarget);
			if (cmd.cleanTarget != null)
				builder.setCleanBuildTarget(cmd.cleanTarget);
		}
	}
}
