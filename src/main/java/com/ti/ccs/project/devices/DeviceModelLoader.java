/*
 * Builds a device model in two stages and answers property and CPU queries against it.
 * loadDeviceModel runs on the caller's thread. It parses XML and extension contributions into ISA
 * families, ISAs, devices and real-device factories, resolves their references and sorts the
 * factories. InitializationJob then runs loadRealDevices on its own thread: that loads or rebuilds
 * the SetupModelCache index, runs each factory, and wakes threads waiting on lock_data after each
 * step. Queries go through runDeviceQuery, which runs at once on the worker thread, blocks for the
 * full model, or retries as notifications arrive. The index and its state are serialized to disk
 * and reused until the target database timestamp file changes.
 */
package com.ti.ccs.project.devices;

import com.ti.ccs.core.CCStudioCorePlugin;
import com.ti.ccs.core.CCStudioCoreTypes.DeviceVariant;
import com.ti.ccs.core.CCStudioCoreTypes.Endianness;
import com.ti.ccs.core.CCStudioCoreTypes.OutputFormat;
import com.ti.ccs.core.CCStudioCoreTypes.ToolChain;
import com.ti.ccs.core.CCStudioIDE;
import com.ti.ccs.core.PathManager;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreTracing;
import com.ti.ccs.project.devices.Device.TargetProperties;
import com.ti.ccs.project.options.ToolArgumentParser;
import com.ti.ccs.project.settings.ProjectAttributes.Applicability;
import com.ti.ccs.targetdb.HardwareDbException;
import com.ti.ccs.targetdb.IFlatSystemSetupFile;
import com.ti.ccs.targetdb.SystemSetupPlugin;
import com.ti.ccs.targetdb.SystemSetupReader.Cpu;
import com.ti.ccs.targetdb.SystemSetupWriter;
import com.ti.ccs.targetdb.SystemSetupWriter.SetupItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates the Device model from 2 possible sources:
 * - static web-based sources (XML files)
 * - RealDeviceFactory that can generate Devices dynamically
 *
 * We do most of the time-consuming work in a separate thread
 * so clients that want to query the model are mostly unfettered.
 */
public class DeviceModelLoader {
	
	/**
	 * The constructor is private, so every caller shares this instance, its one-time static load
	 * and its single initialization job.
	 */
	public final static DeviceModelLoader INSTANCE = new DeviceModelLoader();
	
	/**
	 * Created lazily under the instance lock in loadXMLDeviceDefinitions and then reused to parse
	 * every definition file.
	 */
	private DocumentBuilder docBuilder;
	/**
	 * Null until loadDeviceModel first runs; once it is non-null, later calls return early, so the
	 * static model is built at most once.
	 */
	private List<RealDeviceFactory> realDeviceFactories;
	/**
	 * Owns the worker thread, the progress Job, and the lock_data monitor that waiting queries
	 * block on.
	 */
	private final InitializationJob initializationJob = new InitializationJob();
	/**
	 * Only updated when init tracing is on; loadRealDevices resets it to zero and then adds the
	 * index time and each factory's time.
	 */
	private long initializationTime;
	
	// Cached data
	protected SetupModelCache setupModelCache;
	
	//******** Public API ********//////////////////////////////////////////////////
	
	private DeviceModelLoader() {
	}
	
	public static Set<ISAFamily> getAllKnownISAFamilies() {
		return ISAFamily.getAllKnownInstances();
	}

	/**
	 * Merges three layers in the order CPU, device, board, so a later layer's plain value replaces
	 * an earlier one under the same key. For the build-option keys, a value that is not already
	 * contained is joined after the existing one with a space: CPU "-a" then device "-b" gives "-a
	 * -b". When the key is new, or the existing value already contains the layer's value, the
	 * layer's value is stored as is.
	 */
	public Map<String,String> getTargetProperties(final SetupItem si, final SetupItem siDelegate, final ISA isa)
	{
		// copy so we can modify as needed
		final Map<String,String> properties = new HashMap<String, String>();
		
		// first, get the CPU properties
		final Map<String,String> cpuProperties = setupModelCache.getCPUProperties(si, siDelegate, isa);
		if (cpuProperties != null)
			properties.putAll(cpuProperties);
		// then, get device properties
		final Map<String, String> deviceProperties = setupModelCache.getDeviceProperties(si, siDelegate);
		if (deviceProperties != null)
		{
			// Each device entry is checked against the five build-option key fragments in turn;
			// the first fragment found decides whether the value is joined.
			for (Entry<String, String> e : deviceProperties.entrySet())
			{
				String name = e.getKey();
				String value = e.getValue();
				
				// for compile, linker build options, prepend to existing value
				if (name.contains("CompilerBuildOptions") && properties.get(name) != null && !properties.get(name).contains(value))
					value = properties.get(name) + " " + value;
				else if (name.contains("LinkerBuildOptions") && properties.get(name) != null && !properties.get(name).contains(value))
					value = properties.get(name) + " " + value;
				else if (name.contains("HexBuildOptions") && properties.get(name) != null && !properties.get(name).contains(value))
					value = properties.get(name)+" " + value;
				else if (name.contains("ObjcopyBuildOptions") && properties.get(name) != null && !properties.get(name).contains(value))
					value = properties.get(name) + " " + value;
				else if (name.contains("OptiShareBuildOptions") && properties.get(name) != null && !properties.get(name).contains(value))
					value = properties.get(name) + " " + value;
				// Writes the joined or the plain value; either way it overwrites whatever the CPU
				// layer stored under this key.
				properties.put(name, value);
			}
		}
		// get board properties
		final Map<String, String> boardProperties = setupModelCache.getBoardProperties(si);
		// Same merge rules as the device layer, applied last, so board values win for keys that
		// are not joined.
		if (boardProperties != null) {
			for (Entry<String, String> e : boardProperties.entrySet()) {
				String name = e.getKey();
				String value = e.getValue();
				
				// for compile, linker build options, prepend to existing value
				if (name.contains("CompilerBuildOptions") && properties.get(name) != null && !properties.get(name).contains(value))
					value = properties.get(name) + " " + value;
				else if (name.contains("LinkerBuildOptions") && properties.get(name) != null && !properties.get(name).contains(value))
					value = properties.get(name) + " " + value;
				else if (name.contains("HexBuildOptions") && properties.get(name) != null && !properties.get(name).contains(value))
					value = properties.get(name)+" " + value;
				else if (name.contains("ObjcopyBuildOptions") && properties.get(name) != null && !properties.get(name).contains(value))
					value = properties.get(name) + " " + value;
				else if (name.contains("OptiShareBuildOptions") && properties.get(name) != null && !properties.get(name).contains(value))
					value = properties.get(name) + " " + value;

					
				properties.put(name, value);
			}
		}
		// MSP430L092 gets emulation-mode project options if none are defined
		if (si.fileName.endsWith("MSP430L092.xml") && !properties.containsKey("ProjectOptions")) {
			// Only applied when no layer supplied ProjectOptions and the setup file name ends with
			// this exact suffix. The choicelist offers two emulation modes, and each selects its
			// own linker command file and ccxml emulation type.
			properties.put("ProjectOptions", "choicelist(emuType[Emulation mode], L092{@linkerCmd=lnk_msp430l092.cmd @ccxml:MSP430.emuType=L092}, C092{@linkerCmd=lnk_msp430c092.cmd @ccxml:MSP430.emuType=C092});");
		}

		return properties;
	}
	
	/**
	 * Delegates without waiting for initialization, so setupModelCache must already be assigned or
	 * this throws NullPointerException.
	 */
	public Map<String,String> getDeviceProperties(final SetupItem si, final SetupItem siDelegate) {
		return setupModelCache.getDeviceProperties(si, siDelegate);
	}
	
	/**
	 * Resolved through the cache, which opens the flat setup file on each call instead of reading
	 * propertiesIndex.
	 */
	public Cpu findCPU(final SetupItem si, final SetupItem siDelegate, final ISA cpuISA) {
		return setupModelCache.findCPU(si, siDelegate, cpuISA);
	}

	/**
	 * Collects CPUs for the ISA and its sub-ISAs that pass their part-number filters; siDelegate
	 * must be non-null because its file name is dereferenced.
	 */
	public Set<Cpu> findAllCPUs(final SetupItem si, final SetupItem siDelegate, final ISA cpuISA) {
		return setupModelCache.findAllCPUs(si, siDelegate, cpuISA);
	}
	
	/**
	 * loadDeviceModel runs synchronously and is a no-op after the first call. schedule starts the
	 * worker only once. With block set, the caller joins the progress Job, which ends only after
	 * the worker sets done.
	 */
	public void initialize(final boolean block) {
		loadDeviceModel();
		initializationJob.schedule();
		if (block)
			initializationJob.join();
	}
	
	/**
	 * Sets the cancelled flag (only for a scheduled, unfinished job), then waits. The worker stops
	 * at the next factory boundary, or skips loading entirely if it has not yet started.
	 */
	public void cancelInitialization() {
		initializationJob.cancel();
		initializationJob.join();
	}
	
	/**
	 * Becomes true only when cancel ran while the job was scheduled and not done, and it is never
	 * reset.
	 */
	public boolean isInitializationCancelled() {
		return initializationJob.cancelled;
	}
	
	/**
	 * Waits for the full model, then reads the transient flag: true when the index was rebuilt in
	 * this session, false when it was deserialized, because Java does not run field initializers
	 * for deserialized Serializable objects.
	 */
	public boolean hasDeviceCacheBeenRegenerated() {
		// A one-element array lets the anonymous query hand its result back to this method.
		final boolean[] pResult = new boolean[1];
		runDeviceQuery(new IModelQuery() {
			public boolean run() {
				pResult[0] = setupModelCache.toBePersisted;
				return true;
			}
		}, true);
		return pResult[0];
	}
	
	//******** Implementation ********//////////////////////////////////////////////
	
	/**
	 * Client-specific query that executes with full device-model.
	 */
	protected interface IModelQuery {
		/**
		 * Returns true when the query has what it needs; runDeviceQuery calls it again after each
		 * model-load notification while it returns false.
		 */
		boolean run();
	}

	/**
	 * Run the given on the loaded device-model.
	 * 
	 * @param q the query
	 */
	protected void runModelQuery(final IModelQuery q) {
		// Guarantees only the static XML and extension model; it never waits for the worker, so
		// real devices may be missing.
		loadDeviceModel();
		q.run();
	}
	
	/**
	 * Run the given device query in sync with the initialization thread.
	 * 
	 * If host is an initialization thread, then runs the query immediately
	 * and assumes the given query has no dependency on list of real devices.
	 *  
	 * Else, the initialization heuristic works as follows:
	 * 
	 *    if 'wait' == true, schedule the initialization job and wait in-line
	 *    for job to complete before executing the query.
	 *    else
	 *       schedule the initialization job and
	 *       run the given query in parallel with the initialization job.
	 *       skip subsequent request if query result is already available.
	 * 
	 * The parallelism is achieved by cooperating with the "initialization thread".
	 * This thread updates query data and notifies the waiting query
	 * if its data is potentially available. If so, the query then continues
	 * to completion with the expectation of returning the results.
	 *
	 * CAREFUL: never wait for a query to execute with a subset of model --- either
	 * ignore (bad results) or wait for full model --- those results are
	 * stored into persistent model requiring full model.
	 *
	 * The query q in this case should be set to be run with full model
	 * by passing true into the method runDeviceQuery(IModelQuery, boolean).
	 *  
	 * @param q the query to run
	 * @param waitUntilModelFullyLoads run the given query only after the model has fully loaded?
	 * 		  If false, query may operate on a subset of real-device model.
	 */
	protected void runDeviceQuery(final IModelQuery q, final boolean waitUntilModelFullyLoads) {
		// The worker's own queries must not wait, because only the worker can set done and wake
		// waiters, so they run at once on the partial model.
		if (inInitializationThread()) {
			q.run();
		} else if (waitUntilModelFullyLoads) {
			// Blocks until the worker finishes, so the query sees every real device, including
			// those whose results get persisted.
			initialize(true);
			q.run();
		} else {
			// Starts the worker without waiting, then loops while holding lock_data: try the
			// query, and on false release the lock in wait until notifyModelLoadUpdate or the
			// final notifyAll in InitializationJob.run.
			initialize(false);
			boolean done = false;
			try {
				synchronized (initializationJob.lock_data) {
					while(!done && !initializationJob.done) {
						done = q.run(); // optimistically attempt query
						if (!done)
							initializationJob.lock_data.wait();
					}
					// If the worker finished before the query succeeded (or before the loop even
					// started), the query gets one last run on the full model. An interrupt ends
					// the method silently with no further attempt.
					if (!done && initializationJob.done) {
						q.run();
					}
				}
			} catch (InterruptedException e ) {
			}
		}
	}
	
	/**
	 * Loads the static device model (XML and extension contributions) once.
	 */
	private synchronized void loadDeviceModel() {
		// The method is synchronized, so a second caller blocks until the first load completes and
		// then returns here instead of seeing a half-filled list.
		if (realDeviceFactories != null)
			return;
		// Assigned before any loading; if a step below throws, the exception propagates and later
		// calls still return early with whatever was added.
		realDeviceFactories = new LinkedList<RealDeviceFactory>();
		
		long start = System.currentTimeMillis();
		try {
			realDeviceFactories.addAll(loadXMLDeviceDefinitions());
			// after loading XML devices, resolve relevant references
			for (ISA isa : ISA.getInstancesKnownSoFar()) { 
				isa.resolveReferences(); // must be done before device
			}
			for (Device device : Device.getInstancesKnownSoFar()) {
				device.resolveReferences(); // hopefully we have things initialized at this point
			}
			// Wakes any query thread waiting on lock_data, so it can retry now that XML devices
			// exist.
			notifyModelLoadUpdate();
			// Extension contributions may add devices that refer to XML-defined ones, which is why
			// devices are resolved a second time below.
			realDeviceFactories.addAll(loadExtensionDeviceDefinitions());
			// after loading all (i.e., XML, extension) devices, resolve annotation references
			for (Device device : Device.getInstancesKnownSoFar()) {
				device.resolveReferences();
			}
			notifyModelLoadUpdate();
			
			// resolve device and ISA references (precompute some static models)
			for (Iterator<RealDeviceFactory> i = realDeviceFactories.iterator(); i.hasNext();) {
				if (!i.next().resolveReferences()) // run once
					i.remove();
			}
			// after we resolve references, arrange the real devices in ISA family sequence
			Collections.sort(realDeviceFactories, new Comparator<RealDeviceFactory>() {
				public int compare(RealDeviceFactory o1, RealDeviceFactory o2) {
					final ISA isa1 = o1.getDeviceISA();
					final ISAFamily family1 = isa1.getFamily();
					final ISA isa2 = o2.getDeviceISA();
					final ISAFamily family2 = isa2.getFamily();
					if (family1 == family2)
						return isa1.getName().compareTo(isa2.getName());
					return family1.getName().compareTo(family2.getName());
				}
			});
		} finally {
			// In a finally block, so the load time is traced and added even when loading throws.
			if (ProjectCoreTracing.TRACE__INIT_DEVICE_MODEL) {
				final long processingTime = System.currentTimeMillis()-start;
				initializationTime += processingTime;
				ProjectCoreTracing.trace(DeviceModelLoader.class, "device-model loaded: {0}", new Object[] { processingTime });
			}
		}
	}

	/**
	 * Initializes the real-device model, which sets the state of this object to be loaded. 
	 * 
	 * @param monitor the progress-monitor to use
	 */
	private void loadRealDevices(final IProgressMonitor monitor) {
		// Total work is the factory count plus 10: five units are reported immediately and the
		// factory count is handed to the index load through a sub-monitor.
		monitor.beginTask(ProjectCoreMessages.deviceModelLoader_task_loadingDevices, realDeviceFactories.size() + 10);
		
		initializationTime = 0;
		long start = System.currentTimeMillis();
		try {
			monitor.worked(5);
			// The index is built or deserialized here on the worker thread before any factory
			// runs; the delegating getters depend on this assignment.
			setupModelCache = SetupModelCache.load(new SubProgressMonitor(monitor, realDeviceFactories.size()));
		} finally {
			if (ProjectCoreTracing.TRACE__INIT_DEVICE_MODEL) {
				final long processingTime = System.currentTimeMillis()-start;
				initializationTime += processingTime;
				ProjectCoreTracing.trace(DeviceModelLoader.class, "device-index created: {0}", new Object[] { processingTime });
			}
		}
		
		try {
			int deviceCount = 0;
			for (RealDeviceFactory realDeviceFactory : realDeviceFactories) {
				// Cancellation is checked only between factories; a factory that has already
				// started runs to completion.
				if (initializationJob.cancelled)
					break;
				start = System.currentTimeMillis();
				try {
					// The created devices are only counted here; the total appears in the final
					// trace message.
					final Set<Device> devices = realDeviceFactory.createDeviceDefinitions();
					deviceCount += devices.size();
				} finally {
					if (ProjectCoreTracing.TRACE__INIT_DEVICE_MODEL) {
						final long processingTime = System.currentTimeMillis()-start;
						initializationTime += processingTime;
						ProjectCoreTracing.trace(DeviceModelLoader.class, "device-factory loaded [{0}]: {1}", new Object[] { realDeviceFactory.getDeviceISA().getName(), processingTime });
					}
					// Notifies after every factory, even one that threw, so waiting queries can
					// retry with the devices added so far.
					notifyModelLoadUpdate();
				}
			}
			if (ProjectCoreTracing.TRACE__INIT_DEVICE_MODEL) {
				ProjectCoreTracing.trace(DeviceModelLoader.class, "done loading device-model [{0} real devices]: {1}", new Object[] { deviceCount, initializationTime });
			}
		} catch (Exception x) {
			// unexpected
			notifyModelLoadUpdate();
			// An exception from any factory stops the remaining ones; it is logged and does not
			// reach the worker thread.
			ProjectCorePlugin.log(null, x);
		} finally {
			// Runs on success, failure and cancellation alike; the cache itself skips writing when
			// it was deserialized rather than rebuilt.
			setupModelCache.store();
			monitor.done();
		}
	}
	
	/**
	 * notifyAll rather than notify, because several query threads can be waiting on lock_data at
	 * once.
	 */
	protected void notifyModelLoadUpdate() {
		synchronized (initializationJob.lock_data) {
			initializationJob.lock_data.notifyAll();
		}
	}
	
	/**
	 * Get list of supported device definition contribution locations.
	 */
	private Set<File> getContributionLocations() {
		// A LinkedHashSet keeps contribution order and drops a directory contributed twice; the
		// user directory, when present, comes last.
		final Set<File> contributionLocations = new LinkedHashSet<File>();
		final IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ti.ccs.project.deviceDefinitionContributions");
		for (final IExtension ext : ep.getExtensions()) {
			// The contributor name identifies the bundle, so the relative location attribute is
			// looked up inside that bundle.
			final Bundle contributingBundle = Platform.getBundle(ext.getContributor().getName());
			for (final IConfigurationElement elem: ext.getConfigurationElements()) {
				if ("xmlRepository".equals(elem.getName())) {
					try {
						// Each location is converted to a file URL and kept only when it is a
						// directory; a failure for one element is logged and the rest continue.
						final IPath relativeLocation = Path.fromOSString(elem.getAttribute("location"));
						final URL locationURL = FileLocator.find(contributingBundle, relativeLocation, null);
						final File location = new File(FileLocator.toFileURL(locationURL).getPath());
						if (location.isDirectory())
							contributionLocations.add(location);
					} catch (Exception x) {
						ProjectCorePlugin.log(null, x);
					}
				}
			}
		}
		// CCS-wide
		final File userExtensionDirectory = PathManager.INSTANCE.getCodegenDir().append("userDevices").toFile();
		if (userExtensionDirectory.exists())
			contributionLocations.add(userExtensionDirectory);
		return contributionLocations;
	}

	/**
	 * Load XML device definitions from web-based/serialized sources,
	 * a.k.a, legacy devices.
	 * 
	 * @return list of real device factories, which instantiate the real device entries
	 */
	private List<RealDeviceFactory> loadXMLDeviceDefinitions() {
		// Every entry of every location is parsed regardless of extension, in whatever order
		// listFiles returns.
		final List<RealDeviceFactory> realDeviceFactories = new LinkedList<RealDeviceFactory>();
		for (final File contributionLocation : getContributionLocations()) {
			for (final File file : contributionLocation.listFiles()) {
				realDeviceFactories.addAll(loadXMLDeviceDefinitions(file));
			}
		}
		return realDeviceFactories; // factories will be run in worker thread
	}

	/**
	 * Stream the XML document into the in-core device model.
	 */
	private List<RealDeviceFactory> loadXMLDeviceDefinitions(final File file) {
		// Each file yields its own list; ISA families, ISAs and devices are created through static
		// factory calls, and only the factories are returned.
		final List<RealDeviceFactory> realDeviceFactories = new LinkedList<RealDeviceFactory>();
		try {
			// Uses the same instance lock as loadDeviceModel, so the builder is created only once.
			synchronized (this) {
				if (docBuilder == null) {
					final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// device definition files never need external entities or DTDs
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					// Built once with external entity and external DTD loading disabled, then
					// reused for every later file.
					docBuilder = factory.newDocumentBuilder();
				}
			}
			final Document doc = docBuilder.parse(file);
			final Element root = doc.getDocumentElement();
			// A document without a root element contributes no factories.
			if (root == null)
				return Collections.emptyList();
			final NodeList nodes = root.getChildNodes();
			// Only direct children of the root are matched by name; text, comment and unknown
			// nodes fall through every branch.
			for (int i = 0; i < nodes.getLength(); ++i) {
				final Node node = nodes.item(i);
				if ("isaFamily".equals(node.getNodeName())) {
					// The tool-name attribute is read as buildToolNamePattern, with
					// buildToolSuffix accepted when the pattern is absent; missing attributes
					// arrive as null.
					ISAFamily.createInstance(getStringAttribute(node, "id"),
											 getStringAttribute(node, "name"),
											 getStringAttribute(node, "buildToolFamilyName"),
											 getStringAttribute(node, "buildToolNamePattern", "buildToolSuffix"),
											 getSupportedEndiannessTypes(node),
											 getSupportedOutputFormats(node),
											 getStringAttribute(node, "compatibleFamily"));
				} else if ("isa".equals(node.getNodeName())) {
					// The ISA is created now, but its family and other references are resolved
					// later in loadDeviceModel.
					ISA.createInstance(getStringAttribute(node, "id"),
										   getStringAttribute(node, "name"),
										   getStringAttribute(node, "family"),
										   getStringAttribute(node, "ssId"),
										   getStringAttribute(node, "partnumFilter"),
											 getSupportedEndiannessTypes(node));
				} else if ("customDevice".equals(node.getNodeName())) {
					Device.createCustomDevice(getStringAttribute(node, "id"),
											  getStringAttribute(node, "name"),
											  getStringAttribute(node, "family"),
											  getPropertyMap(node));
				} else if ("genericDevice".equals(node.getNodeName())) {
					Device.createGenericDevice(getStringAttribute(node, "id"),
											   getStringAttribute(node, "name"),
											   getDeviceVariant(node),
											   getStringAttribute(node, "isa"),
											   getPropertyMap(node));
				} else if ("legacyDevice".equals(node.getNodeName())) {
					Device.createLegacyDevice(getStringAttribute(node, "id"),
											  getDeviceVariant(node),
											  getStringAttribute(node, "isa"),
											  getPropertyMap(node));
				} else if ("realDeviceFactory".equals(node.getNodeName())) {
					// Factories are only collected here; createDeviceDefinitions runs later on the
					// worker thread.
					realDeviceFactories.add(new RealDeviceFactory(getDeviceVariant(node),
																  getStringAttribute(node, "isa"),
																  getPropertyMap(node)));
				}
			}
			// Any exception while parsing is logged, and the factories gathered before it are
			// still returned.
			return realDeviceFactories;
		} catch (Exception x) {
			// unexpected
			ProjectCorePlugin.log(null, x);
		}
		return realDeviceFactories;
	}

	/**
	 * Load extension device-model contributions, which should
	 * implicitly resolve with any device factory contributions.
	 * 
	 * @return extension device definitions (custom, generic, and legacy)
	 */
	private List<RealDeviceFactory> loadExtensionDeviceDefinitions() {
		// A device element is instantiated only for the effects of its construction, and the
		// instance is discarded. A realDeviceFactory element must produce a RealDeviceFactory, and
		// only CoreException is caught here.
		final List<RealDeviceFactory> realDeviceFactories = new LinkedList<RealDeviceFactory>();
		final IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ti.ccs.project.deviceDefinitionContributions");
		for (final IExtension ext : ep.getExtensions()) {
			for (final IConfigurationElement elem: ext.getConfigurationElements()) {
				try {
					if ("device".equals(elem.getName()))
						elem.createExecutableExtension("class");
					else if ("realDeviceFactory".equals(elem.getName()))
						realDeviceFactories.add((RealDeviceFactory) elem.createExecutableExtension("class"));
				} catch (CoreException ce) {
					ProjectCorePlugin.log(ce);
				}
			}
		}
		return realDeviceFactories;
	}

	//******** Support methods ********/////////////////////////////////////////////
	
	private static String getStringAttribute(final Node node, final String... aliases) {
		// Aliases are tried in order and the first attribute present wins; with
		// ("buildToolNamePattern", "buildToolSuffix") and only the suffix present, the suffix
		// value is returned. Returns null when none exists.
		for (final String alias : aliases) {
			final Node attr = node.getAttributes().getNamedItem(alias);
			if (attr != null)
				return attr.getNodeValue();
		}
		return null;
	}

	private static DeviceVariant getDeviceVariant(final Node node) {
		// A missing attribute is passed to fromString as null.
		return DeviceVariant.fromString(getStringAttribute(node, "deviceVariant"));
	}

	private static Set<Endianness> getSupportedEndiannessTypes(final Node node) {
		// Returns null when the attribute is missing, so callers can tell absent from empty.
		// Example: "a , b" splits on commas with surrounding whitespace into "a" and "b".
		final String endiannessTypesString = getStringAttribute(node, "supportedEndiannessTypes");
		if (endiannessTypesString == null)
			return null;
		final Set<Endianness> endiannessSet = new LinkedHashSet<Endianness>();
		for (final String token : endiannessTypesString.split("\\s*,\\s*"))
			endiannessSet.add(Endianness.fromString(token));
		return endiannessSet;
	}
	
	private static Map<OutputFormat, String> getSupportedOutputFormats(final Node node) {
		final String outputFormatMapString = getStringAttribute(node, "supportedOutputFormats");
		if (outputFormatMapString == null)
			return null;
		final Map<OutputFormat, String> outputFormatMap = new LinkedHashMap<OutputFormat, String>();
		for (final String pair : outputFormatMapString.split("\\s*,\\s*")) {
			// The limit of 2 keeps colons inside the value: "x:y:z" maps key x to "y:z". A pair
			// without a colon is dropped.
			final String[] tokens = pair.split(":", 2);
			if (tokens.length == 2)
				outputFormatMap.put(OutputFormat.fromString(tokens[0]), tokens[1]);
		}
		return outputFormatMap;
	}

	private static TargetProperties getPropertyMap(final Node node) {
		// Each property child carries a name, a value and optional whenEndianness, whenToolChain
		// and whenOutputFormat conditions; an absent condition is passed to fromString as null.
		final TargetProperties properties = new TargetProperties();
		final NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			final Node child = children.item(i);
			if ("property".equals(child.getNodeName())) {
				final Applicability when = new Applicability(Endianness.fromString(getStringAttribute(child, "whenEndianness")),
															 ToolChain.fromString(getStringAttribute(child, "whenToolChain")),
															 OutputFormat.fromString(getStringAttribute(child, "whenOutputFormat")));
				properties.set(getStringAttribute(child, "name"), getStringAttribute(child, "value"), when);
			}
		}
		return properties;
	}

	/**
	 * True only on the worker thread, or on the thread that called run directly without schedule.
	 */
	private boolean inInitializationThread() {
		if (Thread.currentThread() == initializationJob.thread)
			return true;
		return false;
	}

	/**
	 * Initialization Job
	 * 
	 * Runs the real-device loading in its own thread and mirrors its
	 * progress into a Workbench job.
	 */
	@SuppressWarnings("unused")
	private class InitializationJob {
		
		/**
		 * A progress Job that only mirrors the worker thread's progress; joining it is how callers
		 * wait for the worker.
		 */
		private Job job;
		private Thread thread;
		private TrackableProgressMonitor threadMonitor;
		
		/**
		 * Read and set under lock_schedule and set only after the thread starts, so a second
		 * schedule call does nothing.
		 */
		private boolean scheduled;
		/**
		 * Once set it is never cleared; schedule does not look at it, but run skips loading and
		 * the factory loop stops.
		 */
		private boolean cancelled;
		private boolean done;
		
		/**
		 * Built with new String so each lock is a distinct object rather than a shared interned
		 * literal another class might also lock.
		 */
		private String lock_schedule = new String("lock_schedule");
		private String lock_run = new String("lock_run");
		public String lock_data = new String("lock_data");
		
		/**
		 * Run job only once; do-nothing if already scheduled.
		 */
		public void schedule() {
			synchronized (lock_schedule) {
				if (scheduled)
					return;
				// Created before the thread so the worker and the Job share the same monitor
				// instance.
				threadMonitor = new TrackableProgressMonitor();
				thread = new Thread(ProjectCoreMessages.deviceModelLoader_job_loading) {
					public void run() {
						InitializationJob.this.run(threadMonitor);
					}
				};
				// The Job polls threadMonitor once per second. getWorkedWork returns only the work
				// since the last poll, so each worked call adds a delta instead of a running
				// total.
				job = new Job(thread.getName()) {
					protected IStatus run(final IProgressMonitor monitor) {
						monitor.beginTask(threadMonitor.getTaskName(), threadMonitor.getTotalWork());
						monitor.worked(threadMonitor.getWorkedWork());
						// Exits only after the worker sets done, so join can return up to about a
						// second after loading ends.
						while(!done) {
							try {
								Thread.sleep(1000); // update job % complete every 1000 ms
							} catch (InterruptedException e) {
							}
							monitor.worked(threadMonitor.getWorkedWork());
						}
						return Status.OK_STATUS;
					}
				};
				// The worker starts before the Job is scheduled, so the first poll can already see
				// progress.
				thread.start();
				job.schedule();
				scheduled = true;
			}
		}

		/**
		 * Cancel the job and do not allow re-schedule.
		 * Do nothing if job is done.
		 */
		public void cancel() {
			// Cancel has no effect on a job that is finished or never scheduled.
			if (done)
				return;
			if (!scheduled)
				return;
			if (cancelled)
				return;
			cancelled = true;
		}
	
		/**
		 * Attempt to join the running job. Do nothing if job is done.
		 */
		public void join() {
			// Waits on the Job rather than the thread; when the job was never scheduled it returns
			// at once.
			if (done)
				return;
			if (!scheduled)
				return;
			try {
				job.join();
			} catch (InterruptedException x) {
			}
		}
		
		/**
		 * Run the given job and wait for its conclusion.
		 */
		public void run(final IProgressMonitor monitor) {
			// When run is called directly without schedule, the calling thread is recorded so
			// inInitializationThread recognizes it.
			if (thread == null) { // defend against synchronous execution
				thread = Thread.currentThread();
			}
			// lock_run together with the done check makes loadRealDevices run at most once, even
			// if run were entered twice.
			synchronized (lock_run) {
				if (done)
					return;
				try {
					// A cancel that lands between schedule and this check skips loading, but done
					// is still set below.
					if (!cancelled) // MULTIPLE SYNCH BLOCKS --- CATCH AS EARLY AS POSSIBLE!
						loadRealDevices(monitor);
				} finally {
					// Set in finally so the progress Job loop and waiting queries end even when
					// loading throws.
					done = true;
				}
			}
			// wake up blocking query-threads to check their results
			// UI threads will get notified here too
			synchronized (lock_data) {
				lock_data.notifyAll();
			}
		}
	}
	
	/**
	 * Instead of interposing the original monitor, we want
	 * a lightweight mechanism to interpose progress widget
	 * from the initialization-job. This monitor is used to
	 * intercept tracking events and post them over to the
	 * progress-widget of the initialization job.
	 */
	private static class TrackableProgressMonitor extends NullProgressMonitor {
		
		private String taskName;
		private int totalWork;
		/**
		 * A double, so fractional work from sub-monitors accumulates before rounding.
		 */
		private double workedWork;

		public String getTaskName() {
			return taskName;
		}
		public int getTotalWork() {
			return totalWork;
		}
		/**
		 * Returns the rounded total and resets it, so any leftover fraction is lost: 2.4
		 * accumulated returns 2, and the next poll starts from 0.
		 */
		public int getWorkedWork() { // scrub work!
			int workedWork = (int) Math.round(this.workedWork);
			this.workedWork = 0;
			return workedWork;
		}
		
		public void beginTask(String name, int totalWork) {
			this.taskName = name;
			this.totalWork = totalWork;
			super.beginTask(name, totalWork);
		}
		public void done() {
			super.done();
		}
		
		/**
		 * Accumulates work reported through internalWorked and clamps it to totalWork; because
		 * polling resets the sum, the clamp applies per polling interval.
		 */
		public void internalWorked(double work) {
			this.workedWork += work;
			if (workedWork > totalWork) { // protect against rounding errors
				workedWork = totalWork;
			}
			super.internalWorked(work);
		}
	}
	
	private static class SetupModelState implements Serializable {
		
		/**
		 * A cache file written with a different value fails with InvalidClassException, which load
		 * treats as an outdated cache.
		 */
		private static final long serialVersionUID = 8L;

		/**
		 * The timestamp file's last-modified time when this state was created, compared against
		 * the current file on load.
		 */
		private long targetDBTimestamp;
		
		/**
		 * Transient, so it is true for a newly constructed state and false for a deserialized one.
		 */
		private transient boolean toBePersisted = true;
		
		public static SetupModelState load() {
			SetupModelState instance = null;
			final File cacheFile = findCacheFile_forReading();
			// In clean mode, or with no cache file, a fresh state is created and the index will be
			// rebuilt.
			if (cacheFile != null && !CCStudioCorePlugin.inCleanMode()) {
				ObjectInputStream is = null;
				try {
					is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(cacheFile)));
					instance = (SetupModelState)(is.readObject());
					// Zero is what File.lastModified returns for a missing file, so such a state
					// is never trusted.
					if (instance.targetDBTimestamp == 0) {
						instance = new SetupModelState();
					} else {
						final File targetDBTimestampFile = getMasterTimestampFile();
						// A different timestamp means the target database changed; the fresh state
						// reports isStale and the index is rebuilt.
						if (instance.targetDBTimestamp != targetDBTimestampFile.lastModified()) {
							instance = new SetupModelState();
						}
					}
				} catch (InvalidClassException icx) {
					// old cache; ignore
					instance = new SetupModelState();
				} catch (Exception x) {
					instance = new SetupModelState();
					ProjectCorePlugin.log(x);
				} finally {
					if (is != null)
						try { is.close(); } catch (IOException x) { }
				}
			} else {
				instance = new SetupModelState();
			}
			return instance;
		}

		/**
		 * Records the current timestamp of the target database, so a later session can compare
		 * against it.
		 */
		private SetupModelState() {
			final File targetDBTimestampFile = getMasterTimestampFile();
			this.targetDBTimestamp = targetDBTimestampFile.lastModified();
		}
		
		/**
		 * Writes only a newly created state, so an unchanged deserialized state is never
		 * rewritten.
		 */
		public void store() {
			if (!toBePersisted)
				return;
			final File cacheFile = getCacheFile_forWriting();
			if (cacheFile == null)
				return;
			ObjectOutputStream os = null;
			try {
				os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)));
				os.writeObject(this);
			} catch (Exception x) {
				ProjectCorePlugin.log(x);
			} finally {
				if (os != null)
					try { os.close(); } catch (IOException x) { }
			}
		}
		
		/**
		 * True means no saved state matched the timestamp file, which forces SetupModelCache.load
		 * to rebuild the index.
		 */
		public boolean isStale() {
			return toBePersisted;
		}

		private static File findCacheFile_forReading() {
			return CCStudioIDE.getInstance().findFile_forReading("deviceIndex.state", SystemSetupPlugin.getDefault().getBundle());
		}

		private static File getCacheFile_forWriting() {
			return CCStudioIDE.getInstance().getFile_forWriting("deviceIndex.state", SystemSetupPlugin.getDefault().getBundle());
		}
		
		private static File getMasterTimestampFile() {
			return new File(SystemSetupWriter.getInstance().getTargetDbDirectory(), "timestamp");
		}
	}
	
	protected static class SetupModelCache implements Serializable {
		
		private static final long serialVersionUID = 7L;
		
		/**
		 * Maps a setup file name to the flat file's unique id, for every item that matched at
		 * least one ISA.
		 */
		private final Map<String, String> deviceIdIndex;
		/**
		 * Filled only for non-board items; boards go into includedDeviceFileNameIndex instead.
		 */
		private final Map<String, String> partNumberIndex;
		private final Map<String, List<String>> includedDeviceFileNameIndex;
		/**
		 * Maps a file name to true when more than one ISA matched its CPUs.
		 */
		private final Map<String, Boolean> cpuCompositionTypeIndex;
		/**
		 * Maps an ISA id to setup file names; this is serialized, while deviceItemIndex is rebuilt
		 * from it lazily.
		 */
		private final Map<String, Set<String>> deviceFileNameIndex;
		/**
		 * Memoized scrubbed properties per scope key; getProperties keeps adding entries after
		 * load.
		 */
		private final Map<PropertiesCacheKey, Map<String, String>> propertiesIndex;
		
		/**
		 * Transient, so it is false after deserialization and store skips rewriting a cache read
		 * from disk.
		 */
		private transient boolean toBePersisted = true;
		
		/**
		 * Transient because SetupItem objects are looked up again through ssw in each session.
		 */
		private transient Map<String, Set<SetupItem>> deviceItemIndex; // ISA -> SetupItem
		private transient SetupModelState state;
		private transient SystemSetupWriter ssw;
		
		private static class PropertiesCacheKey implements Serializable {
			
			private static final long serialVersionUID = 3L;
			
			public static final int SCOPE__BOARD = 0;
			public static final int SCOPE__DEVICE = 1;
			public static final int SCOPE__CPU = 2;
			
			private final int scope;
			private final String itemFileName;
			private final String itemDelegateFileName;
			private final String cpuISA; 
			
			public PropertiesCacheKey(final SetupItem si) {
				this(SCOPE__BOARD, si, null, null);
			}
			public PropertiesCacheKey(final SetupItem si, final SetupItem siDelegate) {
				this(SCOPE__DEVICE, si, siDelegate, null);
			}
			public PropertiesCacheKey(final SetupItem si, final SetupItem siDelegate, final ISA cpuISA) {
				this(SCOPE__CPU, si, siDelegate, cpuISA);
			}
			/**
			 * Keeps only file names and the ISA id, so keys serialize and compare across sessions
			 * without the SetupItem or ISA objects.
			 */
			private PropertiesCacheKey(final int scope, final SetupItem si, final SetupItem siDelegate, final ISA cpuISA) {
				this.scope = scope;
				this.itemFileName = si.fileName;
				this.itemDelegateFileName = siDelegate != null ? siDelegate.fileName : null;
				this.cpuISA = cpuISA != null ? cpuISA.getId() : null;
			}
			@Override
			public int hashCode() {
				// XORs the scope with the component hashes; equals compares all four fields and
				// treats a null delegate or ISA as equal only to null.
				int hashCode = scope ^ itemFileName.hashCode();
				if (itemDelegateFileName != null)
					hashCode ^= itemDelegateFileName.hashCode();
				if (cpuISA != null)
					hashCode ^= cpuISA.hashCode();
				return hashCode;
			}
			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				// An exact class match, so no subclass instance can ever equal a key.
				if (obj.getClass() != PropertiesCacheKey.class)
					return false;
				PropertiesCacheKey other = (PropertiesCacheKey)(obj);
				if (scope != other.scope)
					return false;
				if (!itemFileName.equals(other.itemFileName))
					return false;
				if (itemDelegateFileName != null) {
					if (!itemDelegateFileName.equals(other.itemDelegateFileName))
						return false;
				} else {
					if (other.itemDelegateFileName != null)
						return false;
				}
				if (cpuISA != null) {
					if (!cpuISA.equals(other.cpuISA))
						return false;
				} else {
					if (other.cpuISA != null)
						return false;
				}
				return true;
			}
		}
		
		/**
		 * Receives fully built indexes; the cpuCompositionTypeInsex parameter fills
		 * cpuCompositionTypeIndex.
		 */
		private SetupModelCache(
				final Map<String, String> deviceIdIndex,
				final Map<String, String> partNumberIndex,
				final Map<String, List<String>> includedDeviceFileNameIndex,
				final Map<String, Boolean> cpuCompositionTypeInsex,
				final Map<String, Set<String>> deviceFileNameIndex,
				final Map<String, Set<SetupItem>> deviceItemIndex,
				final Map<PropertiesCacheKey, Map<String, String>> propertiesIndex,
				final SetupModelState state) {
			this.deviceIdIndex = deviceIdIndex;
			this.partNumberIndex = partNumberIndex;
			this.includedDeviceFileNameIndex = includedDeviceFileNameIndex;
			this.cpuCompositionTypeIndex = cpuCompositionTypeInsex;
			this.deviceFileNameIndex = deviceFileNameIndex;
			this.deviceItemIndex = deviceItemIndex;
			this.propertiesIndex = propertiesIndex;
			this.state = state;
			this.ssw = SystemSetupWriter.getInstance();
		}
		
		/**
		 * Reuses the serialized cache only when the cache file exists and the state is not stale;
		 * otherwise it rebuilds every index from the device and board lists.
		 */
		public static SetupModelCache load(final IProgressMonitor monitor) {
			final IProgressMonitor monitor2;
			if (monitor != null)
				monitor2 = monitor;
			else
				monitor2 = new NullProgressMonitor();
			
			long start = System.currentTimeMillis();
			final SystemSetupWriter ssw = SystemSetupWriter.getInstance();
			SetupModelCache instance = null;
			try {
				final File cacheFile = findCacheFile_forReading();
				final SetupModelState state = SetupModelState.load();
				boolean hasCacheBeenLoaded = false;
				if (cacheFile != null && !state.isStale()) {
					monitor2.beginTask(ProjectCoreMessages.deviceModelLoader_task_loadingIndex, 10);
					ObjectInputStream is = null;
					try {
						is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(cacheFile)));
						instance = (SetupModelCache)(is.readObject());
						// Deserialization leaves transient fields null, so the item index, current
						// state and writer are set here before use.
						instance.deviceItemIndex = new HashMap<String, Set<SetupItem>>();
						instance.state = state; // inject current state
						instance.ssw = ssw; // inject ssw
						hasCacheBeenLoaded = true;
					} catch (InvalidClassException icx) {
						// old cache; ignore
					} catch (Exception x) {
						ProjectCorePlugin.log(x);
					} finally {
						if (is != null)
							try { is.close(); } catch (IOException x) { }
					}
				}
				// Also reached when reading the cache failed, so a corrupt or outdated file falls
				// back to a rebuild.
				if (!hasCacheBeenLoaded) {
					List<SetupItem> setupItems = new LinkedList<SetupItem>();
					final List<SetupItem> deviceSetupItems = ssw.getListOfDevices().getComponents();
					if (deviceSetupItems != null) {
						setupItems.addAll(deviceSetupItems);
					}
					final List<SetupItem> boardSetupItems = ssw.getListOfBoards().getComponents();
					if (boardSetupItems != null) {
						setupItems.addAll(boardSetupItems);
					}
					if (SystemSetupPlugin.TRACE__INIT_DEVICES)
						ProjectCoreTracing.trace(SetupModelCache.class, "after getComponents: {0}ms", new Object[] { System.currentTimeMillis()-start });
					// Total is twice the item count; half is reported up front and one unit per
					// item, but items skipped by continue report nothing.
					monitor2.beginTask(ProjectCoreMessages.deviceModelLoader_task_buildingIndex, setupItems.size()*2);
					monitor2.worked(setupItems.size());
					final Map<String, String> deviceIdIndex = new HashMap<String, String>();
					final Map<String, String> partNumberIndex = new HashMap<String, String>();
					final Map<String, List<String>> includedDeviceFileNameIndex = new HashMap<String, List<String>>();
					final Map<String, Boolean> cpuCompositionTypeIndex = new HashMap<String, Boolean>();
					final Map<String, Set<String>> deviceFileNameIndex = new HashMap<String, Set<String>>();
					final Map<String, Set<SetupItem>> deviceItemIndex = new HashMap<String, Set<SetupItem>>();
					final Map<PropertiesCacheKey, Map<String, String>> propertiesIndex = new HashMap<PropertiesCacheKey, Map<String, String>>();
					for (final SetupItem si : setupItems) {
						try {
							final IFlatSystemSetupFile flatFile = ssw.openFlatSystemSetupFile(si.fileName);
							if (flatFile.doesDeviceHaveProcessorsTag())
								continue; // skip entries with a processors tag
							final ArrayList<Cpu> allCpus = ssw.getListOfCpus(si.fileName, true);
							if (allCpus == null || allCpus.isEmpty())
								continue; // no processors, no real devices; move on
							boolean isDeviceRelevant = false;
							boolean hasHeterogeneousCPUs = false;
							final Map<ISA, Cpu> deviceCPUs = new LinkedHashMap<ISA, Cpu>(); // all relevant ISAs
							String partNumber = flatFile.getPartNumber();
							if (partNumber == null)
								partNumber = "";
							// Each known ISA's part-number filter must match the whole part number
							// through String.matches. For example, filter "ABC.*" accepts "ABC12";
							// a missing part number is treated as "".
							for (final ISA isa : ISA.getInstancesKnownSoFar()) {
								if (isa.getPartnumFilter() != null && !partNumber.matches(isa.getPartnumFilter()))
									continue;
								final ArrayList<Cpu> filteredCpus = ssw.filterListOfCpus(allCpus, isa.getSSId(), null);
								if (filteredCpus == null || filteredCpus.isEmpty())
									continue;
								deviceCPUs.put(isa, filteredCpus.get(0)); // first CPU is good enough, really
								// Set when a second ISA matches the same item. Example: ISAs X and
								// Y both matching gives true, while X alone gives false.
								if (isDeviceRelevant)
									hasHeterogeneousCPUs = true;
								isDeviceRelevant = true;
								Set<String> deviceFileNames = deviceFileNameIndex.get(isa.getId());
								Set<SetupItem> deviceItems = deviceItemIndex.get(isa.getId());
								// Both per-ISA sets are created together, so deviceFileNameIndex
								// and deviceItemIndex always hold the same keys.
								if (deviceItems == null) {
									deviceFileNameIndex.put(isa.getId(), deviceFileNames = new LinkedHashSet<String>());
									deviceItemIndex.put(isa.getId(), deviceItems = new LinkedHashSet<SetupItem>());
								}
								deviceFileNames.add(si.fileName);
								deviceItems.add(si);
							}
							if (isDeviceRelevant) { // index if matched at least one of our ISA
								deviceIdIndex.put(si.fileName, flatFile.getUniqueId());
								cpuCompositionTypeIndex.put(si.fileName, hasHeterogeneousCPUs);
								if (flatFile.isBoard()) {
									includedDeviceFileNameIndex.put(si.fileName, flatFile.getIncludedDeviceFileNames());
								} else {
									partNumberIndex.put(si.fileName, flatFile.getPartNumber());
								}
								// properties
								propertiesIndex.put(new PropertiesCacheKey(si), scrubProperties(flatFile.getBoardProperties()));
								final List<String> includedDeviceFileNames = flatFile.getIncludedDeviceFileNames();
								// Items that include devices get device- and CPU-scope keys per
								// included device as delegate: board B including D1 and D2 yields
								// (B,D1), (B,D2) and (B,Dn,isa) for each matched ISA. Otherwise
								// the item is its own delegate.
								if (!includedDeviceFileNames.isEmpty()) {
									for (final String includedDeviceFileName : includedDeviceFileNames) {
										final SetupItem siDelegate = ssw.findDevice(includedDeviceFileName);
										// An included name that findDevice cannot resolve gets no
										// device- or CPU-scope keys.
										if (siDelegate == null)
											continue;
										propertiesIndex.put(new PropertiesCacheKey(si, siDelegate), scrubProperties(flatFile.getDeviceProperties(siDelegate.fileName)));
										for (Entry<ISA, Cpu> e : deviceCPUs.entrySet()) {
											propertiesIndex.put(new PropertiesCacheKey(si, siDelegate, e.getKey()), scrubProperties(flatFile.getCpuProperties(e.getValue())));
										}
									}
								} else {
									propertiesIndex.put(new PropertiesCacheKey(si, si), scrubProperties(flatFile.getDeviceProperties(si.fileName)));
									for (Entry<ISA, Cpu> e : deviceCPUs.entrySet()) {
										propertiesIndex.put(new PropertiesCacheKey(si, si, e.getKey()), scrubProperties(flatFile.getCpuProperties(e.getValue())));
									}
								}
							}
							// A HardwareDbException for one item is logged and indexing moves on
							// to the next item.
							monitor2.worked(1);
						} catch (HardwareDbException dbx) {
							ProjectCorePlugin.log(dbx.getMessage());
						}
					}
					instance = new SetupModelCache(deviceIdIndex, partNumberIndex, includedDeviceFileNameIndex, cpuCompositionTypeIndex, deviceFileNameIndex, deviceItemIndex, propertiesIndex, state);
				}
				if (SystemSetupPlugin.TRACE__INIT_DEVICES)
					ProjectCoreTracing.trace(SetupModelCache.class, "after building device-index: {0}ms", new Object[] { System.currentTimeMillis()-start });
			} finally {
				monitor2.done();
			}
			return instance;
		}
		
		/**
		 * Skipped for a deserialized cache; otherwise it writes the hardware database cache and
		 * the state before writing this index.
		 */
		public void store() {
			if (!toBePersisted)
				return;
			final File cacheFile = getCacheFile_forWriting();
			if (cacheFile == null)
				return;
			ssw.storeHardwareDatabaseCache();
			state.store();
			ObjectOutputStream os = null;
			try {
				os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)));
				os.writeObject(this);
			} catch (Exception x) {
				ProjectCorePlugin.log(x);
			} finally {
				if (os != null)
					try { os.close(); } catch (IOException x) { }
			}
		}
		
		/**
		 * Covers the ISA and its sub-ISAs, resolving file names first as devices and then as
		 * boards. The set is cached per ISA id even when it ends up empty, so each id is resolved
		 * only once.
		 */
		public Set<SetupItem> getDeviceItems(final ISA isa) {
			final Set<SetupItem> deviceItems = new LinkedHashSet<SetupItem>();
			for (ISA subtype : isa.getSelfAndSubISAs()) {
				Set<SetupItem> cachedDeviceItems = deviceItemIndex.get(subtype.getId());
				if (cachedDeviceItems == null) {
					deviceItemIndex.put(subtype.getId(), cachedDeviceItems = new LinkedHashSet<SetupItem>());
					final Set<String> deviceFileNames = deviceFileNameIndex.get(subtype.getId());
					if (deviceFileNames != null) {
						for (final String deviceFileName : deviceFileNames) {
							SetupItem setupItem = ssw.findDevice(deviceFileName);
							if (setupItem == null) {
								setupItem = ssw.findBoard(deviceFileName);
							}
							if (setupItem != null) {
								cachedDeviceItems.add(setupItem);
							}
						}
					}
				}
				deviceItems.addAll(cachedDeviceItems);
			}
			return deviceItems;
		}

		public String getDeviceId(final SetupItem device) {
			return deviceIdIndex.get(device.fileName);
		}

		public String getDevicePartNumber(final SetupItem device) {
			return partNumberIndex.get(device.fileName);
		}
		public List<String> getIncludedDeviceFileNames(final SetupItem si) {
			return includedDeviceFileNameIndex.get(si.fileName);
		}
		/**
		 * An item never indexed counts as not heterogeneous.
		 */
		public boolean hasHeterogeneousCPUs(final SetupItem si) {
			Boolean isHeterogeneous = cpuCompositionTypeIndex.get(si.fileName);
			if (isHeterogeneous == null) {
				isHeterogeneous = Boolean.FALSE;
			}
			return isHeterogeneous;
		}
		
		
		public Map<String,String> getBoardProperties(final SetupItem si) {
			return getProperties(new PropertiesCacheKey(si));
		}
		public Map<String,String> getDeviceProperties(final SetupItem si, final SetupItem siDelegate) {
			return getProperties(new PropertiesCacheKey(si, siDelegate));
		}
		public Map<String,String> getCPUProperties(final SetupItem si, final SetupItem siDelegate, final ISA isa) {
			return getProperties(new PropertiesCacheKey(si, siDelegate, isa));
		}
		
		/**
		 * On a miss it reads the flat file for the key's scope and falls back to an empty map on
		 * failure or absence. The scrubbed result is memoized, so a failed lookup is not retried.
		 */
		private Map<String,String> getProperties(final PropertiesCacheKey key) {
			Map<String,String> properties = propertiesIndex.get(key);
			if (properties == null) {
				try {
					final IFlatSystemSetupFile flatFile = ssw.openFlatSystemSetupFile(key.itemFileName);
					switch (key.scope) {
					case PropertiesCacheKey.SCOPE__BOARD:
						properties = flatFile.getBoardProperties();
						break;
					case PropertiesCacheKey.SCOPE__DEVICE:
						properties = flatFile.getDeviceProperties(key.itemDelegateFileName);
						break;
					case PropertiesCacheKey.SCOPE__CPU:
						// CPU scope finds the first CPU for the stored ISA id under the delegate
						// device; when none exists the result becomes the empty map.
						final Cpu cpu = findCPU(flatFile, key.itemDelegateFileName, key.cpuISA);
						if (cpu != null) {
							properties = flatFile.getCpuProperties(cpu);
						}
						break;
					}
				} catch (HardwareDbException dbx) {
					ProjectCorePlugin.log(dbx.getMessage());
				}
				if (properties == null) {
					properties = Collections.emptyMap();
				}
				properties = scrubProperties(properties);
				propertiesIndex.put(key, properties);
			}
			return properties;
		}

		/**
		 * Returns the first of findAllCPUs in insertion order, which follows self then sub-ISAs,
		 * or null when none match.
		 */
		private Cpu findCPU(SetupItem si, SetupItem siDelegate, ISA cpuISA) {
			Set<Cpu> cpus = findAllCPUs(si, siDelegate, cpuISA);
			if(cpus.isEmpty())
				return null;
			return cpus.iterator().next();
		}

		private Set<Cpu> findAllCPUs(SetupItem si, SetupItem siDelegate, ISA isa) {
			try {
				// A HardwareDbException opening the file yields an empty set instead of
				// propagating.
				return findAllCPUs(ssw.openFlatSystemSetupFile(si.fileName), siDelegate.fileName, isa.getId());
			} catch (HardwareDbException e) {
				return Collections.emptySet();
			}
		}

		private Cpu findCPU(final IFlatSystemSetupFile flatFile, final String deviceFileName, final String cpuISA) {
			final Set<Cpu> cpus = findAllCPUs(flatFile, deviceFileName, cpuISA);
			if (cpus.isEmpty())
				return null;
			return cpus.iterator().next();
		}

		/**
		 * A null or unknown ISA id yields an empty set; otherwise the CPUs from self and sub-ISAs
		 * that pass the part-number filter are combined into an unmodifiable set.
		 */
		private Set<Cpu> findAllCPUs(IFlatSystemSetupFile flatFile, String deviceFileName, String cpuISA) {
			if (cpuISA == null)
				return Collections.emptySet();
			final ISA isa = ISA.getInstance(cpuISA);
			if (isa == null)
				return Collections.emptySet();
			String partNumber = flatFile.getPartNumber();
			if (partNumber == null)
				partNumber = "";
			final Set<Cpu> cpus = new LinkedHashSet<Cpu>();
			for (final ISA subtype : isa.getSelfAndSubISAs()) {
				if (subtype.getPartnumFilter() != null && !partNumber.matches(subtype.getPartnumFilter()))
					continue;
				List<Cpu> cpuList = ssw.filterListOfCpus(flatFile.getListofCpus(deviceFileName, true), subtype.getSSId(), null);
				if (cpuList != null) {
					cpus.addAll(cpuList);
				}
			}
			return Collections.unmodifiableSet(cpus);
		}
		
		/**
		 * Only keys starting with the GNU tool chain name plus CompilerBuildOptions are rewritten.
		 * For example, "-O2 -g -mfoo -c -Ibar" becomes "-mfoo -Ibar". Entries whose value is null
		 * are dropped, and a null map stays null.
		 */
		private static Map<String, String> scrubProperties(final Map<String, String> properties) {
			if (properties == null)
				return null;
			final Map<String, String> scrubbedProperties = new LinkedHashMap<String, String>();
			for (final Entry<String, String> e : properties.entrySet()) {
				final String name = e.getKey();
				String value = e.getValue();
				if (name.startsWith(ToolChain.GNU.name()+"CompilerBuildOptions")) {
					final StringBuilder scrubbedValue = new StringBuilder();
					for (final String flag : ToolArgumentParser.preParseLine(value)) {
						if (flag.startsWith("-M") || 	// dependency generation
								flag.startsWith("-O") ||	// optimization
								flag.startsWith("-g") ||	// debug-level
								flag.startsWith("-std=") ||	// -std=c89
								flag.equals("-c")			// compile-only
								)
							continue;
						scrubbedValue.append(flag+" ");
					}
					value = scrubbedValue.toString().trim();
				}
				if (value != null) {
					scrubbedProperties.put(name, value);
				}
			}
			return scrubbedProperties;
		}
		
		/**
		 * A separate file from the state file; load requires both, and a stale state causes this
		 * one to be ignored.
		 */
		private static File findCacheFile_forReading() {
			return CCStudioIDE.getInstance().findFile_forReading("deviceIndex.cache", SystemSetupPlugin.getDefault().getBundle());
		}

		private static File getCacheFile_forWriting() {
			return CCStudioIDE.getInstance().getFile_forWriting("deviceIndex.cache", SystemSetupPlugin.getDefault().getBundle());
		}
	}
}
