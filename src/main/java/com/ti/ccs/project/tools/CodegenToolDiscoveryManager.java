package com.ti.ccs.project.tools;

import com.ti.ccs.core.CCStudioCorePlugin;
import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.core.CCStudioIDE;
import com.ti.ccs.core.PathManager;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCorePreferences;
import com.ti.ccs.project.ProjectCoreTracing;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.Device;
import com.ti.ccs.project.devices.ISAFamily;
import com.ti.ccs.project.products.ADiscoveryManager;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.IProductType;
import com.ti.ccs.project.products.ProductDiscoveryManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

/**
 * This is the central manager for code-generation tool discovery.
 * 
 * @see #getToolDiscoverySearchPath()
 * @see #initialize()
 * @see #refresh()
 */
public class CodegenToolDiscoveryManager extends ADiscoveryManager
{
	/** The singleton instance of this class. */
	public static final CodegenToolDiscoveryManager INSTANCE = new CodegenToolDiscoveryManager();

	/** Index used to track exact tool instances that have already been processed. This index is used by the
	 * {@link #processToolDirectory(IPath, AToolType, boolean, IProgressMonitor)} method. */
	private final Map<ToolIndexKey, AToolDescriptor> toolIndex = new HashMap<ToolIndexKey, AToolDescriptor>();

	/** Set of tools whose associated build definition files got regenerated because of this tool's properties. */
	private final Set<AToolDescriptor> toolsWithRegeneratedDefinitions = new HashSet<AToolDescriptor>();

	/** All discovered tools, keyed by ISA-family. */
	private Map<ISAFamily, Set<CodegenToolDescriptor>> isaFamiliesToTools;

	/** All recognized but unsupported tools, keyed by ISA-family. */
	private Map<ISAFamily, Set<CodegenToolDescriptor>> isaFamiliesToUnsupportedTools;

	/** Persistent cache of tool properties. */
	private ToolPropertiesCache toolPropertiesCache;

	/** Aggregate time duration for all discovery requests. */
	private long totalDiscoveryTime;

	/** Holds onto the {@code ToolIndexKey} used by the {@link CodegenToolDiscoveryManager#toolIndex}. */
	private class ToolIndexKey
	{
		private final IPath toolDirectory;
		private final AToolType toolType;

		public ToolIndexKey(IPath toolDirectory, AToolType toolType)
		{
			this.toolDirectory = toolDirectory;
			this.toolType = toolType;
		}

		@Override
		public int hashCode()
		{
			// Combines both fields that equals compares, so two keys with the same directory and
			// tool type always land in the same bucket and hit the same toolIndex entry.
			return toolDirectory.hashCode() ^ toolType.hashCode();
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			ToolIndexKey other = (ToolIndexKey) obj;
			if (toolDirectory.equals(other.toolDirectory) && toolType.equals(other.toolType))
			{
				return true;
			}
			return false;
		}
	}

	private static class ToolPropertiesCache implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/** File containing the persisted properties of each code-generation tool discovered previously. */
		private static final String CACHE_FILE_NAME = "compilerProperties.cache"; //$NON-NLS-1$

		/** Holds onto the cached properties of individual tools, indexed by the root directory of each tool installation. */
		private final Map<File, AToolType.ToolProperties> index = new LinkedHashMap<File, AToolType.ToolProperties>();

		/** Controls whether the on-disk cache file needs to be overwritten. */
		private transient boolean toBePersisted = true; // marking the cache for re-build

		/** Loads the code-generation tool properties cache from its corresponding file.
		 * @return a valid {@code ToolPropertiesCache} instance, never {@code null} */
		public static synchronized ToolPropertiesCache load()
		{
			ToolPropertiesCache instance = null;
			final File cacheFile = findCacheFile_forReading();
			// In clean or initialize mode the file is never read. The fresh stale cache then
			// overwrites it on the next store.
			if (cacheFile != null && !CCStudioCorePlugin.inCleanMode() // CCStudio clean requested - erase tool discovery cache
					&& !CCStudioCorePlugin.inInitializeMode())// CCStudio initialize requested - do not read tool discovery cache
			{
				// try to deserialize the cache from file
				ObjectInputStream is = null;
				try
				{
					is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(cacheFile)));
					// A cache with no entries is treated like a missing file, so the fresh
					// instance created below is stale and gets rewritten.
					instance = (ToolPropertiesCache) is.readObject();
					if (instance.index.isEmpty())
					{
						instance = null;
					}
				}
				catch (InvalidClassException icx)
				{
					/* The cache was written by an incompatible version of the ToolPropertiesCache class.
					 * No need to log this... */
					instance = null;
				}
				catch (Exception x)
				{
					instance = null;
					ProjectCorePlugin.log(x);
				}
				finally
				{
					if (is != null)
					{
						try
						{
							is.close();
						}
						catch (IOException e)
						{ // ignore
						}
					}
				}
			}
			if (instance == null)
			{ // file not found / cannot be loaded / is stale
				instance = new ToolPropertiesCache();
			}
			return instance;
		}

		/** Persists this code-generation tool properties cache to its corresponding file.
		 * @param logEntry log message that describes the cache write request - if {@code null} - no log will
		 *          be stored */
		public synchronized void store(String logEntry)
		{
			if (!this.toBePersisted)
			{ // no changes to persist
				return;
			}
			File cacheFile = getCacheFile_forWriting();
			if (cacheFile == null)
			{ // cannot access this cache - should never get here
				return;
			}
			// update the cache file
			ObjectOutputStream os_cache = null;
			PrintWriter os_log = null;
			try
			{
				os_cache = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)));
				os_cache.writeObject(this);
				// Cleared only after writeObject succeeds, so a failed write leaves the cache
				// stale and the next store retries it.
				this.toBePersisted = false;
				if (logEntry != null)
				{
					os_log = new PrintWriter(new BufferedOutputStream(new FileOutputStream(getCacheLogFile_forWriting())));
					os_log.println(logEntry);
					os_log.println();
					// MessageFormat applies locale number formatting, so a count of 1234 may be
					// written as "1,234"; the same applies to the discovery time at the refresh
					// call.
					os_log.println(MessageFormat.format("Discovered a total of {0} tools:", index.size())); //$NON-NLS-1$
					for (Map.Entry<File, AToolType.ToolProperties> e : index.entrySet())
					{
						os_log.println(MessageFormat.format("\t{0} : {1}", e.getKey(), e.getValue().version)); //$NON-NLS-1$
					}
				}
			}
			catch (Exception x)
			{
				ProjectCorePlugin.log(x);
			}
			finally
			{
				if (os_cache != null)
				{
					try
					{
						os_cache.close();
					}
					catch (IOException e)
					{ // ignore
					}
				}
				if (os_log != null)
				{
					os_log.close();
				}
			}
		}

		/** @return {@code true} if the on-disk cache requires a refresh, {@code false} otherwise */
		public boolean isStale()
		{
			return this.toBePersisted;
		}

		/** Registers the tool properties and marks this cache as 'to-be-persisted'.
		 * @param toolDirectory must be a valid (non-null) value
		 * @param toolProperties must be a valid (non-null) value */
		public void register(File toolDirectory, AToolType.ToolProperties toolProperties)
		{
			this.index.put(toolDirectory, toolProperties);
			this.toBePersisted = true;
		}

		/** Unregisters the tool properties and marks this cache as 'to-be-persisted'.
		 * @param toolDirectory must be a valid (non-null) value */
		public void unregister(File toolDirectory)
		{
			this.index.remove(toolDirectory);
			this.toBePersisted = true;
		}

		/** @return a non-null, unmodifiable view of all registered (discovered) tool directories */
		public Set<File> getRegisteredToolDirectories()
		{
			// this is safe because this class is private and the consuming clients are co-operative
			return Collections.unmodifiableSet(new LinkedHashSet<File>(this.index.keySet()));
		}

		/** @param toolDirectory - must be a valid (non-null) value
		 * @return the tool properties recorded earlier for tool contained by the specified tool directory,
		 *         {@code null} if the specified tool directory has not been registered earlier */
		public AToolType.ToolProperties getToolProperties(File toolDirectory)
		{
			return this.index.get(toolDirectory);
		}

		private static File findCacheFile_forReading()
		{
			return CCStudioIDE.getInstance().findFile_forReading(CACHE_FILE_NAME, ProjectCorePlugin.getDefault().getBundle());
		}

		private static File getCacheFile_forWriting()
		{
			return CCStudioIDE.getInstance().getFile_forWriting(CACHE_FILE_NAME, ProjectCorePlugin.getDefault().getBundle());
		}

		private static File getCacheLogFile_forWriting()
		{
			return CCStudioIDE.getInstance().getFile_forWriting(CACHE_FILE_NAME + ".log", ProjectCorePlugin.getDefault().getBundle()); //$NON-NLS-1$
		}
	}

	/** Default constructor (should never be invoked except by the INSTANCE object construction). */
	private CodegenToolDiscoveryManager()
	{
		super();
	}

	/** The flag determining whether this manager's {@link #initialize()} method has already been invoked. */
	private boolean isInitialized;

	/** Initialize the singleton instance of this class. */
	public void initialize()
	{
		// Lock order is ManagedBuildManager.class first, then this manager. Any other code that
		// takes both locks must use the same order to avoid deadlock.
		synchronized (ManagedBuildManager.class)
		{
			// synchronize with CDT
			synchronized (this)
			{
				// prevent double-initialization
				if (this.isInitialized)
				{
					return;
				}
				initialize(ProjectCorePlugin.getDefault().getBundle().getBundleContext());
				this.isInitialized = true;
			}
		}
	}

	private final synchronized void initialize(BundleContext context)
	{
		if (this.isInitialized)
		{
			return;
		}

		// OSGi delivers STOPPING events only to synchronous listeners, hence a
		// SynchronousBundleListener is needed for dispose() to run.
		context.addBundleListener(new SynchronousBundleListener()
		{
			public void bundleChanged(BundleEvent event)
			{
				if (event.getType() == BundleEvent.STOPPING)
				{
					dispose();
				}
			}
		});

		doInitialize();
		// Must be set before refresh, which returns immediately while isInitialized is false.
		this.isInitialized = true;
		// With autodiscovery enabled the cache is purged and every location is rescanned.
		// Otherwise the on-disk cache is loaded and its registered directories are searched as
		// well.
		refresh(ProjectCorePreferences.isAutodiscoveryEnabled(), null);
	}

	private void doInitialize()
	{
		CodegenToolModelLoader.initialize();
	}

	private void dispose()
	{
		// persist tool discovery path
		persistDiscoveryPath();
	}

	/** @return the compilers folder of the IDE */
	@Override
	public Collection<IPath> getOutOfBoxDiscoveryPath()
	{
		return Collections.singletonList(PathManager.INSTANCE.getCodegenDir());
	}

	@Override
	public void purgeCache()
	{
		// A fresh cache is stale, so the next search path omits previously registered directories
		// and the next store overwrites the file.
		this.toolPropertiesCache = new ToolPropertiesCache();
		super.purgeCache();
	}

	/** @see #refresh(IProgressMonitor) */
	public final synchronized void refresh()
	{
		refresh(null);
	}

	/** Refreshes this compiler discovery registry. */
	@Override
	public final synchronized void refresh(IProgressMonitor monitor)
	{
		refresh(true, monitor);
	}

	private synchronized void refresh(boolean purgeCache, IProgressMonitor monitor)
	{
		if (!this.isInitialized)
		{
			return;
		}
		// Cleared because doRefresh rebuilds the family maps; descriptors memoized by a previous
		// refresh would not be in the new maps.
		this.toolIndex.clear();
		if (purgeCache)
		{
			purgeCache();
		}
		// Loaded from disk only once; afterwards the in-memory cache is reused until purged.
		if (this.toolPropertiesCache == null)
		{
			this.toolPropertiesCache = ToolPropertiesCache.load();
		}
		this.totalDiscoveryTime = 0;
		try
		{
			doRefresh(monitor);
		}
		finally
		{
			// Runs in finally so results from a partially failed scan are still persisted and
			// listeners are still notified.
			this.toolPropertiesCache.store(MessageFormat.format("Total tool discovery time: {0} ms", totalDiscoveryTime)); //$NON-NLS-1$
			if (ProjectCoreTracing.TRACE__TOOL_DISCOVERY)
			{
				ProjectCoreTracing.trace(getClass(), "done searching for tools: {0}", new Object[]{ totalDiscoveryTime }); //$NON-NLS-1$
			}
			notifyListeners_itemsRefreshed();
		}
	}

	private void doRefresh(IProgressMonitor monitor)
	{
		if (monitor == null)
		{
			monitor = new NullProgressMonitor();
		}
		// Replaced before scanning because registerTool and registerUnsupportedTool add into these
		// maps.
		this.isaFamiliesToTools = new HashMap<ISAFamily, Set<CodegenToolDescriptor>>();
		this.isaFamiliesToUnsupportedTools = new HashMap<ISAFamily, Set<CodegenToolDescriptor>>();
		Set<File> toolDiscoverySearchPath = getToolDiscoverySearchPath();
		monitor.beginTask("", toolDiscoverySearchPath.size()); //$NON-NLS-1$
		try
		{
			for (File toolDirectory : toolDiscoverySearchPath)
			{
				try
				{
					if (toolDirectory.exists())
					{
						processToolDirectory(Path.fromOSString(toolDirectory.getAbsolutePath()), new SubProgressMonitor(monitor, 1));
					}
					else
					{
						// A directory that no longer exists is dropped from the cache, which marks
						// the cache stale and forces a store.
						this.toolPropertiesCache.unregister(toolDirectory); // discard no-longer-existing tool directories
					}
				}
				catch (Exception x)
				{
					ProjectCorePlugin.log(x);
				}
			}
	        
			// sort tools
			Map<ISAFamily, Set<CodegenToolDescriptor>> isaFamiliesToTools_sorted = new HashMap<ISAFamily, Set<CodegenToolDescriptor>>();
			// registerTool keeps insertion order. The getHighest... lookups return the first match
			// in this sorted order, so they depend on this sort.
			for (Map.Entry<ISAFamily, Set<CodegenToolDescriptor>> e : this.isaFamiliesToTools.entrySet())
			{
				isaFamiliesToTools_sorted.put(e.getKey(), CodegenToolDescriptor.sort(e.getValue()));
			}
			this.isaFamiliesToTools = isaFamiliesToTools_sorted;
		}
		finally
		{
			monitor.done();
		}
	}
	
	/** @return the list of directories used by the CCS compiler discovery registry to locate code-generation
	 *         tools */
	public Set<File> getToolDiscoverySearchPath()
	{
		// search the compiler location cache for compiler locations
		Set<File> toolDiscoverySearchPath = null;
		// A stale cache here means a new, unloaded one (after purgeCache or a failed load). Only a
		// cache read from disk adds its previously registered directories to the search path.
		// Cloud mode uses those cached directories alone.
		if (!this.toolPropertiesCache.isStale())
		{
			if (CCStudioIDE.inCloudMode())
			{
				toolDiscoverySearchPath = this.toolPropertiesCache.getRegisteredToolDirectories();
			}
			else
			{
				toolDiscoverySearchPath = new LinkedHashSet<File>();
				toolDiscoverySearchPath.addAll(this.toolPropertiesCache.getRegisteredToolDirectories());
				toolDiscoverySearchPath.addAll(getToolDiscoverySearchPath(true));
			}
		}
		else
		{
			toolDiscoverySearchPath = getToolDiscoverySearchPath(true);
		}
		return toolDiscoverySearchPath;
	}

	/** @param omitInactiveLocations - whether inactive (disabled) locations (or portions of them) should be omitted
	 *          from the search path
	 * @return the list of directories used by the CCS compiler discovery registry to locate code-generation
	 *         tools
	 * @see #getToolDiscoverySearchPath() */
	public Set<File> getToolDiscoverySearchPath(boolean omitInactiveLocations)
	{
		return toSearchPath(getToolDiscoveryPath(omitInactiveLocations));
	}

	/** @return the list of directories used by the CCS compiler discovery registry to locate code-generation
	 *         tools
	 * @see #getToolDiscoverySearchPath() */
	public Set<IPath> getToolDiscoveryPath()
	{
		return getToolDiscoveryPath(true);
	}

	/** @param omitInactiveLocations - whether inactive (disabled) locations (or portions of them) should be omitted
	 *          from the search path
	 * @return the list of directories used by the CCS compiler discovery registry to locate code-generation
	 *         tools
	 * @see #getToolDiscoverySearchPath() */
	public Set<IPath> getToolDiscoveryPath(boolean omitInactiveLocations)
	{
		// start with the non-dynamic discovery path
		Set<IPath> toolDiscoveryPath = new LinkedHashSet<IPath>();
		Set<IPath> toolDiscoveryPath_raw = new LinkedHashSet<IPath>();
		for (PathEntry pathEntry : getDiscoveryPath())
		{
			toolDiscoveryPath.add(pathEntry.path);
			toolDiscoveryPath_raw.add(pathEntry.path);
		}

		// add the dynamic portion of the discovery path
		toolDiscoveryPath.addAll(getDynamicDiscoveryPath());

		// omit (selectively) inactive locations, if necessary
		if (omitInactiveLocations)
		{
			Set<IPath> inactiveLocations = new HashSet<IPath>();
			for (PathEntry inactivePathEntry : getInactiveDiscoveryPathEntries())
			{
				inactiveLocations.add(inactivePathEntry.path);
			}
			Set<IPath> toolDiscoveryPath_filtered = new LinkedHashSet<IPath>();
			for (IPath location : toolDiscoveryPath)
			{
				// Filtering rules: a location equal to an inactive entry is dropped. A location
				// under an inactive entry is kept only if an explicit (raw) discovery entry that
				// contains it is deeper than the deepest inactive prefix. Example: inactive /a/b,
				// raw entry /a/b/c (3 segments > 2) keeps /a/b/c/d; with only raw /a it is
				// dropped.
				if (inactiveLocations.contains(location))
				{
					continue;
				}
				IPath deepestInactivePrefix = null;
				// Picks the inactive entry with the most segments among those containing the
				// location.
				for (IPath inactiveLocation : inactiveLocations)
				{
					if (inactiveLocation.isPrefixOf(location))
					{
						if (deepestInactivePrefix == null)
						{
							deepestInactivePrefix = inactiveLocation;
							continue;
						}
						else if (deepestInactivePrefix.segmentCount() < inactiveLocation.segmentCount())
						{
							deepestInactivePrefix = inactiveLocation;
							continue;
						}
					}
				}
				if (deepestInactivePrefix != null)
				{
					boolean skipLocation = true;
					// Only the configured entries count here, not product-provided locations, so a
					// dynamic location under an inactive prefix survives only if a deeper
					// configured entry covers it.
					for (IPath discoveryLocation : toolDiscoveryPath_raw)
					{
						if (discoveryLocation.isPrefixOf(location))
						{
							if (discoveryLocation.segmentCount() > deepestInactivePrefix.segmentCount())
							{
								skipLocation = false;
								break;
							}
						}
					}
					if (skipLocation)
					{
						continue;
					}
				}
				toolDiscoveryPath_filtered.add(location);
			}
			toolDiscoveryPath = toolDiscoveryPath_filtered;
		}
		return toolDiscoveryPath;
	}

	private Set<IPath> getDynamicDiscoveryPath()
	{
		Set<IPath> dynamicDiscoveryPath = new LinkedHashSet<IPath>();
		for (IProductType productType : ProductDiscoveryManager.INSTANCE.getProductTypes())
		{
			for (IProduct product : ProductDiscoveryManager.INSTANCE.getProducts(productType))
			{
				dynamicDiscoveryPath.addAll(product.getToolLocations());
			}
		}
		return dynamicDiscoveryPath;
	}

	/** Whether the tool-based discovery should force processing of all tool-types when processing a tool
	 * directory. Currently returns {@code true}, so every tool type is processed even after a tool was found. */
	private boolean shouldProcessToolsForAllToolTypes()
	{
		// Because this returns true, the loop over tool types never breaks early and every type is
		// tried on every directory.
		return true;
	}

	/** Adds the specified tool root directory to the discovery path; registers all tools contained by the
	 * specified directory and their corresponding device definitions; provides notification to listeners.
	 * @return {@code null} if the specified directory does <BR>
	 * &nbsp;&nbsp;&nbsp;(1) not contain any tools or <BR>
	 * &nbsp;&nbsp;&nbsp;(2) a tool for the specified ISA family; <BR>
	 * the first discovered tool for the specified ISA family and tool chain otherwise */
	public AToolDescriptor processToolDirectory(IPath toolDirectory, ISAFamily isaFamily, boolean addToDiscoveryPath, IProgressMonitor monitor)
	{
		if (monitor == null)
		{
			monitor = new NullProgressMonitor();
		}
		// One work unit per tool chain; tool chains with no tool type for the family skip their
		// unit.
		monitor.beginTask("", CCStudioCoreTypes.ToolChain.values().length); //$NON-NLS-1$
		try
		{
			for (CCStudioCoreTypes.ToolChain toolChain : CCStudioCoreTypes.ToolChain.values())
			{
				// get tool type
				CodegenToolType toolType = CodegenToolType.getInstance(isaFamily, toolChain);
				if (toolType == null)
				{ // no tool type defined for this tool chain and ISA family
					continue;
				}

				// process its matching tool
				AToolDescriptor tool = processToolDirectory(toolDirectory, toolType, addToDiscoveryPath, new SubProgressMonitor(monitor, 1));
				if (tool != null)
				{
					// Returns the tool for the first tool chain in ToolChain.values() order that
					// yields one; later tool chains are not processed.
					return tool;
				}
			}
			return null;
		}
		finally
		{
			monitor.done();
		}
	}

	/** Adds the specified tool root directory to the discovery path; registers all tools contained by the
	 * specified directory and their corresponding device definitions; provides notification to listeners.
	 * @link #processToolDirectory(IPath,AToolType,boolean,IProgressMonitor)
	 * @return the first discovered tool (or {@code null} if none) */
	private final AToolDescriptor processToolDirectory(IPath toolDirectory, IProgressMonitor monitor)
	{
		if (monitor == null)
		{
			monitor = new NullProgressMonitor();
		}
		monitor.beginTask("", getToolTypes().size()); //$NON-NLS-1$
		AToolDescriptor firstDiscoveredTool = null;
		try
		{
			for (AToolType toolType : getToolTypes())
			{
				AToolDescriptor discoveredTool = processToolDirectory(toolDirectory, toolType, false, new SubProgressMonitor(monitor, 1));
				// Keeps the first hit in getToolTypes() order while the loop continues over the
				// remaining types.
				if (discoveredTool != null && firstDiscoveredTool == null)
				{
					firstDiscoveredTool = discoveredTool;
				}
				if (discoveredTool != null && !shouldProcessToolsForAllToolTypes())
				{
					break;
				}
			}
			return firstDiscoveredTool;
		}
		finally
		{
			monitor.done();
		}
	}

	/** Adds the specified tool root directory to the discovery path (if requested); registers the tool
	 * contained by the specified directory (if any) and its corresponding device definition (if any); provides
	 * notification to listeners.
	 * @return the discovered tool (or {@code null} if none) */
	private final AToolDescriptor processToolDirectory(IPath toolDirectoryLocation, AToolType toolType, boolean addToDiscoveryPath, IProgressMonitor monitor)
	{
		// Memoized per directory and tool type within one refresh. Only successful results are
		// stored, so a miss is rescanned on each call.
		ToolIndexKey key = new ToolIndexKey(toolDirectoryLocation, toolType);
		AToolDescriptor discoveredTool = this.toolIndex.get(key);
		if (discoveredTool != null)
		{
			return discoveredTool;
		}
		long start = System.currentTimeMillis();
		if (monitor == null)
		{
			monitor = new NullProgressMonitor();
		}
		monitor.beginTask("", 1); //$NON-NLS-1$
		try
		{
			// add the tool directory to the discovery path
			if (addToDiscoveryPath)
			{
				addToDiscoveryPath(new LinkedHashSet<IPath>(Arrays.asList(toolDirectoryLocation)), new SubProgressMonitor(monitor, 1));
			}
			else
			{
				monitor.worked(1);
			}

			// test the tool directory for compilers or installation partitions from this compiler version
			File toolDirectory = toolDirectoryLocation.toFile();
			// The cache is keyed by directory alone. Properties read by one tool type are reused
			// for every other type tested on the same directory, and only
			// testForRecognizedToolVersion tells them apart.
			AToolType.ToolProperties toolProperties = this.toolPropertiesCache.getToolProperties(toolDirectory);
			if (toolProperties == null)
			{ // not registered in the cache
				toolProperties = toolType.readToolProperties(toolDirectory);
				if (toolProperties != null)
				{ // found a tool
					// update the cache
					this.toolPropertiesCache.register(toolDirectory, toolProperties);
				}
				else
				{ // did not find a tool
					// Nothing is cached when no tool is found, so such directories are read again
					// on every call.
					return null;
				}
			}

			// see if the discovered tool directory contains a tool of this version
			Version toolVersion = toolType.testForRecognizedToolVersion(toolProperties);
			if (toolVersion == null)
			{
				return null;
			}
			discoveredTool = processNewRecognizedTool(toolVersion, toolDirectoryLocation, toolType);
			if (discoveredTool == null)
			{
				return null;
			}
			this.toolIndex.put(key, discoveredTool);
		}
		finally
		{
			// Runs in finally, so time spent on early null returns also counts toward the total.
			this.totalDiscoveryTime += System.currentTimeMillis() - start;
			monitor.done();
		}
		return discoveredTool;
	}

	/** Regenerates the build definition file associated with the specified tool directory and then attempts to
	 * load it.
	 * @param toolVersion - must exist in the tool directory
	 * @param toolDirectory - the tool directory under test
	 * @param toolType - the type of the tool registered thru the specified tool directory
	 * @return the discovered tool (or {@code null} if none) */
	private AToolDescriptor processNewRecognizedTool(Version toolVersion, IPath toolDirectory, AToolType toolType)
	{
		// The regeneration result is recorded only when the tool matches a definition of an
		// equivalent version.
		boolean wasToolDefinitionRegenerated = regenerateToolDefinitionFile(toolVersion, toolDirectory, toolType);
		Set<? extends AToolDefinition> toolDefinitions = getToolDefinitions(toolType);
		toolDefinitions = AToolDefinition.sort(toolDefinitions);

		AToolDescriptor discoveredTool = null;

		// If the tool is known, it is supported
		if (discoveredTool == null)
		{
			for (AToolDefinition toolDefinition : toolDefinitions)
			{
				if (toolVersion.isEquivalentTo(toolDefinition.getVersion()))
				{
					discoveredTool = registerTool(toolVersion, toolDirectory, toolDefinition);
					break;
				}
			}
			if (discoveredTool != null && wasToolDefinitionRegenerated)
			{
				this.toolsWithRegeneratedDefinitions.add(discoveredTool);
			}
		}

		// Tools with UNKNOWN versions are treated as supported ONLY IF their build definition files can be regenerated (and loaded)
		if (discoveredTool == null)
		{
			// Second step: a version with no equivalent definition is accepted only if a
			// definition can be loaded for it from the tool directory.
			AToolDefinition toolDefinition = loadToolDefinition(toolVersion, toolDirectory, toolType);
			if (toolDefinition != null)
			{
				discoveredTool = registerTool(toolVersion, toolDirectory, toolDefinition);
			}
		}

		// Treat as backward-compatible, if applicable
		if (discoveredTool == null)
		{
			for (AToolDefinition toolDefinition : toolDefinitions)
			{
				// Third step: first definition, in AToolDefinition.sort order, whose version is
				// compatible.
				if (toolVersion.isCompatibleWith(toolDefinition.getVersion()))
				{
					discoveredTool = registerTool(toolVersion, toolDirectory, toolDefinition);
					break;
				}
			}
		}

		// Last resort: register as an unsupported tool if any definition is at disposal
		if (discoveredTool == null && !toolDefinitions.isEmpty())
		{
			discoveredTool = registerUnsupportedTool(toolVersion, toolDirectory, toolDefinitions.iterator().next());
		}

		if (ProjectCoreTracing.TRACE__TOOL_DISCOVERY && discoveredTool != null)
		{
			ProjectCoreTracing.trace(getClass(), "tool found [{0} v{1} - {2}]", new Object[]{ toolType, discoveredTool.getVersion(), toolDirectory }); //$NON-NLS-1$
		}

		return discoveredTool;
	}

	private Set<? extends AToolType> getToolTypes()
	{
		return CodegenToolType.getInstances();
	}

	private Set<? extends AToolDefinition> getToolDefinitions(AToolType toolType)
	{
		return CodegenToolDefinition.getInstances((CodegenToolType) toolType);
	}

	private boolean regenerateToolDefinitionFile(Version toolVersion, IPath toolDirectory, AToolType toolType)
	{
		return CodegenToolModelLoader.INSTANCE.regenerateToolDefinitionFile(toolVersion, toolDirectory.toFile(), (CodegenToolType) toolType);
	}

	private AToolDefinition loadToolDefinition(Version toolVersion, IPath toolDirectory, AToolType toolType)
	{
		return CodegenToolModelLoader.INSTANCE.loadToolDefinition(toolVersion, toolDirectory.toFile(), (CodegenToolType) toolType);
	}

	/** Makes the specified tool available through this compiler registry.
	 * @param toolDefinition must be a valid (non-{@code null}) value
	 * @param toolLocation - none-null path to the location of the tool
	 * @param toolVersion must be a valid (non-{@code null}) value
	 * @return the discovered tool */
	private AToolDescriptor registerTool(Version toolVersion, IPath toolLocation, AToolDefinition toolDefinition)
	{
		CodegenToolDefinition concreteToolDefinition = (CodegenToolDefinition) toolDefinition;
		ISAFamily isaFamily = concreteToolDefinition.getType().getISAFamily();
		Set<CodegenToolDescriptor> tools = this.isaFamiliesToTools.get(isaFamily);
		if (tools == null)
		{
			// The per-family set is created on first use; insertion order is kept until doRefresh
			// sorts it.
			this.isaFamiliesToTools.put(isaFamily, tools = new LinkedHashSet<CodegenToolDescriptor>());
		}
		CodegenToolDescriptor tool = CodegenToolDescriptor.createInstance(toolVersion, toolLocation, concreteToolDefinition);
		tools.add(tool);
		return tool;
	}

	/** Makes the specified tool available through this compiler registry as an unsupported tool.
	 * @param toolDefinition must be a valid (non-{@code null}) value
	 * @param toolLocation - none-null path to the location of the tool
	 * @param toolVersion must be a valid (non-{@code null}) value
	 * @return the discovered tool */
	private AToolDescriptor registerUnsupportedTool(Version toolVersion, IPath toolLocation, AToolDefinition toolDefinition)
	{
		CodegenToolDefinition concreteToolDefinition = (CodegenToolDefinition) toolDefinition;
		ISAFamily isaFamily = concreteToolDefinition.getType().getISAFamily();
		Set<CodegenToolDescriptor> tools = this.isaFamiliesToUnsupportedTools.get(isaFamily);
		if (tools == null)
		{
			this.isaFamiliesToUnsupportedTools.put(isaFamily, tools = new LinkedHashSet<CodegenToolDescriptor>());
		}
		CodegenToolDescriptor tool = CodegenToolDescriptor.createInstance(toolVersion, toolLocation, concreteToolDefinition);
		tools.add(tool);
		return tool;
	}

	/** @param includeUnsupportedTools - whether the returned set of compiler registrations should include
	 *          entries for unsupported compilers
	 * @return all tools (supported and possibly unsupported) matching the specified ISA family. */
	public Set<CodegenToolDescriptor> getCodegenTools(ISAFamily isaFamily, boolean includeUnsupportedTools)
	{
		Set<CodegenToolDescriptor> allTools = new LinkedHashSet<CodegenToolDescriptor>();
		allTools.addAll(internalGetCodegenTools(isaFamily));
		if (includeUnsupportedTools)
		{
			Set<CodegenToolDescriptor> unsupportedTools = this.isaFamiliesToUnsupportedTools.get(isaFamily);
			if (unsupportedTools != null)
			{
				allTools.addAll(unsupportedTools);
				// Unsupported tools were appended after supported ones, so the combined set is
				// sorted again.
				allTools = CodegenToolDescriptor.sort(allTools); // re-sort
			}
		}
		return allTools;
	}

	/** @return all supported tools matching the specified ISA family. */
	private Set<CodegenToolDescriptor> internalGetCodegenTools(ISAFamily isaFamily)
	{
		// Lazily initializes on any query; after the first call this returns at once.
		initialize();
		Set<CodegenToolDescriptor> allTools = new LinkedHashSet<CodegenToolDescriptor>();
		Set<CodegenToolDescriptor> tiCodegenTools = this.isaFamiliesToTools.get(isaFamily);
		if (tiCodegenTools != null)
		{
			allTools.addAll(tiCodegenTools);
		}
		return allTools;
	}

	/** @return all supported tool versions matching the specified ISA family. */
	public List<Version> getCodegenToolVersions(ISAFamily isaFamily)
	{
		return getToolVersions(internalGetCodegenTools(isaFamily));
	}

	/** @return the most-recent preferred version of an available supported compiler (pre-delivered by CCS
	 *         preferred) matching the specified ISA family and tool chain; or the most recent available
	 *         supported compiler (any install location) if the preferred version is not available; or a
	 *         co-version-value of {@link Version#ZERO} if no supported compiler matching the specified ISA
	 *         family and tool chain is available. */
	public Version getHighestPreferredToolVersion(ISAFamily isaFamily, CCStudioCoreTypes.ToolChain toolChain)
	{
		Version version = getHighestAvailableToolVersion(isaFamily, toolChain, true);
		// An identity comparison suffices because the helper returns the Version.ZERO constant
		// itself when nothing matches.
		if (version != null && version != Version.ZERO)
		{
			return version;
		}
		return getHighestAvailableToolVersion(isaFamily, toolChain, false);
	}

	/** @return the highest available supported tool version matching the specified ISA family and tool chain;
	 *         or a co-version-value of {@link Version#ZERO} if no supported tool matching the specified ISA
	 *         family and tool chain is available. */
	public Version getHighestAvailableToolVersion(ISAFamily isaFamily, CCStudioCoreTypes.ToolChain toolChain)
	{
		return getHighestAvailableToolVersion(isaFamily, toolChain, false);
	}

	/** @return the highest available supported tool version matching the specified ISA family and tool chain;
	 *         or a co-version-value of {@link Version#ZERO} if no supported tool matching the specified ISA
	 *         family and tool chain is available. */
	public Version getHighestAvailableToolVersion(ISAFamily isaFamily, CCStudioCoreTypes.ToolChain toolChain, boolean limitToCCSDeliveredToolsOnly)
	{
		return getHighestAvailableToolVersion(internalGetCodegenTools(isaFamily), toolChain, limitToCCSDeliveredToolsOnly);
	}

	/** @return the highest available supported tool version matching the specified ISA family and tool chain;
	 *         or a co-version-value of {@link Version#ZERO} if no supported tool matching the specified ISA
	 *         family and tool chain is available. */
	private static Version getHighestAvailableToolVersion(Set<? extends AToolDescriptor> tools, CCStudioCoreTypes.ToolChain toolChain, boolean limitToCCSDeliveredToolsOnly)
	{
		if (tools != null)
		{
			IPath ccsToolsLocation = PathManager.INSTANCE.getCodegenDir();
			for (AToolDescriptor tool : tools)
			{
				// A null tool chain matches every tool chain.
				if (toolChain != null && toolChain != tool.getVersion().toolChain)
				{
					continue;
				}
				// A tool counts as delivered with the IDE when its location lies under the IDE's
				// codegen directory.
				if (limitToCCSDeliveredToolsOnly && !ccsToolsLocation.isPrefixOf(tool.getLocation()))
				{
					continue;
				}
				// The first match in the family's sorted order wins.
				return tool.getVersion();
			}
		}
		return Version.ZERO;
	}

	/** @return the most-recent preferred supported compiler version (pre-delivered by CCS preferred) matching
	 *         the specified device and tool chain; or the most recent available supported compiler (any
	 *         install location) if the preferred version is not available; or {@link Version#ZERO} if no
	 *         supported compiler matching the specified ISA family and tool chain is available. */
	public Version getHighestSupportedPreferredToolVersion(Device device, CCStudioCoreTypes.ToolChain toolChain)
	{
		Version version = getHighestSupportedToolVersion(device, toolChain, true);
		// A delivered version that does not support the device falls back to a search over all
		// install locations.
		if (version != null && version != Version.ZERO && device.isSupportedBy(version))
		{
			return version;
		}
		return getHighestSupportedToolVersion(device, toolChain, false);
	}

	/** @return the highest supported compiler version matching the specified device and tool chain; or
	 *         {@link Version#ZERO} if no supported compiler matching the specified ISA family and tool chain
	 *         is available. */
	public Version getHighestSupportedToolVersion(Device device, CCStudioCoreTypes.ToolChain toolChain)
	{
		return getHighestSupportedToolVersion(device, toolChain, false);
	}

	/** @return the highest supported compiler version matching the specified device and tool chain; falls back
	 *         to the highest available version for the device's ISA family if no compiler supports the device. */
	public Version getHighestSupportedToolVersion(Device device, CCStudioCoreTypes.ToolChain toolChain, boolean limitToCCSDeliveredToolsOnly)
	{
		Set<CodegenToolDescriptor> tools = internalGetCodegenTools(device.getISAFamily());
		if (tools != null)
		{
			IPath ccsToolsLocation = PathManager.INSTANCE.getCodegenDir();
			for (AToolDescriptor tool : tools)
			{
				if (toolChain != null && toolChain != tool.getVersion().toolChain)
				{
					continue;
				}
				if (limitToCCSDeliveredToolsOnly && !ccsToolsLocation.isPrefixOf(tool.getLocation()))
				{
					continue;
				}
				if (!device.isSupportedBy(tool.getVersion()))
				{
					continue;
				}
				return tool.getVersion();
			}
		}
		// This fallback does not check device support, so the version returned may not support the
		// device.
		return getHighestAvailableToolVersion(device.getISAFamily(), toolChain, limitToCCSDeliveredToolsOnly);
	}

	/** @return the supported compiler registration matching the specified ISA family and tool version; or null
	 *         if no such compiler is registered; uses a fuzzy-match algorithm to match tool version */
	public CodegenToolDescriptor getCodegenTool(ISAFamily isaFamily, Version codegenToolVersion)
	{
		return (CodegenToolDescriptor) findSupportedTool(codegenToolVersion, internalGetCodegenTools(isaFamily));
	}

	/** @return the most recent build-definition version matching the specified compiler version. */
	public Version getBuildDefinitionVersion(ISAFamily isaFamily, Version codegenToolVersion)
	{
		CodegenToolType toolType = CodegenToolType.getInstance(isaFamily, codegenToolVersion.toolChain);
		if (toolType == null)
		{
			// Returns null here, not Version.ZERO, when the family and tool chain have no tool
			// type.
			return null;
		}
		return getToolDefinitionVersion(codegenToolVersion, CodegenToolDefinition.getInstances(toolType));
	}

	/** @return a version of a supported compiler matching the specified compiler version; supported compilers are
	 *         given matching preference over backward-compatible compilers. Service version patches are matched
	 *         using a fuzzy (backward compatibility) algorithm; if all else fails - the most recent available
	 *         tool version is returned as the last resort (provided that its definition accepts it); otherwise
	 *         a null value is returned. */
	public Version findSupportedCodegenToolVersion(ISAFamily isaFamily, Version codegenToolVersion)
	{
		return findSupportedToolVersion(codegenToolVersion, internalGetCodegenTools(isaFamily));
	}

	/** @return a version of a supported compiler matching the specified compiler version and device; supported
	 *         compilers are given matching preference over backward-compatible compilers. Service version
	 *         patches are matched using a fuzzy (backward compatibility) algorithm; {@code null} is returned if
	 *         no matching version is found or the device is not supported by it. */
	public Version findSupportedCodegenToolVersion(Device device, Version codegenToolVersion)
	{
		Version toolVersion = findSupportedToolVersion(codegenToolVersion, internalGetCodegenTools(device.getISAFamily()));
		if (toolVersion != null && device.isSupportedBy(toolVersion))
		{
			return toolVersion;
		}
		return null;
	}

	private static List<Version> getToolVersions(Set<? extends AToolDescriptor> tools)
	{
		List<Version> versions = new LinkedList<Version>();
		// A null set yields an empty list, never null.
		if (tools != null)
		{
			for (AToolDescriptor tool : tools)
			{
				versions.add(tool.getVersion());
			}
			return versions;
		}
		return versions;
	}

	private static Version getToolDefinitionVersion(Version toolVersion, Set<? extends AToolDefinition> toolDefinitions)
	{
		if (toolVersion == null)
		{
			return null;
		}
		if (toolDefinitions == null)
		{
			return null;
		}
		Version basicEquivalentToolVersion = toolVersion.getBasicEquivalent();
		toolDefinitions = AToolDefinition.sort(toolDefinitions);
		List<AToolDefinition> toolDefinitionsList = new LinkedList<AToolDefinition>(toolDefinitions);
		// Definitions are walked in the reverse of AToolDefinition.sort order; the first match in
		// that reversed order wins.
		Collections.reverse(toolDefinitionsList);

		// 1. Tool definitions need to be matched first. If a definition found it returned. Note that the tool definition version may be lower than the specified tool version
		for (AToolDefinition toolDefinition : toolDefinitionsList)
		{
			// Equivalence is tried across all definitions before any compatibility match, so an
			// equivalent definition is preferred even when it is listed later.
			if (toolDefinition.getVersion().isEquivalentTo(basicEquivalentToolVersion))
			{
				return toolDefinition.getVersion();
			}
		}
		// 2. Only if no such explicitly defined tool definition is found will try to use backward compatibility (compatible mode)
		for (AToolDefinition toolDefinition : toolDefinitionsList)
		{
			if (toolDefinition.getVersion().isCompatibleWith(basicEquivalentToolVersion))
			{
				return toolDefinition.getVersion();
			}
		}
		return null;
	}

	private static Version findSupportedToolVersion(Version toolVersion, Set<? extends AToolDescriptor> tools)
	{
		if (toolVersion == null)
		{
			return null;
		}
		if (tools != null && !tools.isEmpty())
		{

			// sort tools
			tools = AToolDescriptor.sort(tools);

			AToolDescriptor tool;
			// micro == -1 marks a version given without a micro part; such a request first accepts
			// the first loosely equivalent tool.
			if (toolVersion.micro == -1)
			{ // no micro version given - try a loose equivalence match first
				for (Iterator<? extends AToolDescriptor> j = tools.iterator(); j.hasNext();)
				{
					tool = j.next();
					if (tool.getVersion().isEquivalentTo(toolVersion, false))
					{
						return tool.getVersion();
					}
				}
			}

			// primary fuzzy match
			for (Iterator<? extends AToolDescriptor> j = tools.iterator(); j.hasNext();)
			{
				tool = j.next();
				// An exact version match across all tool chains wins before any fuzzy tier.
				if (tool.getVersion().equals(toolVersion))
				{
					return tool.getVersion();
				}
			}

			// secondary fuzzy match
			AToolDescriptor newerTool = null;
			AToolDescriptor olderTool = null;
			// Keeps at most two same-tool-chain candidates: the last tool seen before the first
			// one older than the request, and that older one. Example: tools 3.0, 2.5, 2.0 in that
			// order with request 2.4 give newer 2.5 and older 2.0.
			for (AToolDescriptor tool_ : tools)
			{
				if (tool_.getVersion().toolChain != toolVersion.toolChain)
				{
					continue;
				}
				if (tool_.getVersion().isOlderThan(toolVersion))
				{
					olderTool = tool_;
					break;
				}
				newerTool = tool_;
			}
			List<AToolDescriptor> toolList = new LinkedList<AToolDescriptor>();
			if (newerTool != null)
			{
				toolList.add(newerTool);
			}
			if (olderTool != null)
			{
				toolList.add(olderTool);
			}
			// All later tiers consider only these candidates, the newer one first; an empty list
			// means null.
			tools = new LinkedHashSet<AToolDescriptor>(toolList);

			// tiert-1 fuzzy match
			for (Iterator<? extends AToolDescriptor> j = tools.iterator(); j.hasNext();)
			{
				tool = j.next();
				if (tool.getVersion().isEquivalentTo(toolVersion, true))
				{
					return tool.getVersion();
				}
			}

			// tiert-2 fuzzy match
			for (Iterator<? extends AToolDescriptor> j = tools.iterator(); j.hasNext();)
			{
				tool = j.next();
				if (tool.getVersion().isEquivalentTo(toolVersion, false))
				{
					return tool.getVersion();
				}
			}

			// tiert-3 fuzzy match with a SPECIFIC definition involvement
			for (Iterator<? extends AToolDescriptor> j = tools.iterator(); j.hasNext();)
			{
				tool = j.next();
				// Compatibility alone is not enough; the tool's own definition must also accept
				// the requested version.
				if (tool.getVersion().isCompatibleWith(toolVersion) && tool.getDefinition().validateAsCompatible(tool, toolVersion))
				{
					return tool.getVersion();
				}
			}

			// tiert-4 fuzzy match with a SPECIFIC definition involvement
			if (!tools.isEmpty())
			{
				// The last resort tries only the first candidate, which is the newer one when
				// present.
				tool = tools.iterator().next();
				if (tool != null && tool.getDefinition().validateAsLastResort(tool, toolVersion))
				{
					return tool.getVersion();
				}
			}

		}
		return null;
	}

	private static AToolDescriptor findSupportedTool(Version toolVersion, Set<? extends AToolDescriptor> tools)
	{
		// findTool compares with equals. A version returned by findSupportedToolVersion always
		// comes from a tool in this set, so a non-null version finds its descriptor.
		return findTool(findSupportedToolVersion(toolVersion, tools), tools);
	}

	private static AToolDescriptor findTool(Version toolVersion, Set<? extends AToolDescriptor> tools)
	{
		if (toolVersion == null)
		{
			return null;
		}
		if (tools == null)
		{
			return null;
		}
		for (Iterator<? extends AToolDescriptor> j = tools.iterator(); j.hasNext();)
		{
			AToolDescriptor tool = j.next();
			if (tool.getVersion().equals(toolVersion))
			{
				return tool;
			}
		}
		return null;
	}
}
