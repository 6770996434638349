/*
 * Builds or rebuilds a managed-build configuration for a TI code-generation tool chain, either
 * from arguments alone (initialize) or from an existing configuration (initializeFromExisting).
 * Both entry points run four phases in a fixed order: pre-initialize, configuration structure,
 * build options, then post-initialize. Each phase runs its own logic first and then the matching
 * IDelegate hook of every registered delegate. Options come over from a source configuration by
 * rule-based migration, by an IOptionCopierDelegate, or by a generic per-option copier that
 * rewrites versioned option ids and enumerated literals. Errors, warnings and notes collect in a
 * ProjectChangeOperation that exists only for the length of one entry-point call, and its status
 * is returned; device-supplied linker command files and source files are imported into the project
 * and included in or excluded from each configuration's build.
 */
package com.ti.ccs.project.initializer;

import com.ti.ccs.core.CCStudioCorePlugin;
import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.ACPUProperties;
import com.ti.ccs.project.devices.Device;
import com.ti.ccs.project.devices.ISAFamily;
import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.model.OutputTypeReference;
import com.ti.ccs.project.model.ProjectChangeOperation;
import com.ti.ccs.project.options.OutputFileOptionValueHandler;
import com.ti.ccs.project.options.ToolArgumentParser;
import com.ti.ccs.project.products.ProductReference;
import com.ti.ccs.project.settings.ConfigurationSettings;
import com.ti.ccs.project.settings.ProjectAttributes;
import com.ti.ccs.project.settings.ProjectSettings;
import com.ti.ccs.project.templates.IProjectTemplate;
import com.ti.ccs.project.tools.CodegenToolDescriptor;
import com.ti.ccs.project.tools.CodegenToolDiscoveryManager;
import com.ti.ccs.project.tools.CodegenToolType;
import com.ti.ccs.targetdb.SystemSetupReader;
import com.ti.ccs.tooldefs.generator.ToolDefinitionsGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IAdditionalInput;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Builder;
import org.eclipse.cdt.managedbuilder.internal.core.Tool;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Each instance is bound to one target configuration, project and project description, fixed at
 * construction. The three mutable fields hold per-run state that the entry points and the import
 * and copy helpers reset at the start or end of their use, so one instance can run more than one
 * initialization in sequence.
 */
public class ConfigurationInitializer {

	/**
	 * Takes the project description from the configuration description itself, so
	 * postProcessDeviceLinkerCommandFiles and postProcessDeviceSourceFiles later walk that same
	 * description's sibling configurations.
	 */
	public ConfigurationInitializer(ICConfigurationDescription configurationDescription) {
		this.projectDescription = configurationDescription.getProjectDescription();
		this.configuration = ManagedBuildManager.getConfigurationForDescription(configurationDescription);
		this.project = this.projectDescription.getProject();
	}

	/** @deprecated */
	@Deprecated
	public ConfigurationInitializer(IConfiguration configuration) {
		// Derives the project from the configuration's owner and asks CoreModel for the project
		// description, instead of reading it from a configuration description as the other
		// constructor does.
		this.configuration = configuration;
		this.project = configuration.getOwner().getProject();
		this.projectDescription = CoreModel.getDefault().getProjectDescription(this.project);
	}

	private final ICProjectDescription projectDescription;
	private final IConfiguration configuration;
	private final IProject project;
	/**
	 * Scratch map from a source tool's options to the values its device prescribes by default.
	 * doCopyBuildOptions fills it per tool and clears it in a finally block, and
	 * doConvertOptionValue reads it to drop those values instead of copying them.
	 */
	private final Map<IOption, Set<String>> defaultBuildOptionSettings = new HashMap();
	/**
	 * Files created by importDeviceFile during the current run. It is cleared at the start of
	 * doInitializeConfiguration and read by the two post-processing methods, which exclude only
	 * newly imported files from other configurations.
	 */
	private final Set<IFile> newlyImportedDeviceFiles = new HashSet();
	/**
	 * Non-null only while initialize or initializeFromExisting runs. Every log call in the helper
	 * methods goes through it, so those helpers depend on being reached from one of the two entry
	 * points.
	 */
	private ProjectChangeOperation projectChangeOperation;

	/**
	 * Flags the migration code compares in lower case (Locale.ENGLISH). A rule whose source flag
	 * is one of these but is absent from the tool's canonicalized output simply does not match,
	 * instead of being reported as an invalid rule.
	 */
	private static final Set<String> KNOWN_CANONICALIZED_TOOL_FLAGS = new HashSet<String>(Arrays.asList(new String[] { "--endian=little", "--endian=big" }));
	/**
	 * Tag names for rule goals that migrate nothing and only report the source setting;
	 * migrateBuildOptions compares against the same text written as literals and picks error,
	 * warning or remark severity from it.
	 */
	private static final String TAG__UNMAPPED_ERROR = "UNMAPPED_ERROR";
	private static final String TAG__UNMAPPED_WARNING = "UNMAPPED_WARNING";
	private static final String TAG__UNMAPPED_REMARK = "UNMAPPED_REMARK";

	/**
	 * Extension hooks obtained per configuration from ProjectCorePlugin. Each phase of an entry
	 * point runs its built-in logic first and then calls the matching hook on every delegate in
	 * list order. Each hook gets the target configuration, the source configuration (null for a
	 * fresh initialize) and the shared argument map.
	 */
	public static abstract interface IDelegate {
		/**
		 * Called by collectInitializerArguments after the built-in collection, so an
		 * implementation sees, and may overwrite, the values derived from the existing
		 * configuration.
		 */
		public abstract void collectInitializerArguments(IConfiguration s_configuration, Map<String, Object> out_args);

		/**
		 * Returning false stops initializeFromExisting before the structure phase. The results are
		 * combined with a short-circuiting and, so delegates after the first false are not called
		 * at all. In initialize the result is ignored.
		 */
		public abstract boolean preInitialize(IConfiguration t_configuration, IConfiguration s_configuration, Map<String, Object> args, ConfigurationInitializer initializer);

		/**
		 * Runs last, after settings, products and device-file build exclusions have been applied.
		 */
		public abstract void postInitialize(IConfiguration t_configuration, IConfiguration s_configuration, Map<String, ?> args, ConfigurationInitializer initializer);

		/**
		 * Runs after the built-in tool-chain and tool creation. It runs before artifact name,
		 * builder, dependencies and resource infos are copied from the source configuration.
		 */
		public abstract void initializeConfiguration(IConfiguration t_configuration, IConfiguration s_configuration, Map<String, ?> args, ConfigurationInitializer initializer);

		/**
		 * Called by internalCopyBuildOptions after the built-in per-tool copy, so it is reached
		 * only when options are copied from an existing configuration.
		 */
		public abstract void copyBuildOptions(IConfiguration t_configuration, IConfiguration s_configuration, Map<String, ?> args, ConfigurationInitializer initializer);

		/**
		 * Called at the end of internalInitializeBuildOptions, after device defaults, new-project
		 * defaults or copied options, and the remaining options have been set, so values written
		 * here take precedence.
		 */
		public abstract void initializeBuildOptions(IConfiguration t_configuration, IConfiguration s_configuration, Map<String, ?> args, ConfigurationInitializer initializer);

		/**
		 * No-op base implementation. Subclasses override only the phases they need, and the
		 * default preInitialize returns true so initialization continues.
		 */
		public static abstract class Impl implements ConfigurationInitializer.IDelegate {
			@Override
			public void collectInitializerArguments(IConfiguration s_configuration, Map<String, Object> out_args) { /* Empty */
			}

			@Override
			public boolean preInitialize(IConfiguration t_configuration, IConfiguration s_configuration, Map<String, Object> args, ConfigurationInitializer carrier) { return true; } 

			@Override
			public void postInitialize(IConfiguration t_configuration, IConfiguration s_configuration, Map<String, ?> args, ConfigurationInitializer carrier) { /* Empty */ }

			@Override
			public void initializeConfiguration(IConfiguration t_configuration, IConfiguration s_configuration, Map<String, ?> args, ConfigurationInitializer carrier) { /* Empty */ }

			@Override
			public void copyBuildOptions(IConfiguration t_configuration, IConfiguration s_configuration, Map<String, ?> args, ConfigurationInitializer carrier) { /* Empty */ }

			@Override
			public void initializeBuildOptions(IConfiguration t_configuration, IConfiguration s_configuration, Map<String, ?> args, ConfigurationInitializer carrier) { /* Empty */ }
		}
	}

	/**
	 * Lets a caller of copyBuildOptions take over per-option translation between two tools. When
	 * one is supplied, its convert methods replace the built-in id, value and literal conversion
	 * for every option of that tool pair.
	 */
	public static abstract interface IOptionCopierDelegate {
		/**
		 * Returning true means the delegate copied everything itself, and doCopyBuildOptions ends
		 * without running the generic per-option copy.
		 */
		public abstract boolean copyBuildOptions(ITool t_tool, ITool s_tool, ConfigurationInitializer initializer);

		/**
		 * Returning null skips the source option entirely. Otherwise the result must be a
		 * superclass id that the target tool can resolve, or a warning is logged.
		 */
		public abstract String convertOptionId(String s_id, ITool t_tool);

		/**
		 * A null result skips the option. A list result is merged with the target option's current
		 * list when the target is list-valued.
		 */
		public abstract Object convertOptionValue(String s_id, Object value, ITool t_tool, ITool s_tool);

		/**
		 * Called only when both source and target options are enumerated (value type 1); the
		 * result is stored as the target option's value.
		 */
		public abstract String convertEnumeratedLiteral(String s_id, String literal, ITool t_tool);

		/**
		 * Identity implementation: copies nothing itself and keeps ids, values and literals
		 * unchanged. It also exposes the outer class's dot-token helpers to subclasses through the
		 * protected static methods below.
		 */
		public static abstract class Impl
				implements ConfigurationInitializer.IOptionCopierDelegate {
			@Override
			public boolean copyBuildOptions(ITool t_tool, ITool s_tool, ConfigurationInitializer carrier) { return false; }

			@Override
			public String convertOptionId(String s_id, ITool t_tool) { return s_id; }

			@Override
			public Object convertOptionValue(String s_id, Object value, ITool t_tool, ITool s_tool) { return value; }

			@Override
			public String convertEnumeratedLiteral(String s_id, String literal, ITool t_tool) { return literal; }

			protected static String extractOptionTag(String id) {
				return ConfigurationInitializer.extractOptionTag(id);
			}

			protected static String replaceOptionVersion(String id, Version version) {
				return ConfigurationInitializer.replaceOptionVersion(id, version);
			}

			protected static String stripNumericTags(String id) {
				return ConfigurationInitializer.stripNumericTags(id);
			}

			protected static List<String> splitString(String string) {
				return ConfigurationInitializer.splitString(string);
			}

			protected static String mergeTokens(List<String> tokens) {
				return ConfigurationInitializer.mergeTokens(tokens);
			}
		}
	}

	/**
	 * Builds this configuration from args alone: the source configuration passed to every phase is
	 * null, so nothing is copied and the pre-initialize result is ignored. Any exception is logged
	 * to the change operation rather than thrown, and the returned status is whatever that
	 * operation accumulated.
	 */
	public final IStatus initialize(Map<String, Object> args) {
		this.projectChangeOperation = ProjectChangeOperation.getInstance(this.project);
		IStatus status = Status.OK_STATUS;
		try {
			internalPreInitialize(args, null);
			internalInitializeConfiguration(args, null);
			internalInitializeBuildOptions(args, null, false);
			internalPostInitialize(args, null);
			// Reached only when all four phases completed without throwing; an exception skips the
			// dirty flag.
			this.configuration.setDirty(true);
		} catch (Exception x) {
			this.projectChangeOperation.logError(x, this.configuration);
		} finally {
			// The status is read before the operation is released, and the field goes back to null
			// so the per-run state does not outlive the call.
			status = this.projectChangeOperation.getStatus();
			this.projectChangeOperation.release();
			this.projectChangeOperation = null;
		}
		return status;
	}

	/**
	 * Rebuilds this configuration with existingConfiguration as the source for argument defaults
	 * and structure, and also for build options when copyBuildOptions is true. It runs the same
	 * four phases as initialize, but stops after pre-initialize when that returns false.
	 */
	public final IStatus initializeFromExisting(IConfiguration existingConfiguration, boolean copyBuildOptions, Map<String, Object> args) {
		// A tool chain named in args that differs from the existing configuration's tool chain is
		// accepted only when some current target tool has option migration rules for the source
		// tool chain. Otherwise nothing is touched, and OK is returned without opening a change
		// operation.
		if (ProjectInitializerCommand.getToolChain(args) != null && ProjectInitializerCommand.getToolChain(args) != ProjectCoreUtils.getToolChain(existingConfiguration)
				&& !canMigrateBuildOptions(existingConfiguration))
			return Status.OK_STATUS;
		this.projectChangeOperation = ProjectChangeOperation.getInstance(this.project);
		IStatus status = Status.OK_STATUS;
		try {
			// When pre-initialize refuses, for example because the device or codegen tool cannot
			// be found, the later phases are skipped and the logged error becomes the returned
			// status.
			boolean proceed = internalPreInitialize(args, existingConfiguration);
			if (proceed) {
				internalInitializeConfiguration(args, existingConfiguration);
				internalInitializeBuildOptions(args, existingConfiguration, copyBuildOptions);
				internalPostInitialize(args, existingConfiguration);
			}
			// Unlike initialize, the dirty flag is set even when pre-initialize stopped the run.
			this.configuration.setDirty(true);
		} catch (Exception x) {
			this.projectChangeOperation.logError(x, this.configuration);
		} finally {
			status = this.projectChangeOperation.getStatus();
			this.projectChangeOperation.release();
			this.projectChangeOperation = null;
		}
		return status;
	}

	/**
	 * Checks the tools this configuration has at call time, before it is rebuilt. A non-null rule
	 * set counts even when it holds no rules.
	 */
	private boolean canMigrateBuildOptions(IConfiguration existingConfiguration) {
		// If we find even one option migration rule for any tool, we will attempt migration

		CCStudioCoreTypes.ToolChain sourceToolChain = ProjectCoreUtils.getToolChain(existingConfiguration);
		for (ITool targetTool : this.configuration.getTools()) {
			// Rules are keyed by the superclass that defines the target tool's options, together
			// with the source configuration's tool chain.
			String targetToolId = ProjectCoreUtils.getOptionDefiningSuperClass(targetTool).getId();
			Set<ProjectCorePlugin.OptionMigrationRule> migrationRules = ProjectCorePlugin.getDefault().getOptionMigrationRules(targetToolId, sourceToolChain);
			if (migrationRules != null)
				return true;
		}
		return false;
	}

	/**
	 * Builds the full argument map for re-initializing from existingConfiguration, in this order:
	 * its output type, device, endianness, codegen version and output format; then every non-null
	 * override; then values derived by doCollectInitializerArguments; then delegate additions.
	 * Each step sees, and may replace, the values written before it.
	 */
	public final Map<String, Object> collectInitializerArguments(IConfiguration existingConfiguration, Map<String, Object> overrides) {
		Map<String, Object> args = ProjectInitializerCommand.createArguments(ProjectCoreUtils.getOutputType(existingConfiguration), ProjectCoreUtils.getDeviceFamily(existingConfiguration),
				ProjectCoreUtils.getDeviceVariant(existingConfiguration), ProjectCoreUtils.getDeviceId(existingConfiguration), ProjectCoreUtils.getDevicePartNumber(existingConfiguration),
				Boolean.valueOf(ProjectCoreUtils.isRealDevice(existingConfiguration)), ProjectCoreUtils.getEndianness(existingConfiguration), ProjectCoreUtils.getCodegenVersion(existingConfiguration),
				ProjectCoreUtils.getOutputFormat(existingConfiguration));
		// Overrides with null values are ignored, so a caller cannot clear a derived value by
		// passing null for it.
		for (Map.Entry<String, Object> e : overrides.entrySet())
			if (e.getValue() != null)
				args.put(e.getKey(), e.getValue());
		// Runs after the overrides so it can tell whether the caller asked for a different device,
		// and so it keeps caller-given linker command file and runtime library paths.
		doCollectInitializerArguments(existingConfiguration, args);
		for (IDelegate delegate : getConfigurationInitializerDelegates()) {
			delegate.collectInitializerArguments(existingConfiguration, args);
		}
		return args;
	}

	/**
	 * Fills in what the caller did not supply: device, core, SysConfig, custom post-build tools,
	 * linker command file, runtime library and the project flags. It prefers the existing
	 * configuration's values while the device stays the same, and the device's defaults after a
	 * device change.
	 */
	private void doCollectInitializerArguments(IConfiguration existingConfiguration, Map<String, Object> out_args) {
		ConfigurationSettings s_settings = ConfigurationSettings.getInstance(existingConfiguration);
		boolean ignoreDefaultDeviceSettings = ProjectSettings.INSTANCE.getIgnoreDefaultDeviceSettings(this.project);
		boolean ignoreDefaultCCSSettings = ProjectSettings.INSTANCE.getIgnoreDefaultCCSSettings(this.project);
		boolean hasDeviceChanged = false;
		Device device = ProjectInitializerCommand.getDevice(out_args);
		if (device == null) {
			ProjectInitializerCommand.setDevice(device = ProjectCoreUtils.getDevice(existingConfiguration), out_args);
		} else {
			// A device change is decided by id: the caller gave a device whose id differs from the
			// existing configuration's device id.
			hasDeviceChanged = !device.getId().equals(ProjectCoreUtils.getDeviceId(existingConfiguration));
		}
		SystemSetupReader.Cpu deviceCore = ProjectInitializerCommand.getDeviceCore(out_args);
		if (deviceCore == null) {
			ProjectInitializerCommand.setDeviceCore(deviceCore = ProjectCoreUtils.getDeviceCore(existingConfiguration), out_args);
		}
		// SysConfig is enabled in the new configuration only when the existing tool chain has
		// exactly one tool with that base id.
		ITool[] sysConfigTool = ProjectCoreUtils.getToolsByBaseId(existingConfiguration.getToolChain(), "com.ti.ccstudio.buildDefinitions.baseSysConfigTool");
		if (sysConfigTool != null && sysConfigTool.length == 1) {
			ProjectInitializerCommand.setEnableSysConfigTool(true, out_args);
		}
		ITool[] customPostBuildTools = ProjectCoreUtils.getToolsByBaseId(existingConfiguration.getToolChain(), "com.ti.ccstudio.buildDefinitions.baseCustomPostBuildTool");
		if (customPostBuildTools != null && customPostBuildTools.length > 0) {
			Set<IProjectTemplate.CustomToolData> customTools = new LinkedHashSet<IProjectTemplate.CustomToolData>();
			for (ITool t : customPostBuildTools) {
				// Only name and command are carried over. Flags, input and output files and the
				// applicable-configuration set stay null. A null set lets
				// doInitializeConfiguration add the tool to whichever configuration is being
				// built.
				customTools.add(new IProjectTemplate.CustomToolData(t.getName(), t.getToolCommand(), null, null, null));
			}
			ProjectInitializerCommand.setCustomPostBuildTools(customTools, out_args);
		}
		// Reinitializing stores empty paths instead of null, so the checks below are skipped.
		// Later steps then import no linker command file and add no runtime library, because both
		// skip empty paths.
		if (ProjectInitializerCommand.getReinitializeSettings(out_args)) {
			ProjectInitializerCommand.setLinkerCommandFile(Path.EMPTY, out_args);
			ProjectInitializerCommand.setRuntimeSupportLibrary(Path.EMPTY, out_args);
		} else {
			IPath linkerCommandFile = ProjectInitializerCommand.getLinkerCommandFile(out_args);
			if (linkerCommandFile == null) {
				// Resolution order for the linker command file: a caller-given path wins, then the
				// existing file if the device is unchanged, then the new device's default. If
				// device defaults are ignored it stays null and no file is imported.
				if (!hasDeviceChanged)
					ProjectInitializerCommand.setLinkerCommandFile(s_settings.getLinkerCommandFile(), out_args);
				else if (!ignoreDefaultDeviceSettings)
					ProjectInitializerCommand.setLinkerCommandFile(device.getDefaultLinkerCommandFile(ProjectAttributes.createFrom(out_args)), out_args);
			}
			IPath runtimeSupportLibrary = ProjectInitializerCommand.getRuntimeSupportLibrary(out_args);
			if (runtimeSupportLibrary == null) {
				if (!hasDeviceChanged)
					ProjectInitializerCommand.setRuntimeSupportLibrary(s_settings.getRuntimeSupportLibrary(), out_args);
				else if (!ignoreDefaultDeviceSettings) {
					// The automatic runtime-library check needs a tool version. The one in args is
					// used when present, otherwise the existing configuration's codegen version.
					Version toolVersion = ProjectInitializerCommand.getToolVersion(out_args);
					if (toolVersion == null)
						toolVersion = ProjectCoreUtils.getCodegenVersion(existingConfiguration);
					ProjectInitializerCommand.setRuntimeSupportLibrary(
							device.getDefaultRuntimeSupportLibrary(ProjectAttributes.createFrom(out_args), ProjectCoreUtils.supportsAutoRts(device.getISAFamily(), toolVersion)), out_args);
				}
			}
			// Slave-project names are copied only when settings are not being reinitialized.
			Set<String> createSlaveProjects = ProjectSettings.getCreateSlaveProjects(this.project);
			if (createSlaveProjects != null) {
				ProjectInitializerCommand.setCreateSlaveProjects(createSlaveProjects, out_args);
			}
		}
		// Both project-level ignore flags are stored in args, so later phases, which read only
		// args, follow them.
		if (ignoreDefaultDeviceSettings)
			ProjectInitializerCommand.setIgnoreDefaultDeviceSettings(true, out_args);
		if (ignoreDefaultCCSSettings)
			ProjectInitializerCommand.setIgnoreDefaultCCSSettings(true, out_args);
	}

	/**
	 * Copies options from s_tool to t_tool, then repeats the copy for each non-root resource info
	 * of the target configuration that has a source resource info at the same path. The repeat
	 * pairs the per-resource tools derived from these two tools, and runs only when both tools sit
	 * directly in a tool chain. Logging goes through projectChangeOperation, so this is meant to
	 * run during an entry point.
	 */
	public final void copyBuildOptions(ITool t_tool, ITool s_tool, Map<String, ?> args, IOptionCopierDelegate optionCopierDelegate) {
		doCopyBuildOptions(t_tool, s_tool, args, optionCopierDelegate);
		// Copy for configuration-specific tool-chain and child-most resource-specific tool instances
		if ((s_tool.getParent() instanceof IToolChain) && (t_tool.getParent() instanceof IToolChain)) {
			IConfiguration s_configuration = ((IToolChain) s_tool.getParent()).getParent();
			IConfiguration t_configuration = ((IToolChain) t_tool.getParent()).getParent();
			for (IResourceInfo t_resourceInfo : t_configuration.getResourceInfos()) {
				if (t_resourceInfo == t_configuration.getRootFolderInfo())
					continue;
				// The second argument asks for an exact path match, so a target folder or file
				// setting is paired only with a source setting for the very same path.
				IResourceInfo s_resourceInfo = s_configuration.getResourceInfo(t_resourceInfo.getPath(), true);
				if (s_resourceInfo == null)
					continue;
				doCopyBuildOptions(t_resourceInfo, s_resourceInfo, t_tool, s_tool, args, optionCopierDelegate);
			}
		}
	}

	/** @return <i>true</i> to continue, <i>false</i> to stop. */
	private boolean internalPreInitialize(Map<String, Object> args, IConfiguration s_configuration) { 
		// The collected arguments are merged back into the caller's map, so later phases and the
		// caller see them. For a fresh initialize, args are used as given.
		if (s_configuration != null)
			args.putAll(collectInitializerArguments(s_configuration, args));
		boolean success = true;
		// doPreInitialize runs before any delegate. Once one step fails, the remaining delegates
		// are skipped by short-circuit evaluation.
		success = success && doPreInitialize(args, s_configuration);
		for (IDelegate delegate : getConfigurationInitializerDelegates()) {
			success = success && delegate.preInitialize(this.configuration, s_configuration, args, this);
		}
		return success;
	}

	/** @return <i>true</i> to continue, <i>false</i> to stop. */
	private boolean doPreInitialize(Map<String, Object> args, IConfiguration s_configuration) {
		// Acts only when re-initializing from a source configuration. Both the device and a
		// matching installed codegen tool must resolve; otherwise an error is logged and false is
		// returned.
		if (s_configuration != null) {
			// resolve codegen tool version and update arguments
			ConfigurationSettings s_settings = ConfigurationSettings.getInstance(s_configuration);
			// - get device properties
			Device device = ProjectInitializerCommand.getDevice(args);
			if (device == null) {
				this.projectChangeOperation.logError(NLS.bind(ProjectCoreMessages.configurationInitializer_msg_deviceNotRecognized, s_settings.getDeviceId()), this.configuration);
				return false;
			}
			Version toolVersion = ProjectInitializerCommand.getToolVersion(args);
			// The tool is looked up by the device's ISA family and the requested version. On
			// success, args get the discovered tool's version, which every later phase reads.
			CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(device.getISAFamily(), toolVersion);
			if (tool == null) {
				this.projectChangeOperation.logError(
						NLS.bind(ProjectCoreMessages.configurationInitializer_msg_toolNotInstalled, device.getISAFamily().getBuildToolFamilyName(), ProjectCoreUtils.getCodegenVersion(s_configuration, false)),
						this.configuration);
				return false;
			}
			// - update arguments, if needed
			ProjectInitializerCommand.setToolVersion(tool.getVersion(), args);
		}
		return true;
	}

	/**
	 * Copies the source's remaining settings, then writes output type and products, post-processes
	 * device files and calls delegates. The output type is set after the copy so the value from
	 * args is the one that stays.
	 */
	private void internalPostInitialize(Map<String, ?> args, IConfiguration s_configuration) throws CoreException {
		OutputTypeReference outputType = ProjectInitializerCommand.getOutputType(args);
		ConfigurationSettings settings = ProjectCoreUtils.getConfigurationSettings(this.configuration);
		ConfigurationSettings s_settings = ((s_configuration != null) ? ProjectCoreUtils.getConfigurationSettings(s_configuration) : null);
		if (s_configuration != null)
			settings.copyRemainingSettingsFrom(s_configuration);
		settings.setOutputType(outputType);
		Set<ProductReference> products = new LinkedHashSet();
		Map<String, ProductReference> products_index = new LinkedHashMap();
		// Products: with the append flag and a source, the source's own products form the start
		// list. Products from args then replace entries with the same type id or add new ones.
		// Example: source A1,B plus args A2,C give A2,B,C; A keeps its first position because
		// LinkedHashMap keeps insertion order on replacement.
		if ((ProjectInitializerCommand.getAppendSettings(args)) && (s_settings != null)) {
			products.addAll(s_settings.getOwnProducts(true));
			for (ProductReference productRef : products) {
				products_index.put(productRef.typeId, productRef);
			}
		}
		// When args hold no products, the start list is used unchanged; it is empty unless
		// appending from a source.
		Set<ProductReference> products_ = ProjectInitializerCommand.getProducts(args);
		if (products_ != null) {
			for (ProductReference ref : products_) {
				products_index.put(ref.typeId, ref);
			}
			products.clear();
			products.addAll(products_index.values());
		}
		settings.setProducts(products);
		doPostInitialize(args, s_configuration);

		for (IDelegate delegate : getConfigurationInitializerDelegates()) {
			delegate.postInitialize(this.configuration, s_configuration, args, this);
		}
	}

	/**
	 * The linker command file pass runs before the source-file pass; both depend on
	 * newlyImportedDeviceFiles having been filled earlier in the same run.
	 */
	private void doPostInitialize(Map<String, ?> args, IConfiguration s_configuration) {
		postProcessDeviceLinkerCommandFiles(this.configuration, s_configuration, args);
		postProcessDeviceSourceFiles(this.configuration, s_configuration, args);
	}

	/**
	 * Rebuilds the configuration's structure. It removes every non-root resource info, creates the
	 * tool chain and tools, and runs delegates. It then copies from the source: artifact name and
	 * extension, a customized builder, project dependencies, changed command-line patterns, and
	 * folder and file infos with their custom build steps.
	 */
	private void internalInitializeConfiguration(Map<String, ?> args, IConfiguration s_configuration) throws Exception {
		// Using the target as its own source would read settings that the next loop erases;
		// Assert.isLegal throws IllegalArgumentException in that case.
		Assert.isLegal(s_configuration != this.configuration);
		// Per-folder and per-file settings are dropped so the new tool chain starts clean; the
		// source's ones are recreated further down.
		for (IResourceInfo resourceInfo : this.configuration.getResourceInfos()) {
			if (resourceInfo == this.configuration.getRootFolderInfo())
				continue;
			this.configuration.removeResourceInfo(resourceInfo.getPath());
		}
		doInitializeConfiguration(args, s_configuration);

		for (IDelegate delegate : getConfigurationInitializerDelegates()) {
			delegate.initializeConfiguration(this.configuration, s_configuration, args, this);
		}
		if (s_configuration != null) {
			// Done after doInitializeConfiguration so the source's artifact name and extension
			// override the defaults that method set. Option defaults computed later, such as map
			// and output file names, use the resulting name.
			this.configuration.setArtifactName(s_configuration.getArtifactName());
			this.configuration.setArtifactExtension(s_configuration.getArtifactExtension());
			// Builder settings are copied only when the source builder is not the extension
			// element itself, that is, when the project holds its own builder.
			if (!s_configuration.getBuilder().isExtensionElement())
				((Builder) this.configuration.getEditableBuilder()).copySettings((Builder) s_configuration.getBuilder(), true);
			Map<IProject, ConfigurationSettings.ConfigurationReference> dependencies = ProjectCoreUtils.getDependencies(s_configuration);
			if (!dependencies.isEmpty()) {
				ProjectCoreUtils.setDependencies(dependencies, this.configuration);
			}
			// A source tool's command-line pattern is copied only when two things hold: it differs
			// from its superclass's pattern, and exactly one target tool derives from the same
			// root superclass. Otherwise the target keeps its definition's pattern.
			for (ITool s_tool : s_configuration.getTools()) {
				ITool[] t_tools = this.configuration.getToolsBySuperClassId(ProjectCoreUtils.getRootSuperClass(s_tool).getId());
				if (t_tools == null || t_tools.length != 1)
					continue;
				ITool t_tool = t_tools[0];
				if (s_tool.getCommandLinePattern().equals(s_tool.getSuperClass().getCommandLinePattern()))
					continue;
				t_tool.setCommandLinePattern(s_tool.getCommandLinePattern());
			}
			// Folder infos are recreated empty here; their option values come later from
			// copyBuildOptions, and only when options are copied. File infos get only their
			// custom-build-step applicability and custom-build-step tools.
			for (IResourceInfo s_resourceInfo : s_configuration.getResourceInfos()) {
				if (s_resourceInfo == s_configuration.getRootFolderInfo())
					continue;
				if ((s_resourceInfo instanceof IFolderInfo)) {
					this.configuration.createFolderInfo(s_resourceInfo.getPath());
				} else if ((s_resourceInfo instanceof IFileInfo)) {
					IFileInfo s_fileInfo = (IFileInfo) s_resourceInfo;
					IFileInfo t_fileInfo = this.configuration.createFileInfo(s_resourceInfo.getPath());
					t_fileInfo.setRcbsApplicability(s_fileInfo.getRcbsApplicability());
					for (ITool s_fileInfoTool : s_fileInfo.getTools()) {
						if (!s_fileInfoTool.getCustomBuildStep())
							continue;
						ITool s_rcbsTool = s_fileInfoTool;
						// The custom-build-step tool reuses the source tool's id and name, and is
						// created with no superclass.
						ITool t_rcbsTool = t_fileInfo.createTool(null,
								s_rcbsTool.getId(), s_rcbsTool.getName(), false);
						t_rcbsTool.setCustomBuildStep(true);
						t_rcbsTool.setToolCommand(s_rcbsTool.getToolCommand());
						for (IInputType s_rcbsToolInputType : s_rcbsTool.getInputTypes()) {
							IInputType t_rcbsToolInputType = t_rcbsTool.createInputType(null,
									s_rcbsToolInputType.getId(),
									s_rcbsToolInputType.getName(), false);
							// Additional input paths are joined with ";" into one string, so paths
							// a.h and b.h become "a.h;b.h", and the kind is copied as well.
							for (IAdditionalInput s_rcbsToolInputTypeAdditionalInput : s_rcbsToolInputType.getAdditionalInputs()) {
								IAdditionalInput t_rcbsToolInputTypeAdditionalInput = t_rcbsToolInputType.createAdditionalInput(
										CDataUtil.arrayToString(s_rcbsToolInputTypeAdditionalInput.getPaths(), ";"));
								t_rcbsToolInputTypeAdditionalInput.setKind(s_rcbsToolInputTypeAdditionalInput.getKind());
							}
						}
						for (IOutputType s_rcbsToolOutputType : s_rcbsTool.getOutputTypes()) {
							IOutputType t_rcbsToolOutputType = t_rcbsTool.createOutputType(null,
									s_rcbsToolOutputType.getId(),
									s_rcbsToolOutputType.getName(), false);
							// Output names are joined with ";" in the same way.
							t_rcbsToolOutputType.setOutputNames(CDataUtil.arrayToString(s_rcbsToolOutputType.getOutputNames(), ";"));
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the tool chain and tools for the chosen device, codegen version and output type,
	 * writes device settings and imports the linker command file. It adds hex, objcopy, SysConfig,
	 * OptiShare and custom post-build tools as they apply. For new configurations or after a
	 * device change, it also imports device source files and sets pre- and post-build steps.
	 */
	private void doInitializeConfiguration(Map<String, ?> args, IConfiguration s_configuration) throws Exception {
		ProjectAttributes context = ProjectAttributes.createFrom(args);
		OutputTypeReference outputType = ProjectInitializerCommand.getOutputType(args);
		Device device = ProjectInitializerCommand.getDevice(args);
		SystemSetupReader.Cpu deviceCore = ProjectInitializerCommand.getDeviceCore(args);
		Version codegenToolVersion = context.toolVersion;
		CCStudioCoreTypes.Endianness endianness = context.endianness;
		CCStudioCoreTypes.OutputFormat outputFormat = context.outputFormat;
		IPath linkerCommandFile = ProjectInitializerCommand.getLinkerCommandFile(args);
		IPath runtimeSupportLibrary = ProjectInitializerCommand.getRuntimeSupportLibrary(args);
		ISAFamily isaFamily = device.getISAFamily();
		// Expects a matching codegen tool to be installed; for re-initialization doPreInitialize
		// has already checked this.
		CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, codegenToolVersion);
		CodegenToolType toolType = tool.getDefinition().getType();
		Version buildDefinitionVersion = tool.getDefinition().getVersion();
		// Cleared here so the post-processing at the end of this run sees only files imported by
		// this run.
		this.newlyImportedDeviceFiles.clear();
		/* Toolchain type tag. */
		String toolChainTypeTag = isaFamily.getId() + ProjectCoreUtils.composeVersionSuffix(buildDefinitionVersion);
		/* Toolchain tag. */
		String toolChainTag = null;
		/* Compiler tool tag. */
		String compilerToolTag = null;
		/* Linker tool tag. */
		String linkerToolTag = null;
		// Tag selection uses the suffix of the configuration's root superclass id: ".Default",
		// ".Debug" and ".debug" choose the debug tags, and ".Release" the release tags. When none
		// matches, the tags stay null and MessageFormat writes "null" into the ids built below.
		String configurationBaseId = ProjectCoreUtils.getRootSuperClass(this.configuration).getId();
		this.configuration.setArtifactName(this.configuration.getManagedProject().getDefaultArtifactName());
		// Executables and static libraries also get the tool type's default file extension. System
		// outputs keep the current extension and get only a tool-chain tag, with no compiler or
		// linker tag.
		if (outputType.isSubTypeOf(OutputType.EXECUTABLE)) {
			this.configuration.setArtifactExtension(toolType.getDefaultExecutableExtension());
			if ((configurationBaseId.endsWith(".Default")) || (configurationBaseId.endsWith(".Debug")) || (configurationBaseId.endsWith(".debug"))) {
				toolChainTag = "exe.DebugToolchain";
				compilerToolTag = "exe.compilerDebug";
				linkerToolTag = "exe.linkerDebug";
			} else if (configurationBaseId.endsWith(".Release")) {
				toolChainTag = "exe.ReleaseToolchain";
				compilerToolTag = "exe.compilerRelease";
				linkerToolTag = "exe.linkerRelease";
			}
		} else if (outputType.isSubTypeOf(OutputType.STATIC_LIBRARY)) {
			this.configuration.setArtifactExtension(toolType.getDefaultStaticLibraryExtension());
			if ((configurationBaseId.endsWith(".Default")) || (configurationBaseId.endsWith(".Debug")) || (configurationBaseId.endsWith(".debug"))) {
				toolChainTag = "libraryDebugToolchain";
				compilerToolTag = "library.compilerDebug";
				linkerToolTag = "library.librarianDebug";
			} else if (configurationBaseId.endsWith(".Release")) {
				toolChainTag = "library.ReleaseToolchain";
				compilerToolTag = "library.compilerRelease";
				linkerToolTag = "library.librarianRelease";
			}
		} else if (outputType.isSubTypeOf(OutputType.SYSTEM)) {
			if ((configurationBaseId.endsWith(".Default")) || (configurationBaseId.endsWith(".Debug")) || (configurationBaseId.endsWith(".debug"))) {
				toolChainTag = "exe.DebugToolchain";
			} else if (configurationBaseId.endsWith(".Release")) {
				toolChainTag = "exe.ReleaseToolchain";
			}
		}
		/* Toolchain id. */
		String toolChainId = MessageFormat.format("com.ti.ccstudio.buildDefinitions.{0}.{1}", new Object[] { toolChainTypeTag, toolChainTag });
		// The extension id is "com.ti.ccstudio.buildDefinitions." plus the family-and-version tag
		// plus the tool-chain tag; a debug executable, for instance, yields an id ending in
		// ".exe.DebugToolchain".
		IToolChain baseToolChain = ManagedBuildManager.getExtensionToolChain(toolChainId);
		// The new tool chain derives from the extension one and gets a generated child id; tools
		// are added to it below.
		IToolChain toolChain = this.configuration.createToolChain(baseToolChain,
				ProjectCoreUtils.generateChildId(baseToolChain), baseToolChain.getName(), false);
		// The build output directory is stored as a macro reference and resolved when a build
		// runs.
		this.configuration.getEditableBuilder().setBuildPath(ProjectCoreUtils.createMacroRef("BuildDirectory"));
		ConfigurationSettings settings = ConfigurationSettings.getInstance(this.configuration);
		settings.setDeviceId(device.getId());
		settings.setDeviceCore(deviceCore);
		settings.setEndianness(endianness);
		settings.setCodegenToolVersion(codegenToolVersion);
		settings.setOutputFormat(outputFormat);
		// Only fresh configurations, those with no source, are stamped with the current CCS MBS
		// version tag.
		if (s_configuration == null)
			settings.tagWithCurrentCCSMBSVersion();
		if (outputType.isSubTypeOf(OutputType.EXECUTABLE)) {
			// Executables only: the linker command file is imported into the project if needed and
			// stored as a project-relative path. When importDeviceFile yields null (no path given,
			// or the file not found), no linker command file is recorded.
			IFile linkerCommandFileResource = importDeviceLinkerCommandFile(linkerCommandFile, this.project, context, device, tool);
			if (linkerCommandFileResource != null) {
				settings.setLinkerCommandFile(linkerCommandFileResource.getProjectRelativePath());
			}
			settings.setRuntimeSupportLibrary(runtimeSupportLibrary);
		}
		Set<String> requiredVariables = ProjectInitializerCommand.getRequiredVariables(args);
		if (requiredVariables != null) {
			settings.setRequiredVariables(requiredVariables);
		}
		List<String> linkOrder = ProjectInitializerCommand.getLinkOrder(args);
		if (linkOrder != null) {
			settings.setLinkOrder(linkOrder);
		}
		if ((outputType.isSubTypeOf(OutputType.EXECUTABLE)) || (outputType.isSubTypeOf(OutputType.STATIC_LIBRARY))) {
			// Compiler, linker or librarian, and any companion tools, come from the tool type's
			// applicable tags. Each tag resolves to an extension tool id built the same way as the
			// tool-chain id.
			for (String toolTag : toolType.getApplicableToolTags(compilerToolTag, linkerToolTag)) {
				// Tool id
				String toolId = MessageFormat.format("com.ti.ccstudio.buildDefinitions.{0}.{1}", new Object[] { toolChainTypeTag, toolTag });
				ITool baseTool = ManagedBuildManager.getExtensionTool(toolId);
				toolChain.createTool(baseTool, ProjectCoreUtils.generateChildId(baseTool), baseTool.getName(), false);
			}
			if (outputType.isSubTypeOf(OutputType.EXECUTABLE)) {
				// Hex is skipped when the codegen tool lacks a hex utility. Either tool is also
				// skipped when no extension tool exists for the family tag.
				for (String toolTag : new String[] { "hex", "objcopy" }) {
					if ("hex".equals(toolTag) && (!tool.supportsHexUtility()))
						continue;
					String toolId = MessageFormat.format("com.ti.ccstudio.buildDefinitions.{0}.{1}", new Object[] { toolChainTypeTag, toolTag });
					ITool baseTool = ManagedBuildManager.getExtensionTool(toolId);
					if (baseTool != null) {
						ITool t_hexTool = toolChain.createTool(baseTool, ProjectCoreUtils.generateChildId(baseTool), baseTool.getName(), false);
						// A hex or objcopy tool is enabled only if the same kind was enabled in
						// the source configuration; in fresh configurations it stays as its
						// definition has it.
						if (s_configuration != null && ProjectCoreUtils.isToolEnabled(ProjectCoreUtils.getHexTool(s_configuration.getToolChain(), toolTag))) {
							ProjectCoreUtils.enableSecondaryTool(this.configuration, t_hexTool);
						}
					}
				}
			}
			// SysConfig is added when requested, for example when doCollectInitializerArguments
			// found exactly one SysConfig tool in the source.
			if (ProjectInitializerCommand.getEnableSysConfigTool(args) == Boolean.TRUE) {
				ITool baseTool = ManagedBuildManager.getExtensionTool("com.ti.ccstudio.buildDefinitions.sysConfig");
				toolChain.createTool(baseTool, ProjectCoreUtils.generateChildId(baseTool), baseTool.getName(), false);
			}
			// The target tool produces the final build artifact: the archiver for static
			// libraries, the linker otherwise.
			ITool targetTool = null;
			if (outputType.isSubTypeOf(OutputType.STATIC_LIBRARY))
				targetTool = ProjectCoreUtils.getArchiverTool(toolChain);
			else {
				targetTool = ProjectCoreUtils.getLinkerTool(toolChain);
			}
			toolChain.setTargetToolIds(targetTool.getId());
		} else if (outputType.isSubTypeOf(OutputType.SYSTEM)) {
			// A system output has SysConfig as its only target tool.
			ITool baseTool = ManagedBuildManager.getExtensionTool("com.ti.ccstudio.buildDefinitions.sysConfig");
			ITool sysConfigTool = toolChain.createTool(baseTool, ProjectCoreUtils.generateChildId(baseTool), baseTool.getName(), false);
			toolChain.setTargetToolIds(sysConfigTool.getId());

			// With the TI Clang tool chain, an OptiShare tool is added too; it is enabled only
			// when the source configuration had it enabled.
			if ((codegenToolVersion.toolChain == CCStudioCoreTypes.ToolChain.TICLANG)) {
				ITool baseTool1 = ManagedBuildManager.getExtensionTool("com.ti.ccstudio.buildDefinitions.optiShare");
				ITool optiShareTool = toolChain.createTool(baseTool1, ProjectCoreUtils.generateChildId(baseTool1), baseTool1.getName(), false);
				if (s_configuration != null && (ProjectCoreUtils.isToolEnabled(ProjectCoreUtils.getOptiShareTool(s_configuration.getToolChain())))) {
					ProjectCoreUtils.enableSecondaryTool(this.configuration, optiShareTool);
				}
			}
		}
		// Counter for naming unnamed custom tools, incremented only when used, so two unnamed
		// tools become "<base name> 1" and "<base name> 2".
		int nameDisambiguationCount = 1;
		for (IProjectTemplate.CustomToolData customToolData : ProjectInitializerCommand.getCustomPostBuildTools(args)) {
			// A tool limited to certain configurations is skipped unless this configuration's name
			// is in its set.
			if ((customToolData.applicableConfigurations != null) && (!customToolData.applicableConfigurations.contains(this.configuration.getName())))
				continue;
			ITool baseTool = ManagedBuildManager.getExtensionTool("com.ti.ccstudio.buildDefinitions.customPostBuildTool");
			ITool customTool = toolChain.createTool(baseTool, ProjectCoreUtils.generateChildId(baseTool), baseTool.getName(), false);
			String toolName = customToolData.name;
			if ((toolName == null) || (toolName.isEmpty()))
				toolName = baseTool.getName() + " " + nameDisambiguationCount++;
			((Tool) customTool).setName(toolName);
			// The command is stored quoted. Flags, input files and output files go to the options
			// tagged OTHER_FLAGS, INPUT_FILES and OUTPUT_FILES, and the tool is enabled.
			customTool.setToolCommand(ProjectCoreUtils.quote(customToolData.command));
			ProjectCoreUtils.setBuildOption(customTool, ProjectCoreUtils.getOptionByTag(customTool, "OTHER_FLAGS"), customToolData.flags);
			ProjectCoreUtils.setBuildOption(customTool, ProjectCoreUtils.getOptionByTag(customTool, "INPUT_FILES"), customToolData.inputFiles);
			ProjectCoreUtils.setBuildOption(customTool, ProjectCoreUtils.getOptionByTag(customTool, "OUTPUT_FILES"), customToolData.outputFiles);
			ProjectCoreUtils.enableSecondaryTool(this.configuration, customTool);
		}
		// Here a device change compares the source's device id with the id just stored by
		// settings.setDeviceId, and counts only when the source's device still resolves.
		boolean hasDeviceChanged = false;
		if (s_configuration != null) {

			String s_deviceId = ProjectCoreUtils.getDeviceId(s_configuration);
			Device s_device = ProjectCoreUtils.getDevice(s_configuration);
			if ((s_device != null) && (s_deviceId != null)) {
				if (!s_deviceId.equals(ProjectCoreUtils.getDeviceId(this.configuration)))
					hasDeviceChanged = true;
			}
		}
		// Parallel build is switched on only for fresh executable or library configurations;
		// re-initialized ones are left as they are here.
		if ((s_configuration == null)
				&& ((outputType.isSubTypeOf(OutputType.EXECUTABLE)) || (outputType.isSubTypeOf(OutputType.STATIC_LIBRARY))))
			this.configuration.getEditableBuilder().setParallelBuildOn(true);
		if ((s_configuration == null) || (hasDeviceChanged)) {
			// The identity test admits only the EXECUTABLE type itself, not its subtypes, unlike
			// the isSubTypeOf checks used elsewhere.
			if (outputType.getReference() == OutputType.EXECUTABLE) {
				for (ACPUProperties.FileToCopyDirective sourceFile : device.getFilesToCopyDirective(context)) {
					importDeviceSourceFile(sourceFile.path, this.project, context, device);
				}
			}
			// Each step is followed by ";", so steps a and b become "a;b;". An empty or missing
			// list leaves the existing pre-build step untouched; post-build steps below follow the
			// same rule.
			List<String> preBuildSteps = device.getPreBuildSteps(context);
			if ((preBuildSteps != null) && (!preBuildSteps.isEmpty())) {
				StringBuilder sb = new StringBuilder();
				for (String step : preBuildSteps)
					sb.append(step + ";");
				this.configuration.setPrebuildStep(sb.toString());
			}
			List<String> postBuildSteps = device.getPostBuildSteps(context);
			if ((postBuildSteps != null) && (!postBuildSteps.isEmpty())) {
				StringBuilder sb = new StringBuilder();
				for (String step : postBuildSteps)
					sb.append(step + ";");
				this.configuration.setPostbuildStep(sb.toString());
			}
		}
	}

	/**
	 * Order matters because each step overwrites option values. Device defaults come first, then
	 * new-project defaults or values copied from the source, then the output-format ABI and
	 * runtime library, and finally delegates, whose values win.
	 */
	private void internalInitializeBuildOptions(Map<String, ?> args, IConfiguration s_configuration, boolean copyBuildOptions) {
		doInitializeDeviceSpecifiedBuildOptions(args);
		// A source with the reinitialize flag is treated like a new project. Options are copied
		// only when the caller asked for it and settings are not being reinitialized. With a
		// source, no reinitialize flag and no copy request, only device defaults and the remaining
		// options are applied.
		if ((s_configuration == null) || (ProjectInitializerCommand.getReinitializeSettings(args))) {

			// New project or reinitialized settings, apply defaults
			doInitializeNewProjectBuildOptions(args);
		} else if (copyBuildOptions) {
			if (!ProjectInitializerCommand.getReinitializeSettings(args)) {

				// Copy build options from existing configuration
				internalCopyBuildOptions(args, s_configuration);
			}
		}
		doInitializeRemainingBuildOptions(args, s_configuration);
		for (IDelegate delegate : getConfigurationInitializerDelegates()) {
			delegate.initializeBuildOptions(this.configuration, s_configuration, args, this);
		}
	}

	/**
	 * Applies the device's default option lines to the compiler, linker, hex, objcopy and
	 * OptiShare tools. It is skipped for output types other than executable, static library and
	 * system, and when device defaults are to be ignored. A tool absent from the tool chain is
	 * passed as null, and processOptionSettingsLine ignores it.
	 */
	private void doInitializeDeviceSpecifiedBuildOptions(Map<String, ?> args) {
		OutputTypeReference outputType = ProjectInitializerCommand.getOutputType(args);
		if ((!outputType.isSubTypeOf(OutputType.EXECUTABLE)) && (!outputType.isSubTypeOf(OutputType.STATIC_LIBRARY)) && (!outputType.isSubTypeOf(OutputType.SYSTEM))) {
			return;
		}
		if (ProjectInitializerCommand.getIgnoreDefaultDeviceSettings(args)) {
			return;
		}
		Device device = ProjectInitializerCommand.getDevice(args);
		ITool compilerTool = ProjectCoreUtils.getCompilerTool(this.configuration.getToolChain());
		ITool linkerTool = ProjectCoreUtils.getLinkerTool(this.configuration.getToolChain());
		ITool hexTool = ProjectCoreUtils.getHexTool(this.configuration.getToolChain());
		ITool objcopyTool = ProjectCoreUtils.getObjcopyTool(this.configuration.getToolChain());
		ITool optiShareTool = ProjectCoreUtils.getOptiShareTool(this.configuration.getToolChain());

		processOptionSettingsLines(device.getDefaultCompilerBuildOptions(this.configuration), compilerTool);
		processOptionSettingsLines(device.getDefaultLinkerBuildOptions(this.configuration), linkerTool);
		processOptionSettingsLines(device.getDefaultHexBuildOptions(this.configuration), hexTool);
		processOptionSettingsLines(device.getDefaultObjcopyBuildOptions(this.configuration), objcopyTool);
		processOptionSettingsLines(device.getDefaultOptiShareBuildOptions(this.configuration), optiShareTool);
	}

	/**
	 * Sets the defaults a new project gets, per tool-chain kind (TI, TI Clang, GNU) and per debug
	 * or release configuration. It then sets output, map and link-info file names for linker,
	 * archiver and OptiShare, and the SysConfig context for system outputs.
	 */
	private void doInitializeNewProjectBuildOptions(Map<String, ?> args) {
		OutputTypeReference outputType = ProjectInitializerCommand.getOutputType(args);
		if ((!outputType.isSubTypeOf(OutputType.EXECUTABLE)) && (!outputType.isSubTypeOf(OutputType.STATIC_LIBRARY))  && (!outputType.isSubTypeOf(OutputType.SYSTEM)))
			return;
		Device device = ProjectInitializerCommand.getDevice(args);
		CCStudioCoreTypes.DeviceFamily deviceFamily = device.getISAFamily().toCommonType();
		CCStudioCoreTypes.ToolChain toolChain = ProjectCoreUtils.getToolChain(this.configuration);
		String configurationBaseId = ProjectCoreUtils.getRootSuperClass(this.configuration).getId();
		ITool[] compilerTools = ProjectCoreUtils.getCompilerTools(this.configuration.getToolChain());
		// Each compiler tool is handled inside its own try, so a BuildException on one is logged
		// against that tool and the rest still get their defaults.
		if (compilerTools != null) {
			for (ITool compilerTool : compilerTools) {
				try {
					if (toolChain == CCStudioCoreTypes.ToolChain.TI) {
						// Only ".Debug" is checked here, so configurations whose base id ends in
						// ".Default" or ".debug" get the debug tool-chain tags but not this
						// debugging-model value.
						if ((configurationBaseId.endsWith(".Debug"))) {
							ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getDebuggingModelOption(compilerTool), "*.SYMDEBUG__DWARF");
						}
						ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getDisplayErrorNumberOption(compilerTool), Boolean.TRUE);

						ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getDiagWarningOption(compilerTool), "225");
						ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getDiagnosticWrapOption(compilerTool), "*.off");

						// Include paths: existing entries keep their order, PROJECT_ROOT and the
						// codegen tool's include directory are appended, and the set drops
						// duplicates, so running this twice adds nothing new.
						if (!ProjectInitializerCommand.getIgnoreDefaultCCSSettings(args)) {
							IOption includePathOption = ProjectCoreUtils.getIncludePathOption(compilerTool);
							if (includePathOption != null) {
								Set<String> value = new LinkedHashSet((List) includePathOption.getValue());
								value.add(ProjectCoreUtils.createMacroRef("PROJECT_ROOT"));
								value.add(ProjectCoreUtils.createMacroRef("CG_TOOL_ROOT", "include"));
								ProjectCoreUtils.setBuildOption(compilerTool, includePathOption, value.toArray(new String[value.size()]));
							}
							// Power advice "all" is set only for the MSP430 and MSP432 device
							// families.
							if ((deviceFamily == CCStudioCoreTypes.DeviceFamily.MSP430) || (deviceFamily == CCStudioCoreTypes.DeviceFamily.MSP432)) {
								ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getPowerAdviceOption(compilerTool), "all");
							}
						}
						// When CCS defaults are ignored, release configurations get the OPT_LEVEL
						// literal ending in "_none".
						if ((ProjectInitializerCommand.getIgnoreDefaultCCSSettings(args)) && (configurationBaseId.endsWith(".Release"))) {
							ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getOptionByTag(compilerTool, "OPT_LEVEL"), "*._none");
						}
					} else if (toolChain == CCStudioCoreTypes.ToolChain.TICLANG) {
						// TI Clang sets debug info via GENERATE_DWARF_DEBUG; unless CCS defaults
						// are ignored, it also sets CG_TOOL_INCLUDE_PATH for includes, assembler
						// flags for ARM and MSP432, and OPT_LEVEL literals ending in "g" for debug
						// and "s" for release.
						if ((configurationBaseId.endsWith(".Debug"))) {
							ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getOptionByTag(compilerTool, "GENERATE_DWARF_DEBUG"), "*.G_LOWERCASE");
						}

						if (!ProjectInitializerCommand.getIgnoreDefaultCCSSettings(args)) {
							IOption includePathOption = ProjectCoreUtils.getIncludePathOption(compilerTool);
							if (includePathOption != null) {
								Set<String> value = new LinkedHashSet((List) includePathOption.getValue());
								value.add(ProjectCoreUtils.createMacroRef("PROJECT_ROOT"));
								value.add(ProjectCoreUtils.createMacroRef("CG_TOOL_INCLUDE_PATH"));
								ProjectCoreUtils.setBuildOption(compilerTool, includePathOption, value.toArray(new String[value.size()]));
							}
							if ((deviceFamily == CCStudioCoreTypes.DeviceFamily.ARM) || (deviceFamily == CCStudioCoreTypes.DeviceFamily.MSP432)) {
								ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getOptionByTag(compilerTool, "ASM_SPECIFIC_FLAGS"), "[asm: -xti-asm]");
							}
							if ((configurationBaseId.endsWith(".Debug"))) {
								ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getOptionByTag(compilerTool, "OPT_LEVEL"), "*.g");
							} else if (configurationBaseId.endsWith(".Release")) {
								ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getOptionByTag(compilerTool, "OPT_LEVEL"), "*.s");
							}
						}
						if ((ProjectInitializerCommand.getIgnoreDefaultCCSSettings(args)) && (configurationBaseId.endsWith(".Release"))) {
							ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getOptionByTag(compilerTool, "OPT_LEVEL"), "*._none");
						}
					} else if (toolChain == CCStudioCoreTypes.ToolChain.GNU) {
						// GNU debug configurations get debug info, strict DWARF and the DWARF
						// version literal ending in "3". The assembler flags set below apply to
						// every device family.
						if ((configurationBaseId.endsWith(".Debug"))) {
							ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getOptionByTag(compilerTool, "DEBUG"), Boolean.valueOf(true));
							ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getOptionByTag(compilerTool, "STRICT_DWARF"), Boolean.valueOf(true));
							ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getOptionByTag(compilerTool, "DWARF_VERSION"), "*.3");
						}

						if (!ProjectInitializerCommand.getIgnoreDefaultCCSSettings(args)) {
							IOption includePathOption = ProjectCoreUtils.getIncludePathOption(compilerTool);
							if (includePathOption != null) {
								Set<String> value = new LinkedHashSet((List) includePathOption.getValue());
								value.add(ProjectCoreUtils.createMacroRef("PROJECT_ROOT"));
								value.add(ProjectCoreUtils.createMacroRef("CG_TOOL_INCLUDE_PATH"));
								ProjectCoreUtils.setBuildOption(compilerTool, includePathOption, value.toArray(new String[value.size()]));
							}
							ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getOptionByTag(compilerTool, "ASM_SPECIFIC_FLAGS"), "[asm: -xassembler-with-cpp]");
							if ((configurationBaseId.endsWith(".Debug"))) {
								ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getOptionByTag(compilerTool, "OPT_LEVEL"), "*.OPT_FOR_DEBUG");
							} else if (configurationBaseId.endsWith(".Release")) {
								ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getOptionByTag(compilerTool, "OPT_LEVEL"), "*.OPT_FOR_SPACE");
							}
						}
						if ((ProjectInitializerCommand.getIgnoreDefaultCCSSettings(args)) && (configurationBaseId.endsWith(".Release"))) {
							ProjectCoreUtils.setBuildOption(compilerTool, ProjectCoreUtils.getOptionByTag(compilerTool, "OPT_LEVEL"), "*._none");
						}
					}
				} catch (BuildException bx) {
					this.projectChangeOperation.logError(bx, compilerTool);
				}
			}
		}

		ITool linkerTool = ProjectCoreUtils.getLinkerTool(this.configuration.getToolChain());
		if (linkerTool != null) {
			try {
				// The output file name is composed from the configuration and linker tool. Map
				// file and TI link-info names derive from the artifact name, so artifact "app"
				// gives "app.map" and "app_linkInfo.xml".
				ProjectCoreUtils.setBuildOption(linkerTool, ProjectCoreUtils.getOutputFileOption(linkerTool), OutputFileOptionValueHandler.composeOutputFileName(this.configuration, linkerTool));

				ProjectCoreUtils.setBuildOption(linkerTool, ProjectCoreUtils.getMapFileOption(linkerTool), this.configuration.getArtifactName() + ".map");
				if ((toolChain == CCStudioCoreTypes.ToolChain.TI) || (toolChain == CCStudioCoreTypes.ToolChain.TICLANG)) {
					ProjectCoreUtils.setBuildOption(linkerTool, ProjectCoreUtils.getXMLLinkInfoOption(linkerTool), this.configuration.getArtifactName() + "_linkInfo.xml");

					ProjectCoreUtils.setBuildOption(linkerTool, ProjectCoreUtils.getDisplayErrorNumberOption(linkerTool), Boolean.TRUE);

					ProjectCoreUtils.setBuildOption(linkerTool, ProjectCoreUtils.getDiagnosticWrapOption(linkerTool), "*.off");
					if (!ProjectInitializerCommand.getIgnoreDefaultCCSSettings(args)) {
						// Linker search paths: the TI tool chain appends the codegen tool's lib
						// and include directories, and TI Clang appends CG_TOOL_SEARCH_PATH.
						// Existing entries and their order are kept, and duplicates are dropped.
						IOption searchPathOption = ProjectCoreUtils.getSearchPathOption(linkerTool);
						if (searchPathOption != null) {
							Set<String> value = new LinkedHashSet((List) searchPathOption.getValue());
							if (toolChain == CCStudioCoreTypes.ToolChain.TI) {
								value.add(ProjectCoreUtils.createMacroRef("CG_TOOL_ROOT", "lib"));
								value.add(ProjectCoreUtils.createMacroRef("CG_TOOL_ROOT", "include"));
							} else if (toolChain == CCStudioCoreTypes.ToolChain.TICLANG) {
								value.add(ProjectCoreUtils.createMacroRef("CG_TOOL_SEARCH_PATH"));
							}
							ProjectCoreUtils.setBuildOption(linkerTool, searchPathOption, value.toArray(new String[value.size()]));
						}
					}
					// With CCS defaults ignored, re-reading of libraries (TI, TI Clang) or library
					// grouping (GNU) is turned off.
					if (ProjectInitializerCommand.getIgnoreDefaultCCSSettings(args)) {
						ProjectCoreUtils.setBuildOption(linkerTool, ProjectCoreUtils.getOptionByTag(linkerTool, "REREAD_LIBS"), Boolean.FALSE);
					}
				} else if (toolChain == CCStudioCoreTypes.ToolChain.GNU) {
					if (ProjectInitializerCommand.getIgnoreDefaultCCSSettings(args)) {
						ProjectCoreUtils.setBuildOption(linkerTool, ProjectCoreUtils.getOptionByTag(linkerTool, "GROUP_LIBS"), Boolean.FALSE);
					}
				}
			} catch (BuildException bx) {
				this.projectChangeOperation.logError(bx, linkerTool);
			}
		}
		ITool archiverTool = ProjectCoreUtils.getArchiverTool(this.configuration.getToolChain());
		if (archiverTool != null) {
			try {
				ProjectCoreUtils.setBuildOption(archiverTool, ProjectCoreUtils.getOutputFileOption(archiverTool), OutputFileOptionValueHandler.composeOutputFileName(this.configuration, archiverTool));
			} catch (BuildException bx) {
				this.projectChangeOperation.logError(bx, archiverTool);
			}
		}
		// The SysConfig context is set to "system" only for system outputs; for other outputs the
		// tool keeps its definition's context.
		ITool sysConfigTool = ProjectCoreUtils.getSysConfigTool(this.configuration.getToolChain());
		if (sysConfigTool != null) {
			try {
				if (outputType.isSubTypeOf(OutputType.SYSTEM)) {
					ProjectCoreUtils.setBuildOption(sysConfigTool, ProjectCoreUtils.getOptionByTag(sysConfigTool, "CONTEXT"), "system");
				}
			} catch (BuildException bx) {
				this.projectChangeOperation.logError(bx, sysConfigTool);
			}
		}
		ITool optiShareTool = ProjectCoreUtils.getOptiShareTool(this.configuration.getToolChain());
		if (optiShareTool != null) {
			try {
				// Every OptiShare file name derives from the artifact name, so "app" gives
				// app.out, app.map, app.cmd, app.info, app_optishare.out and
				// app_linkInfo_optishare.xml.
				ProjectCoreUtils.setBuildOption(optiShareTool, ProjectCoreUtils.getOutputFileOption(optiShareTool), this.configuration.getArtifactName() + ".out");
				ProjectCoreUtils.setBuildOption(optiShareTool, ProjectCoreUtils.getOptionByTag(optiShareTool, "MAP_FILE"), this.configuration.getArtifactName() + ".map");
				ProjectCoreUtils.setBuildOption(optiShareTool, ProjectCoreUtils.getOptionByTag(optiShareTool, "CMD_FILE"), this.configuration.getArtifactName() + ".cmd");
				ProjectCoreUtils.setBuildOption(optiShareTool, ProjectCoreUtils.getOptionByTag(optiShareTool, "INFO_TABLE"), this.configuration.getArtifactName() + ".info");
				ProjectCoreUtils.setBuildOption(optiShareTool, ProjectCoreUtils.getOptionByTag(optiShareTool, "OPTIMIZED_OUTPUT_FILE"), this.configuration.getArtifactName() +
							"_optishare.out");
				ProjectCoreUtils.setBuildOption(optiShareTool, ProjectCoreUtils.getOptionByTag(optiShareTool, "OPTIMIZED_LINK_INFO_FILE"), this.configuration.getArtifactName() +
							"_linkInfo_optishare.xml");
			} catch (BuildException bx) {
				this.projectChangeOperation.logError(bx, optiShareTool);
			}
		}

	}

	/**
	 * Sets the compiler ABI from the output format and adds the runtime support library to the
	 * linker, for executables and static libraries only. It runs after any copied options, so
	 * these values replace copied ones where they are written.
	 */
	private void doInitializeRemainingBuildOptions(Map<String, ?> args, IConfiguration s_configuration) {
		OutputTypeReference outputType = ProjectInitializerCommand.getOutputType(args);
		if ((!outputType.isSubTypeOf(OutputType.EXECUTABLE)) && (!outputType.isSubTypeOf(OutputType.STATIC_LIBRARY)))
			return;
		Device device = ProjectInitializerCommand.getDevice(args);
		Version codegenToolVersion = ProjectInitializerCommand.getToolVersion(args);
		CCStudioCoreTypes.OutputFormat outputFormat = ProjectInitializerCommand.getOutputFormat(args);
		IPath runtimeSupportLibrary = ProjectInitializerCommand.getRuntimeSupportLibrary(args);
		ISAFamily isaFamily = device.getISAFamily();
		CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, codegenToolVersion);
		ITool compilerTool = ProjectCoreUtils.getCompilerTool(this.configuration.getToolChain());
		if (compilerTool != null) {
			try {
				IOption abiOption = ProjectCoreUtils.getAbiOption(compilerTool);
				if (abiOption != null) {
					ToolDefinitionsGenerator.OptionMetadata abiOptionMetadata = ProjectCorePlugin.getDefault().getOptionMetadata(abiOption);
					// The ABI is written in three cases: the option has no metadata, it is not
					// deprecated, or the source configuration's output format is unsupported by
					// the target ISA family and tool version. A deprecated ABI option whose source
					// format is still supported keeps its copied value.
					if ((abiOptionMetadata == null) || (abiOptionMetadata.deprecate == null) || ((s_configuration != null) && (!ProjectCoreUtils.supportsOutputFormat(isaFamily, codegenToolVersion, ProjectCoreUtils.getOutputFormat(s_configuration))))) {
						// The output format maps to a literal name via the ISA family's supported
						// formats, then to an enumerated id; an unmatched name yields null and the
						// option is left unchanged.
						String literalId = abiOption.getEnumeratedId(isaFamily.getSupportedOutputFormats().get(outputFormat));
						if (literalId != null) {
							ProjectCoreUtils.setBuildOption(compilerTool, abiOption, literalId);
						}
					}
				}
			} catch (BuildException bx) {
				this.projectChangeOperation.logError(bx, compilerTool);
			}
		}

		ITool linkerTool = ProjectCoreUtils.getLinkerTool(this.configuration.getToolChain());
		if (linkerTool != null) {
			try {
				// A null or empty runtime library, as set when settings are reinitialized, adds
				// nothing. Otherwise the tool composes the library reference and it is added after
				// existing library entries, since prepend is false.
				if ((runtimeSupportLibrary != null) && (!runtimeSupportLibrary.isEmpty())) {
					boolean prepend = false;
					ProjectCoreUtils.setBuildOption(linkerTool, ProjectCoreUtils.getLibraryOption(linkerTool), tool.composeLibraryReference(runtimeSupportLibrary.toString()), prepend);
				}
			} catch (BuildException bx) {
				this.projectChangeOperation.logError(bx, linkerTool);
			}
		}
	}

	/**
	 * Pairs tools by base id between the source and target tool chains and copies options pair by
	 * pair with no copier delegate, so either migration rules or the generic copier handle them;
	 * delegates run afterwards.
	 */
	private void internalCopyBuildOptions(Map<String, ?> args, IConfiguration s_configuration) {
		IConfiguration t_configuration = this.configuration;
		IToolChain s_toolChain = s_configuration.getToolChain();
		IToolChain t_toolChain = t_configuration.getToolChain();
		for (String toolBaseId : ProjectCoreUtils.getSupportedToolBaseIds(t_toolChain)) {
			ITool[] s_tools = ProjectCoreUtils.getToolsByBaseId(s_toolChain, toolBaseId);
			ITool[] t_tools = ProjectCoreUtils.getToolsByBaseId(t_toolChain, toolBaseId);
			// Tools with the same base id pair by position, up to the shorter list, so two source
			// tools and one target tool copy only the first pair.
			if ((s_tools.length != 0) && (t_tools.length != 0))
				for (int i = 0; i < Math.min(s_tools.length, t_tools.length); i++)
					copyBuildOptions(t_tools[i], s_tools[i], args, null);
		}
		for (IDelegate delegate : getConfigurationInitializerDelegates()) {
			delegate.copyBuildOptions(this.configuration, s_configuration, args, this);
		}
	}

	/**
	 * Finds, among this resource's tools, those derived from the source parent tool. Each is
	 * copied to the target resource's tool with the same root superclass id. Folder infos use
	 * their filtered tool lists.
	 */
	private final void doCopyBuildOptions(IResourceInfo t_resourceInfo, IResourceInfo s_resourceInfo, ITool t_parentTool,
			ITool s_parentTool, Map<String, ?> args, IOptionCopierDelegate optionCopierDelegate) {
		ITool[] s_tools = s_resourceInfo.getTools();
		if ((s_resourceInfo instanceof IFolderInfo)) {
			s_tools = ((IFolderInfo) s_resourceInfo).getFilteredTools();
		}
		ITool[] t_tools = t_resourceInfo.getTools();
		if ((t_resourceInfo instanceof IFolderInfo)) {
			t_tools = ((IFolderInfo) t_resourceInfo).getFilteredTools();
		}
		for (ITool s_restool : s_tools) {
			ITool s_sc = s_restool.getSuperClass();
			boolean isToolRelevant = false;
			// Walks the superclass chain of each per-resource source tool. A tool counts only when
			// the parent tool appears in that chain, which leaves out tools of the resource that
			// derive from other tool-chain tools.
			while (s_sc != null) {
				if (s_sc == s_parentTool) {
					isToolRelevant = true;
					break;
				}
				s_sc = s_sc.getSuperClass();
			}
			if (isToolRelevant) {
				String parentTool_baseId = ProjectCoreUtils.getRootSuperClass(s_parentTool).getId();
				// Only the first target tool with that base id is used; without one, the source
				// tool is skipped silently.
				ITool t_restool = ProjectCoreUtils.getFirstToolBySuperClassId(t_tools, parentTool_baseId);
				if (t_restool != null)
					doCopyBuildOptions(t_restool, s_restool, args, optionCopierDelegate);
			}
		}
	}

	/**
	 * Copies one tool's options by trying, in turn, rule-based migration, the caller's copier
	 * delegate and the generic per-option copy; the first that takes effect ends the method. For
	 * the duration, the source tool's device default values sit in defaultBuildOptionSettings so
	 * the generic copy can drop them.
	 */
	private void doCopyBuildOptions(ITool t_tool, ITool s_tool, Map<String, ?> args, IOptionCopierDelegate optionCopierDelegate) {
		IConfiguration s_configuration = ProjectCoreUtils.getConfiguration(s_tool);
		this.defaultBuildOptionSettings.clear();
		this.defaultBuildOptionSettings.putAll(getDefaultBuildSettings(s_tool));
		// For the linker, a changed runtime library registers the old library's reference as a
		// default of the library option. The generic copy then drops it, and
		// doInitializeRemainingBuildOptions later adds the new one. This replaces any device
		// defaults recorded for that option.
		boolean isLinker = "com.ti.ccstudio.buildDefinitions.baseLinkerTool".equals(ProjectCoreUtils.getRootSuperClass(s_tool).getId());
		if (isLinker) {
			IPath newRtsLibrary = ProjectInitializerCommand.getRuntimeSupportLibrary(args);
			IPath oldRtsLibrary = ProjectCoreUtils.getRuntimeSupportLibrary(s_configuration);
			boolean hasRtsLibraryChanged = !oldRtsLibrary.equals(newRtsLibrary);
			if (hasRtsLibraryChanged) {
				Device device = ProjectInitializerCommand.getDevice(args);
				Version codegenToolVersion = ProjectInitializerCommand.getToolVersion(args);
				ISAFamily isaFamily = device.getISAFamily();
				CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, codegenToolVersion);
				String defaultRTSLibrary = tool.composeLibraryReference(oldRtsLibrary.toString());
				this.defaultBuildOptionSettings.put(ProjectCoreUtils.getLibraryOption(s_tool),
						new HashSet(Arrays.asList(new String[] { defaultRTSLibrary })));
			}
		}
		try {
			// Whenever migrateBuildOptions returns, it returns true, so any non-null rule set for
			// this tool pair means the copier delegate and the generic copy do not run.
			String targetToolId = ProjectCoreUtils.getOptionDefiningSuperClass(t_tool).getId();
			CCStudioCoreTypes.ToolChain sourceToolChain = ProjectCoreUtils.getToolChain(ProjectCoreUtils.getConfiguration(s_tool));
			Set<ProjectCorePlugin.OptionMigrationRule> migrationRules = ProjectCorePlugin.getDefault().getOptionMigrationRules(targetToolId, sourceToolChain);
			if ((migrationRules != null)
					&& (migrateBuildOptions(t_tool, s_tool, args, migrationRules))) // Migrated
				return;
			// Attempt to copy using specialized copier routines
			if ((optionCopierDelegate != null) && (optionCopierDelegate.copyBuildOptions(t_tool, s_tool, this))) // Copied
				return;
			try {
				// Run copier over all build options of the tool
				for (IOption s_option : s_tool.getOptions()) {
					// Resolve base option
					if (s_option.getOptionHolder() != s_tool)
						continue;
					// Options reaching here are held by the source tool itself, since inherited
					// ones were skipped just above. The converters receive the root superclass id
					// with trailing numeric parts removed.
					IOption s_baseOption = ProjectCoreUtils.getRootSuperClass(s_option);
					String s_optionId = stripNumericTags(s_baseOption.getId());
					// Resolve option in target tool to copy data to
					String t_id = convertOptionId(s_option, s_optionId, t_tool, s_tool, optionCopierDelegate);
					// A null id is how converters mark options with no counterpart, such as linker
					// command file options.
					if (t_id == null) {
						// Option does not migrate
						continue;
					}
					IOption t_option = t_tool.getOptionBySuperClassId(t_id);
					if (t_option == null) {
						this.projectChangeOperation.logWarning(NLS.bind(ProjectCoreMessages.configurationInitializer_msg_unresolvedTargetToolOption, t_id), t_tool);
					} else {
						// Conversion may return null to leave the target option at its current
						// value, for example when the source value equals the device default or a
						// deprecated option was migrated.
						Object originalValue = s_option.getValue();
						try {
							Object copiedValue = convertOptionValue(t_option, s_option, s_optionId, originalValue, t_tool, s_tool, optionCopierDelegate);
							if (copiedValue == null) {
								continue;
							}
							// List values (basic type 3) merge rather than replace: the union of
							// the target's current list and the copied list, ordered by the source
							// list first. Example: target [A,B] with copied and original [C,A]
							// gives union A,B,C; C and A are then moved in source order, and B is
							// added last, giving [C,A,B].
							if ((t_option.getBasicValueType() == 3) && ((copiedValue instanceof List))) {
								Set<String> newValue = new LinkedHashSet();
								newValue.addAll((List) t_option.getValue());
								newValue.addAll((List) copiedValue);
								if ((originalValue instanceof List)) {
									Set<String> reorderedNewValue = new LinkedHashSet();
									for (String s : (List<String>) originalValue) {
										if (newValue.contains(s)) {
											reorderedNewValue.add(s);
											newValue.remove(s);
										}
									}
									reorderedNewValue.addAll(newValue);
									newValue = reorderedNewValue;
								}
								copiedValue = new LinkedList(newValue);
							}
							// Literal ids are rewritten to the target's form by
							// convertEnumeratedLiteral only when both options are enumerated.
							if ((t_option.getValueType() == 1) && (s_option.getValueType() == 1)) {
								copiedValue = convertEnumeratedLiteral(t_option, s_option, s_optionId, (String) copiedValue, t_tool, s_tool, optionCopierDelegate);
							}
							ProjectCoreUtils.setBuildOption(t_tool, t_option, copiedValue);
						} catch (BuildException be) {
							this.projectChangeOperation.logError(be, t_tool);
						}
					}
				}
				// A hardware-multiply setting held by the source tool is applied to both the
				// target compiler and the target linker, whichever tool it came from. The
				// exception is a value equal to a device default, whose early return also ends the
				// method.
				IOption s_optUseHwMpy = ProjectCoreUtils.getOptionByTag(s_tool, "USE_HW_MPY");
				if ((s_optUseHwMpy != null) && (s_optUseHwMpy.getOptionHolder() == s_tool)) {
					Object value = s_optUseHwMpy.getValue();
					Set<String> defaultValues = this.defaultBuildOptionSettings.get(s_optUseHwMpy);
					if ((defaultValues != null) && (defaultValues.contains(ProjectCoreUtils.unquote(value.toString())))) {
						return;
					}
					// The target receives the enumerated name rather than the source's literal id.
					value = s_optUseHwMpy.getEnumName(value.toString());
					ITool t_compilerTool = ProjectCoreUtils.getCompilerTool(this.configuration.getToolChain());
					if (t_compilerTool != null) {
						IOption t_optUseHwMpy = ProjectCoreUtils.getOptionByTag(t_compilerTool, "USE_HW_MPY");
						if (t_optUseHwMpy != null) {
							ProjectCoreUtils.setBuildOption(t_compilerTool, t_optUseHwMpy, value);
						}
					}
					ITool t_linkerTool = ProjectCoreUtils.getLinkerTool(this.configuration.getToolChain());
					if (t_linkerTool != null) {
						IOption t_optUseHwMpy = ProjectCoreUtils.getOptionByTag(t_linkerTool, "USE_HW_MPY");
						if (t_optUseHwMpy != null) {
							ProjectCoreUtils.setBuildOption(t_linkerTool, t_optUseHwMpy, value);
						}
					}
				}
				// Leaves through finally, which clears defaultBuildOptionSettings. An exception
				// outside the per-option BuildException handler is logged against the target tool
				// and also reaches finally.
				return;
			} catch (Exception x) {
				this.projectChangeOperation.logError(x, t_tool);
			}
		} finally {
			this.defaultBuildOptionSettings.clear();
		}
	}

	/**
	 * Dispatches to the copier delegate when one was given, otherwise to the built-in conversion;
	 * the two convert methods below follow the same rule.
	 */
	private String convertOptionId(IOption s_option, String s_optionId, ITool t_tool, ITool s_tool,
			IOptionCopierDelegate optionCopierDelegate) {
		if (optionCopierDelegate != null)
			return optionCopierDelegate.convertOptionId(s_optionId, t_tool);
		return doConvertOptionId(s_option, s_optionId, t_tool, s_tool);
	}

	private Object convertOptionValue(IOption t_option, IOption s_option, String s_optionId, Object value, ITool t_tool,
			ITool s_tool, IOptionCopierDelegate optionCopierDelegate) throws BuildException {
		if (optionCopierDelegate != null)
			return optionCopierDelegate.convertOptionValue(s_optionId, value, t_tool, s_tool);
		return doConvertOptionValue(t_option, s_option, s_optionId, value, t_tool, s_tool);
	}

	private String convertEnumeratedLiteral(IOption t_option, IOption s_option, String s_optionId, String literal,
			ITool t_tool, ITool s_tool, IOptionCopierDelegate optionCopierDelegate) {
		if (optionCopierDelegate != null)
			return optionCopierDelegate.convertEnumeratedLiteral(s_optionId, literal, t_tool);
		return doConvertEnumeratedLiteral(t_option, s_option, s_optionId, literal, t_tool, s_tool);
	}

	/**
	 * Rewrites a source option id for the target; only compiler, linker, archiver and hex tools
	 * are versioned. Token 4 becomes the target's family id plus its build-definition version
	 * suffix, so an id from an older definition resolves in the new tool. Ids must still have at
	 * least seven tokens after the category step.
	 */
	private String doConvertOptionId(IOption s_option, String s_optionId, ITool t_tool, ITool s_tool) {
		if (!supportsVersioning(s_tool))
			return s_optionId;
		// Update / transform option ID
		ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(this.configuration);
		Version t_codegenVersion = ProjectCoreUtils.getCodegenVersion(this.configuration, false);
		Version t_buildDefinitionVersion = CodegenToolDiscoveryManager.INSTANCE.getBuildDefinitionVersion(isaFamily, t_codegenVersion);
		// splitString keeps the dotted version together in token 4, so "p.q.r.s.FAM_1.2.opt.TAG"
		// splits into p,q,r,s,FAM_1.2,opt,TAG before token 4 is replaced.
		List<String> tokens = splitString(s_optionId);
		tokens.set(4, isaFamily.getId() + ProjectCoreUtils.composeVersionSuffix(t_buildDefinitionVersion));
		// Remove category
		if ("cat".equals(tokens.get(5))) {
			tokens.remove(5);
			tokens.remove(6);
		}
		// Options whose tag token is linkerCommandFiles get null and are not copied.
		if (tokens.get(6).equals("linkerCommandFiles"))
			return null;
		String t_optionId = mergeTokens(tokens);
		IOption t_option = t_tool.getOptionBySuperClassId(t_optionId);
		// USE_HW_MPY and DIAG_WRAP options that do not exist in the target tool return null, so no
		// unresolved-option warning is logged; USE_HW_MPY is carried over separately after the
		// option loop.
		if (t_option == null) {
			if (tokens.get(6).equals("USE_HW_MPY"))
				return null;
			if (tokens.get(6).equals("DIAG_WRAP"))
				return null;
		}
		return t_optionId;
	}

	/**
	 * Converts a source value for the target. It strips device default values, and migrates
	 * deprecated target options and deprecated enumerated values through their replacement flags.
	 * It also converts between boolean and enumerated options. A null result means the caller
	 * writes nothing for this option.
	 */
	private Object doConvertOptionValue(IOption t_option, IOption s_option, String s_optionId, Object value,
			ITool t_tool, ITool s_tool) throws BuildException {
		// Device defaults: list entries equal to a default after unquoting are removed, so
		// defaults {X} and ["X","Y"] give ["Y"]; a scalar equal to a default returns null.
		Set<String> defaultValues = this.defaultBuildOptionSettings.get(s_option);
		if (defaultValues != null) {
			if ((value instanceof List)) {
				List<String> oldValue = (List) value;
				List<String> newValue = new LinkedList();
				for (String entry : oldValue) {
					if (!defaultValues.contains(ProjectCoreUtils.unquote(entry)))
						newValue.add(entry);
				}
				value = newValue;
			} else if (defaultValues.contains(ProjectCoreUtils.unquote(value.toString()))) {
				return null;
			}
		}
		ToolDefinitionsGenerator.OptionMetadata optionMetadata = ProjectCorePlugin.getDefault().getOptionMetadata(t_option);
		// A target option marked deprecated with a replacement chain is not set itself. The chain
		// is parsed against the target tool, each recognized flag is set on its own option, and a
		// note lists the flags used.
		if ((optionMetadata != null) && (optionMetadata.deprecate != null) && (optionMetadata.chain != null)) {
			ToolArgumentParser tap = new ToolArgumentParser(optionMetadata.chain, t_tool);
			StringBuilder sb_migratedTo = new StringBuilder();
			for (ToolArgumentParser.Arg arg : tap.parseAll()) {
				IOption mappedOption = arg.getOption();
				if (mappedOption != null) {
					ProjectCoreUtils.setBuildOption(t_tool, mappedOption, arg.getValue());
					sb_migratedTo.append(arg.getRawFlagString() + " ");
				}
			}
			this.projectChangeOperation.logNote(NLS.bind(ProjectCoreMessages.configurationInitializer_msg_deprecatedOptionMigrated, s_option.getCommand(), sb_migratedTo.toString().trim()), t_tool);
			return null; //We must skip over deprecated options or we will get confused
		}
		// Between two enumerated options, the value passes through unless the target's metadata
		// marks that literal deprecated with a mapping, which is then applied like the option
		// chain above.
		if ((s_option.getValueType() == 1) && (t_option.getValueType() == 1)) {
			ToolDefinitionsGenerator.EnumeratedOptionValueMetadata valueMetadata = ProjectCorePlugin.getDefault().getEnumeratedOptionValueMetadata(t_option, (String) value);
			if ((valueMetadata != null) && (valueMetadata.deprecate != null)
					&& (valueMetadata.getDeprecationDetails().mapsTo != null)) {
				ToolArgumentParser tap = new ToolArgumentParser(valueMetadata.getDeprecationDetails().mapsTo, t_tool);
				StringBuilder sb_migratedTo = new StringBuilder();
				for (ToolArgumentParser.Arg arg : tap.parseAll()) {
					IOption mappedOption = arg.getOption();
					if (mappedOption != null) {
						ProjectCoreUtils.setBuildOption(t_tool, mappedOption, arg.getValue());
						sb_migratedTo.append(arg.getRawFlagString() + " ");
					}
				}
				this.projectChangeOperation.logNote(NLS.bind(ProjectCoreMessages.configurationInitializer_msg_deprecatedOptionMigrated, s_option.getEnumCommand(s_option.getStringValue()), sb_migratedTo.toString().trim()), t_tool);
				return null; //We must skip over deprecated options or we will get confused
			}
			return value;
		}
		if ((s_option.getValueType() == 0) && (t_option.getValueType() == 1)) { //Boolean to Enum
			if (s_option.getBooleanValue()) {
				// A true boolean maps to the first enumerated literal id ending with the tag
				// derived from the source option's command. If there is no tag, or no literal
				// matches, the boolean is returned unchanged.
				String onTag = ProjectCoreUtils.getOptionTag(s_option.getCommand(), t_tool);
				if (onTag == null)
					return value; //No change because we can't get defaultValue
				String[] applicableValues;
				int length = (applicableValues = t_option.getApplicableValues()).length;
				for (int i = 0; i < length; i++) {
					String literalName = applicableValues[i];
					String literalId = t_option.getEnumeratedId(literalName);
					if ((literalId != null) && (literalId.endsWith(onTag))) {
						value = literalId;
						break;
					}
				}
				return value;
			}
			// A false boolean yields null, leaving the target enumerated option at its current
			// value.
			value = null; //cancel out the default
		} else if ((s_option.getValueType() == 1) && (t_option.getValueType() == 0)) { //Enum to Boolean
			// Enumerated to boolean: true when the source literal ends with the tag derived from
			// the target's command, else null so the target boolean stays as it is.
			String onTag = ProjectCoreUtils.getOptionTag(t_option.getCommand(), s_tool);
			if ((onTag != null) && s_option.getStringValue().endsWith(onTag)) { //Not clean but predicate that source tool flags start with same tag as target tool option flags
				value = Boolean.TRUE;
			} else {
				value = null; //cancel out the default
			}
		}
		return value;
	}

	/**
	 * Rewrites an enumerated literal id for the target tool. It sets the family-and-version token,
	 * handles category and ".mutex.none." forms, and normalizes the token count. It then applies
	 * one ABI literal fallback. Non-versioned tools keep the literal.
	 */
	private String doConvertEnumeratedLiteral(IOption t_option, IOption s_option, String s_optionId, String literal, ITool t_tool, ITool s_tool) {
		if (!supportsVersioning(s_tool))
			return literal;
		// Update / transform enumerated literal
		ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(this.configuration);
		Version t_codegenVersion = ProjectCoreUtils.getCodegenVersion(this.configuration, false);
		Version t_buildDefinitionVersion = CodegenToolDiscoveryManager.INSTANCE.getBuildDefinitionVersion(isaFamily, t_codegenVersion);
		List<String> tokens = splitString(literal);
		tokens.set(4, isaFamily.getId() + ProjectCoreUtils.composeVersionSuffix(t_buildDefinitionVersion));
		// Remove category
		if ("cat".equals(tokens.get(5))) {
			tokens.remove(5);
			tokens.remove(6);
		}
		// A ".mutex.none." literal gets the option's own tag at index 6 and "_none" at index 7,
		// and the next two tokens are removed.
		if (literal.contains(".mutex.none.")) {
			tokens.set(6, extractOptionTag(s_optionId));
			tokens.set(7, "_none");
			tokens.remove(8);
			tokens.remove(8);
		}
		// A seven-token literal gets the option tag inserted at index 6, so p,q,r,s,FAM,opt,LIT
		// becomes p,q,r,s,FAM,opt,TAG,LIT. A nine-token literal loses index 6. Both end with eight
		// tokens.
		if (tokens.size() == 7) {
			tokens.add(6, extractOptionTag(s_optionId));
		}
		if (tokens.size() == 9) {
			tokens.remove(6);
		}
		String newLiteral = mergeTokens(tokens);
		try {
			// If the target has no command for the rewritten literal and it ends in "tiabi",
			// "ti_arm9_abi" is tried; a BuildException from the lookup leaves the rewritten
			// literal as the result.
			if ((t_option.getEnumCommand(newLiteral).isEmpty()) && ("tiabi".equals(tokens.get(tokens.size() - 1)))) {
				tokens.set(tokens.size() - 1, "ti_arm9_abi");
				newLiteral = mergeTokens(tokens);
			}
			return newLiteral;
		} catch (BuildException e) {}
		return newLiteral;
	}

	/**
	 * Applies option migration rules from s_tool to t_tool. Explicit settings are the source
	 * tool's own options, and defaults come from running the source tool so it prints its
	 * canonical flags. Each rule matches against these and sets target options through a
	 * BuildOptionMigrationDelegate, which tracks shadowed and no-op rules. Each applied rule is
	 * logged, then fixed carry-overs run and unmigrated settings are reported. Whenever it
	 * returns, it returns true.
	 */
	private boolean migrateBuildOptions(ITool t_tool, ITool s_tool, Map<String, ?> args, Set<ProjectCorePlugin.OptionMigrationRule> migrationRules) {
		String task = NLS.bind(ProjectCoreMessages.configurationInitializer_task_migratingTool,
				new String[] { s_tool.getName(), s_tool.getId() });

		// The task spans the whole migration; endTask in finally closes it even after an
		// exception.
		this.projectChangeOperation.beginTask(task, t_tool);
		try {
			Set<IOption> initialSourceToolSettings = new LinkedHashSet();
			Set<IOption> migratedSourceToolSettings = new LinkedHashSet();

			Map<IOption, List<ToolArgumentParser.Arg>> initialSourceToolDefaults_recognized = new LinkedHashMap();
			Map<ToolArgumentParser.Arg, ToolArgumentParser.Arg> initialSourceToolDefaults_all = new LinkedHashMap();
			Set<ToolArgumentParser.Arg> migratedSourceToolDefaults = new LinkedHashSet();
			Map<ProjectCorePlugin.OptionMigrationRule, String> invalidMigrationRules = new LinkedHashMap();
			BuildOptionMigrationDelegate delegate = new BuildOptionMigrationDelegate(t_tool);

			// For file-scoped source tools (per-file settings), rules apply only when they match
			// at least one explicit setting, and unmigrated defaults are not reported.
			boolean isSourceToolFileScoped = s_tool.getParent() instanceof IResourceConfiguration;
			for (IOption s_option : s_tool.getOptions()) {
				if (s_option.getOptionHolder() == s_tool)
					initialSourceToolSettings.add(s_option);
			}
			// Canonicalized flags that do not come from an explicit setting count as defaults.
			// Each arg is stored as its own map value, so an equal arg parsed from a rule can be
			// swapped for the canonical one carrying the tool's actual value. Recognized ones are
			// also grouped by option, as list options may yield several args.
			for (ToolArgumentParser.Arg s_arg : getCanonicalizedToolSettings(s_tool)) {
				IOption s_option = s_arg.getOption();
				if (s_option != null && (initialSourceToolSettings.contains(s_option)))
					continue;
				initialSourceToolDefaults_all.put(s_arg, s_arg);
				if (s_option != null) {
					List<ToolArgumentParser.Arg> s_args = (List) initialSourceToolDefaults_recognized.get(s_option);
					if (s_args == null)
						// there may be multiple args to handle an array option
						initialSourceToolDefaults_recognized.put(s_option, s_args = new LinkedList());
					s_args.add(s_arg);
				}
			}
			for (ProjectCorePlugin.OptionMigrationRule migrationRule : migrationRules) {
				boolean migrationRuleMatching = true;
				boolean migrationRuleHandled = false;
				boolean migrationRuleFailed = false;
				boolean anySourceToolSettingsMatch = false;
				Set<ToolArgumentParser.Arg> ruleConditions = new LinkedHashSet();
				Map<String, IOption> ruleGoals = new LinkedHashMap();
				// Resets the per-rule list of migrated options that this rule's message uses
				// later.
				delegate.setCurrentRule(migrationRule);
				// A source command that is exactly "*" matches unconditionally and has no
				// conditions.
				if ((migrationRule.sourceCommand.size() != 1) || (!"*".equals(migrationRule.sourceCommand.get(0)))) {
					for (ToolArgumentParser.Arg s_arg : new ToolArgumentParser(migrationRule.sourceCommand, s_tool).parseAll()) {
						IOption s_option = s_arg.getOption();
						// An unrecognized flag that the tool did not print makes the rule invalid.
						// The exception is the known endian flags, which only make the rule not
						// match.
						if ((s_option == null) && (!initialSourceToolDefaults_all.containsKey(s_arg))) {
							if (KNOWN_CANONICALIZED_TOOL_FLAGS.contains(s_arg.getRawFlagString().toLowerCase(Locale.ENGLISH))) {
								// prevent warnings from known values that are canonicalized
								migrationRuleMatching = false;
								break;
							}
							invalidMigrationRules.put(migrationRule, NLS.bind(ProjectCoreMessages.configurationInitializer_msg_unrecognizedSourceToolFlag, s_arg.getRawFlagString()));
							migrationRuleFailed = true;
							break;
						} else if ((!initialSourceToolSettings.contains(s_option)) && (!initialSourceToolDefaults_recognized.containsKey(s_option)) && (!initialSourceToolDefaults_all.containsKey(s_arg))) {
							migrationRuleMatching = false;
							break;
						} else {
							if (initialSourceToolSettings.contains(s_option)) {
								anySourceToolSettingsMatch = true;
							}
							// Swaps in the canonicalized instance so later value comparisons use
							// what the tool reported.
							if (initialSourceToolDefaults_all.containsKey(s_arg))
								s_arg = initialSourceToolDefaults_all.get(s_arg);
						}
						ruleConditions.add(s_arg);
					}
				} else {
					migrationRuleMatching = true;
				}
				// For file-scoped tools this also rejects the unconditional "*" rule, since it
				// matches no explicit setting.
				if ((isSourceToolFileScoped) && (!anySourceToolSettingsMatch)) {
					// rules shouldn't be applied to just defaults
					migrationRuleMatching = false;
				}
				if ((!migrationRuleMatching) || (migrationRuleFailed)) {
					continue;
				}
				for (String t_encodedOptionTag : migrationRule.targetTags) {
					String t_optionTag = t_encodedOptionTag;
					// A "~" prefix marks a goal to ignore, and "!" a goal to reset to its default
					// or empty value. The prefix is stripped only for lookup; the encoded tag
					// stays the key.
					if ((t_encodedOptionTag.startsWith("~")) || (t_encodedOptionTag.startsWith("!"))) {
						t_optionTag = t_encodedOptionTag.substring(1);
					}
					IOption t_option = ProjectCoreUtils.findOptionByTag(t_optionTag, t_tool);
					if (t_option != null) {
						ruleGoals.put(t_encodedOptionTag, t_option);
					} else if ((t_optionTag.equals("UNMAPPED_ERROR")) || (t_optionTag.equals("UNMAPPED_WARNING")) || (t_optionTag.equals("UNMAPPED_REMARK"))) {
						// UNMAPPED goals have no option; they only select the severity of the
						// report below.
						ruleGoals.put(t_encodedOptionTag, null);
					} else if (t_optionTag.startsWith("CLANG_TIDY_CHECKERS")) {
						// The text after the tag and one separator character is split on ";", so
						// "CLANG_TIDY_CHECKERS.a;b" enables checks a and b. The clang-tidy
						// settings are written as soon as the tag resolves, before the value
						// checks further down, and no goal is recorded for it.
						Set<String> checks = new LinkedHashSet(Arrays.asList(t_optionTag.substring("CLANG_TIDY_CHECKERS".length() + 1).split(";")));
						ConfigurationSettings settings = ProjectCoreUtils.getConfigurationSettings(this.configuration);
						settings.setClangTidyMode(ConfigurationSettings.Mode.LOCAL);
						settings.setClangTidyChecks(checks);
						this.projectChangeOperation
								.logNote(NLS.bind(ProjectCoreMessages.configurationInitializer_msg_clangTidyChecksEnabled,
										"\n\t\t" + ProjectCoreUtils.join(checks, ", ")), t_tool);
					} else {
						// An unknown target tag makes the rule invalid and stops resolving its
						// goals.
						invalidMigrationRules.put(migrationRule, NLS.bind(ProjectCoreMessages.configurationInitializer_msg_unrecognizedTargetToolOptionTag, t_optionTag));
						migrationRuleFailed = true;
						break;
					}
				}
				if ((!migrationRuleMatching) || (migrationRuleFailed)) {
					continue;
				}
				// Fast path for one condition and one goal: a string source to a string or list
				// target, or a list to a list, copies the source value directly. The value is the
				// explicit setting or the default values, with several default args becoming a
				// list. The rule then counts as handled without checking the condition's value.
				if ((ruleConditions.size() == 1) && (ruleGoals.size() == 1)) {
					ToolArgumentParser.Arg ruleCondition = ruleConditions.iterator().next();
					IOption s_option = ruleCondition.getOption();
					IOption t_option = ruleGoals.values().iterator().next();
					if ((s_option != null) && (t_option != null)) {
						if ((s_option.getBasicValueType() == 2) && ((t_option.getBasicValueType() == 2) || (t_option.getBasicValueType() == 3))) {
							if (initialSourceToolSettings.contains(s_option)) {
								delegate.migrate(t_option, s_option.getValue());
							} else if (initialSourceToolDefaults_recognized.containsKey(s_option)) {
								List<ToolArgumentParser.Arg> s_args = (List) initialSourceToolDefaults_recognized.get(s_option);
								if (s_args.size() != 1) {
									List<String> listValue = new LinkedList();
									for (ToolArgumentParser.Arg s_arg : s_args) {
										listValue.add(s_arg.getValue());
									}
									delegate.migrate(t_option, listValue);
								} else
									delegate.migrate(t_option, s_args.get(0).getValue());
							}
							migrationRuleHandled = true;
						} else if ((s_option.getBasicValueType() == 3) && (t_option.getBasicValueType() == 3)) {
							if (initialSourceToolSettings.contains(s_option)) {
								delegate.migrate(t_option, s_option.getValue());
							} else if (initialSourceToolDefaults_recognized.containsKey(s_option)) {
								List<ToolArgumentParser.Arg> s_args = (List) initialSourceToolDefaults_recognized.get(s_option);
								if (s_args.size() != 1) {
									List<String> listValue = new LinkedList();
									for (ToolArgumentParser.Arg s_arg : s_args) {
										listValue.add(s_arg.getValue());
									}
									delegate.migrate(t_option, listValue);
								} else
									delegate.migrate(t_option, s_args.get(0).getValue());
							}
							migrationRuleHandled = true; // List/Array can have >1 hit
						}
					}
				}
				// General path: every condition must hold on the source, judged by the option's
				// basic type, and then every goal is applied. The first failing condition skips
				// the rule.
				if (!migrationRuleHandled) {
					for (ToolArgumentParser.Arg ruleCondition : ruleConditions) {
						IOption s_option = ruleCondition.getOption();
						if (initialSourceToolSettings.contains(s_option)) {
							// Explicit settings: a boolean must be true, enumerated and string
							// values must equal the condition's value, and a list must contain it.
							// A condition without a value matches any value.
							switch (s_option.getBasicValueType()) {
								case 0:
									migrationRuleMatching = s_option.getBooleanValue();
									break;
								case 1:
									migrationRuleMatching = (s_option.getStringValue().equals(ruleCondition.getValue()))
											|| (ruleCondition.getValue() == null);
									break;
								case 2:
									migrationRuleMatching = (s_option.getStringValue().equals(ruleCondition.getValue()))
											|| (ruleCondition.getValue() == null);
									break;
								case 3:
									migrationRuleMatching = (((List) s_option.getValue()).contains(ruleCondition.getValue()))
											|| (ruleCondition.getValue() == null);
									break;
								default:
									invalidMigrationRules.put(migrationRule,
											ProjectCoreMessages.configurationInitializer_msg_incompatibleOptionTypes);
									migrationRuleFailed = true;
									break;
							}
						} else if (initialSourceToolDefaults_recognized.containsKey(s_option)) {
							List<ToolArgumentParser.Arg> s_args = (List) initialSourceToolDefaults_recognized.get(s_option);
							String s_stringValue = "";
							List<String> s_listValue = new LinkedList();
							// Defaults: a single default arg gives the string compared against;
							// several give a list, and the string stays empty. A boolean default
							// matches as soon as its flag appeared.
							if (s_args.size() != 1) {
								for (ToolArgumentParser.Arg s_arg : s_args)
									s_listValue.add(s_arg.getValue());
							} else
								s_stringValue = s_args.get(0).getValue();
							switch (s_option.getBasicValueType()) {
								case 0:
									migrationRuleMatching = true;
									break;
								case 1:
									migrationRuleMatching = (s_stringValue.equals(ruleCondition.getValue()))
											|| (ruleCondition.getValue() == null);
									break;
								case 2:
									migrationRuleMatching = (s_stringValue.equals(ruleCondition.getValue()))
											|| (ruleCondition.getValue() == null);
									break;
								case 3:
									migrationRuleMatching = (s_listValue.contains(ruleCondition.getValue()))
											|| (ruleCondition.getValue() == null);
									break;
								default:
									invalidMigrationRules.put(migrationRule, ProjectCoreMessages.configurationInitializer_msg_incompatibleOptionTypes);
									migrationRuleFailed = true;
									break;
							}
						} else {
							// A condition with no recognized option matches only if the tool
							// printed that exact flag.
							migrationRuleMatching = initialSourceToolDefaults_all.containsKey(ruleCondition);
						}
						if ((!migrationRuleMatching) || (migrationRuleFailed)) {
							break;
						}
					}
					if ((!migrationRuleMatching) || (migrationRuleFailed)) {
						continue;
					}
					for (String t_encodedOptionTag : ruleGoals.keySet()) {
						IOption t_option = ruleGoals.get(t_encodedOptionTag);
						String t_optionTag = t_encodedOptionTag;
						// An ignored goal sets nothing and records the rule as a no-op.
						boolean ignore = t_encodedOptionTag.startsWith("~");
						if (ignore) {
							// Ignored goal, reported as a no-op rule
							delegate.noopRules.add(migrationRule);
							continue;
						}
						boolean unset = t_encodedOptionTag.startsWith("!");
						if (unset) {
							t_optionTag = t_encodedOptionTag.substring(1);
						}
						if (t_option != null) {
							// Goal values by type. Boolean: true, or false when unset. Enumerated:
							// the literal found by tag, or the default literal when unset. String
							// or list: the value after the first dot of the tag, or "" and an
							// empty list when unset. A null option (UNMAPPED) is skipped.
							switch (t_option.getBasicValueType()) {
								case 0:
									delegate.migrate(t_option, !unset);
									break;
								case 1:
									delegate.migrate(t_option, unset ?
											ProjectCoreUtils.findDefaultEnumeratedLiteralId(t_option, t_tool) :
											ProjectCoreUtils.findEnumeratedLiteralIdByTag(t_optionTag, t_option, t_tool));
									break;
								case 2:
									delegate.migrate(t_option, unset ?
											"" : extractOptionValue(t_optionTag));
									break;
								case 3:
									delegate.migrate(t_option, unset ?
											Collections.<String>emptyList() : extractOptionValue(t_optionTag));
									break;
								default:
									invalidMigrationRules.put(migrationRule, ProjectCoreMessages.configurationInitializer_msg_incompatibleOptionTypes);
									migrationRuleFailed = true;
									break;
							}
						}
						if ((!migrationRuleMatching) || (migrationRuleFailed)) {
							break;
						}
					}
					if ((!migrationRuleMatching) || (migrationRuleFailed)) {
						continue;
					}
					migrationRuleHandled = true;
				}
				// Reached only by rules that matched. Conditions from explicit settings are marked
				// migrated. Default and unrecognized conditions add their flags to both the
				// default and the setting texts, so equal texts mean the rule fired on defaults
				// only.
				StringBuilder sb_message = new StringBuilder();
				StringBuilder sb_sourceToolDefault = new StringBuilder();
				StringBuilder sb_sourceToolSetting = new StringBuilder();
				StringBuilder sb_targetToolSetting = new StringBuilder();
				for (ToolArgumentParser.Arg ruleCondition : ruleConditions) {
					IOption s_option = ruleCondition.getOption();
					if (initialSourceToolSettings.contains(s_option)) {
						sb_sourceToolSetting
								.append(ProjectCoreUtils.generateOptionPreviewString(s_tool, new IOption[] { s_option }) +
										" ");
						migratedSourceToolSettings.add(s_option);
					} else if (initialSourceToolDefaults_recognized.containsKey(s_option)) {
						List<ToolArgumentParser.Arg> s_args = (List) initialSourceToolDefaults_recognized.get(s_option);
						for (ToolArgumentParser.Arg s_arg : s_args) {
							sb_sourceToolDefault.append(s_arg.getPreviewString() + " ");
							sb_sourceToolSetting.append(s_arg.getPreviewString() + " ");
							migratedSourceToolDefaults.add(s_arg);
						}
					} else {
						sb_sourceToolDefault.append(ruleCondition.getPreviewString() + " ");
						sb_sourceToolSetting.append(ruleCondition.getPreviewString() + " ");
						migratedSourceToolDefaults.add(ruleCondition);
					}
				}
				ProjectChangeOperation.EntryType entryType = ProjectChangeOperation.EntryType.NOTE;
				// A single UNMAPPED goal reports the source setting at error, warning or remark
				// level. Otherwise a note is written only if this rule actually set an option.
				if ((ruleGoals.size() == 1) && (ruleGoals.keySet().iterator().next()
						.equals("UNMAPPED_ERROR"))) {
					sb_message.append(NLS.bind(ProjectCoreMessages.configurationInitializer_msg_settingUnmapped,
							sb_sourceToolSetting.toString().trim()));
					entryType = ProjectChangeOperation.EntryType.ERROR;
				} else if ((ruleGoals.size() == 1) && (ruleGoals.keySet().iterator().next()
						.equals("UNMAPPED_WARNING"))) {
					sb_message.append(NLS.bind(ProjectCoreMessages.configurationInitializer_msg_settingUnmapped,
							sb_sourceToolSetting.toString().trim()));
					entryType = ProjectChangeOperation.EntryType.WARNING;
				} else if ((ruleGoals.size() == 1) && (ruleGoals.keySet().iterator().next()
						.equals("UNMAPPED_REMARK"))) {
					sb_message.append(NLS.bind(ProjectCoreMessages.configurationInitializer_msg_settingUnmapped,
							sb_sourceToolSetting.toString().trim()));
					entryType = ProjectChangeOperation.EntryType.REMARK;
				} else if (!delegate.migratedOptionsForCurrentRule.isEmpty()) {
					sb_targetToolSetting
							.append(ProjectCoreUtils.generateOptionPreviewString(t_tool,
									delegate.migratedOptionsForCurrentRule.toArray(
											new IOption[delegate.migratedOptionsForCurrentRule.size()])));
					// Three message forms: defaults migrated, a short setting-migrated form when
					// both texts are under 50 characters, and a long form otherwise.
					if (sb_sourceToolSetting.toString().equals(sb_sourceToolDefault.toString()))
						sb_message.append(
								NLS.bind(ProjectCoreMessages.configurationInitializer_msg_defaultMigrated, sb_sourceToolSetting
								.toString().trim(), sb_targetToolSetting));
					else if ((sb_sourceToolSetting.length() < 50) && (sb_targetToolSetting.length() < 50))
						sb_message.append(
								NLS.bind(ProjectCoreMessages.configurationInitializer_msg_settingMigrated, sb_sourceToolSetting
								.toString().trim(), sb_targetToolSetting));
					else {
						sb_message.append(
								NLS.bind(ProjectCoreMessages.configurationInitializer_msg_settingMigrated_long,
										sb_sourceToolSetting.toString().trim(), sb_targetToolSetting));
					}
				}
				if (sb_message.length() != 0) {
					// Each diagnostic of the rule goes on its own new line after a tab.
					for (String diagnostic : migrationRule.diagnostics) {
						sb_message.append(MessageFormat.format("\n\t{0}", new Object[] { diagnostic }));
					}
					this.projectChangeOperation.logEntry(sb_message.toString(), entryType, t_tool);
				}
			}
			// Runs after all rules, so its fixed carry-overs overwrite what rules set for the same
			// options.
			doMigrateBuildOptions(t_tool, s_tool, args, migrationRules);
			// Explicit settings that no matched rule consumed are reported in one warning; options
			// whose preview text is empty are left out.
			Set<IOption> nonMigratedSourceToolSettings = new LinkedHashSet();
			nonMigratedSourceToolSettings.addAll(initialSourceToolSettings);
			nonMigratedSourceToolSettings.removeAll(migratedSourceToolSettings);
			if (!nonMigratedSourceToolSettings.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (IOption s_option : nonMigratedSourceToolSettings) {
					String optionCommand = ProjectCoreUtils.generateOptionPreviewString(s_tool, new IOption[] { s_option });
					if (!optionCommand.isEmpty())
						sb.append(optionCommand + " ");
				}
				String s = sb.toString().trim();
				if (!s.isEmpty()) {
					this.projectChangeOperation.logWarning(NLS.bind(ProjectCoreMessages.configurationInitializer_msg_settingsNotMigrated, "\n\t\t" + s), t_tool);
				}
			}
			// Only in debug, development or test mode: unconsumed defaults (not for file-scoped
			// tools), shadowed rules, ignored rules and invalid rules with their reasons are
			// written as debug entries.
			if ((!isSourceToolFileScoped) && ((CCStudioCorePlugin.inDebugMode()) || (CCStudioCorePlugin.inDevelopmentMode()) || (CCStudioCorePlugin.inTestMode()))) {
				Set<ToolArgumentParser.Arg> nonMigratedSourceToolDefaults = new LinkedHashSet();
				nonMigratedSourceToolDefaults.addAll(initialSourceToolDefaults_all.keySet());
				nonMigratedSourceToolDefaults.removeAll(migratedSourceToolDefaults);
				if (!nonMigratedSourceToolDefaults.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					for (ToolArgumentParser.Arg s_arg : nonMigratedSourceToolDefaults) {
						sb.append(s_arg.getRawFlagString() + " ");
					}
					this.projectChangeOperation.logDebug(NLS.bind(ProjectCoreMessages.configurationInitializer_msg_defaultsNotMigrated, "\n\t\t" + sb), t_tool);
				}
			}
			if (((CCStudioCorePlugin.inDebugMode()) || (CCStudioCorePlugin.inDevelopmentMode()) || (CCStudioCorePlugin.inTestMode()))
					&& (!delegate.shadowedRules.isEmpty())) {
				StringBuilder sb = new StringBuilder();
				for (ProjectCorePlugin.OptionMigrationRule rule : delegate.shadowedRules) {
					sb.append(MessageFormat.format("\n\t\t{0}", new Object[] { rule }));
				}
				this.projectChangeOperation.logDebug(NLS.bind(ProjectCoreMessages.configurationInitializer_msg_migrationRulesShadowed, sb), t_tool);
			}
			if (((CCStudioCorePlugin.inDebugMode()) || (CCStudioCorePlugin.inDevelopmentMode()) || (CCStudioCorePlugin.inTestMode())) && (!delegate.noopRules.isEmpty())) {
				StringBuilder sb = new StringBuilder();
				for (ProjectCorePlugin.OptionMigrationRule rule : delegate.noopRules) {
					sb.append(MessageFormat.format("\n\t\t{0}", new Object[] { rule }));
				}
				this.projectChangeOperation.logDebug(NLS.bind(ProjectCoreMessages.configurationInitializer_msg_migrationRulesIgnored, sb), t_tool);
			}
			if (((CCStudioCorePlugin.inDebugMode()) || (CCStudioCorePlugin.inDevelopmentMode()) || (CCStudioCorePlugin.inTestMode())) && (!invalidMigrationRules.isEmpty())) {
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<ProjectCorePlugin.OptionMigrationRule, String> e : invalidMigrationRules.entrySet()) {
					sb.append(MessageFormat.format("\n\t\t{0}: {1}", new Object[] { e.getKey(), e.getValue() }));
				}
				this.projectChangeOperation.logDebug(NLS.bind(ProjectCoreMessages.configurationInitializer_msg_migrationRulesInvalid, sb), t_tool);
			}
		} catch (Exception x) {
			this.projectChangeOperation.logError(x, t_tool);
		} finally {
			this.projectChangeOperation.endTask(task);
		}
		// Exceptions are logged above, so whenever this returns it returns true, and
		// doCopyBuildOptions does not fall back to another copy method.
		return true;
	}

	/**
	 * Fixed carry-overs after rule migration. Preprocessor and directory modes set on the source
	 * tool are matched to the target literal with the same tag. For ARM and MSP432 devices, the
	 * assembler-specific flags are forced.
	 */
	private void doMigrateBuildOptions(ITool t_tool, ITool s_tool, Map<String, ?> args, Set<ProjectCorePlugin.OptionMigrationRule> migrationRules) throws Exception {
		IConfiguration t_configuration = ProjectCoreUtils.getConfiguration(t_tool);
		Device t_device = ProjectCoreUtils.getDevice(t_configuration);
		CCStudioCoreTypes.DeviceFamily deviceFamily = t_device.getISAFamily().toCommonType();
		IOption t_optPreprocMode = ProjectCoreUtils.getPreprocModeOption(t_tool);
		IOption s_optPreprocMode = ProjectCoreUtils.getPreprocModeOption(s_tool);
		if ((t_optPreprocMode != null) && (s_optPreprocMode != null) && (s_optPreprocMode.getOptionHolder() == s_tool)) {
			// The source's literal id is reduced to its last token, so "p.q.r.s.FAM_1.2.opt.MODE"
			// gives MODE, and the target literal with that tag is chosen.
			String s_literalTag = extractOptionTag(s_optPreprocMode.getStringValue());
			String t_literalId = ProjectCoreUtils.findEnumeratedLiteralIdByTag(s_literalTag, t_optPreprocMode, t_tool);
			ProjectCoreUtils.setBuildOption(t_tool, t_optPreprocMode, t_literalId);
		}

		IOption t_optDirectoryMode = ProjectCoreUtils.getDirectoryModeOption(t_tool);
		IOption s_optDirectoryMode = ProjectCoreUtils.getDirectoryModeOption(s_tool);
		if ((t_optDirectoryMode != null) && (s_optDirectoryMode != null) && (s_optDirectoryMode.getOptionHolder() == s_tool)) {
			String s_literalTag = extractOptionTag(s_optDirectoryMode.getStringValue());
			String t_literalId = ProjectCoreUtils.findEnumeratedLiteralIdByTag(s_literalTag, t_optDirectoryMode, t_tool);
			ProjectCoreUtils.setBuildOption(t_tool, t_optDirectoryMode, t_literalId);
		}
		if ((deviceFamily == CCStudioCoreTypes.DeviceFamily.ARM || (deviceFamily == CCStudioCoreTypes.DeviceFamily.MSP432))) {
			IOption t_optAsmSpecificFlags = ProjectCoreUtils.getOptionByTag(t_tool, "ASM_SPECIFIC_FLAGS");
			if (t_optAsmSpecificFlags != null) {
				ProjectCoreUtils.setBuildOption(t_tool, t_optAsmSpecificFlags, "[asm: -xti-asm]");
			}
		}
	}

	/**
	 * Runs the tool with a command line built to print its effective options, using the build
	 * directory as working directory, and parses what it prints into arguments for this tool. No
	 * command line, or empty output, gives an empty list.
	 */
	private List<ToolArgumentParser.Arg> getCanonicalizedToolSettings(ITool tool) throws Exception {
		String commandLine = ProjectCoreUtils.getCanonicalizeOptionsCommandLine(tool, false);
		if (commandLine == null)
			return Collections.emptyList();
		String[] command = ToolArgumentParser.tokenizeCommandForJavaExec(commandLine);
		File workingDir = ProjectCoreUtils.getBuildDirectory(this.configuration).toFile();
		// The build directory is created if missing, and the project is refreshed one level deep
		// so the workspace sees the new folder.
		if (!workingDir.exists()) { // the build directory is used as working directory
			workingDir.mkdirs();
			this.project.refreshLocal(IResource.DEPTH_ONE, null);
		}
		Process proc = Runtime.getRuntime().exec(command, null, workingDir);
		// Both streams are drained by reader threads while the process runs, so it cannot stall on
		// a full pipe; the readers are joined before their results are read.
		ProjectCoreUtils.StreamReader sr_out = new ProjectCoreUtils.StreamReader(proc.getInputStream());
		ProjectCoreUtils.StreamReader sr_err = new ProjectCoreUtils.StreamReader(proc.getErrorStream());
		try {
			sr_out.start();
			sr_err.start();
			proc.waitFor();
			sr_out.join();
			sr_err.join();
		} catch (InterruptedException localInterruptedException) {}
		String errorMessage = sr_err.getResult();
		if (errorMessage.length() > 0) {}
		String output = sr_out.getResult();
		if (output.length() > 0) {
			// The output is split at " -z ": the compiler parses the part before it and the linker
			// the part after, so "-O2 -g -z -m a.map" gives "-O2 -g" and "-m a.map". Other tools
			// parse the whole output.
			int iZ = output.indexOf(" -z ");
			if (iZ != -1) {
				if (ProjectCoreUtils.getRootSuperClass(tool).getId()
						.equals("com.ti.ccstudio.buildDefinitions.baseCompilerTool")) {
					// Compiler flags come before -z, linker flags after it
					output = output.substring(0, iZ).trim();
				} else if (ProjectCoreUtils.getRootSuperClass(tool).getId()
						.equals("com.ti.ccstudio.buildDefinitions.baseLinkerTool"))
					output = output.substring(iZ + " -z ".length()).trim();
			}
			return new ToolArgumentParser(output, tool).parseAll();
		}
		return Collections.emptyList();
	}

	/**
	 * Returns the last token after trailing numeric tokens are dropped, so
	 * "p.q.r.s.FAM_1.2.opt.TAG.12" gives TAG.
	 */
	private static String extractOptionTag(String id) {
		List<String> tokens = splitString(stripNumericTags(id));
		return tokens.get(tokens.size() - 1);
	}

	/**
	 * Returns the trimmed text after the first dot, so "DEFINE.FOO" gives "FOO"; no dot, or
	 * nothing after it, gives null.
	 */
	private static String extractOptionValue(String optionTag) {
		if (optionTag == null)
			return null;
		int i_dot = optionTag.indexOf('.');
		if (i_dot != -1) {
			String value = optionTag.substring(i_dot + 1).trim();
			if (!value.isEmpty()) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Replaces the version part of token 4. The text up to the first underscore is kept and a
	 * suffix composed from version is appended, so FAM_1.2 becomes FAM plus the new suffix.
	 */
	private static String replaceOptionVersion(String id, Version version) {
		List<String> tokens = splitString(id);
		int versionedTokenIndex = getVersionedTokenIndex(tokens);
		if (versionedTokenIndex == -1)
			return id;
		String token = tokens.get(versionedTokenIndex);
		String tokenName = token.substring(0, token.indexOf('_'));
		tokens.set(versionedTokenIndex, tokenName + ProjectCoreUtils.composeVersionSuffix(version));
		return mergeTokens(tokens);
	}

	/**
	 * Drops trailing tokens that start with a digit. Example: "p.q.r.s.FAM_1.2.opt.12.3" splits to
	 * p,q,r,s,FAM_1.2,opt,12,3; removing 3 and then 12 gives "p.q.r.s.FAM_1.2.opt".
	 */
	private static String stripNumericTags(String id) {
		List<String> tokens = splitString(id);
		for (; Character.isDigit(tokens.get(tokens.size() - 1).charAt(0));
				tokens.remove(tokens.size() - 1));
		return mergeTokens(tokens);
	}

	/**
	 * Splits on dots and rejoins token 4 with token 5, since a versioned family tag contains one
	 * dot; ids therefore need at least six dot-separated parts.
	 */
	private static List<String> splitString(String string) {
		List<String> tokens = new ArrayList(Arrays.asList(string.split("\\.")));
		int versionedTokenIndex = getVersionedTokenIndex(tokens);
		if (versionedTokenIndex != -1) {
			tokens.set(versionedTokenIndex, tokens.get(versionedTokenIndex) + "." + tokens.get(versionedTokenIndex + 1));
			tokens.remove(versionedTokenIndex + 1);
		}
		return tokens;
	}

	/**
	 * Returns index 4 for every list, so splitString and replaceOptionVersion always treat token 4
	 * as the versioned family tag.
	 */
	private static int getVersionedTokenIndex(List<String> tokens) {
		return 4;
	}

	/**
	 * Joins with dots and leaves no trailing dot; an empty list gives "".
	 */
	private static String mergeTokens(List<String> tokens) {
		StringBuffer buf = new StringBuffer();
		for (String token : tokens)
			buf.append(token + ".");
		return (buf.length() == 0) ? buf.toString() : buf.substring(0, buf.length() - 1);
	}

	/**
	 * Copies a device file into the project and returns its workspace file. A relative path
	 * already present in the project is returned as is. Otherwise the path is resolved against
	 * sourceDirectoryPath: a missing source gives null, and an existing target is reused. Only a
	 * newly created file is recorded in newlyImportedDeviceFiles; a failed creation is logged and
	 * the handle still returned.
	 */
	private IFile importDeviceFile(IPath sourceFilePath, IPath sourceDirectoryPath, IProject project) {
		if ((sourceFilePath == null) || (sourceFilePath.isEmpty())) {
			return (null);
		}
		if (!sourceFilePath.isAbsolute()) {
			IFile targetResource = project.getFile(sourceFilePath);
			if (targetResource.exists()) {
				return (targetResource);
			}
		}
		sourceFilePath = toAbsolutePath(sourceFilePath, sourceDirectoryPath);
		File file = sourceFilePath.toFile();
		if (!file.exists()) {
			return (null);
		}
		// The target keeps its path below the source directory, or only its file name when it lies
		// outside (see computeImportTargetPath).
		IPath targetFilePath = computeImportTargetPath(sourceFilePath, sourceDirectoryPath);
		IFile targetResource = project.getFile(targetFilePath);
		if (targetResource.exists()) {
			return (targetResource);
		}
		InputStream contentStream = null;
		try {
			// Parent folders must exist before IFile.create. The stream is closed in finally
			// whether or not creation succeeds.
			createParentFolders(targetResource);
			contentStream = new FileInputStream(file);
			targetResource.create(contentStream, false, null);
			this.newlyImportedDeviceFiles.add(targetResource);
		} catch (Exception e) {
			ProjectCorePlugin.log(e);
		} finally {
			if (contentStream != null) {
				try {
					contentStream.close();
				} catch (IOException localIOException) {}
			}
		}
		return (targetResource);
	}

	/**
	 * Device source files are looked up relative to the device's include location.
	 */
	private IFile importDeviceSourceFile(IPath sourceFilePath, IProject project, ProjectAttributes context,
			Device device) {
		return (importDeviceFile(sourceFilePath, device.getIncludeLocation(context), project));
	}

	/**
	 * Linker command files are looked up relative to the device's linker command file location for
	 * the chosen codegen tool.
	 */
	private IFile importDeviceLinkerCommandFile(IPath linkerCommandFilePath, IProject project,
			ProjectAttributes context, Device device, CodegenToolDescriptor tool) {
		return (importDeviceFile(linkerCommandFilePath, device.getLinkerCommandFileLocation(context, tool), project));
	}

	/**
	 * A null list means there are no default lines; each line is processed independently.
	 */
	private static void processOptionSettingsLines(List<String> optionSettingsLines, ITool tool) {
		if (optionSettingsLines != null) {
			for (String optionSettingsLine : optionSettingsLines) {
				processOptionSettingsLine(optionSettingsLine, tool);
			}
		}
	}

	/**
	 * Parses one line of flags for this tool. Recognized flags set their option, honoring the
	 * parser's prepend flag. Others are written as raw text to the OTHER_FLAGS option when it has
	 * value type 3, and anything else is logged as unrecognized. A BuildException on one flag is
	 * logged and parsing continues.
	 */
	private static void processOptionSettingsLine(String optionSettingsLine, ITool tool) {
		if ((optionSettingsLine == null) || (tool == null)) {
			return;
		}
		ToolArgumentParser parser = new ToolArgumentParser(optionSettingsLine, tool);
		for (ToolArgumentParser.Arg arg : parser.parseAll()) {
			try {
				IOption option = arg.getOption();
				if (option != null) {
					ProjectCoreUtils.setBuildOption(tool, option, arg.getValue(), arg.toPrepend());
					continue; // Next arg
				}
				boolean optionSet = false;
				option = ProjectCoreUtils.getOptionByTag(tool, "OTHER_FLAGS");
				if ((option != null) && (option.getValueType() == 3)) {
					ProjectCoreUtils.setBuildOption(tool, option, arg.getRawFlagString());
					optionSet = true;
				}
				if (!optionSet) {
					ProjectCorePlugin.log(ProjectCorePlugin.createStatus(2, 0,
							MessageFormat.format("Unrecognized option setting ''{0}'' for tool ''{1}''", new Object[] { arg, tool.getId() }), null));
				}
			} catch (BuildException bx) {
				ProjectCorePlugin.log(null, bx);
			}
		}
	}

	/**
	 * Makes build inclusion follow the new linker command file. It is included in this
	 * configuration. The source configuration's own file, taken from its settings or its device
	 * default, is excluded here when it differs and exists. A file newly imported in this run is
	 * excluded from every other TI configuration that resolves to a different file.
	 */
	private void postProcessDeviceLinkerCommandFiles(IConfiguration t_configuration, IConfiguration s_configuration,
			Map<String, ?> args) {
		ProjectAttributes t_context = ProjectAttributes.createFrom(args);
		Device t_device = ProjectInitializerCommand.getDevice(args);
		if (t_device == null) {
			return;
		}
		CodegenToolDescriptor t_tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(t_device.getISAFamily(),
				t_context.toolVersion);
		IPath t_linkerCommandFilePath = ProjectInitializerCommand.getLinkerCommandFile(args);
		if (t_linkerCommandFilePath == null) {
			t_linkerCommandFilePath = Path.EMPTY;
		}
		IFile t_linkerCommandFileResource = null;
		// The project path is computed the same way importDeviceFile placed the file, so the same
		// device path maps to the same project file.
		if (!t_linkerCommandFilePath.isEmpty()) {
			t_linkerCommandFilePath = computeImportTargetPath(t_linkerCommandFilePath,
					t_device.getLinkerCommandFileLocation(t_context, t_tool));
			t_linkerCommandFileResource = this.project.getFile(t_linkerCommandFilePath);
		}
		if (t_linkerCommandFileResource != null) {
			ProjectCoreUtils.excludeFromBuild(t_linkerCommandFileResource, t_configuration, false);
		}
		if (s_configuration != null) {
			ProjectAttributes s_context = ProjectAttributes.createFrom(s_configuration);
			Device s_device = ProjectCoreUtils.getDevice(s_configuration);
			if (s_device != null) {
				CodegenToolDescriptor s_tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(s_device.getISAFamily(),
						s_context.toolVersion);
				IPath s_linkerCommandFilePath = ProjectCoreUtils.getLinkerCommandFile(s_configuration);
				if ((s_linkerCommandFilePath == null) || (s_linkerCommandFilePath.isEmpty())) {
					s_linkerCommandFilePath = s_device.getDefaultLinkerCommandFile(s_context);
					if (s_linkerCommandFilePath == null) {
						s_linkerCommandFilePath = Path.EMPTY;
					}
				}
				IFile s_linkerCommandFileResource = null;
				if (!s_linkerCommandFilePath.isEmpty()) {
					s_linkerCommandFilePath = computeImportTargetPath(s_linkerCommandFilePath,
							s_device.getLinkerCommandFileLocation(s_context, s_tool));
					s_linkerCommandFileResource = this.project.getFile(s_linkerCommandFilePath);
				}
				if (((s_linkerCommandFileResource != null) && (s_linkerCommandFileResource.exists())) && (!s_linkerCommandFileResource.equals(t_linkerCommandFileResource)))
					ProjectCoreUtils.excludeFromBuild(s_linkerCommandFileResource, t_configuration, true);
			}
		}
		// Only a file created in this run is excluded elsewhere; a null resource also stops here,
		// since the set never receives null.
		if (!this.newlyImportedDeviceFiles.contains(t_linkerCommandFileResource))
			return;
		for (ICConfigurationDescription cd : this.projectDescription.getConfigurations()) {
			// Another configuration counts when its id has the TI build-definitions prefix, its
			// tool chain is not a placeholder, it is not this configuration, and its device
			// resolves.
			if (!cd.getId().startsWith("com.ti.ccstudio.buildDefinitions"))
				continue;
			IConfiguration o_configuration = ManagedBuildManager.getConfigurationForDescription(cd);
			if (o_configuration == t_configuration)
				continue;
			if (o_configuration.getToolChain().getBaseId().contains("ToolchainPlaceholder"))
				continue;
			ProjectAttributes o_context = ProjectAttributes.createFrom(o_configuration);
			Device o_device = ProjectCoreUtils.getDevice(o_configuration);
			if (o_device == null)
				continue;
			CodegenToolDescriptor o_tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(o_device.getISAFamily(),
					o_context.toolVersion);
			IPath o_linkerCommandFilePath = ProjectCoreUtils.getLinkerCommandFile(o_configuration);
			if ((o_linkerCommandFilePath == null) || (o_linkerCommandFilePath.isEmpty())) {
				o_linkerCommandFilePath = o_device.getDefaultLinkerCommandFile(o_context);
				if (o_linkerCommandFilePath == null) {
					o_linkerCommandFilePath = Path.EMPTY;
				}
			}
			IFile o_linkerCommandFileResource = null;
			if (!o_linkerCommandFilePath.isEmpty()) {
				o_linkerCommandFilePath = computeImportTargetPath(o_linkerCommandFilePath,
						o_device.getLinkerCommandFileLocation(o_context, o_tool));
				o_linkerCommandFileResource = this.project.getFile(o_linkerCommandFilePath);
			}
			// A configuration that resolves to the same file keeps it in its build.
			if (t_linkerCommandFileResource.equals(o_linkerCommandFileResource))
				continue;
			ProjectCoreUtils.excludeFromBuild(t_linkerCommandFileResource, o_configuration, true);
		}
	}

	/**
	 * Same idea for device source files. Files this device copies are included in this
	 * configuration, or excluded when their directive says so. Files of the source configuration's
	 * device that exist and are not among the new ones are excluded here. Each file newly imported
	 * in this run is excluded from every other TI configuration whose device does not copy it.
	 */
	private void postProcessDeviceSourceFiles(IConfiguration t_configuration, IConfiguration s_configuration,
			Map<String, ?> args) {
		ProjectAttributes t_context = ProjectAttributes.createFrom(args);
		Device t_device = ProjectInitializerCommand.getDevice(args);
		if (t_device == null) {
			return;
		}
		Set<ACPUProperties.FileToCopyDirective> t_filePathsToCopy = t_device
				.getFilesToCopyDirective(t_context);
		Set<IFile> t_fileResourcesToCopy = new LinkedHashSet();
		Set<IFile> t_fileResourcesToExclude = new HashSet();
		// Directives with empty paths are ignored; target paths are computed as in
		// importDeviceFile.
		for (ACPUProperties.FileToCopyDirective ftc : t_filePathsToCopy) {
			if (!ftc.path.isEmpty()) {
				IPath targetPath = computeImportTargetPath(ftc.path, t_device.getIncludeLocation(t_context));
				IFile targetFile = this.project.getFile(targetPath);
				t_fileResourcesToCopy.add(targetFile);
				if (ftc.excludeFromBuild) {
					t_fileResourcesToExclude.add(targetFile);
				}
			}
		}
		for (IFile t_fileResource : t_fileResourcesToCopy) {
			boolean exclude = false;
			if (t_fileResourcesToExclude.contains(t_fileResource)) {
				exclude = true;
			}
			ProjectCoreUtils.excludeFromBuild(t_fileResource, t_configuration, exclude);
		}
		if (s_configuration != null) {
			ProjectAttributes s_context = ProjectAttributes.createFrom(s_configuration);
			Device s_device = ProjectCoreUtils.getDevice(s_configuration);
			if (s_device != null) {
				Set<ACPUProperties.FileToCopyDirective> s_filePathsToCopy = s_device
						.getFilesToCopyDirective(s_context);
				for (ACPUProperties.FileToCopyDirective ftc : s_filePathsToCopy) {
					if (!ftc.path.isEmpty()) {
						IPath targetPath = computeImportTargetPath(ftc.path,
								s_device.getIncludeLocation(s_context));
						IFile s_fileResource = this.project.getFile(targetPath);
						if ((s_fileResource.exists()) && (!t_fileResourcesToCopy.contains(s_fileResource)))
							ProjectCoreUtils.excludeFromBuild(s_fileResource, t_configuration, true);
					}
				}
			}
		}
		for (IFile t_fileResource : t_fileResourcesToCopy) {
			if (!this.newlyImportedDeviceFiles.contains(t_fileResource))
				continue;
			for (ICConfigurationDescription cd : this.projectDescription.getConfigurations()) {
				if (!cd.getId().startsWith("com.ti.ccstudio.buildDefinitions"))
					continue;
				IConfiguration o_configuration = ManagedBuildManager
						.getConfigurationForDescription(cd);
				if (o_configuration == t_configuration)
					continue;
				if (o_configuration.getToolChain().getBaseId().contains("ToolchainPlaceholder"))
					continue;
				ProjectAttributes o_context = ProjectAttributes.createFrom(o_configuration);
				Device o_device = ProjectCoreUtils.getDevice(o_configuration);
				if (o_device == null)
					continue;
				Set<ACPUProperties.FileToCopyDirective> o_filePathsToCopy = o_device
						.getFilesToCopyDirective(o_context);
				Set<IFile> o_fileResourcesToCopy = new LinkedHashSet();
				for (ACPUProperties.FileToCopyDirective ftc : o_filePathsToCopy) {
					if (!ftc.path.isEmpty()) {
						IPath targetPath = computeImportTargetPath(ftc.path,
								o_device.getIncludeLocation(o_context));
						o_fileResourcesToCopy.add(this.project.getFile(targetPath));
					}
				}
				if (o_fileResourcesToCopy.contains(t_fileResource))
					continue;
				ProjectCoreUtils.excludeFromBuild(t_fileResource, o_configuration, true);
			}
		}
	}

	/**
	 * Collects the default values that the source configuration's device prescribes for this kind
	 * of tool, keyed by the option each flag parses to. Unparsed flags and BuildExceptions are
	 * ignored. A tool of another kind, or a configuration without a device, gives an empty map.
	 */
	public static Map<IOption, Set<String>> getDefaultBuildSettings(ITool s_tool) {
		IConfiguration s_configuration = ProjectCoreUtils.getConfiguration(s_tool);
		boolean isCompiler = "com.ti.ccstudio.buildDefinitions.baseCompilerTool".equals(ProjectCoreUtils.getRootSuperClass(s_tool).getId());
		boolean isLinker = "com.ti.ccstudio.buildDefinitions.baseLinkerTool".equals(ProjectCoreUtils.getRootSuperClass(s_tool).getId());
		// Hex and objcopy tools share a base id and are told apart by tool tag.
		boolean isHex = "com.ti.ccstudio.buildDefinitions.baseHexTool".equals(ProjectCoreUtils.getRootSuperClass(s_tool).getId()) && "hex".equals(ProjectCoreUtils.getToolTag(s_tool));
		boolean isObjcopy = "com.ti.ccstudio.buildDefinitions.baseHexTool".equals(ProjectCoreUtils.getRootSuperClass(s_tool).getId()) && "objcopy".equals(ProjectCoreUtils.getToolTag(s_tool));
		boolean isOptiShare = "com.ti.ccstudio.buildDefinitions.baseOptiShareTool".equals(ProjectCoreUtils.getRootSuperClass(s_tool).getId());
		Map<IOption, Set<String>> defaultBuildOptionMap = new HashMap();
		Device s_device = ProjectCoreUtils.getDevice(s_configuration);
		if (s_device != null) {
			List<String> deviceSpecifiedBuildOptionSettingsLine = null;
			if (isCompiler)
				deviceSpecifiedBuildOptionSettingsLine = s_device.getDefaultCompilerBuildOptions(s_configuration);
			else if (isLinker)
				deviceSpecifiedBuildOptionSettingsLine = s_device.getDefaultLinkerBuildOptions(s_configuration);
			else if (isHex)
				deviceSpecifiedBuildOptionSettingsLine = s_device.getDefaultHexBuildOptions(s_configuration);
			else if (isObjcopy)
				deviceSpecifiedBuildOptionSettingsLine = s_device.getDefaultObjcopyBuildOptions(s_configuration);
			else if (isOptiShare)
				deviceSpecifiedBuildOptionSettingsLine = s_device.getDefaultOptiShareBuildOptions(s_configuration);
			if (deviceSpecifiedBuildOptionSettingsLine != null) {
				for (String line : deviceSpecifiedBuildOptionSettingsLine) {
					ToolArgumentParser parser = new ToolArgumentParser(line, s_tool);
					for (ToolArgumentParser.Arg arg : parser.parseAll()) {
						try {
							IOption option = arg.getOption();
							if (option == null)
								continue;
							Set<String> deviceSpecifiedValues = (Set) defaultBuildOptionMap
									.get(option);
							if (deviceSpecifiedValues == null)
								defaultBuildOptionMap.put(option,
										deviceSpecifiedValues = new HashSet());
							// A set per option collects every default value, so two flags for the
							// same list option give two entries under one key.
							deviceSpecifiedValues.add(arg.getValue());
						} catch (BuildException localBuildException) {}
					}
				}
				return defaultBuildOptionMap;
			}
		}
		return defaultBuildOptionMap;
	}

	/**
	 * Only compiler, linker, archiver and hex tools have versioned option ids and literals to
	 * rewrite.
	 */
	private static boolean supportsVersioning(ITool tool) {
		String baseToolId = ProjectCoreUtils.getRootSuperClass(tool).getId();
		if ((!"com.ti.ccstudio.buildDefinitions.baseCompilerTool".equals(baseToolId)) && (!"com.ti.ccstudio.buildDefinitions.baseLinkerTool".equals(baseToolId)) && (!"com.ti.ccstudio.buildDefinitions.baseArchiverTool".equals(baseToolId)) && (!"com.ti.ccstudio.buildDefinitions.baseHexTool".equals(baseToolId))) {
			return false;
		}
		return true;
	}

	/**
	 * Creates missing ancestor folders outermost first, by recursing before creating; it stops at
	 * the project or at any existing folder.
	 */
	private static void createParentFolders(IResource resource) throws CoreException {
		if (resource == null)
			return;
		IContainer parent = resource.getParent();
		if ((parent instanceof IFolder) && (!parent.exists())) {
			createParentFolders(parent);
			((IFolder) parent).create(true, true, null);
		}
	}

	/**
	 * Maps a device file path to a project-relative path: relative to sourceDirectoryPath when
	 * inside it, else just the file name. So /dev/inc/sub/a.c with /dev/inc gives sub/a.c, while
	 * /other/b.cmd gives ../../other/b.cmd and is cut to b.cmd.
	 */
	private static IPath computeImportTargetPath(IPath sourcePath, IPath sourceDirectoryPath) {
		if (sourcePath == null)
			return null;
		sourcePath = toAbsolutePath(sourcePath, sourceDirectoryPath);
		IPath targetPath = sourcePath.makeRelativeTo(sourceDirectoryPath);
		if ((targetPath.isAbsolute()) || (targetPath.toString().startsWith("../"))) {
			targetPath = Path.fromOSString(sourcePath.lastSegment());
		}
		return targetPath;
	}

	/**
	 * A relative path is appended to the directory when one is given; absolute paths and a null
	 * directory leave it unchanged.
	 */
	private static IPath toAbsolutePath(IPath sourcePath, IPath sourceDirectoryPath) {
		if ((!sourcePath.isAbsolute()) && (sourceDirectoryPath != null)) {
			sourcePath = sourceDirectoryPath.append(sourcePath);
		}
		return sourcePath;
	}
	
	/**
	 * Applies rule goals to the target tool and sorts rules into outcome sets. Each non-list
	 * option may be set by one rule only; later rules for it are recorded as shadowed. A set that
	 * does not yield an option held by the target tool marks the rule as a no-op.
	 */
	private class BuildOptionMigrationDelegate {
		private final ITool targetTool;
		/**
		 * Base ids of every option set so far, across all rules of one migration.
		 */
		private final Set<String> allMigratedOptionBaseIDs = new HashSet();
		/**
		 * Options set by the current rule; cleared by setCurrentRule and read when the migration
		 * note is built.
		 */
		public final Set<IOption> migratedOptionsForCurrentRule = new LinkedHashSet();
		public final Set<ProjectCorePlugin.OptionMigrationRule> shadowedRules = new LinkedHashSet();
		public final Set<ProjectCorePlugin.OptionMigrationRule> noopRules = new LinkedHashSet();
		private ProjectCorePlugin.OptionMigrationRule currentRule;

		public BuildOptionMigrationDelegate(ITool targetTool) {
			this.targetTool = targetTool;
		}

		/**
		 * Must be called before each rule so that migrate records outcomes against it.
		 */
		public void setCurrentRule(ProjectCorePlugin.OptionMigrationRule migrationRule) {
			this.currentRule = migrationRule;
			this.migratedOptionsForCurrentRule.clear();
		}

		public void migrate(IOption t_option, Object value)
				throws BuildException {
			//Rules can contain ordered array settings that resolve to the same, but these are allowed
			if ((this.allMigratedOptionBaseIDs.contains(t_option.getBaseId())) && (t_option.getBasicValueType() != 3)) {
				this.shadowedRules.add(this.currentRule);
			} else {
				this.allMigratedOptionBaseIDs.add(t_option.getBaseId());
				// setBuildOption may return a different option instance, and its holder must be
				// the target tool for the rule to count as having set a value.
				t_option = ProjectCoreUtils.setBuildOption(this.targetTool, t_option, value);
				if ((t_option == null) || (t_option.getOptionHolder() != this.targetTool))
					this.noopRules.add(this.currentRule);
				else
					this.migratedOptionsForCurrentRule.add(t_option);
			}
		}
	}
	
	/**
	 * Fetched from the plugin on each call, keyed by this configuration.
	 */
	private List<IDelegate> getConfigurationInitializerDelegates() {
		return ProjectCorePlugin.getDefault().getConfigurationInitializerDelegates(this.configuration);
	}
}
