package com.ti.ccs.project.tools;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreTracing;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.DeviceModelLoader;
import com.ti.ccs.project.devices.ISAFamily;
import com.ti.ccs.project.model.ProjectStateMonitor;
import com.ti.ccs.project.temp.XCdtVariableManager;
import com.ti.ccs.project.temp.XFileSystemResourceManager;
import com.ti.ccs.tooldefs.generator.ToolDefinitionsGenerator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IManagedBuildDefinitionsStartup;
import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.DefaultManagedConfigElement;
import org.eclipse.cdt.managedbuilder.internal.core.ProjectType;
import org.eclipse.cdt.managedbuilder.internal.core.Tool;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;

/**
 * This class is solely responsible for loading the scattered Tool
 * definitions into the CDT Managed Build System model.
 */
public class CodegenToolModelLoader
	implements IManagedBuildDefinitionsStartup
{
	public static final CodegenToolModelLoader INSTANCE = new CodegenToolModelLoader();

	private static IExtensionRegistry extensionRegistry;
	private static IContributor extensionContributor;
	private static ToolDefinitionsGenerator generator;

	private static boolean isInitialized;
	
	private Map<String, Set<File>> staticContributionLocations;
	private boolean hasResolutionPhaseEnded;
	private long initializationTime;

	public static void initialize() {
		if (isInitialized)
			return;

		try
		{
			ProjectStateMonitor.INSTANCE.initialize();

			/* initialize the "temporary" Extension Providers (classes that
			 * provide the tool-defs with values for pre-defined macros);
			 *
			 * Note: these initialize() calls precede the managedbuild start-up
			 * invocation reference below */
			XFileSystemResourceManager.initialize();
			XCdtVariableManager.initialize();

			// instantiate the GNU MakeFile CDT-MBS builder while holding both
			//  the ManagedBuildManager and discovery manager locks
			synchronized(ManagedBuildManager.class) {
				// Both locks are taken in this order. Code that takes the same two locks must use
				// the same order, or the two can deadlock.
				synchronized(CodegenToolDiscoveryManager.INSTANCE) {
					ManagedBuildManager.getExtensionBuilder("com.ti.ccstudio.buildDefinitions.core.GNUMakeBuilder");
				}
			}
		}
		finally
		{
			// Set in a finally block, so a failed initialization is not retried; the exception
			// still propagates to the caller.
			isInitialized = true;
		}
	}

	/**
	 * This method loads the family definitions of all known ISA families and
	 * the tool definitions contributed through the static tool-definition
	 * contribution extension point into the CDT-MBS model, and then
	 * pre-generates the dynamic build definitions referenced by the
	 * workspace projects.
	 *
	 * @see com.ti.ccs.project.tools.CodegenToolModelLoader#loadToolDefinition(Version, File, CodegenToolType)
	 */
	@Override
	public void buildDefsLoaded()
	{
		// The start-up callbacks may arrive on an instance other than INSTANCE. They are forwarded
		// so that all loader state lives on the singleton.
		if (this != INSTANCE)
		{
			INSTANCE.buildDefsLoaded();
			return;
		}

		// Accumulated only while TRACE__INIT_BUILD_MODEL is on, and used only for the trace below.
		initializationTime = 0L;

		// load the family definitions of all known ISA families
		for (ISAFamily isaFamily : DeviceModelLoader.getAllKnownISAFamilies())
		{
			loadFamilyDefinition(isaFamily);
		}

		// load any additional tool definitions injected
		//  via the static tool-definition contribution extension point
		for (File contributionLocation : getAllStaticContributionLocations())
		{
			for (File file : contributionLocation.listFiles())
			{
				doLoadPrePackagedToolDefinition(file);
			}
		}

		if (ProjectCoreTracing.TRACE__INIT_BUILD_MODEL)
		{
			ProjectCoreTracing.trace(CodegenToolModelLoader.class, "done loading build-model: {0}",
					new Object[] { initializationTime });
		}

		// A CoreException from one project is ignored so the remaining projects are still
		// processed. The returned error set is not used here.
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
		{
			try
			{
				preGenerateDynamicBuildDefinitions(project);
			}
			catch (CoreException x) {
				// ignored
			}
		}
	}

	@Override
	public void buildDefsResolved()
	{
		if (this != INSTANCE)
			INSTANCE.buildDefsResolved();
		else
			this.hasResolutionPhaseEnded = true;
	}

	private Set<File> getAllStaticContributionLocations()
	{
		Set<File> contributionLocations = new LinkedHashSet<File>();
		for (Set<File> familyDefinitionLocations : loadStaticContributionLocations().values())
		{
			contributionLocations.addAll(familyDefinitionLocations);
		}
		return contributionLocations;
	}
	
	/**
	 * Returns null when no contribution names this family.
	 */
	private Set<File> getStaticContributionLocations(ISAFamily isaFamily)
	{
		return loadStaticContributionLocations().get(isaFamily.getId());
	}

	/**
	 * Built once under the loader lock and then kept for the life of the loader. Keys are ISA
	 * family ids. Elements that fail are logged and skipped, and locations that are not
	 * directories are dropped.
	 */
	private synchronized Map<String, Set<File>> loadStaticContributionLocations()
	{
		if (staticContributionLocations != null)
			return staticContributionLocations;
		
		staticContributionLocations = new LinkedHashMap<String, Set<File>>();
		
		IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ti.ccs.project.toolDefinitionContributions");
		for (IExtension ext : ep.getExtensions()) {
			Bundle contributingBundle = Platform.getBundle(ext.getContributor().getName());
			for (IConfigurationElement configurationElement : ext.getConfigurationElements()) {
				try
				{
					String isaFamilyId = configurationElement.getAttribute("isaFamily");
					IPath relativeLocation = Path.fromOSString(configurationElement.getAttribute("location"));
					URL locationURL = FileLocator.find(contributingBundle, relativeLocation, null);
					// If find returns null, the conversion fails, and the catch logs the failure
					// and skips this element.
					File location = new File(FileLocator.toFileURL(locationURL).getPath());
					if (location.isDirectory())
					{
						Set<File> locations = staticContributionLocations.get(isaFamilyId);
						if (locations == null)
						{
							staticContributionLocations.put(isaFamilyId, locations = new LinkedHashSet<File>());
						}
						locations.add(location);
					}
				}
				catch (Exception x) {
					ProjectCorePlugin.log(null, x);
				}
			}
		}
		
		return staticContributionLocations;
	}

	public CodegenToolType loadFamilyDefinition(ISAFamily isaFamily)
	{
		// Synchronized on the family so that it is generated and loaded at most once by concurrent
		// callers. The result is null if generation or loading fails.
		synchronized(isaFamily) {
			// check to see if the TI tool type already exists
			CodegenToolType defaultToolType = CodegenToolType.findInstance(
					isaFamily, CCStudioCoreTypes.ToolChain.TI);
			if (defaultToolType != null)
				return defaultToolType;
	
			// generate and load the family definition
			long start = System.currentTimeMillis();
			try
			{
				File definitionFile = getGenerator().generateFamilyDefinitionFile(isaFamily.getDescriptor());
				// References are resolved here only once the MBS resolution phase has ended.
				// Before that point, the loaded elements are left unresolved.
				defaultToolType = doLoadFamilyDefinition(definitionFile,
						isaFamily, hasResolutionPhaseEnded);
			}
			catch (Exception x)
			{
				ProjectCorePlugin.log(null, x);
			}
			finally
			{
				if (ProjectCoreTracing.TRACE__INIT_BUILD_MODEL)
				{
					long processingTime = (System.currentTimeMillis() - start);
					initializationTime += processingTime;
					if (defaultToolType != null)
						ProjectCoreTracing.trace(CodegenToolModelLoader.class, "family-definition loaded [{0}]: {1}",
								new Object[] { isaFamily.getId(), processingTime });
				}
			}
	
			return defaultToolType;
		}
	}

	/**
	 * Only TI tool chains are regenerated. This happens only when a definition for the basic
	 * version is already loaded and its source tool version is older. The return value is true
	 * only when a file was produced; the file is not loaded into the model here.
	 */
	public boolean regenerateToolDefinitionFile(Version toolVersion, File toolDirectory, CodegenToolType toolType)
	{
		synchronized(toolType) {
			ISAFamily isaFamily = toolType.getISAFamily();
			CCStudioCoreTypes.ToolChain toolChain = toolVersion.toolChain;

			// if a tool definition associated with this tool version exists,
			// and its source tool version is older, then regenerate the
			// tool definition (TI tools only);
			//  convert any "fully" detailed version metadata into its basic form
			Version buildDefinitionVersion = toolVersion.getBasicEquivalent();
			CodegenToolDefinition toolDefinition = CodegenToolDefinition.findInstance(
					isaFamily, buildDefinitionVersion);
			if (toolDefinition != null
					&& toolDefinition.getSourceToolVersion().isOlderThan(toolVersion))
			{
				if (toolChain == CCStudioCoreTypes.ToolChain.TI) {
					File toolDefinitionFile =  generateTIToolDefinitionFile(toolVersion,
							toolDirectory, toolType, null);

					return toolDefinitionFile != null;
				}
			}
		}

		return false;
	}

	/**
	 * @param toolVersion The tool fully specified tool metadata.
	 * @param toolDirectory The installation location of the CodeGeneration Tool Vendor, for which
	 * 		the caller is requesting a tool definition be dynamically generated.
	 *
	 * @return A detailed tooldef built on the fly from filesystem resources and existing managedbuild
	 *      extension points.
	 */
	public CodegenToolDefinition loadToolDefinition(Version toolVersion, File toolDirectory, CodegenToolType toolType)
	{
		synchronized(toolType) {
			ISAFamily isaFamily = toolType.getISAFamily();
			CCStudioCoreTypes.ToolChain toolChain = toolVersion.toolChain;

			// ensure that some other tool registration procedure has not already
			// registered this specific tool version;
			//  convert any "fully" detailed version metadata into its basic form
			ACodegenToolFactory toolFactory =
				ProjectCorePlugin.getDefault().getCodegenToolFactory(toolChain);
			Version buildDefinitionVersion = toolVersion.getBasicEquivalent();
			if (toolFactory != null)
			{
				// A null result from the factory means it does not accept this version, so nothing
				// is loaded.
				buildDefinitionVersion = toolFactory.canonicalizeToolDefinitionVersion(
						buildDefinitionVersion, toolType);
				if (buildDefinitionVersion == null)
					return null;
			}
			CodegenToolDefinition toolDefinition = CodegenToolDefinition.findInstance(
					isaFamily, buildDefinitionVersion);
			if (toolDefinition != null)
				return toolDefinition;
	
			// generate and load the tool definition
			long start = System.currentTimeMillis();
			try
			{
				File toolDefinitionFile = null;
				Version sourceToolVersion = null;
	
				if (toolChain == CCStudioCoreTypes.ToolChain.TI) {
					// The fingerprint's file-name version is recorded as the source tool version.
					// regenerateToolDefinitionFile later compares it with the installed version.
					File nativeDefinitionFile = findExistingNativeDefinitionFile(toolVersion, isaFamily);
					if (nativeDefinitionFile != null)
						sourceToolVersion = extractVersion(nativeDefinitionFile);
	
					toolDefinitionFile = generateTIToolDefinitionFile(toolVersion,
							toolDirectory, toolType, nativeDefinitionFile);
				}
				else if (toolFactory != null)
				{
					toolDefinitionFile = toolFactory.generateToolDefinitionFile(isaFamily,
							buildDefinitionVersion, getGenerator().getFinalOutputDirectory(null));
				}
	
				toolDefinition = doLoadToolDefinition(toolDefinitionFile, isaFamily,
						buildDefinitionVersion, sourceToolVersion, hasResolutionPhaseEnded);
			}
			catch (Exception x) {
				ProjectCorePlugin.log(x);
			}
			finally
			{
				if (ProjectCoreTracing.TRACE__INIT_BUILD_MODEL)
				{
					ProjectCoreTracing.trace(CodegenToolModelLoader.class, "tool-definition dynamically loaded [{0} v{1}]: {2}",
							new Object[] { isaFamily, toolVersion, (System.currentTimeMillis() - start) });
				}
			}
	
			return toolDefinition;
		}
	}

	private File generateTIToolDefinitionFile(Version toolVersion, File toolDirectory,
											  CodegenToolType toolType, File nativeDefinitionFile)
	{
		ISAFamily isaFamily = toolType.getISAFamily();
		File definitionFile = null;
		long start = System.currentTimeMillis();
		try
		{
			// loadToolDefinition passes the fingerprint it already found.
			// regenerateToolDefinitionFile passes null, so the search happens here.
			if (nativeDefinitionFile == null) {
				nativeDefinitionFile = findExistingNativeDefinitionFile(toolVersion, isaFamily);
			}


			definitionFile = getGenerator().generateToolDefinitionFile(
					toolDirectory, isaFamily.getBuildToolName("cl", toolVersion),
					toolVersion.toString(), isaFamily.getDescriptor(), nativeDefinitionFile);
		} catch (Exception x) {
			ProjectCorePlugin.log(null, x);
		}
		finally
		{
			if (ProjectCoreTracing.TRACE__INIT_BUILD_MODEL)
				ProjectCoreTracing.trace(CodegenToolModelLoader.class, "tool-definition dynamically generated [{0} v{1}]: {2}",
						new Object[] { isaFamily, toolVersion, (System.currentTimeMillis() - start) });
		}

		return definitionFile;
	}


	/**
	 * The generator cache is searched first, then the "native" subdirectory of each static
	 * contribution for the family. Only "<family>_<version>.xml" files of this family count.
	 * Because the comparison is strict, the first file found wins a tie, so a cached fingerprint
	 * beats a prepackaged one of the same version.
	 */
	private File findExistingNativeDefinitionFile(Version toolVersion, ISAFamily isaFamily)
	{
		Set<File> nativeDefinitionLocations = new LinkedHashSet<File>();

		// check for the current intallation fingerprint in the cache
		File generatorCacheDirectory = getGenerator().getGeneratedNativeDefinitionOutputDirectory();
		if (generatorCacheDirectory.exists())
			nativeDefinitionLocations.add(generatorCacheDirectory);

		// check for a prepackaged installation fingerprint among those
		//  supplied via extension contribution
		Set<File> staticContributionLocations = getStaticContributionLocations(isaFamily);
		if (staticContributionLocations != null) {
			for (File staticContributionLocation : staticContributionLocations) {
				nativeDefinitionLocations.add(new File(staticContributionLocation, "native"));
			}
		}

		// any of the contained files may end up qualifying
		File newestNativeDefinitionFile = null;
		// ZERO is the floor, and extractVersion never returns ZERO, so any parsed equivalent
		// version can replace it.
		Version newestNativeDefinitionFileVersion = Version.ZERO;
		for (File nativeDefinitionLocation : nativeDefinitionLocations) {
			File[] children = nativeDefinitionLocation.listFiles();
			if (children == null) continue;

			for (File child : children)
			{
				if (!child.isFile() || !child.getName().endsWith(".xml"))
					continue;

				if (!isaFamily.equals(extractISAFamily(child)))
					continue;

				// keep the newest fingerprint whose version is equivalent
				//  to the requested tool version
				Version fileVersion = extractVersion(child);
				if (fileVersion != null
						&& fileVersion.isEquivalentTo(toolVersion)
						&& newestNativeDefinitionFileVersion.isOlderThan(fileVersion)) {
					newestNativeDefinitionFile = child;
					newestNativeDefinitionFileVersion = fileVersion;
				}
			}
		}

		// a fingerprint older than the requested tool version is not used
		if (newestNativeDefinitionFile != null
				&& newestNativeDefinitionFileVersion.isOlderThan(toolVersion)) {
			return null;
		}

		// this may be null, in which case no existing native definition
		//  file qualifies
		return newestNativeDefinitionFile;
	}


	/**
	 * Synchronized on the loader so that contributions to the private registry happen one at a
	 * time across all families. The findInstance check is repeated because the caller only holds
	 * the family lock. All three tool types are created only when the extension is found, and the
	 * TI type is returned.
	 */
	private synchronized CodegenToolType doLoadFamilyDefinition(File file,
			ISAFamily isaFamily, boolean resolve)
	{
		if (file == null || !file.isFile())
			return null;

		if (isaFamily == null)
			return null;

		String definitionId = isaFamily.getId();

		CodegenToolType defaultToolType = null;
		try
		{
			// load the definitions one at a time
			if (CodegenToolType.findInstance(isaFamily, CCStudioCoreTypes.ToolChain.TI) == null)
			{
				// add the Tool Model to the private extension registry
				getExtensionRegistry().addContribution(
						new FileInputStream(file), getExtensionContributor(), false, null, null, null);

				// retrieve the platform configuration elements for the Tool Model
				//  which was just loaded into the extension registry
				IExtension ext = getExtensionRegistry().getExtension("com.ti.ccs.project.buildDefinitions", "com.ti.ccs.project."+definitionId);
				if (ext != null)
				{
					// load these elements into the Managed Build model
					loadDefinitions(ext, resolve);

					// store the fact that we have now loaded-in an actual build
					//  tool "model"/"definition"
					defaultToolType = CodegenToolType.createInstance(isaFamily, CCStudioCoreTypes.ToolChain.TI);

					CodegenToolType.createInstance(isaFamily, CCStudioCoreTypes.ToolChain.TICLANG);
					CodegenToolType.createInstance(isaFamily, CCStudioCoreTypes.ToolChain.GNU);
				}
			}
		}
		catch (Exception x) {
			ProjectCorePlugin.log(null, x);
		}

		return defaultToolType;
	}

	private synchronized CodegenToolDefinition doLoadToolDefinition(File file,
			ISAFamily isaFamily, Version buildDefinitionVersion,
			Version sourceToolVersion, boolean resolve)
	{
		if (file == null || !file.isFile())
			return null;

		if (isaFamily == null)
			return null;

		// This is an identity check, so only the shared ZERO instance is rejected.
		if (buildDefinitionVersion == null
				|| buildDefinitionVersion == Version.ZERO)
			return null;

		// The id follows the same "<family>_<version>" pattern that extractISAFamily and
		// extractVersion read back from file names.
		String definitionId = (isaFamily.getId() + "_" + buildDefinitionVersion);

		CodegenToolDefinition toolDefinition = null;
		try
		{
			// load the definitions one at a time
			toolDefinition = CodegenToolDefinition.findInstance(
					isaFamily, buildDefinitionVersion);
			if (toolDefinition == null)
			{
				// add the ToolModel to the private extension registry
				getExtensionRegistry().addContribution(
						new BufferedInputStream(
								new FileInputStream(file),
								1024 * 150), // 150 Kb
						getExtensionContributor(), false, null, null, null);

				// retrieve the platform configuration elements for the ToolModel
				//  which was just loaded into the extension registry
				IExtension ext = getExtensionRegistry().getExtension("com.ti.ccs.project.buildDefinitions", "com.ti.ccs.project."+definitionId);
				if (ext != null)
				{
					// load these elements into the Managed Build model
					loadDefinitions(ext, resolve);

					// store the fact that we have now loaded-in an actual build
					//  tool "model"/"definition"
					toolDefinition = CodegenToolDefinition.createInstance(
							isaFamily, buildDefinitionVersion, sourceToolVersion);
				}
				// load the optional option command index contributed
				//  alongside the Tool Model
				IExtension ext1 = getExtensionRegistry().getExtension("com.ti.ccs.project.toolOptionCommandIndex", "com.ti.ccs.project."+definitionId);
				if (ext1 != null)
				{
					ProjectCorePlugin.getDefault().loadToolOptionCommandMap(ext1);
				}

				// load the optional option migration rule index
				IExtension ext2 = getExtensionRegistry().getExtension("com.ti.ccs.project.toolOptionMigrationRuleIndex", "com.ti.ccs.project."+definitionId);
				if (ext2 != null)
				{
					ProjectCorePlugin.getDefault().loadToolOptionMigrationRules(ext2);
				}
				// load the optional option metadata index
				IExtension ext3 = getExtensionRegistry().getExtension("com.ti.ccs.project.toolOptionMetadataIndex", "com.ti.ccs.project."+definitionId);
				if (ext3 != null)
				{
					ProjectCorePlugin.getDefault().loadToolOptionMetadataMap(ext3);
				}
			}
		}
		catch (Exception x) {
			ProjectCorePlugin.log(null, x);
		}

		return toolDefinition;
	}

	private void doLoadPrePackagedToolDefinition(File file)
	{
		// Only regular ".xml" files are treated as tool definitions.
		if (file == null || !file.isFile() || !file.getName().endsWith(".xml"))
			return;

		CodegenToolDefinition toolDefinition = null;
		long start = System.currentTimeMillis();
		try
		{
			ISAFamily isaFamily = extractISAFamily(file);
			if (isaFamily == null)
				return;

			Version buildDefinitionVersion = extractVersion(file);
			if (buildDefinitionVersion == null)
				return;

			Version sourceToolVersion = null;

			File nativeDefinitionFile = findExistingNativeDefinitionFile(buildDefinitionVersion, isaFamily);
			if (nativeDefinitionFile != null) {
				sourceToolVersion = extractVersion(nativeDefinitionFile);
				// A fingerprint that came from the generator cache rather than from a prepackaged
				// "native" directory takes over the file. In that case a tool definition of the
				// same file name in the generator's final output directory is loaded instead of
				// the prepackaged one.
				if (nativeDefinitionFile.getParentFile().equals(getGenerator().getGeneratedNativeDefinitionOutputDirectory())) {
					File overridingToolDefinitionFile = new File(getGenerator().getFinalOutputDirectory(null), file.getName());
					if (overridingToolDefinitionFile.isFile()) {
						file = overridingToolDefinitionFile;
					}
				}
			}

			// resolve is false because these files are loaded from buildDefsLoaded, before
			// buildDefsResolved has set hasResolutionPhaseEnded.
			toolDefinition = doLoadToolDefinition(file, isaFamily,
					buildDefinitionVersion, sourceToolVersion, false);
		}
		finally {
			if (ProjectCoreTracing.TRACE__INIT_BUILD_MODEL)
			{
				long processingTime = (System.currentTimeMillis() - start);
				initializationTime += processingTime;
				if (toolDefinition != null)
					ProjectCoreTracing.trace(CodegenToolModelLoader.class, "tool-definition loaded [{0} v{1} - {2}]: {3}",
							new Object[] { toolDefinition.getType(), toolDefinition.getVersion(),
							file.getAbsolutePath(), processingTime });
			}
		}
	}


	/**
	 * Loads the projectType, toolChain and tool elements of one extension into the CDT-MBS model.
	 * The mbsRevision is taken from the first managedBuildRevision element and stays null if there
	 * is none. If the reflective access fails (for example, the field is renamed), the exception
	 * is logged and nothing from this extension is loaded.
	 */
	private static void loadDefinitions(IExtension ext, boolean resolve)
	{
		IConfigurationElement[] cels = ext.getConfigurationElements();

		// Look through all the elems for the MBS revision data, if present
		String mbsRevision = null;
		for (IConfigurationElement cel : cels) {
			if (cel.getName().equals("managedBuildRevision")) {
				mbsRevision = cel.getAttribute("fileVersion");
				break;
			}
		}

		try
		{
			// set ManagedBuildManager's private "projectTypesLoading" flag
			//  while the definitions are loaded, and restore it afterwards
			Field fProjectTypesLoading = ManagedBuildManager.class
				.getDeclaredField("projectTypesLoading");
			fProjectTypesLoading.setAccessible(true);
			boolean projectTypesLoading =
				fProjectTypesLoading.getBoolean(null);
			// The flag is raised only if it was not already set, and the finally block lowers it
			// only in that case. A load that runs while the manager is already loading leaves the
			// manager's state untouched.
			if (!projectTypesLoading)
			{
				fProjectTypesLoading.setBoolean(null, true);
			}

			/* Construct a list of project types, toolchains and tools
			 * to resolve cross-refs for once they've all been loaded;
			 * (TODO: Would be nicer if there was a way to get the master model
			 * lists rather than having to construct module-local resolution
			 * lists here) */
			List<ProjectType> loadedProjectTypes = new LinkedList<ProjectType>();
			List<ToolChain> loadedToolChains = new LinkedList<ToolChain>();
			List<Tool> loadedTools = new LinkedList<Tool>();
			try
			{
				for (IManagedConfigElement mcel : DefaultManagedConfigElement.convertArray(cels, ext))
				{
					if (mcel.getName().equals("projectType")) {
						loadedProjectTypes.add(new ProjectType(mcel, mbsRevision));
					}
					else if (mcel.getName().equals("toolChain")) {
						loadedToolChains.add(new ToolChain(null, mcel, mbsRevision));
					}
					else if (mcel.getName().equals("tool")) {
						loadedTools.add(new Tool(null, mcel, mbsRevision));
					}
				}

				// resolve dependencies after the models are all loaded in
				if (resolve)
				{
					for (ProjectType projectType : loadedProjectTypes) {
						projectType.resolveReferences();
					}

					for (ToolChain toolChain : loadedToolChains) {
						toolChain.resolveReferences();
					}

					for (Tool tool : loadedTools) {
						tool.resolveReferences();
					}
				}
			}
			finally
			{
				if (!projectTypesLoading)
				{
					fProjectTypesLoading.setBoolean(null, false);
				}
			}
		}
		catch (Exception x)
		{
			ProjectCorePlugin.log(null, x);
		}
	}

	/**
	 * This method performs an early access of the CCS project metadata and
	 * execute a "speculative" Tool definition load operation for the
	 * ToolChains (if any) found to be referenced by the given project.
	 *
	 * @param project The CCS project.
	 * 
	 * @throws CoreException if reading the project metadata or loading a tool definition fails
	 */
	public Set<String> preGenerateDynamicBuildDefinitions(IProject project) throws CoreException
	{
		// .cproject is preferred, and .cdtbuild is the fallback. Without either file, null is
		// returned and the project state monitor is not notified.
		File buildMetadataFile = project.getFile(".cproject").getLocation().toFile();
		if (!buildMetadataFile.isFile())
			buildMetadataFile = project.getFile(".cdtbuild").getLocation().toFile();
		if (!buildMetadataFile.isFile())
			return null;

		boolean isRecognizedCCSProject = false;
		boolean isProjectFullyCreated = true;
		String projectTypeId = null;
		Set<String> toolChainIds = new LinkedHashSet<String>();
		Set<String> errors = new LinkedHashSet<String>();

		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(buildMetadataFile));
			String line = null;
			// The file is scanned line by line rather than parsed as XML, so each attribute must
			// sit on the same line as its tag. The value is taken between the first pair of double
			// quotes that follows the attribute name. Only the first projectType is kept.
			while ((line = in.readLine()) != null)
			{
				if (projectTypeId == null)
				{
					int i_projectType = line.indexOf("projectType=");
					if (i_projectType != -1)
					{
						int i_quote1 = line.indexOf('\"', i_projectType);
						int i_quote2 = line.indexOf('\"', i_quote1 + 1);
						if (i_quote1 != -1 && i_quote2 != -1)
						{
							projectTypeId = line.substring(i_quote1 + 1, i_quote2);
						}
					}
				}

				int i_toolChain = line.indexOf("<toolChain");
				if (i_toolChain != -1)
				{
					int i_id = line.indexOf("superClass=");
					int i_quote1 = line.indexOf('\"', i_id);
					int i_quote2 = line.indexOf('\"', i_quote1 + 1);
					if (i_quote1 != -1 && i_quote2 != -1)
					{
						toolChainIds.add(line.substring(i_quote1 + 1, i_quote2));
					}
				}

				int i_cconfiguration = line.indexOf("<cconfiguration");
				if (i_cconfiguration != -1)
				{
					int i_id = line.indexOf("id=");
					int i_quote1 = line.indexOf('\"', i_id);
					int i_quote2 = line.indexOf('\"', i_quote1 + 1);
					if (i_quote1 != -1 && i_quote2 != -1)
					{
						String configurationId = line.substring(i_quote1 + 1, i_quote2);
						// A configuration id with CDT's default prefix marks a project that is not
						// fully created. Scanning stops, and null is returned without errors.
						if (configurationId.startsWith("org.eclipse.cdt.core.default.config."))
						{
							isProjectFullyCreated = false;
							break;
						}
					}
				}
			}

			// Additional verification of CCS project pre-requisites
			if (!isProjectFullyCreated)
			{
				return null;
			}
			else if (projectTypeId != null && !toolChainIds.isEmpty())
			{
				// For every toolChain present in the project, check and see if we've got that tool installed
				for (String toolChainId : toolChainIds)
				{
					ISAFamily isaFamily = null;
					Version version = null;
					if (toolChainId.startsWith("com.ti.ccstudio.buildDefinitions"))
					{
						// The family id runs from the dot after the prefix to the first
						// underscore. The version runs from that underscore to the third dot. For
						// example, the prefix followed by ".F_1.2.x" gives family "F" and version
						// "1.2".
						int i_dot1 = toolChainId.indexOf('.', "com.ti.ccstudio.buildDefinitions".length());
						int i_dot2 = toolChainId.indexOf('.', i_dot1 + 1);
						int i_dot3 = toolChainId.indexOf('.', i_dot2 + 1);
						if (i_dot1 != -1 && i_dot3 > i_dot1)
						{
							int i_underscore = toolChainId.indexOf('_', i_dot1 + 1);
							if (i_underscore == -1) {
								continue;
							}
							String isaFamilyId = toolChainId.substring(i_dot1 + 1, i_underscore);
							isaFamily = ISAFamily.getInstance(isaFamilyId);
							String versionString = toolChainId.substring(i_underscore + 1, i_dot3);
							version = Version.parse(versionString);
						}
					}

					// Tool chains that cannot be parsed are skipped. The project counts as
					// recognized once at least one tool chain parses.
					if ((isaFamily == null) || (version == null) || version == Version.ZERO)
					{
						continue;
					}

					isRecognizedCCSProject = true;

					File toolDirectory = null;

					CodegenToolType toolType = CodegenToolType.getInstance(isaFamily, version.toolChain);

					Version supportedVersion = CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(isaFamily,
								version);
					// A tool directory is passed only when discovery reports an equivalent
					// installed version. Otherwise it stays null.
					if (supportedVersion != null && supportedVersion.isEquivalentTo(version)) {
						toolDirectory = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily,
								supportedVersion).getLocation().toFile();
					}

					CodegenToolDefinition toolDefinition = loadToolDefinition(version, toolDirectory, toolType);
					if (toolDefinition == null)
					{
						errors.add(NLS.bind(ProjectCoreMessages.buildModelLoader_msg_toolDefinitionMissing,
								isaFamily.getBuildToolFamilyName(),
								version.toDisplayString()));
					}
				}
			}
		}
		catch (Exception x)
		{
			// Any failure, including a malformed tool chain id, is rethrown as a CoreException.
			throw new CoreException(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, x.getMessage(), x));
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException x)
				{
					// ignore failure to close the metadata file
				}
			}
		}

		// Per-project error reporting
		if (!isRecognizedCCSProject)
		{
			// User will be notified that the project is in a malformed state
			errors.add(ProjectCoreMessages.buildModelLoader_msg_toolDefinitionUnknown);
		}
		else if (errors.isEmpty())
		{
			// no errors were encountered; the tool definitions required
			//  by the project's tool chains are available
			errors = null;
		}

		// pass the pre-parsed project metadata on to the project state monitor
		if (errors == null)
		{
			// The monitor receives the pre-parsed metadata only when no errors were found.
			ProjectStateMonitor.INSTANCE.interceptMetadataPreParsedEvent(project, projectTypeId, toolChainIds);
		}

		return errors;
	}

	// ============================================================
	// =                    Begin Helper Methods                  =
	// ============================================================

	private static ISAFamily extractISAFamily(File toolDefinitionFile)
	{
		String definitionId = new Path(toolDefinitionFile.getName())
			.removeFileExtension().toString();
		// Limit 2 keeps any further underscores in the version part. For example, "F_1_2" gives
		// "F" and "1_2".
		String[] tokens = definitionId.split("_", 2);
		if (tokens.length != 2) return null;

		return ISAFamily.getInstance(tokens[0]);
	}

	private static Version extractVersion(File toolDefinitionFile)
	{
		String definitionId = new Path(toolDefinitionFile.getName())
			.removeFileExtension().toString();
		String[] tokens = definitionId.split("_", 2);
		if (tokens.length != 2) return null;

		Version fileVersion = Version.parse(tokens[1]);
		// A result of ZERO from parsing is treated as unparseable, so callers see null.
		if (fileVersion == Version.ZERO) {
			fileVersion = null;
		}

		return fileVersion;
	}

	// ============================================================
	// =                    End Helper Methods                    =
	// ============================================================

	private static synchronized IExtensionRegistry getExtensionRegistry()
	{
		// The private registry is created lazily and without tokens, which is why addContribution
		// can pass a null token. Contributions are not persisted.
		if (extensionRegistry == null)
			extensionRegistry = RegistryFactory.createRegistry(RegistryFactory.
					createOSGiStrategy(null, null, null),
					null, null);

		return extensionRegistry;
	}

	private static synchronized IContributor getExtensionContributor()
	{
		if (extensionContributor == null)
			extensionContributor = ContributorFactoryOSGi
				.createContributor(ProjectCorePlugin.getDefault().getBundle());

		return extensionContributor;
	}

	/**
	 * On an IOException this logs and returns null, and creation is retried on the next call.
	 * Callers then fail inside their own try blocks and log the failure.
	 */
	private static synchronized ToolDefinitionsGenerator getGenerator()
	{
		if (generator == null)
		{
			try {
				Bundle generatorBundle = Platform.getBundle("com.ti.ccs.tooldefs.generator");
				URL generatorBundleRootURL = generatorBundle.getEntry("/");
				generatorBundleRootURL = FileLocator.toFileURL(generatorBundleRootURL);
				File generatorBundleRoot = new File(generatorBundleRootURL.getPath());
				File cacheDirectory = Platform.getStateLocation(generatorBundle).toFile();

				generator = new ToolDefinitionsGenerator(generatorBundleRoot, cacheDirectory);
			}
			catch (IOException x) {
				ProjectCorePlugin.log(null, x);
			}
		}

		return generator;
	}

}
