/* Stand-in for Eclipse CDT's ManagedBuildManager (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.managedbuilder.internal.core.BuildSettingsUtil;
import org.eclipse.cdt.managedbuilder.internal.core.Builder;
import org.eclipse.cdt.managedbuilder.internal.core.CommonBuilder;
import org.eclipse.cdt.managedbuilder.internal.core.DefaultManagedConfigElement;
import org.eclipse.cdt.managedbuilder.internal.core.HoldsOptions;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.eclipse.cdt.managedbuilder.internal.core.ProjectType;
import org.eclipse.cdt.managedbuilder.internal.core.Tool;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.cdt.managedbuilder.internal.dataprovider.BuildConfigurationData;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacroProvider;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

public class ManagedBuildManager {
	/* the build system id of the configuration descriptions whose data is a managed-build configuration */
	public static final String CFG_DATA_PROVIDER_ID = "org.eclipse.cdt.managedbuilder.core.configurationDataProvider"; //$NON-NLS-1$

	/* the extension point whose elements make the extension objects of the build model */
	private static final String EXTENSION_POINT_ID = "org.eclipse.cdt.managedbuilder.core.buildDefinitions"; //$NON-NLS-1$

	/* set while build definitions are being loaded (CodegenToolModelLoader sets it by reflection) */
	private static boolean projectTypesLoading;
	private static boolean projectTypesLoaded;

	private static final Map<String, ProjectType> extensionProjectTypes = new HashMap<>();
	private static final Map<String, ToolChain> extensionToolChains = new HashMap<>();
	private static final Map<String, Tool> extensionTools = new HashMap<>();
	private static final Map<String, Builder> extensionBuilders = new HashMap<>();
	private static final Map<String, Option> extensionOptions = new HashMap<>();
	private static final Map<IProject, IManagedBuildInfo> buildInfos = new HashMap<>();
	private static final Random random = new Random();

	public static synchronized void addExtensionProjectType(ProjectType projectType) {
		extensionProjectTypes.put(projectType.getId(), projectType);
	}

	public static synchronized void addExtensionToolChain(ToolChain toolChain) {
		extensionToolChains.put(toolChain.getId(), toolChain);
	}

	public static synchronized void addExtensionTool(Tool tool) {
		extensionTools.put(tool.getId(), tool);
	}

	public static synchronized void addExtensionBuilder(Builder builder) {
		extensionBuilders.put(builder.getId(), builder);
	}

	public static synchronized void addExtensionOption(Option option) {
		extensionOptions.put(option.getId(), option);
	}

	public static synchronized IProjectType getExtensionProjectType(String id) {
		loadExtensions();
		return extensionProjectTypes.get(id);
	}

	public static synchronized IToolChain getExtensionToolChain(String id) {
		loadExtensions();
		return extensionToolChains.get(id);
	}

	public static synchronized ITool getExtensionTool(String id) {
		loadExtensions();
		return extensionTools.get(id);
	}

	public static synchronized IBuilder getExtensionBuilder(String id) {
		loadExtensions();
		return extensionBuilders.get(id);
	}

	public static synchronized IOption getExtensionOption(String id) {
		loadExtensions();
		return extensionOptions.get(id);
	}

	/*
	 * Loads the build model once, when it is first needed: makes the objects of the buildDefinitions elements, tells the
	 * contributed startups that the definitions are loaded (they may add objects), resolves the references of all the
	 * objects (super-classes by id), then tells the startups that the definitions are resolved.
	 */
	private static synchronized void loadExtensions() {
		if (projectTypesLoaded || projectTypesLoading)
			return;
		projectTypesLoading = true;
		try {
			List<IManagedBuildDefinitionsStartup> startups = new ArrayList<>();
			for (IExtension extension : Platform.getExtensionRegistry().getExtensionPoint(EXTENSION_POINT_ID).getExtensions()) {
				IConfigurationElement[] elements = extension.getConfigurationElements();
				String revision = null;
				for (IConfigurationElement element : elements)
					if (element.getName().equals("managedBuildRevision")) //$NON-NLS-1$
						revision = element.getAttribute("fileVersion"); //$NON-NLS-1$
				for (IManagedConfigElement element : DefaultManagedConfigElement.convertArray(elements, extension)) {
					switch (element.getName()) {
					case "projectType": //$NON-NLS-1$
						new ProjectType(element, revision);
						break;
					case "toolChain": //$NON-NLS-1$
						new ToolChain(null, element, revision);
						break;
					case "tool": //$NON-NLS-1$
						new Tool(null, element, revision);
						break;
					case "builder": //$NON-NLS-1$
						new Builder(null, element, revision);
						break;
					case "buildDefinitionStartup": //$NON-NLS-1$
						startups.add((IManagedBuildDefinitionsStartup) ((DefaultManagedConfigElement) element)
								.getConfigurationElement().createExecutableExtension("class")); //$NON-NLS-1$
						break;
					}
				}
			}
			startups.forEach(IManagedBuildDefinitionsStartup::buildDefsLoaded);
			new ArrayList<>(extensionProjectTypes.values()).forEach(ProjectType::resolveReferences);
			new ArrayList<>(extensionToolChains.values()).forEach(ToolChain::resolveReferences);
			new ArrayList<>(extensionTools.values()).forEach(Tool::resolveReferences);
			new ArrayList<>(extensionBuilders.values()).forEach(Builder::resolveReferences);
			startups.forEach(IManagedBuildDefinitionsStartup::buildDefsResolved);
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		} finally {
			projectTypesLoading = false;
			projectTypesLoaded = true;
		}
	}

	public static IBuildMacroProvider getBuildMacroProvider() {
		return BuildMacroProvider.getDefault();
	}

	/* the id of a new child of the object 'id': the id, a dot and the suffix (a random number if none) */
	public static String calculateChildId(String id, String suffix) {
		if (suffix == null)
			suffix = Integer.toString(random.nextInt(Integer.MAX_VALUE));
		return id + "." + suffix; //$NON-NLS-1$
	}

	public static synchronized IManagedBuildInfo createBuildInfo(IResource resource) {
		ManagedBuildInfo info = new ManagedBuildInfo();
		buildInfos.put(resource.getProject(), info);
		return info;
	}

	public static synchronized IManagedProject createManagedProject(IResource resource, IProjectType parent)
			throws BuildException {
		ManagedBuildInfo info = (ManagedBuildInfo) buildInfos.get(resource.getProject());
		if (info == null || info.getManagedProject() != null)
			throw new BuildException("Cannot create a managed project for " + resource.getName()); //$NON-NLS-1$
		IManagedProject managedProject = new ManagedProject(resource, parent);
		info.setManagedProject(managedProject);
		return managedProject;
	}

	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		return getBuildInfo(resource, true);
	}

	/* forceLoad: the project's description, and with it the build information, is read from its .cproject when first asked for */
	public static IManagedBuildInfo getBuildInfo(IResource resource, boolean forceLoad) {
		if (forceLoad)
			CoreModel.getDefault().getProjectDescription(resource.getProject(), false);
		synchronized (ManagedBuildManager.class) {
			return buildInfos.get(resource.getProject());
		}
	}

	/* applies the configurations to the project description and writes it to the .cproject */
	public static boolean saveBuildInfo(IProject project, boolean force) {
		IManagedBuildInfo info = getBuildInfo(project);
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project);
		if (info == null || info.getManagedProject() == null || des == null)
			return false;
		try {
			for (IConfiguration configuration : info.getManagedProject().getConfigurations())
				BuildSettingsUtil.applyConfiguration(configuration, des, true);
			BuildSettingsUtil.checkApplyDescription(project, des, false);
			return true;
		} catch (CoreException e) {
			ILog.of(ManagedBuildManager.class).log(e.getStatus());
			return false;
		}
	}

	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfgDes) {
		CConfigurationData data = cfgDes != null ? cfgDes.getConfigurationData() : null;
		return data instanceof BuildConfigurationData ? ((BuildConfigurationData) data).getConfiguration() : null;
	}

	/* As the configurations of the build info are those of CDT's read-only description, a configuration's description is read-only
	 * once it has been applied; one not applied yet is only in the writable description. */
	public static ICConfigurationDescription getDescriptionForConfiguration(IConfiguration cfg) {
		if (cfg.getOwner() == null)
			return null;
		for (boolean write : new boolean[] { false, true }) {
			ICProjectDescription des = CoreModel.getDefault().getProjectDescription(cfg.getOwner().getProject(), write);
			ICConfigurationDescription cfgDes = des != null ? des.getConfigurationById(cfg.getId()) : null;
			if (cfgDes != null)
				return cfgDes;
		}
		return null;
	}

	/* an incremental build of the configurations by the managed builder, once a project */
	public static void buildConfigurations(IConfiguration[] configs, IProgressMonitor monitor) throws CoreException {
		Map<IProject, List<String>> ids = new LinkedHashMap<>();
		for (IConfiguration config : configs)
			ids.computeIfAbsent(config.getOwner().getProject(), p -> new ArrayList<>()).add(config.getId());
		for (Map.Entry<IProject, List<String>> e : ids.entrySet())
			e.getKey().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, CommonBuilder.BUILDER_ID,
					Collections.singletonMap(CommonBuilder.CONFIGURATION_IDS, String.join(";", e.getValue())), monitor); //$NON-NLS-1$
	}

	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String value) {
		return setOptionValue(config, holder, option, value);
	}

	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String[] value) {
		return setOptionValue(config, holder, option, value);
	}

	public static IOption setOption(IResourceInfo info, IHoldsOptions holder, IOption option, boolean value) {
		return setOptionValue(info.getParent(), holder, option, value);
	}

	public static IOption setOption(IResourceInfo info, IHoldsOptions holder, IOption option, String value) {
		return setOptionValue(info.getParent(), holder, option, value);
	}

	public static IOption setOption(IResourceInfo info, IHoldsOptions holder, IOption option, String[] value) {
		return setOptionValue(info.getParent(), holder, option, value);
	}

	/* sets the value on the holder's own option (a new child of an inherited one) and tells the option's value handler; a changed
	 * value marks the configuration for a rebuild */
	private static IOption setOptionValue(IConfiguration config, IHoldsOptions holder, IOption option, Object value) {
		Object oldValue = option.getValue();
		Option own = (Option) option;
		if (own.isExtensionElement() || own.getOptionHolder() != holder)
			own = (Option) ((HoldsOptions) holder).createOption(option, calculateChildId(option.getId(), null),
					option.getName(), false);
		own.setValue(value);
		if (!Objects.equals(oldValue, own.getValue()))
			config.setRebuildState(true);
		IManagedOptionValueHandler handler = own.getValueHandler();
		if (handler != null)
			handler.handleValue(config, holder, own, own.getValueHandlerExtraArgument(),
					IManagedOptionValueHandler.EVENT_APPLY);
		return own;
	}
}
