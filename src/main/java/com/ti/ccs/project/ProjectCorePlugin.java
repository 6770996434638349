/*
 * Acts as the plug-in singleton for project support: it reads Eclipse extension points into lazily
 * built caches of listeners, delegates, output types, project templates, tool option indexes and
 * code generation tool factories. Most accessors call a synchronized loader that fills its cache
 * once, guarded by a null field or a loaded flag, and later calls reuse that cache. Three public
 * loader overloads taking an IExtension let extra contributions merge entries into the
 * option-command, migration-rule and metadata indexes after the registry pass. Template parsing
 * turns templateGroup, template and templateSet elements into ProjectTemplate objects gated by
 * applicability tests, and static helpers turn attribute strings into booleans, sets, maps and
 * regular expressions.
 */
package com.ti.ccs.project;

import com.ti.ccs.core.BaseCCSPlugin;
import com.ti.ccs.core.CCStudioCoreTypes.DeviceFamily;
import com.ti.ccs.core.CCStudioCoreTypes.DeviceVariant;
import com.ti.ccs.core.CCStudioCoreTypes.Endianness;
import com.ti.ccs.core.CCStudioCoreTypes.OutputFormat;
import com.ti.ccs.core.CCStudioCoreTypes.ToolChain;
import com.ti.ccs.project.build.IBuildDelegate;
import com.ti.ccs.project.build.IConfigurationBuildMacroSupplierDelegate;
import com.ti.ccs.project.build.IConfigurationEnvironmentSupplierDelegate;
import com.ti.ccs.project.devices.DeviceModelLoader;
import com.ti.ccs.project.initializer.ConfigurationInitializer;
import com.ti.ccs.project.initializer.ConfigurationInitializer.IDelegate;
import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.model.ProjectStateMonitor.IListener;
import com.ti.ccs.project.options.ToolArgumentParser;
import com.ti.ccs.project.services.ProjectSpecParser.IParticipant;
import com.ti.ccs.project.settings.ProjectAttributes;
import com.ti.ccs.project.settings.ProjectAttributes.Applicability;
import com.ti.ccs.project.templates.IProjectTemplate.BuildVariableData;
import com.ti.ccs.project.templates.IProjectTemplate.ConfigurationData;
import com.ti.ccs.project.templates.IProjectTemplate.EnvVariableData;
import com.ti.ccs.project.templates.IProjectTemplate.FileData;
import com.ti.ccs.project.templates.IProjectTemplate.FileData.Action;
import com.ti.ccs.project.templates.IProjectTemplate.PathVariableData;
import com.ti.ccs.project.templates.ProjectTemplate;
import com.ti.ccs.project.templates.ProjectTemplateApplicability;
import com.ti.ccs.project.templates.ProjectTemplateCollection;
import com.ti.ccs.project.templates.ProjectTemplateGroup;
import com.ti.ccs.project.tools.ACodegenToolFactory;
import com.ti.ccs.tooldefs.generator.ToolDefinitionsGenerator.ABuildObjectMetadata;
import com.ti.ccs.tooldefs.generator.ToolDefinitionsGenerator.ADeprecationDetails.Severity;
import com.ti.ccs.tooldefs.generator.ToolDefinitionsGenerator.EnumeratedOptionValueMetadata;
import com.ti.ccs.tooldefs.generator.ToolDefinitionsGenerator.OptionDeprecationDetails;
import com.ti.ccs.tooldefs.generator.ToolDefinitionsGenerator.OptionMetadata;
import com.ti.ccs.tooldefs.generator.ToolDefinitionsGenerator.ValueDeprecationDetails;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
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

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ManagedBuilderCorePlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class ProjectCorePlugin extends BaseCCSPlugin {

	public static final String PLUGIN_ID = "com.ti.ccs.project"; //$NON-NLS-1$
	
	/**
	 * Extension point IDs read by the private index loaders; the matching public overloads accept
	 * single extensions of these points.
	 */
	public static final String EXTP__TOOL_OPTION_COMMAND_INDEX = "com.ti.ccs.project.toolOptionCommandIndex"; //$NON-NLS-1$
	public static final String EXTP__TOOL_OPTION_MIGRATION_RULE_INDEX = "com.ti.ccs.project.toolOptionMigrationRuleIndex"; //$NON-NLS-1$
	public static final String EXTP__TOOL_OPTION_METADATA_INDEX = "com.ti.ccs.project.toolOptionMetadataIndex"; //$NON-NLS-1$

	/**
	 * Key in projectTypeIDsToConfigurationInitializerDelegates for delegates declared without
	 * project type children, which are returned for every project type.
	 */
	private static final String ANY = "any"; //$NON-NLS-1$

	/**
	 * Whatever singletonInit last stored; singletonDispose resets it to null, which the static
	 * build macro getter checks for.
	 */
	private static ProjectCorePlugin plugin;


	/**
	 * Every cache below stays null until its loader runs, and the null check is what marks it as
	 * loaded.
	 */
	private Set<IListener> projectStateListeners;
	/**
	 * Keys are exact project type IDs plus ANY; values are delegate instances in the order they
	 * were registered.
	 */
	private Map<String, List<IDelegate>> projectTypeIDsToConfigurationInitializerDelegates;
	/**
	 * Keys are regular expressions matched with String.matches against a project type ID;
	 * insertion order is not kept because this is a HashMap.
	 */
	private Map<String, List<IDelegate>> projectTypePatternsToConfigurationInitializerDelegates;
	private Set<IConfigurationBuildMacroSupplierDelegate> configurationBuildMacroSupplierDelegates;
	private Set<IConfigurationEnvironmentSupplierDelegate> configurationEnvironmentSupplierDelegates;
	private Set<IConfigurationElement> projectSpecParserParticipants;
	private Set<IProjectCoreDelegateFactory> delegateFactories;
	private Set<IBuildDelegate> buildDelegates;
	/**
	 * Tool ID to a map from option command to option tag; each inner map also carries an
	 * "isCaseSensitive" entry holding "true" or "false".
	 */
	private Map<String, Map<String, String>> toolOptionCommandIndex;
	/**
	 * Tool ID, then the source tool chain, to the migration rules declared for that pair.
	 */
	private Map<String, Map<ToolChain, Set<OptionMigrationRule>>> toolOptionMigrationRuleIndex;

	private Map<String, ProjectTemplateGroup> templateGroupIDsToTemplateGroups;
	/**
	 * Every template created so far, by ID; createProjectTemplate consults it to reject a repeated
	 * ID.
	 */
	private final Map<String, ProjectTemplate> templateIDsToTemplates = new HashMap<String, ProjectTemplate>();
	/**
	 * Applicability tests from templateSet elements, each holding the templates of its set; also
	 * the lock object for loadProjectTemplates.
	 */
	private final Set<ProjectTemplateApplicability> templates = new HashSet<ProjectTemplateApplicability>();
	/**
	 * Templates declared outside any templateSet; getProjectTemplates returns them for every
	 * context.
	 */
	private final Set<ProjectTemplate> unfilteredTemplates = new HashSet<ProjectTemplate>();

	/**
	 * IDs of configuration initializer delegates already processed, checked against each
	 * delegate's requiredDelegate attribute.
	 */
	private Set<String> loadedConfigurationInitializerDelegateIDs = new HashSet<String>();
	/**
	 * Delegates whose requiredDelegate has not been seen yet, parked under that required ID until
	 * it turns up.
	 */
	private Map<String, List<DeferredLoadElement>> requiredIDsToDeferredLoadElements = new HashMap<String, List<DeferredLoadElement>>();

	/**
	 * Set at the start of their loaders, so each load runs at most once even if it fails partway.
	 */
	private boolean loaded_outputTypes;
	private boolean loaded_projectTemplates;
	
	private Map<ToolChain, ACodegenToolFactory> codegenToolFactories;
	/**
	 * Build object ID (option or enumerated value) to its metadata.
	 */
	private Map<String, ABuildObjectMetadata> toolOptionMetadataIndex;

	/**
	 * Class used to hold a logics for migrating an option from an older version/tool chain
	 */
	public class OptionMigrationRule {

		/**
		 *  Parsed command (i.e., an ordered list of tokens):
		 *  e.g., '-i "path with space"' would be parsed as '-i' and 'path with space'
		 *  Can contain wildcard characters (*)
		 */
		public final List<String> sourceCommand;

		/**
		 * one or more option tags;
		 * if more than one then they are comma separated
		 * e.g., when match is found both option tags in the list below will be reported
		 * as requiring migration.
		 * 
		 * "SEARCH_PATH,LINK_SEARCH_PATH"
		 *
		 */
		public final Set<String> targetTags;

		/**
		 * one or more messages that will be displayed by the migration wizard.
		 */
		public final Set<String> diagnostics;

		/**
		 * Stores the three collections by reference, so a caller that keeps and changes them
		 * changes the rule.
		 */
		public OptionMigrationRule(List<String> sourceCommand,
				Set<String> targetTags,
				Set<String> diagnostics) {
			super();
			this.sourceCommand = sourceCommand;
			this.targetTags = targetTags;
			this.diagnostics = diagnostics;
		}

		@Override
		public String toString() {
			// Prints the parsed tokens and tags, for example "[-i, path with space] ->
			// [SEARCH_PATH, LINK_SEARCH_PATH]".
			return MessageFormat.format("{0} -> {1}", sourceCommand, targetTags); //$NON-NLS-1$
		}

	}

	/**
	 * Holds a delegate element and the project type ID or regular expression it must be registered
	 * under once its required delegate has been loaded.
	 */
	private class DeferredLoadElement {
		private IConfigurationElement element;
		/**
		 * Already in regex form when the element came through the pattern path.
		 */
		private String projectTypeID; // or pattern
		private DeferredLoadElement(IConfigurationElement element, String projectTypeID) {
			this.element = element;
			this.projectTypeID = projectTypeID;
		}
	}


	/**
	 * Returns null before singletonInit and after singletonDispose; the static log and
	 * createStatus methods dereference it directly.
	 */
	public static ProjectCorePlugin getDefault() {
		return plugin;
	}

	protected void singletonInit() {
		plugin = this;
	}

	protected void singletonDispose() {
		plugin = null;
	}

	@Override
	protected void doStart(BundleContext context) throws Exception {
		CCorePlugin.getDefault().start(context);
		ManagedBuilderCorePlugin.getDefault().start(context);
		super.doStart(context);
	}

	/**
	 * Stops things in reverse order of doStart: device model loading is cancelled and preferences
	 * saved first, then the managed builder, then the CDT core.
	 */
	protected void doStop(BundleContext context) throws Exception {
		DeviceModelLoader.INSTANCE.cancelInitialization();
		savePluginPreferences();
		ManagedBuilderCorePlugin.getDefault().stop(context);
		CCorePlugin.getDefault().stop(context);
	}



	/**
	 * Registers each contributed output type with OutputType.createInstance; callers read them
	 * afterwards through OutputType.
	 */
	public synchronized void loadOutputTypes() {
		if (loaded_outputTypes) {
			return;
		}
		// The flag is set before reading, so a second caller returns immediately and a failing
		// read is not retried.
		loaded_outputTypes = true;

		IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ti.ccs.project.outputTypes"); //$NON-NLS-1$
		for (IExtension e : ep.getExtensions()) {
			for (IConfigurationElement element : e.getConfigurationElements()) {
				String id = element.getAttribute("id"); //$NON-NLS-1$
				String name = element.getAttribute("name"); //$NON-NLS-1$
				// Boolean.parseBoolean yields false when the attribute is absent or anything other
				// than "true" ignoring case.
				boolean isTemplateDriven = Boolean.parseBoolean((element.getAttribute("isTemplateDriven"))); //$NON-NLS-1$

				// Super type IDs keep their declared order.
				Set<String> superTypes = new LinkedHashSet<String>();
				for (IConfigurationElement eSuperType : element.getChildren("superType")) { //$NON-NLS-1$
					superTypes.add(eSuperType.getAttribute("id")); //$NON-NLS-1$
				}

				OutputType.createInstance(id, name, isTemplateDriven, superTypes);
			}
		}
	}


	/**
	 * Returns the shared cached set, not a copy.
	 */
	public Set<IListener> getProjectStateListeners() {
		loadProjectStateListeners();
		return projectStateListeners;
	}

	private synchronized void loadProjectStateListeners() {
		if (projectStateListeners != null) {
			return;
		}
		projectStateListeners = new LinkedHashSet<IListener>();

		IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ti.ccs.project.projectStateListeners"); //$NON-NLS-1$
		for (IExtension e : ep.getExtensions()) {
			for (IConfigurationElement listenerElement : e.getConfigurationElements()) {
				try {
					IListener listener = (IListener)listenerElement.createExecutableExtension("class"); //$NON-NLS-1$
					// Listeners whose isApplicable() returns false are dropped for the life of the
					// plug-in, since the set is built only once.
					if (listener.isApplicable()) {
						projectStateListeners.add(listener);
					}
				}
				catch (CoreException cx) {
					// A listener that cannot be created is logged and skipped; the rest still
					// load.
					log(cx);
				}
			}
		}
	}

	/**
	 * Retrieves configuration initializer delegates for a given configuration.
	 * 
	 * @param configuration
	 * @return a non-empty list of configuration initializer delegates, or an empty list
	 */
	public List<ConfigurationInitializer.IDelegate> getConfigurationInitializerDelegates(IConfiguration configuration) {
		// Resolves the configuration to the project type of its managed project and delegates to
		// the overload below.
		return getConfigurationInitializerDelegates(configuration.getManagedProject().getProjectType());
	}

	/**
	 * Retrieves configuration initializer delegates for a given project type.
	 * 
	 * @param projectType
	 * @return a non-empty list of configuration initializer delegates, or an empty list
	 */
	public List<ConfigurationInitializer.IDelegate> getConfigurationInitializerDelegates(IProjectType projectType) {
		// Builds a new list on every call: ANY delegates first, then those registered for the
		// exact ID, then those of every matching pattern. A delegate registered under both the ID
		// and a matching pattern appears twice. Example: for "com.ti.ccs.project.ARM.exe" a
		// pattern key "com\.ti\.ccs\.project\.ARM.*" matches and its delegates are appended last.
		loadConfigurationInitializerDelegates();

		List<ConfigurationInitializer.IDelegate> allDelegates = new LinkedList<ConfigurationInitializer.IDelegate>();
		String projectTypeID = projectType.getId();

		List<ConfigurationInitializer.IDelegate> delegates = projectTypeIDsToConfigurationInitializerDelegates.get(ANY);
		if (delegates != null) {
			allDelegates.addAll(delegates);
		}

		delegates = projectTypeIDsToConfigurationInitializerDelegates.get(projectTypeID);
		if (delegates != null) {
			allDelegates.addAll(delegates);
		}

		// Pattern entries come from a HashMap, so the relative order of delegates from different
		// patterns is not fixed.
		for (Map.Entry<String, List<ConfigurationInitializer.IDelegate>> e : projectTypePatternsToConfigurationInitializerDelegates.entrySet()) {
			if (projectTypeID.matches(e.getKey())) {
				allDelegates.addAll(e.getValue());
			}
		}

		return allDelegates;
	}

	/**
	 * Reads the configurationInitializerDelegates point once, sorting each element into the ID map
	 * or the pattern map and resolving requiredDelegate dependencies in a single pass over the
	 * registry.
	 */
	private synchronized void loadConfigurationInitializerDelegates() {
		if (projectTypeIDsToConfigurationInitializerDelegates != null) {
			return;
		}
		projectTypeIDsToConfigurationInitializerDelegates = new HashMap<String, List<ConfigurationInitializer.IDelegate>>();
		projectTypePatternsToConfigurationInitializerDelegates = new HashMap<String, List<ConfigurationInitializer.IDelegate>>();

		IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ti.ccs.project.configurationInitializerDelegates"); //$NON-NLS-1$
		for (IExtension e : ep.getExtensions()) {
			for (IConfigurationElement delegateElement : e.getConfigurationElements()) {
				// only delegates with children can be filtered by project type ID
				if (delegateElement.getChildren().length != 0) {
					// A delegate element with several children is registered once per child, and
					// each registration creates its own instance through
					// createExecutableExtension.
					for (IConfigurationElement projectTypeElement : delegateElement.getChildren()) {
						String projectTypeID = projectTypeElement.getAttribute("projectTypeID"); //$NON-NLS-1$
						// Only IDs containing '*' go to the pattern map, converted first; e.g.
						// "com.ti.ccs.project.ARM*" becomes "com\.ti\.ccs\.project\.ARM.*".
						if (projectTypeID.contains("*")) { //$NON-NLS-1$
							loadConfigurationInitializerDelegate_byPattern(convertIntoRegex(projectTypeID), delegateElement);
						}
						else {
							loadConfigurationInitializerDelegate_byID(projectTypeID, delegateElement);
						}
					}
				}
				// all others are deemed to be applicable to all project types
				else {
					loadConfigurationInitializerDelegate_byID(ANY, delegateElement);
				}

				// The ID is recorded once the element has been handled, so delegates processed
				// later that require it load directly rather than waiting.
				String id = delegateElement.getAttribute("id"); //$NON-NLS-1$
				if (id != null) { // if this delegate is a required delegate of some other then load the others
					loadedConfigurationInitializerDelegateIDs.add(id);

					// see if there were some other related delegates that are loaded after this one
					List<DeferredLoadElement> deferredElements = requiredIDsToDeferredLoadElements.get(id);
					// Dependents met earlier in the registry order are registered now; a dependent
					// whose required ID never appears is never loaded.
					if (deferredElements != null) {
						for (DeferredLoadElement deferredElement : deferredElements) {
							// The stored key is tested for '*' again because the deferred entry
							// does not record which map it was headed for; a converted regex still
							// contains '*' from its ".*".
							if (deferredElement.projectTypeID.contains("*")) { //$NON-NLS-1$
								loadConfigurationInitializerDelegate_byPattern(deferredElement.projectTypeID, deferredElement.element);
							}
							else {
								loadConfigurationInitializerDelegate_byID(deferredElement.projectTypeID, deferredElement.element);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Either parks the element until its requiredDelegate is loaded or instantiates its class and
	 * appends it under the given ID. Creation failures are logged and the element is dropped.
	 */
	private void loadConfigurationInitializerDelegate_byID(
			String projectTypeID,
			IConfigurationElement delegateElement)
	{
		String requiredID = delegateElement.getAttribute("requiredDelegate"); //$NON-NLS-1$
		// No requiredDelegate attribute means the delegate loads at once.
		if (requiredID != null && !loadedConfigurationInitializerDelegateIDs.contains(requiredID)) {
			List<DeferredLoadElement> deferredElements = requiredIDsToDeferredLoadElements.get(requiredID);
			if (deferredElements == null) {
				requiredIDsToDeferredLoadElements.put(requiredID, deferredElements = new LinkedList<DeferredLoadElement>());
			}
			deferredElements.add(new DeferredLoadElement(delegateElement, projectTypeID));
		}
		else {
			try {
				List<ConfigurationInitializer.IDelegate> delegates = projectTypeIDsToConfigurationInitializerDelegates.get(projectTypeID);
				if (delegates == null) {
					projectTypeIDsToConfigurationInitializerDelegates.put(projectTypeID, delegates = new LinkedList<ConfigurationInitializer.IDelegate>());
				}
				delegates.add((IDelegate)delegateElement.createExecutableExtension("class")); //$NON-NLS-1$
			}
			catch (CoreException ce) {
				log(ce);
			}
		}
	}

	/**
	 * Same flow as the ID variant but targets the pattern map; the pattern given is already a
	 * regular expression.
	 */
	private void loadConfigurationInitializerDelegate_byPattern(
			String projectTypePattern,
			IConfigurationElement delegateElement)
	{		
		String requiredID = delegateElement.getAttribute("requiredDelegate"); //$NON-NLS-1$
		if (requiredID != null && !loadedConfigurationInitializerDelegateIDs.contains(requiredID)) {
			List<DeferredLoadElement> deferredElements = requiredIDsToDeferredLoadElements.get(requiredID);
			if (deferredElements == null) {
				requiredIDsToDeferredLoadElements.put(requiredID, deferredElements = new LinkedList<DeferredLoadElement>());
			}
			deferredElements.add(new DeferredLoadElement(delegateElement, projectTypePattern));
		}
		else {
			try {
				List<ConfigurationInitializer.IDelegate> delegates = projectTypePatternsToConfigurationInitializerDelegates.get(projectTypePattern);
				if (delegates == null) {
					projectTypePatternsToConfigurationInitializerDelegates.put(projectTypePattern, delegates = new LinkedList<ConfigurationInitializer.IDelegate>());
				}
				delegates.add((IDelegate)delegateElement.createExecutableExtension("class")); //$NON-NLS-1$
			}
			catch (CoreException ce) {
				log(ce);
			}
		}
	}


	/**
	 * Static so callers need no instance; before the plug-in is initialized, or after it is
	 * disposed, it returns an empty set instead of loading anything.
	 */
	public static Set<IConfigurationBuildMacroSupplierDelegate> getConfigurationBuildMacroSupplierDelegates() {
		ProjectCorePlugin instance = plugin;
		if (instance == null) {
			return Collections.emptySet(); 
		}
		instance.loadConfigurationBuildMacroSupplierDelegates();

		return instance.configurationBuildMacroSupplierDelegates;
	}

	/**
	 * Delegates keep registry order in a LinkedHashSet; one that fails to instantiate is logged
	 * and left out.
	 */
	private synchronized void loadConfigurationBuildMacroSupplierDelegates() {
		if (configurationBuildMacroSupplierDelegates != null) {
			return;
		}
		configurationBuildMacroSupplierDelegates = new LinkedHashSet<IConfigurationBuildMacroSupplierDelegate>();

		IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ti.ccs.project.configurationBuildMacroSupplierDelegates"); //$NON-NLS-1$
		for (IExtension e : ep.getExtensions()) {
			for (IConfigurationElement delegateElement : e.getConfigurationElements()) {
				try {
					configurationBuildMacroSupplierDelegates.add((IConfigurationBuildMacroSupplierDelegate)delegateElement.createExecutableExtension("class")); //$NON-NLS-1$
				}
				catch (CoreException ce) {
					log(ce);
				}
			}
		}
	}

	/**
	 * Returns the shared cached set, which is the same for every configuration passed in.
	 */
	public Set<IConfigurationEnvironmentSupplierDelegate> getConfigurationEnvironmentSupplierDelegates(
			IConfiguration configuration)
	{
		loadConfigurationEnvironmentSupplierDelegates();
		return configurationEnvironmentSupplierDelegates;
	}

	private synchronized void loadConfigurationEnvironmentSupplierDelegates() {
		if (configurationEnvironmentSupplierDelegates != null) {
			return;
		}
		configurationEnvironmentSupplierDelegates = new LinkedHashSet<IConfigurationEnvironmentSupplierDelegate>();

		IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ti.ccs.project.configurationEnvironmentSupplierDelegates"); //$NON-NLS-1$
		for (IExtension e : ep.getExtensions()) {
			for (IConfigurationElement delegateElement : e.getConfigurationElements()) {
				try {
					configurationEnvironmentSupplierDelegates.add((IConfigurationEnvironmentSupplierDelegate)delegateElement.createExecutableExtension("class")); //$NON-NLS-1$
				}
				catch (CoreException ce) {
					log(ce);
				}
			}
		}
	}

	/**
	 * Only the configuration elements are cached; each call creates fresh participant objects, so
	 * callers never share participant state.
	 */
	public Set<IParticipant> createProjectSpecParserParticipants() {
		if (projectSpecParserParticipants == null) {
			loadProjectSpecParserParticipants();
		}

		Set<IParticipant> participants = new LinkedHashSet<IParticipant>();
		// The try surrounds the whole loop, so the first CoreException stops creation and the
		// participants made before it are returned.
		try {
			for (IConfigurationElement e : projectSpecParserParticipants) {
				participants.add((IParticipant)e.createExecutableExtension("class")); //$NON-NLS-1$
			}
		}
		catch (CoreException ce) {
			log(ce);
		}

		return participants;
	}

	private synchronized void loadProjectSpecParserParticipants() {
		if (projectSpecParserParticipants != null) {
			return;
		}
		// Stores elements rather than instances so that createProjectSpecParserParticipants can
		// instantiate anew on each call.
		projectSpecParserParticipants = new LinkedHashSet<IConfigurationElement>();

		IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ti.ccs.project.projectSpecParserParticipants"); //$NON-NLS-1$
		for (IExtension e : ep.getExtensions()) {
			projectSpecParserParticipants.addAll(Arrays.asList(e.getConfigurationElements()));
		}
	}



	/**
	 * Returns the shared cached set of factories in registry order.
	 */
	public Set<IProjectCoreDelegateFactory> getDelegateFactories() {
		loadDelegateFactories();
		return delegateFactories;
	}

	private synchronized void loadDelegateFactories() {
		if (delegateFactories != null) {
			return;
		}
		delegateFactories = new LinkedHashSet<IProjectCoreDelegateFactory>();

		IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ti.ccs.project.projectCoreDelegateFactories"); //$NON-NLS-1$
		for (IExtension e : ep.getExtensions()) {
			for (IConfigurationElement factoryElement : e.getConfigurationElements()) {
				try {
					delegateFactories.add((IProjectCoreDelegateFactory)factoryElement.createExecutableExtension("class")); //$NON-NLS-1$
				}
				catch (CoreException cx) {
					log(cx);
				}
			}
		}
	}


	/**
	 * Returns the shared cached set of build delegates in registry order.
	 */
	public Set<IBuildDelegate> getBuildDelegates() {
		loadBuildDelegates();
		return buildDelegates;
	}

	private synchronized void loadBuildDelegates() {
		if (buildDelegates != null) {
			return;
		}
		buildDelegates = new LinkedHashSet<IBuildDelegate>();

		IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ti.ccs.project.buildDelegates"); //$NON-NLS-1$
		for (IExtension e : ep.getExtensions()) {
			for (IConfigurationElement delegateElement : e.getConfigurationElements()) {
				try {
					buildDelegates.add((IBuildDelegate)delegateElement.createExecutableExtension("class")); //$NON-NLS-1$
				}
				catch (CoreException ce) {
					log(ce);
				}
			}
		}
	}




	/**
	 * Maps a command-line option to its option tag for a tool, or returns null if the tool or
	 * option is unknown. The command is normalized, then looked up as is, as command plus "*", and
	 * as command plus "=*", each time retrying in lower case when the tool is not case-sensitive.
	 * Example: "-Wl,--map_file=" loses its "=", becomes "--map_file" and matches a stored
	 * "--map_file=*" on the third try.
	 */
	public String getOptionTag(String toolId, String optionCommand) {

		Map<String, String> commandMap = getOptionCommandMap(toolId);
		if (commandMap == null) {
			return null;
		}

		// e.g., for linker: -v28 vs. -v28=
		if (optionCommand.endsWith("=")) { //$NON-NLS-1$
			// Only one trailing '=' is removed.
			optionCommand = optionCommand.substring(0, optionCommand.length()-1);
		}

		// e.g., for linker: -Wl,--map_file ==> --map_file (with space separator)
		if (optionCommand.startsWith("-Wl,")) { //$NON-NLS-1$
			// Every remaining comma becomes a space, so "-Wl,-a,-b" turns into "-a -b".
			optionCommand = optionCommand.substring(4).replace(',', ' ');
		}

		// search for "exact" matches; note commands are stored in lower-case for case-insensitive tools
		
		String optionTag = commandMap.get(optionCommand);
		// fall back to the lower-case form for case-insensitive tools
		if (optionTag == null &&
			!Boolean.valueOf(commandMap.get("isCaseSensitive"))) { //$NON-NLS-1$
			
			// Lower-casing with Locale.ENGLISH keeps the result independent of the default locale.
			optionTag = commandMap.get(optionCommand.toLowerCase(Locale.ENGLISH));
		}

		// if no "exact" match is found then allow for wildcard matches
		if (optionTag == null) {
			String optionCommand_wildcard = optionCommand + "*"; //$NON-NLS-1$
			optionTag = commandMap.get(optionCommand_wildcard);
			if (optionTag == null &&
				!Boolean.valueOf(commandMap.get("isCaseSensitive"))) //$NON-NLS-1$
			{
				optionTag = commandMap.get(optionCommand_wildcard.toLowerCase(Locale.ENGLISH));
			}
		}
		if (optionTag == null) {
			// Catches options whose stored key expects a value after '=', such as a key "--opt=*"
			// for the command "--opt".
			String optionCommand_wildcard = optionCommand + "=*"; //$NON-NLS-1$
			optionTag = commandMap.get(optionCommand_wildcard);
			if (optionTag == null &&
				!Boolean.valueOf(commandMap.get("isCaseSensitive"))) //$NON-NLS-1$
			{
				optionTag = commandMap.get(optionCommand_wildcard.toLowerCase(Locale.ENGLISH));
			}
		}

		return optionTag;
	}

	/**
	 * Returns null for a tool ID no extension declared, which getOptionTag passes on as null.
	 */
	private Map<String, String> getOptionCommandMap(String toolId) {
		if (toolOptionCommandIndex == null) {
			loadToolOptionCommandMap();
		}
		return toolOptionCommandIndex.get(toolId);
	}

	private synchronized void loadToolOptionCommandMap() {
		if (toolOptionCommandIndex != null) {
			return;
		}
		// The index is assigned before the extensions are read, so the overload's own null check
		// does not re-enter this method.
		toolOptionCommandIndex = new LinkedHashMap<String, Map<String,String>>();

		IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint(EXTP__TOOL_OPTION_COMMAND_INDEX);
		for (IExtension ext : ep.getExtensions()) {
			loadToolOptionCommandMap(ext);
		}
	}

	/**
	 * For use by descendant fragments
	 * @param ext
	 */
	public void loadToolOptionCommandMap(IExtension ext) {
		// Loads the registry contributions first if needed, so entries added here merge into, and
		// may overwrite, what the extension point already supplied.
		if (toolOptionCommandIndex == null) {
			loadToolOptionCommandMap();
		}

		for (IConfigurationElement toolElement : ext.getConfigurationElements()) {
			String toolId = toolElement.getAttribute("id"); //$NON-NLS-1$
			// Boolean.valueOf gives false for an absent attribute, so a tool without the attribute
			// is treated as case-insensitive.
			Boolean isCaseSensitive = Boolean.valueOf(toolElement.getAttribute("isCaseSensitive")); //$NON-NLS-1$

			Map<String, String> commandMap = toolOptionCommandIndex.get(toolId);
			if (commandMap == null) {
				// The flag is recorded only when a tool's map is first created; a later extension
				// for the same tool with a different flag does not change it, though its own
				// commands are still lowercased per its own flag.
				toolOptionCommandIndex.put(toolId, commandMap = new LinkedHashMap<String, String>());
				commandMap.put("isCaseSensitive", isCaseSensitive.toString()); //$NON-NLS-1$
			}

			for (IConfigurationElement optionElement : toolElement.getChildren()) {
				String command = optionElement.getAttribute("command"); //$NON-NLS-1$
				String tag = optionElement.getAttribute("tag"); //$NON-NLS-1$

				if (!isCaseSensitive) {
					// for case-insensitive tools, keep lower-case, except for -L* search path options
					if (command.startsWith("-L") && //$NON-NLS-1$
						tag.equals("SEARCH_PATH")) //$NON-NLS-1$
					{
						// keep the case of the search path command
					}
					else {
						// Stored in lower case so the lower-case lookups in getOptionTag can find
						// it.
						command = command.toLowerCase(Locale.ENGLISH);
					}
				}
				
				// A repeated command for the same tool replaces the earlier tag.
				commandMap.put(command, tag);
			}
		}
	}
	
	/**
	 * Returns null both when the tool has no rules and when it has none for that source tool
	 * chain.
	 */
	public Set<OptionMigrationRule> getOptionMigrationRules(String toolId, ToolChain sourceToolChain) {
		if (toolOptionMigrationRuleIndex == null) {
			loadToolOptionMigrationRules();
		}
		Map<ToolChain, Set<OptionMigrationRule>> toolOptionMigrationRuleMap = toolOptionMigrationRuleIndex.get(toolId);
		if (toolOptionMigrationRuleMap == null) {
			return null;
		}

		return toolOptionMigrationRuleMap.get(sourceToolChain); 
	}

	private synchronized void loadToolOptionMigrationRules() {
		if (toolOptionMigrationRuleIndex != null) {
			return;
		}
		// Assigned before reading so the public overload does not call back into this loader.
		toolOptionMigrationRuleIndex = new LinkedHashMap<String, Map<ToolChain, Set<OptionMigrationRule>>>();

		IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint(EXTP__TOOL_OPTION_MIGRATION_RULE_INDEX);
		for (IExtension ext : ep.getExtensions()) {
			loadToolOptionMigrationRules(ext);
		}
	}

	/**
	 * For use by descendant fragments
	 * @param ext
	 */
	public void loadToolOptionMigrationRules(IExtension ext) {
		// Ensures the registry rules are present before merging this extension's rules into the
		// same index.
		if (toolOptionMigrationRuleIndex == null) {
			loadToolOptionMigrationRules();
		}

		for (IConfigurationElement toolElement : ext.getConfigurationElements()) {
			String toolId = toolElement.getAttribute("id"); //$NON-NLS-1$
			ToolChain sourceToolChain = ToolChain.fromString(toolElement.getAttribute("sourceToolChain")); //$NON-NLS-1$

			Map<ToolChain, Set<OptionMigrationRule>> toolOptionMigrationRuleMap = toolOptionMigrationRuleIndex.get(toolId);
			if (toolOptionMigrationRuleMap == null) {
				toolOptionMigrationRuleIndex.put(toolId, toolOptionMigrationRuleMap = new LinkedHashMap<ToolChain, Set<OptionMigrationRule>>());
			}
			Set<OptionMigrationRule> migrationRules = toolOptionMigrationRuleMap.get(sourceToolChain);
			if (migrationRules == null) {
				toolOptionMigrationRuleMap.put(sourceToolChain, migrationRules = new LinkedHashSet<OptionMigrationRule>());
			}
			
			for (IConfigurationElement migrateElement : toolElement.getChildren()) {
				String command = migrateElement.getAttribute("command"); //$NON-NLS-1$
				String tags = migrateElement.getAttribute("tags"); //$NON-NLS-1$
				// Tokenizes the command as described on sourceCommand, so quoted arguments stay
				// single tokens.
				List<String> sourceCommand = ToolArgumentParser.preParseLine(command, true);
				// Tags are not trimmed, so "A, B" yields "A" and " B" with a leading space.
				Set<String> targetTags = new LinkedHashSet<String>(Arrays.asList(tags.split(","))); //$NON-NLS-1$ // handle multiple tags
				Set<String> diagnostics = new LinkedHashSet<String>();
				// Every child of a migrate element is read for its message attribute, whatever its
				// element name.
				for (IConfigurationElement diagnosticElement : migrateElement.getChildren()) {
					diagnostics.add(diagnosticElement.getAttribute("message")); //$NON-NLS-1$
				}
										
				// OptionMigrationRule keeps Object identity for equality, so identical
				// declarations still add separate rules.
				migrationRules.add(new OptionMigrationRule(sourceCommand, targetTags, diagnostics));
			}
		}
	}


	public ProjectTemplateGroup getProjectTemplateGroup(String id) {
		return getProjectTemplateGroup(id, false);
	}

	/**
	 * With createIfNeeded an unknown ID gets a new group that uses the ID as its name as well and
	 * is kept in the cache for later lookups.
	 */
	public ProjectTemplateGroup getProjectTemplateGroup(String id, boolean createIfNeeded) {
		if (templateGroupIDsToTemplateGroups == null) {
			loadProjectTemplateGroups();
		}
		ProjectTemplateGroup group = templateGroupIDsToTemplateGroups.get(id);
		if (group == null && createIfNeeded) {
			templateGroupIDsToTemplateGroups.put(id, group = new ProjectTemplateGroup(id, id));
		}
		return group;
	}

	/**
	 * A null value selects groups that have any value for the property; otherwise the value must
	 * be equal. Returns a new set, empty when nothing matches.
	 */
	public Set<ProjectTemplateGroup> findProjectTemplateGroupsWithProperty(String name, String value) {
		if (templateGroupIDsToTemplateGroups == null) {
			loadProjectTemplateGroups();
		}
		Set<ProjectTemplateGroup> groups = new HashSet<ProjectTemplateGroup>();
		for (ProjectTemplateGroup group : templateGroupIDsToTemplateGroups.values()) {
			if (value == null &&
				group.getProperty(name) != null)
			{
				groups.add(group);
			}
			else if (value != null &&
				value.equals(group.getProperty(name)))
			{
				groups.add(group);
			}
		}

		return groups;
	}

	/**
	 * Only templateGroup elements are read here; the same extension point also holds templates,
	 * which loadProjectTemplates reads. Elements without an ID are skipped and the first group
	 * declared for an ID wins.
	 */
	private synchronized void loadProjectTemplateGroups() {
		if (templateGroupIDsToTemplateGroups != null) {
			return;
		}
		templateGroupIDsToTemplateGroups = new HashMap<String, ProjectTemplateGroup>();

		IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ti.ccs.project.projectTemplates"); //$NON-NLS-1$
		for (IExtension e : ep.getExtensions()) {
			for (IConfigurationElement element : e.getConfigurationElements()) {
				if (element.getName().equals("templateGroup")) { //$NON-NLS-1$
					IConfigurationElement eTemplateGroup = element;
					String id = eTemplateGroup.getAttribute("id"); //$NON-NLS-1$
					String name = eTemplateGroup.getAttribute("name"); //$NON-NLS-1$
					if (id != null && !templateGroupIDsToTemplateGroups.containsKey(id)) {
						ProjectTemplateGroup templateGroup = new ProjectTemplateGroup(id, name);

						templateGroup.setDescription(eTemplateGroup.getAttribute("description")); //$NON-NLS-1$
						// The contributing bundle is found by the contributor name of the
						// extension.
						templateGroup.setContributingBundle(Platform.getBundle(e.getContributor().getName()));

						for (IConfigurationElement eProperty : eTemplateGroup.getChildren("property")) { //$NON-NLS-1$
							String propertyName = eProperty.getAttribute("name"); //$NON-NLS-1$
							String propertyValue = eProperty.getAttribute("value"); //$NON-NLS-1$
							templateGroup.setProperty(propertyName, propertyValue);
						}

						for (IConfigurationElement eGroup : eTemplateGroup.getChildren("group")) { //$NON-NLS-1$
							templateGroup.addToGroup(eGroup.getAttribute("id")); //$NON-NLS-1$
						}

						templateGroupIDsToTemplateGroups.put(id, templateGroup);
					}
				}
			}
		}
	}

	/**
	 * Returns a new collection on each call: all unfiltered templates plus the templates of every
	 * applicability test that matches the context, with duplicates removed by the set; the two
	 * flags are handed to ProjectTemplateCollection.
	 */
	public ProjectTemplateCollection getProjectTemplates(ProjectAttributes context, boolean excludeFragmentTemplates, boolean excludeWholeTemplates) {
		loadProjectTemplates();

		Set<ProjectTemplate> allTemplates = new HashSet<ProjectTemplate>();
		allTemplates.addAll(unfilteredTemplates);

		// compute the set of project templates
		for (ProjectTemplateApplicability applicability : templates) {
			if (applicability.matches(context)) {
				allTemplates.addAll(applicability.getTemplates(context));
			}
		}

		return new ProjectTemplateCollection(allTemplates, context, excludeFragmentTemplates, excludeWholeTemplates);
	}

	private void loadProjectTemplates() {
		// Locks on the final templates set, not on the plug-in, so it does not block the
		// synchronized loaders; the flag is set first so a failed load is not retried.
		synchronized (templates) {
			if (loaded_projectTemplates) {
				return;
			}
			loaded_projectTemplates = true;

			IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ti.ccs.project.projectTemplates"); //$NON-NLS-1$
			for (IExtension e : ep.getExtensions()) {
				for (IConfigurationElement element : e.getConfigurationElements()) {

					// individual template defined outside of the wrapping templateSet element
					if (element.getName().equals("template")) { //$NON-NLS-1$
						// A null result means the ID was missing or already used, and nothing is
						// added.
						ProjectTemplate template = createProjectTemplate(element);
						if (template != null) {
							unfilteredTemplates.add(template);
						}
					}

					// set of templates wrapped by some common applicability test
					else if (element.getName().equals("templateSet")) { //$NON-NLS-1$
						// A templateSet may hold several applicability tests; each one receives
						// the full template set, so the templates apply when any of the tests
						// matches.
						Set<ProjectTemplateApplicability> applicabilitySet = new HashSet<ProjectTemplateApplicability>();
						Set<ProjectTemplate> templateSet = new HashSet<ProjectTemplate>();

						for (IConfigurationElement child : element.getChildren()) {
							if (child.getName().equals("applicability")) { //$NON-NLS-1$
								applicabilitySet.add(createProjectTemplateApplicability(child));
							}
							else if (child.getName().equals("template")) { //$NON-NLS-1$
								ProjectTemplate template = createProjectTemplate(child);
								if (template != null) {
									templateSet.add(template);
								}
							}
						}

						// A templateSet without an applicability child adds no templates to the
						// results, although its templates are still recorded by ID.
						for (ProjectTemplateApplicability applicability : applicabilitySet) {
							applicability.addTemplates(templateSet);
							templates.add(applicability);
						}
					}

				}
			}
		}
	}

	/**
	 * Builds a ProjectTemplate from a template element, or returns null when the ID is missing or
	 * already taken. Attribute values are passed through as strings except where a helper converts
	 * them to a boolean, set or map; nested configuration, file, variable, property and group
	 * children are added in turn.
	 */
	private ProjectTemplate createProjectTemplate(IConfigurationElement eTemplate) {
		String id = eTemplate.getAttribute("id"); //$NON-NLS-1$
		String name = eTemplate.getAttribute("name"); //$NON-NLS-1$
		if (name == null) {
			// Used only when name is absent.
			name = eTemplate.getAttribute("title"); //$NON-NLS-1$ // a synonym for name
		}
		if (id != null && !templateIDsToTemplates.containsKey(id)) {
			ProjectTemplate template = null;
			try {
				template = new ProjectTemplate(id, name);

				// Paths in file and variable entries are resolved against this root; an
				// IOException here is caught below.
				IPath bundleRoot = getBundleRoot(eTemplate);

				template.setDescription(eTemplate.getAttribute("description")); //$NON-NLS-1$
				template.setContributingBundle(Platform.getBundle(eTemplate.getContributor().getName()));

				// asBoolean treats a missing attribute as false.
				template.setIsFragment(asBoolean(eTemplate.getAttribute("isFragment"))); //$NON-NLS-1$

				template.setOutputType(OutputType.fromString(eTemplate.getAttribute("outputType"))); //$NON-NLS-1$
				// asSet gives null for a missing attribute, distinct from an empty set for a blank
				// one.
				template.setConfigurationNames(asSet(eTemplate.getAttribute("configurations"))); //$NON-NLS-1$

				template.setProducts(eTemplate.getAttribute("products")); //$NON-NLS-1$

				template.setCompilerBuildOptions(eTemplate.getAttribute("compilerBuildOptions")); //$NON-NLS-1$
				template.setCompilerBuildOptions_c(eTemplate.getAttribute("compilerBuildOptions_c")); //$NON-NLS-1$
				template.setCompilerBuildOptions_cpp(eTemplate.getAttribute("compilerBuildOptions_cpp")); //$NON-NLS-1$
				template.setCompilerBuildOptions_asm(eTemplate.getAttribute("compilerBuildOptions_asm")); //$NON-NLS-1$
				template.setLinkerBuildOptions(eTemplate.getAttribute("linkerBuildOptions")); //$NON-NLS-1$
				template.setArchiverBuildOptions(eTemplate.getAttribute("archiverBuildOptions")); //$NON-NLS-1$

				template.setSysConfigBuildOptions(eTemplate.getAttribute("sysConfigBuildOptions")); //$NON-NLS-1$
				template.setSysConfigMultiScriptMode(eTemplate.getAttribute("sysConfigMultiScriptMode")); //$NON-NLS-1$

				template.setOptiShareBuildOptions(eTemplate.getAttribute("optiShareBuildOptions")); //$NON-NLS-1$
				template.setOptiShareLinkerBuildOptions(eTemplate.getAttribute("optiShareLinkerBuildOptions")); //$NON-NLS-1$
				template.setOptiShareOptimizedOutputPattern(eTemplate.getAttribute("optiShareOptimizedOutputPattern")); //$NON-NLS-1$
				template.setOptiShareOptimizedLinkInfoPattern(eTemplate.getAttribute("optiShareOptimizedLinkInfoPattern")); //$NON-NLS-1$

				template.setHexBuildOptions(eTemplate.getAttribute("hexBuildOptions")); //$NON-NLS-1$
				template.setObjcopyBuildOptions(eTemplate.getAttribute("objcopyBuildOptions")); //$NON-NLS-1$

				// asBooleanObject keeps null for an absent attribute, so the template can leave
				// the tool's enablement unspecified rather than forcing false.
				template.setEnableSysConfigTool(asBooleanObject(eTemplate.getAttribute("enableSysConfigTool"))); //$NON-NLS-1$
				template.setEnableOptiShareTool(asBooleanObject(eTemplate.getAttribute("enableOptiShareTool"))); //$NON-NLS-1$
				template.setEnableHexTool(asBooleanObject(eTemplate.getAttribute("enableHexTool"))); //$NON-NLS-1$
				template.setEnableObjcopyTool(asBooleanObject(eTemplate.getAttribute("enableObjcopyTool"))); //$NON-NLS-1$

				template.setPreBuildStep(eTemplate.getAttribute("preBuildStep")); //$NON-NLS-1$
				template.setPostBuildStep(eTemplate.getAttribute("postBuildStep")); //$NON-NLS-1$

				template.setDeclaredImports(asSet(eTemplate.getAttribute("declaredImports"))); //$NON-NLS-1$
				template.setDefinedExports(asMap(eTemplate.getAttribute("definedExports"))); //$NON-NLS-1$

				// The linker command file is copied into the project with no target directory or
				// name, not excluded from the build and not opened.
				URI fileLocation = ProjectCoreUtils.asURI(eTemplate.getAttribute("linkerCommandFile")); //$NON-NLS-1$
				if (fileLocation != null) {
					template.setLinkerCommandFile(new FileData(
							fileLocation,
							null,
							null,
							Action.COPY,
							false,
							false,
							bundleRoot));
				}

				// The runtime support library is linked rather than copied, with the same defaults
				// as the linker command file.
				URI fileLocation1 = ProjectCoreUtils.asURI(eTemplate.getAttribute("runtimeSupportLibrary")); //$NON-NLS-1$
				if (fileLocation1 != null) {
					template.setRuntimeSupportLibrary(new FileData(
							fileLocation1,
							null,
							null,
							Action.LINK,
							false,
							false,
							bundleRoot));
				}

				// Per-configuration overrides use the same attribute names as the template level;
				// each child becomes one ConfigurationData.
				for (IConfigurationElement eConfiguration : eTemplate.getChildren("configuration")) { //$NON-NLS-1$
					String configurationName = eConfiguration.getAttribute("name"); //$NON-NLS-1$
					ConfigurationData cd = new ConfigurationData(configurationName);
					cd.compilerBuildOptions = eConfiguration.getAttribute("compilerBuildOptions"); //$NON-NLS-1$
					cd.compilerBuildOptions_c = eConfiguration.getAttribute("compilerBuildOptions_c"); //$NON-NLS-1$
					cd.compilerBuildOptions_cpp = eConfiguration.getAttribute("compilerBuildOptions_cpp"); //$NON-NLS-1$
					cd.compilerBuildOptions_asm = eConfiguration.getAttribute("compilerBuildOptions_asm"); //$NON-NLS-1$
					cd.linkerBuildOptions = eConfiguration.getAttribute("linkerBuildOptions"); //$NON-NLS-1$
					cd.archiverBuildOptions = eConfiguration.getAttribute("archiverBuildOptions"); //$NON-NLS-1$

					cd.sysConfigBuildOptions = eConfiguration.getAttribute("sysConfigBuildOptions"); //$NON-NLS-1$
					cd.sysConfigMultiScriptMode = eConfiguration.getAttribute("sysConfigMultiScriptMode"); //$NON-NLS-1$

					cd.optiShareBuildOptions = eConfiguration.getAttribute("optiShareBuildOptions"); //$NON-NLS-1$
					cd.optiShareLinkerBuildOptions = eConfiguration.getAttribute("optiShareLinkerBuildOptions"); //$NON-NLS-1$
					cd.optiShareOptimizedOutputPattern = eConfiguration.getAttribute("optiShareOptimizedOutputPattern"); //$NON-NLS-1$
					cd.optiShareOptimizedLinkInfoPattern = eConfiguration.getAttribute("optiShareOptimizedLinkInfoPattern"); //$NON-NLS-1$

					cd.hexBuildOptions = eConfiguration.getAttribute("hexBuildOptions"); //$NON-NLS-1$
					cd.objcopyBuildOptions = eConfiguration.getAttribute("objcopyBuildOptions"); //$NON-NLS-1$

					cd.enableSysConfigTool = asBooleanObject(eConfiguration.getAttribute("enableSysConfigTool")); //$NON-NLS-1$
					cd.enableOptiShareTool = asBooleanObject(eConfiguration.getAttribute("enableOptiShareTool")); //$NON-NLS-1$
					cd.enableHexTool = asBooleanObject(eConfiguration.getAttribute("enableHexTool")); //$NON-NLS-1$
					cd.enableObjcopyTool = asBooleanObject(eConfiguration.getAttribute("enableObjcopyTool")); //$NON-NLS-1$

					cd.preBuildStep = eConfiguration.getAttribute("preBuildStep"); //$NON-NLS-1$
					cd.postBuildStep = eConfiguration.getAttribute("postBuildStep"); //$NON-NLS-1$
					template.addConfiguration(cd);
				}

				for (IConfigurationElement eFile : eTemplate.getChildren("file")) { //$NON-NLS-1$
					// fileLocation is reused here for each file's path.
					fileLocation = ProjectCoreUtils.asURI(eFile.getAttribute("path")); //$NON-NLS-1$
					IPath targetDirectory = ProjectCoreUtils.asPath(eFile.getAttribute("targetDirectory")); //$NON-NLS-1$
					String targetName = eFile.getAttribute("targetName"); //$NON-NLS-1$
					Action action = Action.fromString(eFile.getAttribute("action")); //$NON-NLS-1$
					boolean excludeFromBuild = asBoolean(eFile.getAttribute("excludeFromBuild")); //$NON-NLS-1$
					boolean openOnCreation = asBoolean(eFile.getAttribute("openOnCreation")); //$NON-NLS-1$
					// A missing applicableConfigurations attribute is passed on as null.
					Set<String> applicableConfigurations = asSet(eFile.getAttribute("applicableConfigurations")); //$NON-NLS-1$
					FileData fd = new FileData(
							fileLocation,
							targetDirectory,
							targetName,
							action,
							excludeFromBuild,
							openOnCreation,
							bundleRoot,
							applicableConfigurations);

					fd.compilerBuildOptions = eFile.getAttribute("compilerBuildOptions"); //$NON-NLS-1$
					fd.sysConfigBuildOptions = eFile.getAttribute("sysConfigBuildOptions"); //$NON-NLS-1$
					for (IConfigurationElement eProperty : eFile.getChildren("property")) { //$NON-NLS-1$
						String propertyName = eProperty.getAttribute("name"); //$NON-NLS-1$
						String propertyValue = eProperty.getAttribute("value"); //$NON-NLS-1$
						fd.setProperty(propertyName, propertyValue);
					}

					template.addFile(fd);
				}

				for (IConfigurationElement eVariable : eTemplate.getChildren("pathVariable")) { //$NON-NLS-1$
					String variableName = eVariable.getAttribute("name"); //$NON-NLS-1$
					String variablePath = eVariable.getAttribute("path"); //$NON-NLS-1$
					String variableScope = eVariable.getAttribute("scope"); //$NON-NLS-1$
					// Path variables carry the bundle root so relative paths can be resolved
					// against the contributing bundle.
					template.definePathVariable(new PathVariableData(
							variableName,
							variablePath,
							variableScope,
							bundleRoot));
				}

				for (IConfigurationElement eVariable : eTemplate.getChildren("buildVariable")) { //$NON-NLS-1$
					String variableName = eVariable.getAttribute("name"); //$NON-NLS-1$
					String variableValue = eVariable.getAttribute("value"); //$NON-NLS-1$
					String variableType = eVariable.getAttribute("type"); //$NON-NLS-1$
					String variableScope = eVariable.getAttribute("scope"); //$NON-NLS-1$
					template.defineBuildVariable(new BuildVariableData(
							variableName,
							variableValue,
							variableType,
							variableScope,
							bundleRoot));
				}

				for (IConfigurationElement eVariable : eTemplate.getChildren("envVariable")) { //$NON-NLS-1$
					String variableName = eVariable.getAttribute("name"); //$NON-NLS-1$
					String variableValue = eVariable.getAttribute("value"); //$NON-NLS-1$
					String variableScope = eVariable.getAttribute("scope"); //$NON-NLS-1$
					// Environment variables, unlike path and build variables, are given no bundle
					// root.
					template.defineEnvVariable(new EnvVariableData(
							variableName,
							variableValue,
							variableScope));
				}

				for (IConfigurationElement eProperty : eTemplate.getChildren("property")) { //$NON-NLS-1$
					String propertyName = eProperty.getAttribute("name"); //$NON-NLS-1$
					String propertyValue = eProperty.getAttribute("value"); //$NON-NLS-1$
					template.setProperty(propertyName, propertyValue);
				}

				for (IConfigurationElement eGroup : eTemplate.getChildren("group")) { //$NON-NLS-1$
					template.addToGroup(eGroup.getAttribute("id")); //$NON-NLS-1$
				}


				// The template is registered only after every child has been read.
				templateIDsToTemplates.put(id, template);

				return template;
			}
			catch (Exception x) {
				// Any exception is logged; the object built so far is returned without being
				// registered by ID, or null if the constructor itself failed.
				log(x);
			}
			return template;
		}
		else {
			// Also reached for a duplicate ID, so the first template declared with an ID wins.
			return null;
		}
	}



	/**
	 * Each when or except child becomes one set of context tests; any other child is ignored.
	 */
	private static ProjectTemplateApplicability createProjectTemplateApplicability(IConfigurationElement applicabilityElement) {
		ProjectTemplateApplicability applicability = new ProjectTemplateApplicability();

		for (IConfigurationElement child : applicabilityElement.getChildren()) {
			if (child.getName().equals("when")) { //$NON-NLS-1$
				applicability.addWhen(createProjectTemplateApplicabilityTest(child));
			}
			else if (child.getName().equals("except")) { //$NON-NLS-1$
				applicability.addExcept(createProjectTemplateApplicabilityTest(child));
			}
		}

		return applicability;
	}

	/**
	 * Each context child becomes one Applicability built from six attributes, with deviceId
	 * converted to a regular expression.
	 */
	private static Set<Applicability> createProjectTemplateApplicabilityTest(IConfigurationElement testElement) {
		Set<Applicability> test = new HashSet<Applicability>();
		try {
			for (IConfigurationElement child : testElement.getChildren()) {
				if (child.getName().equals("context")) { //$NON-NLS-1$
					Applicability context = new Applicability(
							DeviceFamily.fromString(child.getAttribute("deviceFamily")), //$NON-NLS-1$
							DeviceVariant.fromString(child.getAttribute("deviceVariant")), //$NON-NLS-1$
							convertIntoRegex(child.getAttribute("deviceId")), //$NON-NLS-1$
							Endianness.fromString(child.getAttribute("endianness")), //$NON-NLS-1$
							ToolChain.fromString(child.getAttribute("toolChain")), //$NON-NLS-1$
							OutputFormat.fromString(child.getAttribute("outputFormat"))); //$NON-NLS-1$
					test.add(context);
				}
			}
		} catch (IllegalArgumentException iax) {
			// An IllegalArgumentException from parsing stops the loop; the contexts collected
			// before it are returned and the error is logged.
			log(null, iax);
		}

		return test;
	}


	/**
	 * Builds the whole factory map on first call under the instance lock and returns null for a
	 * tool chain without a factory. If two factories declare the same tool chain, the later one in
	 * registry order replaces the earlier; failed creations are logged and skipped.
	 */
	public synchronized ACodegenToolFactory getCodegenToolFactory(ToolChain toolChain) {
		if (codegenToolFactories == null) {
			codegenToolFactories = new HashMap<ToolChain, ACodegenToolFactory>();
			
			IExtensionPoint extp = Platform.getExtensionRegistry().getExtensionPoint("com.ti.ccs.project.codegenToolFactories"); //$NON-NLS-1$
			for (IExtension ext : extp.getExtensions()) {
				for (IConfigurationElement eFactory : ext.getConfigurationElements()) {
					try {
						ToolChain tc = ToolChain.fromString(eFactory.getAttribute("toolChain")); //$NON-NLS-1$
						ACodegenToolFactory factory = (ACodegenToolFactory)eFactory.createExecutableExtension("class"); //$NON-NLS-1$
						codegenToolFactories.put(tc, factory);
					}
					catch (CoreException cx) {
						log(cx);
					}
				}
			}
		}
		
		return codegenToolFactories.get(toolChain);
	}





	/**
	 * Looks up by the ID of the option's root super class, so every option derived from the same
	 * root shares one metadata entry.
	 */
	public OptionMetadata getOptionMetadata(IOption option) {
		return (OptionMetadata)getBuildObjectMetadata(ProjectCoreUtils.getRootSuperClass(option).getId());
	}

	/**
	 * First treats the value itself as a build object ID; if that finds no enumerated value
	 * metadata, it maps the value through the option's enumerated ID and tries again. Returns null
	 * if neither lookup yields enumerated metadata.
	 */
	public EnumeratedOptionValueMetadata getEnumeratedOptionValueMetadata(IOption option, String value) {
		ABuildObjectMetadata metadata = getBuildObjectMetadata(value);
		if (metadata instanceof EnumeratedOptionValueMetadata) {
			return (EnumeratedOptionValueMetadata)metadata;
		}
		else {
			try {
				metadata = getBuildObjectMetadata(option.getEnumeratedId(value));
				if (metadata instanceof EnumeratedOptionValueMetadata) {
					return (EnumeratedOptionValueMetadata)metadata;
				}
			}
			catch (BuildException bx) {
				// n.b. this should only happen if an invalid value is being queried
			}
		}
		return null;
	}

	/**
	 * Returns null for IDs not present in any contributed metadata.
	 */
	private ABuildObjectMetadata getBuildObjectMetadata(String buildObjectId) {
		if (toolOptionMetadataIndex == null) {
			loadToolOptionMetadataMap();
		}
		return toolOptionMetadataIndex.get(buildObjectId);
	}

	private synchronized void loadToolOptionMetadataMap() {
		if (toolOptionMetadataIndex != null) {
			return;
		}
		// Assigned before reading so the public overload does not re-enter this loader.
		toolOptionMetadataIndex = new LinkedHashMap<String, ABuildObjectMetadata>();

		IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint(EXTP__TOOL_OPTION_METADATA_INDEX);
		for (IExtension ext : ep.getExtensions()) {
			loadToolOptionMetadataMap(ext);
		}
	}

	/**
	 * For use by descendant fragments
	 * @param ext
	 */
	public void loadToolOptionMetadataMap(IExtension ext) {
		// Loads the registry contributions first so this extension's entries can overwrite entries
		// with the same ID.
		if (toolOptionMetadataIndex == null) {
			loadToolOptionMetadataMap();
		}

		for (IConfigurationElement buildObjectElement : ext.getConfigurationElements()) {
			String buildObjectId = buildObjectElement.getAttribute("id"); //$NON-NLS-1$
			ABuildObjectMetadata buildObjectMetadata = null;

			// Only option and enumeratedOptionValue elements produce metadata; others are ignored.
			if ("option".equals(buildObjectElement.getName())) { //$NON-NLS-1$
				String chain = buildObjectElement.getAttribute("chain"); //$NON-NLS-1$
				// A missing hide attribute means not hidden.
				Boolean hide = Boolean.valueOf(buildObjectElement.getAttribute("hide")); //$NON-NLS-1$
				OptionDeprecationDetails deprecate = null;
				// When several deprecate children exist, the last one read is kept.
				for (IConfigurationElement deprecateElement : buildObjectElement.getChildren("deprecate")) { //$NON-NLS-1$
					Severity severity = Severity.fromString(deprecateElement.getAttribute("severity")); //$NON-NLS-1$
					String diagnostic = deprecateElement.getAttribute("diagnostic"); //$NON-NLS-1$
					deprecate = new OptionDeprecationDetails(severity, diagnostic);
				}

				buildObjectMetadata = new OptionMetadata(buildObjectId, chain, hide, deprecate);
			}
			else if ("enumeratedOptionValue".equals(buildObjectElement.getName())) { //$NON-NLS-1$
				ValueDeprecationDetails deprecate = null;
				for (IConfigurationElement deprecateElement : buildObjectElement.getChildren("deprecate")) { //$NON-NLS-1$
					Severity severity = Severity.fromString(deprecateElement.getAttribute("severity")); //$NON-NLS-1$
					String diagnostic = deprecateElement.getAttribute("diagnostic"); //$NON-NLS-1$
					String mapsTo = deprecateElement.getAttribute("mapsTo"); //$NON-NLS-1$
					// Absent or non-"true" isVisible reads as false.
					boolean isVisible =
							Boolean.parseBoolean(deprecateElement.getAttribute("isVisible")); //$NON-NLS-1$
					deprecate = new ValueDeprecationDetails(severity, diagnostic, mapsTo, isVisible);
				}

				buildObjectMetadata = new EnumeratedOptionValueMetadata(buildObjectId, deprecate);
			}

			// A later element with the same ID replaces the earlier entry.
			if (buildObjectMetadata != null) {
				toolOptionMetadataIndex.put(buildObjectId, buildObjectMetadata);
			}
		}
	}


	/**
	 * Returns the location in the local OS filesystem of the bundle contributing
	 * the given configuration element.
	 * 
	 * @param e The configuration element that points to the contributing extension.
	 * @return The OS path to the contributing extension bundle.
	 * @throws IOException If the bundle root entry cannot be resolved.
	 */
	private static IPath getBundleRoot(IConfigurationElement e) throws IOException {
		Bundle b = Platform.getBundle(e.getContributor().getName());
		// Resolves the bundle's root entry to a local URL via FileLocator.
		URL bUrl = FileLocator.resolve(b.getEntry("/")); //$NON-NLS-1$
		URLConnection bUrlConnection = bUrl.openConnection();
		// For a bundle packed as a JAR the root entry resolves inside the archive; using the JAR
		// file URL makes the returned path the archive file itself.
		if (bUrlConnection instanceof JarURLConnection) {
			bUrl = ((JarURLConnection)bUrlConnection).getJarFileURL();
		}
		return Path.fromOSString(bUrl.getFile());
	}

	private static String convertIntoRegex(String s) {
		// Converts only when some '*' is not preceded by '.', so a string such as "a.*" is taken
		// as a regular expression already. Example: "MSP430F5*" becomes "MSP430F5.*" and
		// "com.ti.x*" becomes "com\.ti\.x.*"; null is returned unchanged.
		if (s != null &&
			s.matches(".*(?<!\\.)\\*.*")) // the replacement of '.' is needed since this regex is tested by String.matches() //$NON-NLS-1$
		{
			// Dots are escaped before '*' is replaced, because the replacement inserts dots that
			// must stay wildcards.
			s = s.replaceAll("\\.", "\\\\."); // escape '.' //$NON-NLS-1$ //$NON-NLS-2$
			s = s.replaceAll("\\*", ".*");  // '*' --> '.*' //$NON-NLS-1$ //$NON-NLS-2$
		}

		return s;
	}

	/**
	 * Null or any text other than "true", ignoring case, gives false.
	 */
	private static boolean asBoolean(String s) {
		return Boolean.parseBoolean(s);
	}

	private static Boolean asBooleanObject(String s) {
		return (s != null) ? Boolean.parseBoolean(s) : null;
	}


	/**
	 * Splits on commas, trims each token and drops empty ones, keeping first-seen order; "a, b,,a"
	 * gives {a, b}.
	 */
	private static Set<String> asSet(String s) {
		if (s == null) {
			return null;
		}
		else {
			Set<String> set = new LinkedHashSet<String>();
			for (String token : s.split(",")) { //$NON-NLS-1$
				token = token.trim();
				if (token.length() != 0) {
					set.add(token);
				}
			}
			return set;
		}
	}

	/**
	 * Splits on commas into name=value pairs, splitting each at its first '='. "x=1, y=a=b, z"
	 * gives {x=1, y=a=b}; z has no '=' and is dropped. Only whole pairs are trimmed, so "x = 1"
	 * yields the key "x " and the value " 1".
	 */
	private static Map<String, String> asMap(String s) {
		if (s == null) {
			return null;
		}
		else {
			Map<String, String> map = new LinkedHashMap<String, String>();
			for (String pairToken : s.split(",")) { //$NON-NLS-1$
				pairToken = pairToken.trim();
				if (pairToken.length() != 0) {
					String[] pair = pairToken.split("=", 2); //$NON-NLS-1$
					if (pair.length == 2) {
						map.put(pair[0], pair[1]);
					}
				}
			}
			return map;
		}
	}


	/**
	 * These static helpers forward to the current instance from getDefault().
	 */
	public static IStatus createStatus(int severity, int code, String msg, Throwable t) {
		return ProjectCorePlugin.getDefault().doCreateStatus(severity, code, msg, t);
	}

	public static void log(IStatus status) {
		getDefault().doLog(status);
	}

	public static void log(Throwable t) {
		getDefault().doLog(t);
	}

	public static void log(String message) {
		getDefault().doLog(message, null);
	}

	public static void log(String message, Throwable t) {
		getDefault().doLog(message, t);
	}

}
