package com.ti.ccs.project.services;

import com.ti.ccs.core.CCStudioCorePlugin;
import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.Device;
import com.ti.ccs.project.devices.ISAFamily;
import com.ti.ccs.project.initializer.ConfigurationInitializer;
import com.ti.ccs.project.initializer.ProjectInitializerCommand;
import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.model.OutputTypeReference;
import com.ti.ccs.project.model.ProjectChangeOperation;
import com.ti.ccs.project.model.ProjectStateMonitor;
import com.ti.ccs.project.options.SourceSpecificOptionApplicability;
import com.ti.ccs.project.options.ToolArgumentParser;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.ProductReference;
import com.ti.ccs.project.settings.ConfigurationSettings;
import com.ti.ccs.project.settings.ProjectAttributes;
import com.ti.ccs.project.settings.ProjectSettings;
import com.ti.ccs.project.templates.IProjectTemplate;
import com.ti.ccs.project.templates.ProjectTemplateCollection;
import com.ti.ccs.project.templates.ProjectTemplateReference;
import com.ti.ccs.project.tools.CodegenToolDiscoveryManager;
import com.ti.ccs.targetdb.SystemSetupReader;
import com.ti.ccs.targetdb.SystemSetupWriter;

import java.io.File;
import java.net.URI;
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
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * A service for modifying existing CCS projects.
 */
public final class ProjectModifier
                    extends AProjectService
{
	//------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------
	/**
	 * The command for the modifier service.
	 */
	public static class ProjectModifyCommand
	                        extends AServiceCommand
	{
		/**
		 * Error codes passed to the callback by validate(). Failures without a specific code
		 * report 0, and informational defaulting messages use -100.
		 */
		public static final int ERROR__UNKNOWN_DEVICE           = 1;
		public static final int ERROR__INVALID_ENDIANNESS       = 2;
		public static final int ERROR__TOOL_VERSION_UNAVAILABLE = 3;
		public static final int ERROR__TEMPLATE_NOT_APPLICABLE  = 4;

		/** The project being modified. */
		public IProject project;
		/** If applicable, a specific configuration to which to apply changes. */
		public IConfiguration configuration;
		/** The device for which to build. */
		public String         deviceId;
		/** The device for which to build. */
		public Device         device;
		/** If needed, the core of the device for which to build. */
		public SystemSetupReader.Cpu
		                      deviceCore;
		/** The connection to associate with the project. */
		public SystemSetupWriter.SetupItem
		                      connection;
		/** The type of application to build. */
		public OutputTypeReference outputType;
		/** The byte ordering for the device for which to build. */
		public CCStudioCoreTypes.Endianness endianness;
		/** The preferred tool chain for the build. */
		public CCStudioCoreTypes.ToolChain
		                      toolChain;
		/** The version of the tool to use for the build. */
		public Version        toolVersion;
		/** The format of the build output. */
		public CCStudioCoreTypes.OutputFormat
		                      outputFormat;
		/** The flag that causes project's SysConfig tool to be enabled and used during the build process. */
		public Boolean        enableSysConfigTool;
		/** The flag that causes project's opti share tool to be enabled and used during the build process. */
		public Boolean        enableOptiShareTool;
		/** The flag that causes project's hex tool to be enabled and used during the build process. */
		public Boolean        enableHexTool;
		/** The flag that causes project's objcopy tool to be enabled and used during the build process. */
		public Boolean        enableObjcopyTool;
		/** The set of definitions for custom post-build tools that should be added to the project. */
		public Set<IProjectTemplate.CustomToolData>
		                      customPostBuildTools;
		/** The required variables for the validation. */
		public Set<String>    requiredVariables;
		/** The names of projects that should be linked to the project. */
		public Set<String>    referencedProjectNames;
		/** The source look up path. */
		public Set<IPath>     sourceLookupPath;
		/** The link order for the build. */
		public List<String>   linkOrder;
		/** The ID of the template to apply. */
		public String         templateId;
		/** The template to apply. */
		public ProjectTemplateReference
		                      template;
		/** Indicates whether the settings from the command should default
		 * to the settings from an existing project. */
		public boolean        appendSettings;
		/** Indicates whether settings should be not carried over from an existing project.
		 * Note: this should be used only in conjunction with appendSettings. */
		public boolean        reinitializeSettings;
		/** Indicates whether any default device settings should be ignored (only applies to project creation).
		 * Note: this should be used only in conjunction with appendSettings. */
		public boolean        ignoreDefaultDeviceSettings;
		/** Indicates whether any default ccs settings should be ignored (only applies to project creation).
		 * Note: this should be used only in conjunction with appendSettings. */
		public boolean        ignoreDefaultCCSSettings;
		/**
		 * The creation command that is overriding this modification command.
		 */
		public ProjectCreator.ProjectCreateCommand
		                      overridingCommand;

		/** The set of products for which the project is being modified. */
		protected final Set<ProductReference>
		                      products                  = new LinkedHashSet<ProductReference>();
		/** The set of common build options to add to the build. */
		protected final List<CommandLineData>
		                      compilerBuildOptions      = new LinkedList<CommandLineData>();
		/** The set of C-specific build options to add to the build. */
		protected final List<CommandLineData>
		                      compilerBuildOptions_c    = new LinkedList<CommandLineData>();
		/** The set of C++-specific build options to add to the build. */
		protected final List<CommandLineData>
		                      compilerBuildOptions_cpp  = new LinkedList<CommandLineData>();
		/** The set of ASM-specific build options to add to the build. */
		protected final List<CommandLineData>
		                      compilerBuildOptions_asm  = new LinkedList<CommandLineData>();
		/** The set of build options to add to the build. */
		protected final List<CommandLineData>
		                      linkerBuildOptions        = new LinkedList<CommandLineData>();
		/** The set of build options to add to the build. */
		protected final List<CommandLineData>
		                      hexBuildOptions        	= new LinkedList<CommandLineData>();
		/** The set of build options to add to the build. */
		protected final List<CommandLineData>
		                      objcopyBuildOptions       = new LinkedList<CommandLineData>();
		/** The set of build options to add to the build. */
		protected final List<CommandLineData>
		                      sysConfigBuildOptions     = new LinkedList<CommandLineData>();
		/** The set of build options to add to the build. */
		protected final List<CommandLineData>
		                      optiShareBuildOptions     = new LinkedList<CommandLineData>();
		/** The set of linker build options to add to the build. */
		protected final List<CommandLineData>
		                      optiShareLinkerBuildOptions
		                                                = new LinkedList<CommandLineData>();
		/** The list of generic build options to apply. */
		protected final List<KeyValueData>
		                      buildOptions              = new LinkedList<KeyValueData>();
		/** The set of pre-build steps to add to the build. */
		protected final List<CommandLineData>
		                      preBuildSteps             = new LinkedList<CommandLineData>();
		/** The set of post-build steps to add to the build. */
		protected final List<CommandLineData>
		                      postBuildSteps            = new LinkedList<CommandLineData>();
		/** The linker command file to use for the project. */
		protected IProjectTemplate.FileData
		                      linkerCommandFile;

		/** Indicates whether the user specified a linker command file. */
		protected boolean     isUserSpecified_linkerCommandFile;

		/** The runtime support library to use for the project. */
		protected IProjectTemplate.FileData
		                      runtimeSupportLibrary;

		/** Indicates whether the user specified a runtime support library. */
		protected boolean     isUserSpecified_runtimeSupportLibrary;

		/** The set of extensions to the base modifier service. */
		protected final Set<IExtension>
		                      extensions                = new LinkedHashSet<IExtension>();

		/**
		 * Indicates whether the command is being validated just-in-time (i.e., as part of a creation).
		 */
		protected boolean     inJITValidationMode;
		/**
		 * The JIT validation result.
		 */
		protected Boolean     jitValidationResult;
		/**
		 * Indicates whether the command has already been validated.
		 */
		protected boolean     isValidated;
		/**
		 * Indicates whether the command is being validated.
		 */
		protected boolean     isValidating;

		/**
		 * Constructor by configuration.
		 */
		public ProjectModifyCommand(IConfiguration configuration)
		{
			// A command built from a configuration affects only that configuration, not the whole
			// project.
			this(configuration.getOwner().getProject());

			this.configuration = configuration;
		}

		/**
		 * Constructor by project.
		 */
		public ProjectModifyCommand(IProject project)
		{
			// A command built from a project starts from the project's current device and appends
			// to its existing settings by default.
			this(project, ProjectCoreUtils.getDevice(project));

			this.appendSettings = true;
		}

		/**
		 * Constructor.
		 *
		 * @param device
		 *            The device for which to build.
		 */
		protected ProjectModifyCommand(IProject project, Device device)
		{
			Assert.isNotNull(project);
			this.project  = project;
			this.device   = device;
			this.deviceId = (device != null) ? device.getId() : null;
		}

		/**
		 * Convenience constructor.
		 *
		 * @param device
		 *            The device for which to build.
		 */
		protected ProjectModifyCommand(Device device)
		{
			// This constructor leaves the project null. getAffectedConfigurations() then returns
			// an empty set, and modifyCCSProject() stops with an error.
			this.project  = null;
			this.device   = device;
			this.deviceId = (device != null) ? device.getId() : null;
		}

		/**
		 * Gets the set of configurations affected by this command.
		 *
		 * @return The set of affected configurations.
		 */
		public Set<IConfiguration> getAffectedConfigurations()
		{
			Set<IConfiguration> affectedConfigurations = new LinkedHashSet<IConfiguration>();

			// A single configuration takes priority over the project. With neither set, the result
			// is empty.
			if (configuration != null)
				affectedConfigurations.add(configuration);

			else if (project != null)
				affectedConfigurations.addAll(Arrays.asList(ProjectCoreUtils.getManagedProject(project).getConfigurations()));

			return affectedConfigurations;
		}

		/**
		 * Assign the set of products for which the project should be modified.
		 *
		 * @param products
		 *            The set of products.
		 */
		public void setProducts(Set<ProductReference> products)
		{
			this.products.clear();
			if (products != null)
				this.products.addAll(products);
		}

		/**
		 * Add a product to the set of products for which the project should be modified.
		 *
		 * @param product
		 *            A product for which the project should be modified.
		 */
		public void addProduct(ProductReference product)
		{
			products.add(product);
		}

		/**
		 * Gets the set of products for which the project should be modified. <br>
		 * The set can be empty.
		 *
		 * @return The set of products (never <code>null</code>).
		 */
		public Set<ProductReference> getProducts()
		{
			// Product sources in priority order: the overriding command's, then this command's,
			// then the template's. Only a non-empty set counts, and the result is never null.
			if ((overridingCommand != null) && !overridingCommand.getProducts().isEmpty())
				return overridingCommand.getProducts();

			if (!products.isEmpty())
				return products;

			if ((template != null) && !template.getProducts().isEmpty())
				return template.getProducts();

			return Collections.emptySet();
		}

		/**
		 * Sets the template to apply.
		 *
		 * @param template
		 *            A template.
		 */
		public void setTemplate(ProjectTemplateReference template)
		{
			this.template = template;

			// Template values for the linker command file and runtime library do not replace a
			// user-specified one. The output type reference is built from the current one.
			if (template != null) {
				if (template.getOutputType() != null)
					this.outputType = template.getOutputType().createReference(this.outputType);
				if (template.getLinkerCommandFile() != null)
					setLinkerCommandFile(template.getLinkerCommandFile());
				if (template.getRuntimeSupportLibrary() != null)
					setRuntimeSupportLibrary(template.getRuntimeSupportLibrary());
			}

		}

		/**
		 * Sets the linker command file.
		 *
		 * @param linkerCommandFile
		 *            A file that should be used as the linker command file.
		 */
		public void setLinkerCommandFile(IProjectTemplate.FileData linkerCommandFile) {
			// Template or default files never replace a file the user specified.
			if (!isUserSpecified_linkerCommandFile)
				this.linkerCommandFile = linkerCommandFile;
		}

		/**
		 * Sets the linker command file.
		 *
		 * @param linkerCommandFile
		 *            A file that should be used as the linker command file.
		 * @param isUserSpecified
		 *			  Indicates whether the linker command file is user specified.
		 */
		public void setLinkerCommandFile(IPath linkerCommandFile, boolean isUserSpecified) {
			// This always replaces the current file, which is copied into the project. Once passed
			// as user specified, the flag stays set and later template files are ignored.
			this.linkerCommandFile =
					new IProjectTemplate.FileData(	ProjectCoreUtils.asURI(linkerCommandFile),
									IProjectTemplate.FileData.Action.COPY);
			if(isUserSpecified) {
				isUserSpecified_linkerCommandFile = true;
			}

		}

		/**
		 * Gets the linker command file that should be used for the project.
		 *
		 * @return A URI to the linker command file, or <code>null</code> if the default should be used.
		 */
		public URI getLinkerCommandFile()
		{
			// The location is resolved against the project without the service's resolvers; null
			// means the default file.
			if (linkerCommandFile != null)
				return linkerCommandFile.resolveLocation(project);

			return null;
		}

		/**
		 * Sets the runtime support library.
		 *
		 * @param runtimeSupportLibrary
		 *            A file that should be used as the runtime support library.
		 */
		public void setRuntimeSupportLibrary(IProjectTemplate.FileData runtimeSupportLibrary) {
			if (!isUserSpecified_runtimeSupportLibrary)
				this.runtimeSupportLibrary = runtimeSupportLibrary;
		}

		/**
		 * Sets the runtime support library.
		 *
		 * @param runtimeSupportLibrary
		 *            A file that should be used as the runtime support library.
		 * @param isUserSpecified
		 *			  Indicates whether the runtime support library is user specified.
		 */
		public void setRuntimeSupportLibrary(IPath runtimeSupportLibrary, boolean isUserSpecified) {
			// This always replaces the current library, which is linked rather than copied. Once
			// passed as user specified, the flag stays set.
			this.runtimeSupportLibrary =
					new IProjectTemplate.FileData(	ProjectCoreUtils.asURI(runtimeSupportLibrary),
									IProjectTemplate.FileData.Action.LINK);
			if(isUserSpecified)
				isUserSpecified_runtimeSupportLibrary = true;
		}

		/**
		 * Gets the run time support library that should be used for the project.
		 *
		 * @return A URI to the run time support library,
		 * or <code>null</code> if the default should be used.
		 */
		public URI getRuntimeSupportLibrary()
		{
			if (runtimeSupportLibrary != null)
				return runtimeSupportLibrary.resolveLocation(project);

			return null;
		}

		/**
		 * Adds the name of a project that should be referenced by the project.
		 *
		 * @param projectName
		 *            The name of the referenced project.
		 */
		public void addReferencedProjectName(String projectName)
		{
			// The set is created on first use. While it stays null, no project references are
			// written.
			if (referencedProjectNames == null)
				referencedProjectNames = new LinkedHashSet<String>();
			referencedProjectNames.add(projectName);
		}

		/**
		 * Sets the compiler build options.
		 *
		 * @param options
		 *            The compiler options to add (space separated).
		 */
		public void setCompilerBuildOptions(String options)
		{
			setCompilerBuildOptions(options, false, null, null, null);
		}

		/**
		 * Sets the compiler build options. If the specified options are already set on the configuration(s),
		 * they are not re-set as this would change the order in which the options appear on the command
		 * line and likely affect the semantics of the build.
		 *
		 * @param options
		 *            The compiler options to add (space separated).
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setCompilerBuildOptions(String options, Set<String> applicableConfigurations)
		{
			setCompilerBuildOptions(options, false, null, null, applicableConfigurations);
		}

		/**
		 * Sets the compiler build options.
		 *
		 * @param options
		 *            The compiler option(s) to add.
		 * @param prepend
		 *            Flag indicating whether the options should appear at the start of the
		 *            configuration's options or at the end.
		 * @param files
		 *            The optional set of files to which these options should be applied.
		 * @param folders
		 *            The optional set of folders to which these options should be applied.
		 *            If <code>null</code> and files is also <code>null</code>, this option will
		 *            apply to all project files.
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setCompilerBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations)
		{
			// Each call appends another entry rather than replacing earlier ones, and a null line
			// is ignored. The same holds for the other option setters.
			if (options != null)
				compilerBuildOptions.add(new CommandLineData(options, prepend, files, folders, applicableConfigurations));
		}

		/**
		 * Sets the compiler build options for C source files.
		 *
		 * @param options
		 *            The compiler options to add (space separated).
		 */
		public void setCompilerBuildOptions_c(String options)
		{
			setCompilerBuildOptions_c(options, false, null, null, null);
		}

		/**
		 * Sets the compiler build options for C source files. If the specified options are already set on
		 * the configuration(s), they are not re-set as this would change the order in which the options
		 * appear on the command line and likely affect the semantics of the build.
		 *
		 * @param options
		 *            The compiler options to add (space separated).
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setCompilerBuildOptions_c(String options, Set<String> applicableConfigurations)
		{
			setCompilerBuildOptions_c(options, false, null, null, applicableConfigurations);
		}

		/**
		 * Sets the compiler build options for C source files.
		 *
		 * @param options
		 *            The compiler option(s) to add.
		 * @param prepend
		 *            Flag indicating whether the options should appear at the start of the
		 *            configuration's options or at the end.
		 * @param files
		 *            The optional set of files to which these options should be applied.
		 * @param folders
		 *            The optional set of folders to which these options should be applied.
		 *            If <code>null</code> and files is also <code>null</code>, this option will
		 *            apply to all project files.
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setCompilerBuildOptions_c(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations)
		{
			if (options != null)
				compilerBuildOptions_c.add(new CommandLineData(options, prepend, files, folders, applicableConfigurations));
		}

		/**
		 * Sets the compiler build options for C++ source files.
		 *
		 * @param options
		 *            The compiler options to add (space separated).
		 */
		public void setCompilerBuildOptions_cpp(String options)
		{
			setCompilerBuildOptions_cpp(options, false, null, null, null);
		}

		/**
		 * Sets the compiler build options for C++ source files. If the specified options are already set
		 * on the configuration(s), they are not re-set as this would change the order in which the options
		 * appear on the command line and likely affect the semantics of the build.
		 *
		 * @param options
		 *            The compiler options to add (space separated).
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setCompilerBuildOptions_cpp(String options, Set<String> applicableConfigurations)
		{
			setCompilerBuildOptions_cpp(options, false, null, null, applicableConfigurations);
		}

		/**
		 * Sets the compiler build options for C++ source files.
		 *
		 * @param options
		 *            The compiler option(s) to add.
		 * @param prepend
		 *            Flag indicating whether the options should appear at the start of the
		 *            configuration's options or at the end.
		 * @param files
		 *            The optional set of files to which these options should be applied.
		 * @param folders
		 *            The optional set of folders to which these options should be applied.
		 *            If <code>null</code> and files is also <code>null</code>, this option will
		 *            apply to all project files.
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setCompilerBuildOptions_cpp(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations)
		{
			if (options != null)
				compilerBuildOptions_cpp.add(new CommandLineData(options, prepend, files, folders, applicableConfigurations));
		}

		/**
		 * Sets the compiler build options for assembly source files.
		 *
		 * @param options
		 *            The compiler options to add (space separated).
		 */
		public void setCompilerBuildOptions_asm(String options)
		{
			setCompilerBuildOptions_asm(options, false, null, null, null);
		}

		/**
		 * Sets the compiler build options for assembly source files. If the specified options are already
		 * set on the configuration(s), they are not re-set as this would change the order in which the
		 * options appear on the command line and likely affect the semantics of the build.
		 *
		 * @param options
		 *            The compiler options to add (space separated).
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setCompilerBuildOptions_asm(String options, Set<String> applicableConfigurations)
		{
			setCompilerBuildOptions_asm(options, false, null, null, applicableConfigurations);
		}

		/**
		 * Sets the compiler build options for assembly source files.
		 *
		 * @param options
		 *            The compiler option(s) to add.
		 * @param prepend
		 *            Flag indicating whether the options should appear at the start of the
		 *            configuration's options or at the end.
		 * @param files
		 *            The optional set of files to which these options should be applied.
		 * @param folders
		 *            The optional set of folders to which these options should be applied.
		 *            If <code>null</code> and files is also <code>null</code>, this option will
		 *            apply to all project files.
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setCompilerBuildOptions_asm(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations)
		{
			if (options != null)
				compilerBuildOptions_asm.add(new CommandLineData(options, prepend, files, folders, applicableConfigurations));
		}

		/**
		 * Sets the linker build options. If the specified options are already set on the configuration(s),
		 * they are not re-set as this would change the order in which the options appear on the command
		 * line and likely affect the semantics of the build.
		 *
		 * @param options
		 *            The linker options to set (space separated).
		 */
		public void setLinkerBuildOptions(String options)
		{
			setLinkerBuildOptions(options, false, null, null, null);
		}

		/**
		 * Sets the linker build options. If the specified options are already set on the configuration(s),
		 * they are not re-set as this would change the order in which the options appear on the command
		 * line and likely affect the semantics of the build.
		 *
		 * @param options
		 *            The linker options to set (space separated).
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setLinkerBuildOptions(String options, Set<String> applicableConfigurations)
		{
			setLinkerBuildOptions(options, false, null, null, applicableConfigurations);
		}

		/**
		 * Sets the linker build options.
		 *
		 * @param options
		 *            The linker option(s) to add.
		 * @param prepend
		 *            Flag indicating whether the options should appear at the start of the
		 *            configuration's options or at the end.
		 * @param files
		 *            The optional set of files to which these options should be applied.
		 * @param folders
		 *            The optional set of folders to which these options should be applied.
		 *            If <code>null</code> and files is also <code>null</code>, this option will
		 *            apply to all project files.
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setLinkerBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations)
		{
			if (options != null)
				linkerBuildOptions.add(new CommandLineData(options, prepend, files, folders, applicableConfigurations));
		}

		/**
		 * Sets the Hex build options. If the specified options are already set on the configuration(s),
		 * they are not re-set as this would change the order in which the options appear on the command
		 * line and likely affect the semantics of the build.
		 *
		 * @param options
		 *            The Hex options to set (space separated).
		 */
		public void setHexBuildOptions(String options)
		{
			setHexBuildOptions(options, false, null, null, null);
		}

		/**
		 * Sets the Hex build options. If the specified options are already set on the configuration(s),
		 * they are not re-set as this would change the order in which the options appear on the command
		 * line and likely affect the semantics of the build.
		 *
		 * @param options
		 *            The Hex options to set (space separated).
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setHexBuildOptions(String options, Set<String> applicableConfigurations)
		{
			setHexBuildOptions(options, false, null, null, applicableConfigurations);
		}

		/**
		 * Sets the Hex build options.
		 *
		 * @param options
		 *            The Hex option(s) to add.
		 * @param prepend
		 *            Flag indicating whether the options should appear at the start of the
		 *            configuration's options or at the end.
		 * @param files
		 *            The optional set of files to which these options should be applied.
		 * @param folders
		 *            The optional set of folders to which these options should be applied.
		 *            If <code>null</code> and files is also <code>null</code>, this option will
		 *            apply to all project files.
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setHexBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations)
		{
			if (options != null)
				hexBuildOptions.add(new CommandLineData(options, prepend, files, folders, applicableConfigurations));
		}

		/**
		 * Sets the Objcopy build options. If the specified options are already set on the configuration(s),
		 * they are not re-set as this would change the order in which the options appear on the command
		 * line and likely affect the semantics of the build.
		 *
		 * @param options
		 *            The Objcopy options to set (space separated).
		 */
		public void setObjcopyBuildOptions(String options)
		{
			setObjcopyBuildOptions(options, false, null, null, null);
		}

		/**
		 * Sets the Objcopy build options. If the specified options are already set on the configuration(s),
		 * they are not re-set as this would change the order in which the options appear on the command
		 * line and likely affect the semantics of the build.
		 *
		 * @param options
		 *            The Objcopy options to set (space separated).
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setObjcopyBuildOptions(String options, Set<String> applicableConfigurations)
		{
			setObjcopyBuildOptions(options, false, null, null, applicableConfigurations);
		}

		/**
		 * Sets the Objcopy build options.
		 *
		 * @param options
		 *            The Objcopy option(s) to add.
		 * @param prepend
		 *            Flag indicating whether the options should appear at the start of the
		 *            configuration's options or at the end.
		 * @param files
		 *            The optional set of files to which these options should be applied.
		 * @param folders
		 *            The optional set of folders to which these options should be applied.
		 *            If <code>null</code> and files is also <code>null</code>, this option will
		 *            apply to all project files.
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setObjcopyBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations)
		{
			if (options != null)
				objcopyBuildOptions.add(new CommandLineData(options, prepend, files, folders, applicableConfigurations));
		}

		/**
		 * Sets the sysConfig build options. If the specified options are already set on the configuration(s),
		 * they are not re-set as this would change the order in which the options appear on the command
		 * line and likely affect the semantics of the build.
		 *
		 * @param options
		 *            The sysConfig options to set (space separated).
		 */
		public void setSysConfigBuildOptions(String options)
		{
			setSysConfigBuildOptions(options, false, null, null, null);
		}

		/**
		 * Sets the sysConfig build options. If the specified options are already set on the configuration(s),
		 * they are not re-set as this would change the order in which the options appear on the command
		 * line and likely affect the semantics of the build.
		 *
		 * @param options
		 *            The sysConfig options to set (space separated).
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setSysConfigBuildOptions(String options, Set<String> applicableConfigurations)
		{
			setSysConfigBuildOptions(options, false, null, null, applicableConfigurations);
		}

		/**
		 * Sets the sysConfig build options.
		 *
		 * @param options
		 *            The sysConfig option(s) to add.
		 * @param prepend
		 *            Flag indicating whether the options should appear at the start of the
		 *            configuration's options or at the end.
		 * @param files
		 *            The optional set of files to which these options should be applied.
		 * @param folders
		 *            The optional set of folders to which these options should be applied.
		 *            If <code>null</code> and files is also <code>null</code>, this option will
		 *            apply to all project files.
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setSysConfigBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations)
		{
			if (options != null)
				sysConfigBuildOptions.add(new CommandLineData(options, prepend, files, folders, applicableConfigurations));
		}

		/**
		 * Sets the OptiShare-compiler build options.
		 *
		 * @param options
		 *            The OptiShare-compiler option(s) to add.
		 */
		public void setOptiShareBuildOptions(String options)
		{
			setOptiShareBuildOptions(options, null);
		}

		/**
		 * Sets the OptiShare-compiler build options.
		 *
		 * @param options
		 *            The OptiShare-compiler option(s) to add.
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setOptiShareBuildOptions(String options, Set<String> applicableConfigurations) {
			// OptiShare options always apply to whole configurations and are appended, never
			// prepended.
			if (options != null)
				optiShareBuildOptions.add(new CommandLineData(options, false, null, null,
						applicableConfigurations));
		}

		/**
		 * Sets the OptiShare-linker build options.
		 *
		 * @param options
		 *            The OptiShare-linker option(s) to add.
		 */
		public void setOptiShareLinkerBuildOptions(String options) {
			setOptiShareLinkerBuildOptions(options, null);
		}

		/**
		 * Sets the OptiShare-linker build options.
		 *
		 * @param options
		 *            The OptiShare-linker option(s) to add.
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setOptiShareLinkerBuildOptions(String options, Set<String> applicableConfigurations) {
			if (options != null)
				optiShareLinkerBuildOptions.add(new CommandLineData(options, false, null, null,
						applicableConfigurations));
		}

		/**
		 * Sets the generic project build options.
		 * <p>
		 * Note: This is a general way to set build options. Therefore, types like enum options will
		 * have to spell out their proper string values, and types like list options will have to specify
		 * the full list.
		 *
		 * @param id
		 *            The option's ID.
		 * @param value
		 *            The value to which to set the option.
		 * @param prepend
		 *            Flag indicating whether the string should appear at the start of the existing value
		 *            or at the end.
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		@Deprecated
		public void setBuildOption(String id, String value, boolean prepend, Set<String> applicableConfigurations)
		{
			// Both an ID and a value are required; otherwise the call does nothing.
			if ((id != null) && (value != null))
				buildOptions.add(new KeyValueData(id, value, prepend, applicableConfigurations));
		}

		/**
		 * Adds a pre-build step to the build.
		 *
		 * @param step
		 *            The command line to set.
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setPreBuildStep(String step, Set<String> applicableConfigurations)
		{
			// A null step is ignored. Among the steps for one configuration, the last one set
			// wins.
			if (step != null)
				preBuildSteps.add(new CommandLineData(step, applicableConfigurations));
		}

		/**
		 * Adds a post-build step to the build.
		 *
		 * @param step
		 *            The command line to set.
		 * @param applicableConfigurations
		 *            The optional set of configurations to which these options are applicable &mdash;
		 *            option names. If <code>null</code>, this option will be applied to all configurations.
		 */
		public void setPostBuildStep(String step, Set<String> applicableConfigurations)
		{
			if (step != null)
				postBuildSteps.add(new CommandLineData(step, applicableConfigurations));
		}

		/**
		 * Adds an extension to the modifier that is called as part of its main
		 * flow.
		 *
		 * @param extension
		 *            An extension to the command.
		 */
		public void addExtension(IExtension extension)
		{
			extensions.add(extension);
		}

		/**
		 * Gets the list of extension to the modifier that is called as part of its main flow.
		 *
		 * @return The set of extensions.
		 */
		public List<IExtension> getExtensions()
		{
			// Returns a copy in insertion order, so changes to the list do not affect the command.
			return new LinkedList<IExtension>(extensions);
		}

		/**
		 * Resolves a location.
		 *
		 * @param fd
		 *            The data describing a file.
		 * @param priorityPass
		 *            Indicates whether his is the priority pass.
		 * @return The resolved file location.
		 */
		public URI resolveLocation(IProjectTemplate.FileData fd, boolean priorityPass)
		{
			// Products are searched only outside the priority pass. The loop body runs once: a
			// matching file returns at once, and the closing break ends the loop when nothing
			// matched, so the extension resolvers below run next.
			if (!priorityPass)
				for (;;)
				{
					String locationString = fd.getResolvedLocation().getPath();
					String firstSegment = locationString;
					String remainingPath = "";

					// The raw location is split at its first '/'. For "MACRO/a/b.cmd" the first
					// segment is "MACRO" and the remaining path is "a/b.cmd". With no '/', the
					// whole string is the first segment and the remaining path is "".
					int i_separator = locationString.indexOf('/');
					if (i_separator != -1)
					{
						firstSegment = locationString.substring(0, i_separator);
						remainingPath = locationString.substring(i_separator + 1);
					}

					// Products of a referenced sibling project are searched before the command's
					// own products. Only the first sub-command of the overriding creation command
					// whose name is referenced contributes. The linked set keeps that order and
					// drops duplicates.
					Set<ProductReference> products = new LinkedHashSet<ProductReference>();
					if ((referencedProjectNames != null) && (this.overridingCommand != null))
						superior_project_loop:
						for (ProjectCreator.ProjectCreateCommand subCmd : this.overridingCommand.subCommands)
							if (referencedProjectNames.contains(subCmd.name))
							{
								products.addAll(subCmd.getProducts());
								break superior_project_loop;
							}
					products.addAll(getProducts());
					for (ProductReference productRef : products)
					{
						IProduct product = productRef.getProduct();
						// A reference whose product could not be loaded is skipped here;
						// validate() reports it as an error.
						if (product == null) // this product is in error
							continue;

						// A match on the current root macro name is checked before the deprecated
						// names. Either match counts only if the file actually exists under the
						// product location. Otherwise the export locations below are tried.
						boolean isRelativeToRootMacro = false;
						searchForRootMacro:
						{
							// a match to the root macro
							if (firstSegment.equals(product.getType().getRootMacroName()))
								isRelativeToRootMacro = true;
							else // a match to a deprecated root macro
								for (String deprecatedRootMacroName: product.getType().getDeprecatedRootMacroNames())
									if (firstSegment.equals(deprecatedRootMacroName))
									{
										isRelativeToRootMacro = true;
										break searchForRootMacro;
									}
						}
						if (isRelativeToRootMacro)
						{
							File testFile = product.getLocation().append(remainingPath).toFile();
							if (testFile.exists())
								return testFile.toURI();
						}

						// The first export whose logical name equals the first segment wins.
						// Deprecated logical names are consulted only when no current name
						// matched.
						IPath matchedExportLocation = null;
						// try to match a logical name to a logical location
						for (Map.Entry<String, IPath> e : product.getExportLocations().entrySet())
							if (firstSegment.equals(e.getKey()))
							{
								matchedExportLocation = e.getValue();
								break;
							}
						// if this doesn't match, try to match a deprecated logical name
						if (matchedExportLocation == null)
							deprecated_loop: for (Map.Entry<String, IPath> e : product.getDeprecatedExportLocations().entrySet())
								if (firstSegment.equals(e.getKey()))
								{
									matchedExportLocation = e.getValue();
									break deprecated_loop;
								}
						if (matchedExportLocation != null)
						{
							File testFile = matchedExportLocation.append(remainingPath).toFile();
							if (testFile.exists())
								return testFile.toURI();
						}
					}

					break;
				}

			// Extension resolvers run in both passes, in the order they were added, and the first
			// non-null result wins. In the priority pass they are consulted before the device
			// template file overrides below. An override matches when its last segment, the file
			// name, equals that of the raw location.
			for (IExtension extension : extensions)
			{
				IResolver extResolver = extension.getFileDataResolver(this);
				if (extResolver != null)
				{
					URI resolvedLocation = extResolver.resolveLocation(fd, priorityPass);
					if (resolvedLocation != null)
						return resolvedLocation;
				}
			}

			// special handling for device overrides
			if (priorityPass && (template != null))
				for (IPath p : device.getTemplateFileOverrides(template.getId()))
					if (p.lastSegment().equals(ProjectCoreUtils.asPath(fd.getRawLocation()).lastSegment()))
						return device.resolveLocation(p);

			// Null means no location was found, and the caller falls back to its own resolution.
			return null;
		}

		/**
		 * Purges the cached validation result.
		 */
		public void purgeValidationResult()
		{
			// Only the cached JIT result is cleared; isValidated keeps its value.
			inJITValidationMode = false;
			jitValidationResult = null;
		}

		/**
		 * Validates the command.
		 *
		 * @param callback
		 *            An optional callback to be notified of failures and warnings.
		 * @return <code>true</code> if the command is valid, and <code>false</code> if the command
		 *         contains one or more critical errors.
		 */
		public boolean validate(AServiceCallback callback)
		{
			// During a modification, validate() has already run and its result is cached. Later
			// calls return that result instead of validating again, since validation changes
			// fields such as the tool version and template.
			if (inJITValidationMode && (jitValidationResult != null))
				return jitValidationResult;

			if (callback == null)
				callback = new CommonServiceCallback();

			// isValidating stops recursion: the template lookup below calls
			// getProjectAttributes(), which would otherwise call validate() again.
			isValidating = true;
			try
			{
				// Every later check needs a device, so a missing or unrecognised device fails at
				// once. The message depends on whether an ID was supplied at all.
				if (device == null)
				{
					if (deviceId == null)
						callback.handleError(ProjectCoreMessages.projectModifier_msg_nullDevice, ERROR__UNKNOWN_DEVICE);
					else
						callback.handleError(NLS.bind(ProjectCoreMessages.projectModifier_msg_unrecognizedDevice, deviceId), ERROR__UNKNOWN_DEVICE);
					return false;
				}
				ISAFamily isaFamily = device.getISAFamily();

				// check an output type
				if ((outputType != null) && (outputType.getReference() == OutputType.DEFAULT))
				{
					callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_badOutputType, outputType), 0);
					return false;
				}

				// check endianness
				if (endianness != null)
				{
					// The loop variable hides the field, which is why the comparison goes through
					// this.endianness.
					boolean found = false;
					for (CCStudioCoreTypes.Endianness endianness : device.getSupportedEndiannessTypes())
						if (endianness == this.endianness)
						{
							found = true;
							break;
						}
					if (!found)
					{
						callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_badEndianness, endianness), ERROR__INVALID_ENDIANNESS);
						return false;
					}
				}

				// determine tool chain and tool version; check consistency
				if ((toolChain != null) && (toolVersion == null))
				{
					// When only a tool chain is given, the highest supported preferred version is
					// chosen. Version.ZERO counts the same as no version found.
					toolVersion = CodegenToolDiscoveryManager.INSTANCE.getHighestSupportedPreferredToolVersion(device, toolChain);
					if ((toolVersion == null) || (toolVersion == Version.ZERO))
					{
						callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_noCGT,
						                              new Object[] { toolChain, device.getISAFamily().getBuildToolFamilyName(), device.getName() }), 0);
						return false;
					}
					callback.handleInfo(NLS.bind(ProjectCoreMessages.projectCreator_msg_defaultingTo, ProjectCoreMessages.projectCreator_msg_noToolVersion, toolVersion), -100);
				}
				if (toolVersion != null)
				{
					if (!device.isSupportedBy(toolVersion))
					{
						callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_badCGT_notSupported, toolVersion, device.getName()),
						                     ERROR__TOOL_VERSION_UNAVAILABLE);
						return false;
					}
					else {
						// A requested version that the device supports but that is not installed
						// is replaced by a compatible installed one. The change is reported as
						// information, not as an error.
						Version supportedToolVersion = CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(device, toolVersion);
						if (supportedToolVersion == null) {
							callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_badCGT_notInstalled, toolVersion), ERROR__TOOL_VERSION_UNAVAILABLE);
							return false;
						}
						else if(!supportedToolVersion.equals(toolVersion)) {
							callback.handleInfo(	NLS.bind(ProjectCoreMessages.projectCreator_msg_defaultingTo,
													NLS.bind(ProjectCoreMessages.projectCreator_msg_badCGT_notInstalled, toolVersion), supportedToolVersion), -100);
							toolVersion = supportedToolVersion;
						}
					}
					// The tool chain always follows the resolved tool version and overwrites any
					// tool chain the caller set.
					toolChain = toolVersion.toolChain;
				}

				// supported output format?
				if (outputFormat != null)
				{
					// This local hides the field. When no version was requested, the project's
					// current code generation version is used for the check.
					Version toolVersion = this.toolVersion;
					if (toolVersion == null)
						toolVersion = ProjectCoreUtils.getCodegenVersion(project);
					if (!ProjectCoreUtils.supportsOutputFormat(isaFamily, toolVersion, outputFormat))
					{
						callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_badOutputFormat, outputFormat.name()), 0);
						return false;
					}
				}

				// The template lookup comes after the tool checks, so the project attributes
				// passed to the template collection reflect the resolved device, tool version and
				// output format.
				if ((templateId != null) && (template == null))
				{
					ProjectTemplateCollection templateCollection = ProjectCorePlugin.getDefault().getProjectTemplates(getProjectAttributes(callback), false, false);
					setTemplate(templateCollection.findTemplate(templateId));
					if (template == null)
					{
						callback.handleError(NLS.bind(ProjectCoreMessages.projectModifier_msg_badTemplateId, templateId), ERROR__TEMPLATE_NOT_APPLICABLE, templateCollection);
						return false;
					}
				}

				// Every product reference must have resolved to a product; the first one that did
				// not ends validation with its own error.
				for (ProductReference productRef : getProducts())
				{
					IProduct product = productRef.getProduct();
					if (product == null)
					{
						callback.handleError(productRef.getError(), 0);
						return false;
					}
				}

				// Required variables from the overriding creation command replace the command's
				// own whenever they are set. The template supplies them only when neither did.
				if (overridingCommand != null)
					if (overridingCommand.requiredVariables != null)
						requiredVariables = overridingCommand.requiredVariables;
				if (template != null)
				{
					// Template tool flags fill only the flags left null. An explicit TRUE or FALSE
					// from the caller always wins.
					if(enableSysConfigTool == null)
						enableSysConfigTool = template.getEnableSysConfigTool();
					if(enableOptiShareTool == null)
						enableOptiShareTool = template.getEnableOptiShareTool();
					if(enableHexTool == null)
						enableHexTool = template.getEnableHexTool();
					if(enableObjcopyTool == null)
						enableObjcopyTool = template.getEnableObjcopyTool();

					if (customPostBuildTools == null)
						customPostBuildTools = template.getCustomPostBuildTools();

					if (requiredVariables == null)
						requiredVariables = template.getRequiredVariables();
				}

				// Extensions validate in the order they were added; the first one that fails stops
				// validation.
				for (IExtension extension : extensions)
					if (!extension.validate(this, callback))
						return false;

				return true;
			}
			finally
			{
				isValidating = false;
				// This is set even after a failure, so getProjectAttributes() does not run a
				// second validation.
				isValidated = true; // even if errors occurred
			}
		}

		/**
		 * Builds project attributes from the initializer data. The command is validated first
		 * unless it already was or is being validated, because validation fills in the tool
		 * version and template.
		 */
		public ProjectAttributes getProjectAttributes(AServiceCallback callback)
		{
			if (!isValidated && !isValidating)
				validate(callback);

			return ProjectAttributes.createFrom(getInitializerData());
		}

		/**
		 * Collects the arguments for the configuration initializer from the validated command.
		 * Linker command file and runtime library locations are resolved through the service
		 * resolver, which includes the extension resolvers.
		 */
		protected Map<String, Object> getInitializerData()
		{
			IResolver resolver = ProjectModifier.getFileDataResolver(this);

			URI linkerCommandFile = null;
			if (this.linkerCommandFile != null)
				linkerCommandFile = this.linkerCommandFile.resolveLocation(project, resolver);
			URI runtimeSupportLibrary = null;
			if (this.runtimeSupportLibrary != null)
				runtimeSupportLibrary = this.runtimeSupportLibrary.resolveLocation(project, resolver);
			Map<String, Object> data = ProjectInitializerCommand.createArguments(this.outputType, this.device, this.endianness, this.toolVersion, this.outputFormat,
			                                                                     getProducts(), linkerCommandFile, runtimeSupportLibrary);
			if (deviceCore != null)
				ProjectInitializerCommand.setDeviceCore(deviceCore, data);
			if (connection != null)
				ProjectInitializerCommand.setConnection(connection, data);
			if (requiredVariables != null)
				ProjectInitializerCommand.setRequiredVariables(requiredVariables, data);
			if(enableSysConfigTool != null)
				ProjectInitializerCommand.setEnableSysConfigTool(enableSysConfigTool, data);
			if (customPostBuildTools != null)
				ProjectInitializerCommand.setCustomPostBuildTools(customPostBuildTools, data);
			if (linkOrder != null)
				ProjectInitializerCommand.setLinkOrder(linkOrder, data);

			// allow the command to specify data for the initializer,
			// potentially overriding certain data
			data.putAll(this.data);

			// The command's own data was merged over the computed entries above, and extension
			// data is merged after that. So, for the same key, an extension's value beats the
			// command's, which beats the computed one.
			for (IExtension extension : extensions)
			{
				Map<String, Object> additionalData = extension.getInitializerData(this);
				if (additionalData != null)
					data.putAll(additionalData);
			}

			// populate settings to indicate whether these settings should be appended
			ProjectInitializerCommand.setAppendSettings(appendSettings, data);

			// populate settings to indicate whether these settings should be reinitialized
			ProjectInitializerCommand.setReinitializeSettings(reinitializeSettings, data);

			// populate settings to indicate whether any default device settings should be ignored
			ProjectInitializerCommand.setIgnoreDefaultDeviceSettings(ignoreDefaultDeviceSettings, data);

			// populate settings to indicate whether any default ccs settings should be ignored
			ProjectInitializerCommand.setIgnoreDefaultCCSSettings(ignoreDefaultCCSSettings, data);

			// The four settings flags are written after all merges, so neither the command data
			// nor an extension can override them.
			return data;
		}

		/**
		 * An extension to the modifier service that takes part in validation,
		 * initializer data collection, file resolution and project modification.
		 */
		public interface IExtension
		{
			/**
			 * Validates the command.
			 *
			 * @param command
			 *            The command being validated.
			 * @param callback
			 *            A callback to be notified of failures and warnings.
			 * @return <code>true</code> if the command is valid, and <code>false</code> if the
			 *         command contains one or more critical errors.
			 */
			boolean validate(ProjectModifyCommand command, AServiceCallback callback);

			/**
			 * Gets any necessary data for the initializer.
			 *
			 * @param command
			 *            The command for which initializer data is being
			 *            collected.
			 * @return Initializer data, or <code>null</code> if no data needs to be added.
			 */
			Map<String, Object> getInitializerData(ProjectModifyCommand command);

			/**
			 * Gets a resolver for file data.
			 *
			 * @param command
			 *            The command for which file data are resolved.
			 * @return The resolver, or <code>null</code> if one should not be
			 *         provided.
			 */
			IResolver getFileDataResolver(ProjectModifyCommand command);

			/**
			 * Modifies the provided project after the structure is set up but
			 * before template files are added.
			 *
			 * @param command
			 *            The command for project modification.
			 * @param callback
			 *            An optional callback to be notified of failures and
			 *            warnings.
			 * @param monitor
			 *            An optional monitor to which to report job progress.
			 * @throws CoreException
			 *             If an error occurs (e.g., a CoreException) and it is rather critical that
			 *             it be completely handled here.
			 */
			void modifyProject(ProjectModifyCommand command, AServiceCallback callback, IProgressMonitor monitor)
			                        throws CoreException;
		}
	}

	/**
	 * The project modifier service instance.
	 */
	public static final ProjectModifier INSTANCE = new ProjectModifier();

	/**
	 * Creates and returns a new ProjectModifier service command unique to the
	 * given project.
	 *
	 * @param existingProject
	 *            The existing project to modify
	 * @return the ProjectModifier service command, or <code>null</code> if the project is not a CCS project
	 */
	public ProjectModifyCommand createCommand(IProject existingProject) {
		// Only projects of this kind get a command; for any other project the result is null.
		if(!ProjectCoreUtils.isCCSProject(existingProject)) {
			return null;
		}
		else {
			ProjectModifyCommand cmd = new ProjectModifyCommand(existingProject);
			return cmd;
		}
	}

	/**
	 * Restricted constructor.
	 */
	private ProjectModifier()
	{
		// private to get a single-instance service
	}

	@Override
	public Object run(AServiceCommand cmd, AServiceCallback callback, IProgressMonitor monitor)
	                throws CoreException
	{
		// This service accepts only modify commands.
		Assert.isTrue(cmd instanceof ProjectModifyCommand);
		this.modifyCCSProject((ProjectModifyCommand)cmd, callback, monitor);
		return null;
	}

	/**
	 * Modifies the CCS project.
	 *
	 * @param cmd
	 *            The command for project modification.
	 * @param callback
	 *            An optional callback to be notified of failures and warnings.
	 * @throws CoreException
	 *             If an error occurs (e.g., a CoreException) and it is rather critical that
	 *             it be completely handled here.
	 */
    public void modifyCCSProject(ProjectModifyCommand cmd, AServiceCallback callback)
                    throws CoreException
    {
    	this.modifyCCSProject(cmd, callback, null);
    }

	/**
	 * Modifies the CCS project.
	 *
	 * @param cmd
	 *            The command for project modification.
	 * @param callback
	 *            An optional callback to be notified of failures and warnings.
	 * @param monitor
	 *            A monitor to which to report job progress.
	 * @throws CoreException
	 *             If an error occurs (e.g., a CoreException) and it is rather critical that
	 *             it be completely handled here.
	 */
    public void modifyCCSProject(final ProjectModifyCommand cmd, AServiceCallback callback, IProgressMonitor monitor)
                    throws CoreException
    {
    	// initialize the service
        if (callback == null)
            callback = new AServiceCallback.Null();
        if (monitor == null)
            monitor = new NullProgressMonitor();
        // The total of 5 plus one per extension matches the sub-monitors handed to the extensions.
        monitor.beginTask(ProjectCoreMessages.projectModifier_task_modifyingProject, 5 + cmd.extensions.size());
        try
        {
        	// validate the command
            cmd.inJITValidationMode = true;
            // Setting JIT mode before validating lets later validate() calls during the
            // modification return the cached result.
            cmd.jitValidationResult = cmd.validate(callback);
            if (!cmd.jitValidationResult)
                return;

            // ensure we have a project description to work off of
            if ((cmd.project == null) || !ProjectCoreUtils.isCCSProject(cmd.project))
            {
            	callback.handleError(ProjectCoreMessages.projectModifier_msg_nullProject, 0);
                return;
            }
            // The project must already be a project of this kind with a project description.
            // Otherwise the modification stops with an error, after validation.
            ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(cmd.project);
            if (projectDescription == null)
            {
            	callback.handleError(ProjectCoreMessages.projectModifier_msg_nullProject, 0);
                return;
            }

            // convert mutable variables to finals for our runnable
            final ProjectModifyCommand fCmd = cmd;
            final ICProjectDescription fProjectDescription = projectDescription;
            final AServiceCallback fCallback = callback;
            final IProgressMonitor fMonitor = monitor;

            // run the project modifications within this workspace operation
            IWorkspace ws = ResourcesPlugin.getWorkspace();
            // All changes run as one workspace operation locked on the workspace root.
            // AVOID_UPDATE batches resource change notifications until it ends.
            ws.run(new IWorkspaceRunnable()
            {
                @Override
                public void run(IProgressMonitor monitor)
                    throws CoreException
                {
                    // set up the build info for the affected configurations
                    ProjectChangeOperation projectChangeOperation = ProjectChangeOperation.getInstance(cmd.project);
                    try
                    {
                        for (IConfiguration configuration : fCmd.getAffectedConfigurations())
                        {
                            ICConfigurationDescription configurationDescription = fProjectDescription.getConfigurationById(configuration.getId());

                            MultiStatus status = new MultiStatus("com.ti.ccs.project", 0, //$NON-NLS-1$
                                                                 ProjectCoreMessages.reason_seeDetailsBelow);
                            // A configuration whose tool chain is only a placeholder has no
                            // settings worth keeping and is initialized from scratch.
                            if (configuration.getToolChain().getBaseId().contains(".ToolchainPlaceholder")) //$NON-NLS-1$
                            {
                                // the toolchain is only a placeholder, so initialize the configuration from scratch
                                ConfigurationInitializer initializer = new ConfigurationInitializer(configuration);
                                status.add(initializer.initialize(fCmd.getInitializerData()));
                            }
                            else {
                                // if the existing tool options are not compatible with the new toolchain,
                                // the old tool options can and will trigger all sorts of internal warnings,
                                // and might end up ruining the changes we want to make, so we avoid that
                                // 1. copy existing project description to a fake configuration
                                // 2. we initialize the configuration as per the new flags (which will set
                                //    up the toolchain to be as desired since it is already as desired if
                                //    we are appending) and transfer it to the public configuration (if we
                                //    want some settings to be carried over)
                                // 3. for any tools which are of the new target tool's same super class,
                                //    set the standard configuration's target tool to that tool
                            	IConfiguration baseConfiguration = ProjectCoreUtils.getRootSuperClass(configuration);
                                // The existing settings are copied into a temporary configuration
                                // with a fresh child ID, named like the original. The real
                                // configuration is then initialized, taking settings over from the
                                // copy. The copy is removed again below.
                                String obsoleteConfigurationId = ProjectCoreUtils.generateChildId(baseConfiguration);
                                ICConfigurationDescription t_configurationDescription =
                                                configurationDescription;
                                ICConfigurationDescription s_configurationDescription =
                                                fProjectDescription.createConfiguration(obsoleteConfigurationId,
                                                                                configuration.getName(),
                                                                                configurationDescription);
                                IConfiguration t_configuration = ManagedBuildManager.getConfigurationForDescription(t_configurationDescription);
                                IConfiguration s_configuration = ManagedBuildManager.getConfigurationForDescription(s_configurationDescription);
                                ConfigurationInitializer initializer = new ConfigurationInitializer(t_configurationDescription);
                                Map<String, Object> initializerData = fCmd.getInitializerData();
                                CCStudioCoreTypes.ToolChain toolChain = ProjectCoreUtils.getToolChain(s_configuration);
                                CCStudioCoreTypes.ToolChain newToolChain = fCmd.toolChain;
                                // With no new tool chain, or the same one, only the existing
                                // settings are carried over. reinitializeSettings turns that
                                // carry-over off.
                                if(newToolChain == null || newToolChain == toolChain) {
                                    // the tool chain stays the same; only transfer the existing settings
                                    status.add(initializer.initializeFromExisting(s_configuration, !fCmd.reinitializeSettings, initializerData));
                                }
                                else {
                                	// The target tool's superclass is taken before initialization
                                	// changes the real configuration.
                                	ITool targetToolSuperclass = t_configuration.getTargetTool().getSuperClass();
                                    // With a different tool chain, the arguments are first
                                    // gathered from the old settings. The configuration is then
                                    // initialized for the new chain, and only after that are
                                    // compatible settings carried over.
                                    initializerData = initializer.collectInitializerArguments(s_configuration, initializerData);
                                    status.add(initializer.initialize(initializerData));
                                    status.add(initializer.initializeFromExisting(s_configuration, !fCmd.reinitializeSettings, initializerData));
                                    for(ITool tool : s_configuration.getTools()) {
                                    	if(tool.getSuperClass() == targetToolSuperclass) {
                                    		s_configuration.getToolChain().setTargetToolIds(tool.getId());
                                    		break;
                                    	}
                                    }
                                }
                                // The temporary copy must not stay in the project description that
                                // is saved below.
                                fProjectDescription.removeConfiguration(s_configurationDescription);
                            }
                        }
                        // The description is stored and the core model refreshed before extensions
                        // and template steps run, so they see the new configurations.
                        CoreModel.getDefault().setProjectDescription(fCmd.project, fProjectDescription);
                        ProjectStateMonitor.updateProjectCoreModel_fullAndSlow(fCmd.project);

                        // allow extensions to carry out any changes to the project
                        // before the project template files are added
                        for (ProjectModifyCommand.IExtension extension : fCmd.extensions)
                        {
                            // Each extension gets one tick of the work counted in beginTask.
                            extension.modifyProject(fCmd, fCallback, new SubProgressMonitor(fMonitor, 1));
                        }
                        // The order below matters. Template variables come first, then copied and
                        // linked files, then build options, which include file-level options on
                        // template files, then build steps.
                        defineVariables(fCmd, fCallback);
                        addCopiedResources(fCmd, fCallback);
                        addLinkedResources(fCmd, fCallback);
                        setBuildOptions(fCmd, fCallback);
                        setBuildSteps(fCmd, fCallback);
                        if (fCmd.template != null)
                        {
                            ProjectSettings.INSTANCE.setDeclaredImports(fCmd.project, fCmd.template.getDeclaredImports());
                            ProjectSettings.INSTANCE.setDefinedExports(fCmd.project, fCmd.template.getDefinedExports());
                            ProjectSettings.INSTANCE.setTemplateProperties(fCmd.project, fCmd.template.getRawProperties());
                            // Exclusion applies only to template files that have a target
                            // resource, and it applies in every affected configuration.
                            for (IProjectTemplate.FileData fd : fCmd.template.getFiles())
                                if (fd.excludeFromBuild && (fd.targetResource != null))
                                    // exclude from ALL configurations that we want to modify
                                    for (IConfiguration configuration : fCmd.getAffectedConfigurations())
                                        ProjectCoreUtils.excludeFromBuild(fd.targetResource, configuration, true);
                        }
                        if (fCmd.referencedProjectNames != null)
                            setProjectReferences(fCmd.referencedProjectNames, fCmd.project, fCallback);
                        if(fCmd.connection != null) {
                        	ProjectCoreUtils.setConnection(fCmd.project, fCmd.connection);
                        }
                        if (fCmd.sourceLookupPath != null) {
                            ProjectSettings.INSTANCE.setSourceLookupPath(fCmd.project, fCmd.sourceLookupPath);
                        }
                        // Build info is saved last, after all option and step changes.
                        ProjectCoreUtils.saveBuildInfo(fCmd.project);
                    }
                    finally
                    {
                        // The change operation is released even when a step throws.
                        projectChangeOperation.release();
                    }
                }
            }, ws.getRoot(), IWorkspace.AVOID_UPDATE, null);
        }
        finally
        {
            // done() is called even when validation fails or the operation throws.
            monitor.done();
        }
    }

    //==========================================================================================
    //		Template-related Routines
    //==========================================================================================
    private static void defineVariables(ProjectModifyCommand cmd, AServiceCallback callback)
                                                                        throws CoreException
    {
        // Path, build and environment variables come only from the template; without one, nothing
        // is defined.
        if (cmd.template != null)
        {
            definePathVariables(cmd.template.getPathVariables(), cmd.project, callback);
            defineBuildVariables(cmd.template.getBuildVariables(), cmd.project, callback);
            defineEnvVariables(cmd.template.getEnvVariables(), cmd.project, callback);
        }
    }

    private static void addCopiedResources(ProjectModifyCommand cmd, AServiceCallback callback)
                                                                        throws CoreException
    {
        // In test mode, templates whose ID starts with this prefix have no files copied or linked.
        if ((cmd.template != null) && !(CCStudioCorePlugin.inTestMode() && cmd.template.getId().startsWith("com.ti.ccs.project.emptyProjectWithMainTemplate"))) //$NON-NLS-1$
            addCopiedResources(cmd.template.getFiles(), cmd.project, callback, getFileDataResolver(cmd), null);
    }

    private static void addLinkedResources(ProjectModifyCommand cmd, AServiceCallback callback)
                                                                        throws CoreException
    {
        if ((cmd.template != null) && !(CCStudioCorePlugin.inTestMode() && cmd.template.getId().startsWith("com.ti.ccs.project.emptyProjectWithMainTemplate"))) //$NON-NLS-1$
            addLinkedResources(cmd.template.getFiles(), cmd.project, callback, getFileDataResolver(cmd), null);
    }

    private static void setBuildOptions(ProjectModifyCommand cmd, AServiceCallback callback)
                                                                        throws CoreException
    {
    	try
        {
    		// These flags record that the template enabled a tool in at least one affected
    		// configuration. Per-configuration and command-level enabling then skip that tool,
    		// though an explicit disable from the command still applies.
    		boolean sysConfigToolEnabledForAllConfigurations = false;
    		boolean optiShareToolEnabledForAllConfigurations = false;
    		boolean hexToolEnabledForAllConfigurations = false;
    		boolean objcopyToolEnabledForAllConfigurations = false;


            // Options go on in this order: template project-level, template per-configuration, the
            // command's own, the overriding command's, then template file-level. Each later entry
            // is added after the earlier ones unless it prepends.
            if (cmd.template != null)
            {
                // set project-level options
                doSetBuildOptions(toCommandLineData(cmd.template.getCompilerBuildOptions()),
                                                "com.ti.ccstudio.buildDefinitions.baseCompilerTool", cmd, callback);
                doSetBuildOptions(toCommandLineData(cmd.template.getLinkerBuildOptions()),
                                                "com.ti.ccstudio.buildDefinitions.baseLinkerTool", cmd, callback);
                doSetBuildOptions(toCommandLineData(cmd.template.getArchiverBuildOptions()),
                                                "com.ti.ccstudio.buildDefinitions.baseArchiverTool", cmd, callback);
                doSetBuildOptions(toCommandLineData(cmd.template.getSysConfigBuildOptions()),
                        "com.ti.ccstudio.buildDefinitions.baseSysConfigTool", cmd, callback);
                doSetBuildOptions(toCommandLineData(cmd.template.getOptiShareBuildOptions()),
                        "com.ti.ccstudio.buildDefinitions.baseOptiShareTool", cmd, callback);
                // OptiShare-linker options target the same OptiShare tool as its compiler options.
                // The "LINKER" prefix tells the argument parser which of its options are meant.
                doSetBuildOptions(toCommandLineData(cmd.template.getOptiShareLinkerBuildOptions()),
                        "com.ti.ccstudio.buildDefinitions.baseOptiShareTool",
                        "LINKER", cmd, callback);
                // Hex and objcopy options use the same base hex tool ID and differ only in the
                // part after the colon.
                doSetBuildOptions(toCommandLineData(cmd.template.getHexBuildOptions()),
                        "com.ti.ccstudio.buildDefinitions.baseHexTool:hex", cmd, callback);
                doSetBuildOptions(toCommandLineData(cmd.template.getObjcopyBuildOptions()),
                        "com.ti.ccstudio.buildDefinitions.baseHexTool:objcopy", cmd, callback);
                // C, C++ and assembly options are source specific. They land only on options with
                // source-specific applicability, or in the matching catch-all flag option.
                doSetBuildOptions(toCommandLineData(cmd.template.getCompilerBuildOptions_c()),
                                                "com.ti.ccstudio.buildDefinitions.baseCompilerTool",
                                                "C_SPECIFIC_FLAGS", true, cmd, callback); //$NON-NLS-1$
                doSetBuildOptions(toCommandLineData(cmd.template.getCompilerBuildOptions_cpp()),
                                                "com.ti.ccstudio.buildDefinitions.baseCompilerTool",
                                                "CPP_SPECIFIC_FLAGS", true, cmd, callback); //$NON-NLS-1$
                doSetBuildOptions(toCommandLineData(cmd.template.getCompilerBuildOptions_asm()),
                                                "com.ti.ccstudio.buildDefinitions.baseCompilerTool",
                                                "ASM_SPECIFIC_FLAGS", true, cmd, callback); //$NON-NLS-1$
                for (IConfiguration configuration: cmd.getAffectedConfigurations()) {
                    // for SysConfig multiple scripts and readonly files
                    ITool sysConfigTool = ProjectCoreUtils.getSysConfigTool(configuration.getToolChain());
                    if (sysConfigTool != null)
                    {
                    	String sysConfigMultiScriptMode = cmd.template.getSysConfigMultiScriptMode();
                    	// Only the "collaborating" mode is applied; any other value leaves the
                    	// option unchanged.
                    	if ("collaborating".equals(sysConfigMultiScriptMode)) {
                    		ProjectCoreUtils.setBuildOption(sysConfigTool,
                    				ProjectCoreUtils.getOptionByTag(sysConfigTool, "MULTI_SCRIPT_MODE"), "*.collaborating");
                    	}
                    }
                    // for OptiShare optimized files
                    ITool optiShareTool = ProjectCoreUtils.getOptiShareTool(configuration.getToolChain());
                    if (optiShareTool != null) {
                        String optimizedOutputPattern = cmd.template
                                .getOptiShareOptimizedOutputPattern();
                        // Null or empty patterns leave the OptiShare output options unchanged.
                        if (optimizedOutputPattern != null
                                && !optimizedOutputPattern.isEmpty())
                            ProjectCoreUtils.setBuildOption(optiShareTool,
                                    ProjectCoreUtils.getOptionByTag(optiShareTool, "OPTIMIZED_OUTPUT_FILE"),
                                    optimizedOutputPattern);
                        String optimizedLinkInfoPattern = cmd.template
                        		.getOptiShareOptimizedLinkInfoPattern();
                        if (optimizedLinkInfoPattern != null
                        		&& !optimizedLinkInfoPattern.isEmpty())
                        	ProjectCoreUtils.setBuildOption(optiShareTool,
                        			ProjectCoreUtils.getOptionByTag(optiShareTool, "OPTIMIZED_LINK_INFO_FILE"),
                        			optimizedLinkInfoPattern);
                    }
                    // A TRUE from the template enables the tool in every affected configuration. A
                    // null or FALSE does nothing here.
                    if (cmd.template.getEnableSysConfigTool() == Boolean.TRUE) {
                        ProjectCoreUtils.enableSecondaryTool(configuration, sysConfigTool);
                        sysConfigToolEnabledForAllConfigurations = true;
                    }
                    if (cmd.template.getEnableOptiShareTool() == Boolean.TRUE) {
                        ProjectCoreUtils.enableSecondaryTool(configuration, optiShareTool);
                        optiShareToolEnabledForAllConfigurations = true;
                    }
                    if (cmd.template.getEnableHexTool() == Boolean.TRUE) {
                        ProjectCoreUtils.enableSecondaryTool(configuration, ProjectCoreUtils.getHexTool(configuration.getToolChain()));
                        hexToolEnabledForAllConfigurations = true;
                    }
                    if (cmd.template.getEnableObjcopyTool() == Boolean.TRUE) {
                        ProjectCoreUtils.enableSecondaryTool(configuration, ProjectCoreUtils.getObjcopyTool(configuration.getToolChain()));
                        objcopyToolEnabledForAllConfigurations = true;
                    }
                }

                // set configuration-specific options
                for (IProjectTemplate.ConfigurationData cd: cmd.template.getConfigurations()) {
                    doSetBuildOptions(toCommandLineData(cd.compilerBuildOptions, cd),
                                                    "com.ti.ccstudio.buildDefinitions.baseCompilerTool", cmd, callback);
                    doSetBuildOptions(toCommandLineData(cd.linkerBuildOptions, cd),
                                                    "com.ti.ccstudio.buildDefinitions.baseLinkerTool", cmd, callback);
                    doSetBuildOptions(toCommandLineData(cd.archiverBuildOptions, cd),
                                                    "com.ti.ccstudio.buildDefinitions.baseArchiverTool", cmd, callback);
                    doSetBuildOptions(toCommandLineData(cd.sysConfigBuildOptions, cd),
                            "com.ti.ccstudio.buildDefinitions.baseSysConfigTool", cmd, callback);
                    doSetBuildOptions(toCommandLineData(cd.optiShareBuildOptions, cd),
                            "com.ti.ccstudio.buildDefinitions.baseOptiShareTool", cmd, callback);
                    doSetBuildOptions(toCommandLineData(cd.optiShareLinkerBuildOptions, cd),
                            "com.ti.ccstudio.buildDefinitions.baseOptiShareTool",
                            "LINKER", cmd, callback);
                    doSetBuildOptions(toCommandLineData(cd.hexBuildOptions, cd),
                            "com.ti.ccstudio.buildDefinitions.baseHexTool:hex", cmd, callback);
                    doSetBuildOptions(toCommandLineData(cd.objcopyBuildOptions, cd),
                            "com.ti.ccstudio.buildDefinitions.baseHexTool:objcopy", cmd, callback);
                    doSetBuildOptions(toCommandLineData(cd.compilerBuildOptions_c, cd),
                                                    "com.ti.ccstudio.buildDefinitions.baseCompilerTool",
                                                    "C_SPECIFIC_FLAGS", true, cmd, callback); //$NON-NLS-1$
                    doSetBuildOptions(toCommandLineData(cd.compilerBuildOptions_cpp, cd),
                                                    "com.ti.ccstudio.buildDefinitions.baseCompilerTool",
                                                    "CPP_SPECIFIC_FLAGS", true, cmd, callback); //$NON-NLS-1$
                    doSetBuildOptions(toCommandLineData(cd.compilerBuildOptions_asm, cd),
                                                    "com.ti.ccstudio.buildDefinitions.baseCompilerTool",
                                                    "ASM_SPECIFIC_FLAGS", true, cmd, callback); //$NON-NLS-1$
                    for (IConfiguration configuration: cmd.getAffectedConfigurations()) {
                        // Configuration-specific template settings apply only to the affected
                        // configuration whose name matches.
                        if (!configuration.getName().equals(cd.name))
                            continue;
                        // for SysConfig multiple scripts and readonly files
                        ITool sysConfigTool = ProjectCoreUtils.getSysConfigTool(
                                configuration.getToolChain());
                        if (sysConfigTool != null) {
                            if ("collaborating".equals(cd.sysConfigMultiScriptMode))
                                ProjectCoreUtils.setBuildOption(sysConfigTool,
                                        ProjectCoreUtils.getOptionByTag(sysConfigTool, "MULTI_SCRIPT_MODE"), "*.collaborating");
                        }
                        // for OptiShare optimized files
                        ITool optiShareTool = ProjectCoreUtils.getOptiShareTool(
                                configuration.getToolChain());
                        if (optiShareTool != null) {
                            if (cd.optiShareOptimizedOutputPattern != null
                                    && !cd.optiShareOptimizedOutputPattern.isEmpty())
                                ProjectCoreUtils.setBuildOption(optiShareTool,
                                        ProjectCoreUtils.getOptionByTag(optiShareTool, "OPTIMIZED_OUTPUT_FILE"),
                                        cd.optiShareOptimizedOutputPattern);
                            if (cd.optiShareOptimizedLinkInfoPattern != null
                                    && !cd.optiShareOptimizedLinkInfoPattern.isEmpty())
                                ProjectCoreUtils.setBuildOption(optiShareTool,
                                               ProjectCoreUtils.getOptionByTag(optiShareTool, "OPTIMIZED_LINK_INFO_FILE"),
                                               cd.optiShareOptimizedLinkInfoPattern);
                        }
                        if (cd.enableSysConfigTool == Boolean.TRUE && !sysConfigToolEnabledForAllConfigurations)
                            ProjectCoreUtils.enableSecondaryTool(configuration, sysConfigTool);
                        if (cd.enableOptiShareTool == Boolean.TRUE && !optiShareToolEnabledForAllConfigurations)
                            ProjectCoreUtils.enableSecondaryTool(configuration, optiShareTool);
                        if (cd.enableHexTool == Boolean.TRUE && !hexToolEnabledForAllConfigurations)
                            ProjectCoreUtils.enableSecondaryTool(configuration, ProjectCoreUtils.getHexTool(configuration.getToolChain()));
                        if (cd.enableObjcopyTool == Boolean.TRUE && !objcopyToolEnabledForAllConfigurations)
                            ProjectCoreUtils.enableSecondaryTool(configuration, ProjectCoreUtils.getObjcopyTool(configuration.getToolChain()));
                    }
                }
            }

            // Options set on the command itself are applied after all template options.
            doSetBuildOptions(cmd.compilerBuildOptions, "com.ti.ccstudio.buildDefinitions.baseCompilerTool", cmd, callback);
            doSetBuildOptions(cmd.linkerBuildOptions, "com.ti.ccstudio.buildDefinitions.baseLinkerTool", cmd, callback);
            doSetBuildOptions(cmd.sysConfigBuildOptions, "com.ti.ccstudio.buildDefinitions.baseSysConfigTool", cmd, callback);
            doSetBuildOptions(cmd.optiShareBuildOptions, "com.ti.ccstudio.buildDefinitions.baseOptiShareTool", cmd, callback);
            doSetBuildOptions(cmd.optiShareLinkerBuildOptions, "com.ti.ccstudio.buildDefinitions.baseOptiShareTool", "LINKER", cmd, callback);
            doSetBuildOptions(cmd.hexBuildOptions, "com.ti.ccstudio.buildDefinitions.baseHexTool:hex", cmd, callback);
            doSetBuildOptions(cmd.objcopyBuildOptions, "com.ti.ccstudio.buildDefinitions.baseHexTool:objcopy", cmd, callback);
            doSetBuildOptions(cmd.compilerBuildOptions_c, "com.ti.ccstudio.buildDefinitions.baseCompilerTool", "C_SPECIFIC_FLAGS", true, cmd, callback); //$NON-NLS-1$
            doSetBuildOptions(cmd.compilerBuildOptions_cpp, "com.ti.ccstudio.buildDefinitions.baseCompilerTool", "CPP_SPECIFIC_FLAGS", true, cmd, callback); //$NON-NLS-1$
            doSetBuildOptions(cmd.compilerBuildOptions_asm, "com.ti.ccstudio.buildDefinitions.baseCompilerTool", "ASM_SPECIFIC_FLAGS", true, cmd, callback); //$NON-NLS-1$

            // The overriding creation command's options come after this command's options for
            // every affected configuration.
            if (cmd.overridingCommand != null)
            {
                doSetBuildOptions(cmd.overridingCommand.compilerBuildOptions, "com.ti.ccstudio.buildDefinitions.baseCompilerTool", cmd, callback);
                doSetBuildOptions(cmd.overridingCommand.linkerBuildOptions, "com.ti.ccstudio.buildDefinitions.baseLinkerTool", cmd, callback);
                doSetBuildOptions(cmd.overridingCommand.sysConfigBuildOptions, "com.ti.ccstudio.buildDefinitions.baseSysConfigTool", cmd, callback);
                doSetBuildOptions(cmd.overridingCommand.optiShareBuildOptions, "com.ti.ccstudio.buildDefinitions.baseOptiShareTool", cmd, callback);
                doSetBuildOptions(cmd.overridingCommand.optiShareLinkerBuildOptions, "com.ti.ccstudio.buildDefinitions.baseOptiShareTool", "LINKER", cmd, callback);
                doSetBuildOptions(cmd.overridingCommand.hexBuildOptions, "com.ti.ccstudio.buildDefinitions.baseHexTool:hex", cmd, callback);
                doSetBuildOptions(cmd.overridingCommand.objcopyBuildOptions, "com.ti.ccstudio.buildDefinitions.baseHexTool:objcopy", cmd, callback);
                doSetBuildOptions(cmd.overridingCommand.compilerBuildOptions_c, "com.ti.ccstudio.buildDefinitions.baseCompilerTool", "C_SPECIFIC_FLAGS", true, cmd, callback); //$NON-NLS-1$
                doSetBuildOptions(cmd.overridingCommand.compilerBuildOptions_cpp, "com.ti.ccstudio.buildDefinitions.baseCompilerTool", "CPP_SPECIFIC_FLAGS", true, cmd, callback); //$NON-NLS-1$
                doSetBuildOptions(cmd.overridingCommand.compilerBuildOptions_asm, "com.ti.ccstudio.buildDefinitions.baseCompilerTool", "ASM_SPECIFIC_FLAGS", true, cmd, callback); //$NON-NLS-1$
            }

            // apply file-level options
            if (cmd.template != null) {
                // File-level template options apply only to files with a target resource; others
                // yield null and are skipped.
                for (IProjectTemplate.FileData fd: cmd.template.getFiles()) {
                    doSetBuildOptions(toCommandLineData(fd.compilerBuildOptions, fd),
                                                    "com.ti.ccstudio.buildDefinitions.baseCompilerTool", cmd, callback);
                    doSetBuildOptions(toCommandLineData(fd.sysConfigBuildOptions, fd),
                            "com.ti.ccstudio.buildDefinitions.baseSysConfigTool", cmd, callback);
                }
            }

            // enable or disable the secondary tools as requested by the command
            for (IConfiguration configuration: cmd.getAffectedConfigurations()) {
                // TRUE enables the tool unless the template already enabled it, and FALSE disables
                // it. A null leaves the tool as it is.
                if (cmd.enableSysConfigTool == Boolean.TRUE && !sysConfigToolEnabledForAllConfigurations)
                    ProjectCoreUtils.enableSecondaryTool(configuration, ProjectCoreUtils.getSysConfigTool(configuration.getToolChain()));
                else if(cmd.enableSysConfigTool == Boolean.FALSE)
                    ProjectCoreUtils.disableSecondaryTool(configuration, ProjectCoreUtils.getSysConfigTool(configuration.getToolChain()));

                if (cmd.enableOptiShareTool == Boolean.TRUE && !optiShareToolEnabledForAllConfigurations)
                    ProjectCoreUtils.enableSecondaryTool(configuration, ProjectCoreUtils.getOptiShareTool(configuration.getToolChain()));
                else if(cmd.enableOptiShareTool == Boolean.FALSE)
                    ProjectCoreUtils.disableSecondaryTool(configuration, ProjectCoreUtils.getOptiShareTool(configuration.getToolChain()));

                if (cmd.enableHexTool == Boolean.TRUE && !hexToolEnabledForAllConfigurations)
                    ProjectCoreUtils.enableSecondaryTool(configuration, ProjectCoreUtils.getHexTool(configuration.getToolChain()));
                else if(cmd.enableHexTool == Boolean.FALSE)
                    ProjectCoreUtils.disableSecondaryTool(configuration, ProjectCoreUtils.getHexTool(configuration.getToolChain()));

                if (cmd.enableObjcopyTool == Boolean.TRUE && !objcopyToolEnabledForAllConfigurations)
                    ProjectCoreUtils.enableSecondaryTool(configuration, ProjectCoreUtils.getObjcopyTool(configuration.getToolChain()));
                else if(cmd.enableObjcopyTool == Boolean.FALSE)
                    ProjectCoreUtils.disableSecondaryTool(configuration, ProjectCoreUtils.getObjcopyTool(configuration.getToolChain()));
            }

        }
        catch (BuildException bx)
        {
            // A build exception here is logged and ends the rest of this block. The generic
            // options below are still applied.
            ProjectCorePlugin.log(bx);
        }

        // apply the generic build options by option ID
        for (KeyValueData optionToSet : cmd.buildOptions)
            for (IConfiguration configuration: cmd.getAffectedConfigurations())
            {
                // A non-null set of configuration names limits the option to those configurations.
                if ((optionToSet.applicableConfigurations != null) && !optionToSet.applicableConfigurations.contains(configuration.getName()))
                    continue;

                boolean anyOptionFound = false;
                // The option ID is looked up in every tool of the tool chain, and each tool that
                // has it gets the value. A failing tool is reported and the others still get it.
                for (ITool tool : configuration.getToolChain().getTools())
                {
                    IOption option = ProjectCoreUtils.getOptionById(tool, optionToSet.key);
                    if (option != null)
                    {
                        try
                        {
                            anyOptionFound = true;
                            doSetBuildOption(tool, option, optionToSet.value, optionToSet.prepend);
                        }
                        catch(BuildException bx)
                        {
                            callback.handleWarning(NLS.bind(ProjectCoreMessages.projectModifier_msg_optionSetFailed,
                                                            new Object[] { configuration.getName(), optionToSet.key, optionToSet.value }), 0);
                            ProjectCorePlugin.log(null, bx);
                        }
                    }
                }

                // An option ID that matched no tool in a configuration is reported once per
                // configuration.
                if (!anyOptionFound)
                    callback.handleWarning(NLS.bind(ProjectCoreMessages.projectModifier_msg_unresolvedOption, configuration.getName(), optionToSet.key), 0);
            }

    }

    /**
     * Applies the options through the "OTHER_FLAGS" catch-all option, with no disambiguation
     * prefix and no source-specific restriction.
     */
    private static void doSetBuildOptions(List<CommandLineData> buildOptions, String toolBaseId, ProjectModifyCommand cmd, AServiceCallback callback)
    {
    	doSetBuildOptions(buildOptions, toolBaseId, "OTHER_FLAGS", null, false, cmd, callback); //$NON-NLS-1$
    }

    private static void doSetBuildOptions(List<CommandLineData> buildOptions, String toolBaseId, String optionCommandDisambiguationPrefix, ProjectModifyCommand cmd, AServiceCallback callback)
    {
    	doSetBuildOptions(buildOptions, toolBaseId, "OTHER_FLAGS", optionCommandDisambiguationPrefix, false, cmd, callback); //$NON-NLS-1$
    }

	/**
	 * Used for the source-specific C, C++ and assembly flags, each with its own catch-all option
	 * tag.
	 */
	private static void doSetBuildOptions(List<CommandLineData> buildOptions, String toolBaseId, final String catchAllOptionTag, boolean isSourceSpecific, ProjectModifyCommand cmd, AServiceCallback callback)
	{
		doSetBuildOptions(buildOptions, toolBaseId, catchAllOptionTag, null, isSourceSpecific, cmd, callback);
	}

	/**
	 * Parses each command line and sets each argument on every matching tool of every applicable
	 * configuration. Problems are reported as warnings and never end the loop.
	 */
	private static void doSetBuildOptions(List<CommandLineData> buildOptions, String toolBaseId, final String catchAllOptionTag, String optionCommandDisambiguationPrefix, boolean isSourceSpecific, ProjectModifyCommand cmd, AServiceCallback callback)
	{
        // A null list means there is nothing to apply.
        if (buildOptions == null)
            return;
        for (CommandLineData optionsToSet : buildOptions)
        {
            List<String> preParsedLine = ToolArgumentParser.preParseLine(optionsToSet.line);
            // Prepended arguments are reversed so that prepending them one by one keeps their
            // order. For "-a -b", "-b" is prepended first and then "-a", giving "-a -b" ahead of
            // the existing value.
            if (optionsToSet.prepend)
                Collections.reverse(preParsedLine);
            options_loop:
            for (IConfiguration configuration: cmd.getAffectedConfigurations()) {
                if ((optionsToSet.applicableConfigurations != null) && !optionsToSet.applicableConfigurations.contains(configuration.getName()))
                    continue;

                List<ITool> tools = new LinkedList<ITool>();
                // Without files or folders, the options go to every tool of the configuration with
                // the given base ID. Otherwise only the listed resources get them, and a file and
                // a folder may both contribute tools.
                if ((optionsToSet.files == null) && (optionsToSet.folders == null))
                    // no files/folders specified; this is applicable to all
                    tools.addAll(Arrays.asList(ProjectCoreUtils.getToolsByBaseId(configuration.getToolChain(), toolBaseId)));
                else
                {
                    if (optionsToSet.files != null)
                        files_loop:
                        for (IPath p : optionsToSet.files)
                        {
                            // Resource settings are created for a path that has none yet. A path
                            // whose existing settings are of the other kind is reported and
                            // skipped.
                            IResourceInfo ri = configuration.getResourceInfo(p, true);
                            if (ri == null)
                                ri = configuration.createFileInfo(p);
                            if (ri instanceof IFileInfo)
                            {
                                tools.addAll(Arrays.asList(((IFileInfo)ri).getToolsToInvoke()));
                                continue files_loop;
                            }
                            callback.handleWarning(NLS.bind(ProjectCoreMessages.projectModifier_msg_fileOptionSetFailed, configuration.getName(), p), 0);
                        }
                    if (optionsToSet.folders != null)
                        folders_loop:
                        for (IPath p : optionsToSet.folders)
                        {
                            IResourceInfo ri = configuration.getResourceInfo(p, true);
                            if (ri == null)
                                ri = configuration.createFolderInfo(p);
                            if (ri instanceof IFolderInfo)
                            {
                                tools.addAll(Arrays.asList(ProjectCoreUtils.getToolsByBaseId(((IFolderInfo)ri).getToolChain(), toolBaseId)));
                                continue folders_loop;
                            }
                            callback.handleWarning(NLS.bind(ProjectCoreMessages.projectModifier_msg_folderOptionSetFailed, configuration.getName(), p), 0);
                        }
                }

                // allow flagged options on specific tools only when necessary
                tools_loop:
                for (ITool tool : tools)
                {

					// we allow unrecognized flags on some of the tools
                	boolean allowUnrecognizedFlags = false;
                	CCStudioCoreTypes.ToolChain toolChain = ProjectCoreUtils.getToolChain(ProjectCoreUtils.getConfiguration(tool));
                	String baseToolId = ProjectCoreUtils.getRootSuperClass(tool).getId();
                	// Unrecognised flags are accepted for GNU tools, the TI Clang compiler and the
                	// SysConfig tool. For those, unknown or rejected arguments go raw into the
                	// catch-all option.
                	allowUnrecognizedFlags =    (toolChain == CCStudioCoreTypes.ToolChain.GNU
                								||   (toolChain == CCStudioCoreTypes.ToolChain.TICLANG && "com.ti.ccstudio.buildDefinitions.baseCompilerTool".equals(baseToolId))
                								||   "com.ti.ccstudio.buildDefinitions.baseSysConfigTool".equals(baseToolId));

                	ToolArgumentParser parser = new ToolArgumentParser(preParsedLine, tool, optionCommandDisambiguationPrefix);
                	for (ToolArgumentParser.Arg arg : parser.parseAll())
                    {
                		try
                		{
                			boolean optionSet = false;
                        	IOption option = arg.getOption();
                        	// Source-specific calls accept only options with source-specific
                        	// applicability. Other recognised options fall through to the
                        	// catch-all handling.
                        	if ((option != null) && (!isSourceSpecific || (option.getApplicabilityCalculator() instanceof SourceSpecificOptionApplicability)))
                        		try {
                        			// An argument is prepended when the whole line is, or when the
                        			// parser marked that argument itself.
                        			doSetBuildOption(tool, option, arg.getValue(), optionsToSet.prepend || arg.toPrepend());
                        			optionSet = true;
                        		} catch (BuildException bx) {
									// options with incorrect values are tolerated when unrecognized flags are allowed;
									// the catch-all option below picks them up
                        			if (!allowUnrecognizedFlags)
	                        			throw bx;
                        		}
                        	if (!optionSet && allowUnrecognizedFlags)
                        	{
                        		option = ProjectCoreUtils.getOptionByTag(tool, catchAllOptionTag);
                        		// The catch-all option is used only if the tool has it as a string
                        		// list. Otherwise the argument is reported as unrecognised.
                        		if ((option != null) && (option.getValueType() == IOption.STRING_LIST))
                        		{
                        			ProjectCoreUtils.setBuildOption(tool, option, arg.getRawFlagString());
	                        			optionSet = true;
                        		}
                        	}
                        	if (!optionSet)
                       			callback.handleWarning(NLS.bind(ProjectCoreMessages.projectModifier_msg_unrecognizedOptionSetting, configuration.getName(), arg), 0);
                		}
                		catch(BuildException bx)
                		{
                			// A rejected value on a tool that does not allow unrecognised flags
                			// ends up here. It is reported, and parsing continues with the next
                			// argument.
                			callback.handleWarning(NLS.bind(ProjectCoreMessages.projectModifier_msg_unrecognizedOptionSetting, configuration.getName(), arg), 0);
                		}
                    }

                } // tools_loop
            } // options_loop
        } // optionsToSet
	}

	/**
	 * Sets an option's value and switches the related mode options to manual where needed.
	 *
	 * @param option
	 *            The option whose value will be set.
	 * @param value
	 *            The new value of the option.
	 * @param prepend
	 *            Indicates whether the value should be prepended, if it is a
	 *            string-based option.
	 */
	private static void doSetBuildOption(ITool tool, IOption option, Object value, boolean prepend)
			throws BuildException {
		// Sets the value, then switches dependent mode options to manual. An option whose base ID
		// ends in an output or object directory tag sets the tool's directory mode to manual. A
		// memory specification change on the OptiShare tool sets its memory specification mode to
		// manual.
		ProjectCoreUtils.setBuildOption(tool, option, value, prepend);

		// set the output directory manual name if it is explicitly specified
		if (option.getBaseId().endsWith("OBJ_DIRECTORY")
				|| option.getBaseId().endsWith("OUTPUT_DIR__MANUAL"))
			ProjectCoreUtils.setBuildOption(tool, ProjectCoreUtils.getDirectoryModeOption(tool), "*.manual");

		// set the mem_spec mode to manual if the mem_spec option changed
		if (option.getBaseId().endsWith("MEM_SPEC")
				&& "com.ti.ccstudio.buildDefinitions.baseOptiShareTool".equals(ProjectCoreUtils.getRootSuperClass(tool).getId()))
			ProjectCoreUtils.setBuildOption(tool, ProjectCoreUtils.getOptionByTag(tool, "MEM_SPEC_MODE"), "*.manual");
	}

	/**
	 * Template steps are applied first, then the command's steps. Setting a step replaces the
	 * previous one, so for each configuration the last applicable step wins.
	 */
	private static void setBuildSteps(ProjectModifyCommand cmd, AServiceCallback callback)
	{
	    if (cmd.template != null)
	    {
            // set project-level options
            doSetBuildSteps(toCommandLineData(cmd.template.getPreBuildStep()), true, cmd, callback);
            doSetBuildSteps(toCommandLineData(cmd.template.getPostBuildStep()), false, cmd, callback);

            // set configuration-specific options
            for (IProjectTemplate.ConfigurationData cd: cmd.template.getConfigurations()) {
                doSetBuildSteps(toCommandLineData(cd.preBuildStep, cd), true, cmd, callback);
                doSetBuildSteps(toCommandLineData(cd.postBuildStep, cd), false, cmd, callback);
            }
	    }

        doSetBuildSteps(cmd.preBuildSteps, true, cmd, callback);
        doSetBuildSteps(cmd.postBuildSteps, false, cmd, callback);
	}

	private static void doSetBuildSteps(List<CommandLineData> buildSteps, boolean isPre, ProjectModifyCommand cmd, AServiceCallback callback)
	{
        if (buildSteps == null)
            return;
        // Within one list, a later entry overwrites an earlier one for the same configuration.
        for (CommandLineData buildStep : buildSteps)
            for (IConfiguration configuration: cmd.getAffectedConfigurations())
            {
                if ((buildStep.applicableConfigurations != null) && !buildStep.applicableConfigurations.contains(configuration.getName()))
                    continue;

                if (isPre)
                    configuration.setPrebuildStep(buildStep.line);
                else
                    configuration.setPostbuildStep(buildStep.line);
            }
	}

	/**
	 * Converts the specified command line to data to be applied to all configurations.
	 *
	 * @param commandLine
	 *            A command line.
	 * @return The same command line in, for CCS, the form of command line data.
	 */
	private static List<CommandLineData> toCommandLineData(String commandLine)
	{
		// A null line yields a null list, which the option and step setters treat as nothing to
		// apply.
		if (commandLine == null)
			return null;

		return Arrays.asList(new CommandLineData(commandLine));
	}

	/**
	 * Converts the specified command line to data to be applied to the specified configuration.
	 *
	 * @param commandLine
	 *            A command line.
	 * @param cd
	 *            The configuration data.
	 * @return The same command line in, for CCS, the form of command line data.
	 */
	private static List<CommandLineData> toCommandLineData(String commandLine, IProjectTemplate.ConfigurationData cd)
	{
		if (commandLine == null)
			return null;

		// Limits the line to the configuration with the template configuration's name.
		return Arrays.asList(new CommandLineData(commandLine, Collections.singleton(cd.name)));
	}

	/**
	 * Converts the specified command line to data to be applied to the specified file.
	 *
	 * @param commandLine
	 *            A command line.
	 * @param fd
	 *            The file data.
	 * @return The same command line in, for CCS, the form of command line data.
	 */
	private static List<CommandLineData> toCommandLineData(String commandLine, IProjectTemplate.FileData fd)
	{
		// A file without a target resource gets no options. The options apply to the target's
		// project-relative path in all configurations.
		if ((commandLine == null) || (fd.targetResource == null))
			return null;

		return Arrays.asList(new CommandLineData(commandLine, false, Collections.singleton(fd.targetResource.getProjectRelativePath()), null, null));
	}

	/**
	 * Adds the named projects as dependencies of every configuration of the project. Each
	 * reference points to the referenced project's configuration of the same name if it has one,
	 * and to its active configuration otherwise. Dependencies already present for other projects
	 * are kept.
	 */
	static void setProjectReferences(Set<String> referencedProjectNames, IProject project, AServiceCallback callback)
	                                throws CoreException
	{
		// nothing to reference
		if (referencedProjectNames == null)
			return;
		// set up the project references
		if (!ProjectCoreUtils.isCCSProject(project))
			return;
		// Workspace root handles are created even for names with no existing project.
		IWorkspaceRoot wsr = ResourcesPlugin.getWorkspace().getRoot();
		Set<IProject> referencedProjects = new LinkedHashSet<IProject>(referencedProjectNames.size());
		for (String referencedProjectName : referencedProjectNames)
			referencedProjects.add(wsr.getProject(referencedProjectName));
		for (IConfiguration configuration : ProjectCoreUtils.getManagedProject(project).getConfigurations())
		{
			Map<IProject, ConfigurationSettings.ConfigurationReference> dependenciesToAdd = new LinkedHashMap<IProject, ConfigurationSettings.ConfigurationReference>();
			for (IProject referencedProject : referencedProjects)
			{
				IConfiguration refConfiguration = ProjectCoreUtils.findBuildConfigurationByName(configuration.getName(), referencedProject);
				if (refConfiguration != null)
					dependenciesToAdd.put(referencedProject, new ConfigurationSettings.ConfigurationReference(refConfiguration));
				else
					dependenciesToAdd.put(referencedProject, ConfigurationSettings.ConfigurationReference.ACTIVE);
			}
			Map<IProject, ConfigurationSettings.ConfigurationReference> value = ProjectCoreUtils.getDependencies(configuration);
			// An existing dependency on the same project is replaced by the new reference.
			value.putAll(dependenciesToAdd);
			ProjectCoreUtils.setDependencies(value, configuration);
		}
	}
}
