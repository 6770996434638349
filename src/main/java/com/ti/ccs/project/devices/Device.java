/*
 * Represents target devices as id, name, Type, DeviceVariant and ISA reference over a
 * TargetProperties store of conditional string values, and keeps static caches keyed by id,
 * lower-cased name or alias, ISA family and filter key. Constructors register each new id, and
 * resolveReferences then binds the ISA and fills the family and filter-index caches. The static
 * getInstances and getIndexFilters calls build read-only snapshots once, inside DeviceModelLoader
 * queries under lock objects. Instance getters derive build defaults by prefixing property names
 * with the tool chain name unless it is ToolChain.TI, trying LLVM or GNU names for TICLANG, then
 * protected doGet hooks.
 */
package com.ti.ccs.project.devices;

import com.ti.ccs.core.CCStudioCoreTypes.DeviceVariant;
import com.ti.ccs.core.CCStudioCoreTypes.Endianness;
import com.ti.ccs.core.CCStudioCoreTypes.OutputFormat;
import com.ti.ccs.core.CCStudioCoreTypes.ToolChain;
import com.ti.ccs.core.PathManager;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCoreTracing;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.ACPUProperties.FileToCopyDirective;
import com.ti.ccs.project.devices.ACPUProperties.SlaveProjectDirective;
import com.ti.ccs.project.devices.DeviceModelLoader.IModelQuery;
import com.ti.ccs.project.settings.ProjectAttributes;
import com.ti.ccs.project.tools.CodegenToolDescriptor;

import java.net.URI;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

public class Device implements Comparable<Device> {

	/**
	 * Declaration order matters: compareTo falls back to type.compareTo, so sorted device sets
	 * list CUSTOM devices first, then GENERIC, REAL and LEGACY.
	 */
	public static enum Type {
		CUSTOM, GENERIC, REAL, LEGACY
	}

	/**
	 * Simple map-like class that can query properties with specific conditions.
	 */
	public static class TargetProperties {

		/**
		 * One stored value of a property together with the Applicability condition under which it
		 * is returned; a single property name can hold several of these.
		 */
		private class Value {

			public final String value;
			public final ProjectAttributes.Applicability when;

			public Value(String value, ProjectAttributes.Applicability when) {
				this.value = value;
				this.when = when;
			}
		}

		/**
		 * Property name to its values in insertion order; get scans from the end so the newest
		 * matching value wins, while getAll returns every matching value oldest first.
		 */
		private final Map<String, List<Value>> map;
		/**
		 * The map passed to set(Map), kept by reference as given; stays null if only the
		 * three-argument set is used, and clone does not carry it over.
		 */
		private Map<String, String> rawDeviceProperties;

		public TargetProperties() {
			map = new HashMap<String, List<Value>>();
		}

		/**
		 * Each value list is copied into a new LinkedList, so later set calls on the clone do not
		 * grow the original's lists; the Value entries, whose fields are final, are shared.
		 */
		@Override
		public TargetProperties clone() {
			TargetProperties clone = new TargetProperties();

			for (Map.Entry<String, List<Value>> e : map.entrySet())
				clone.map.put(e.getKey(), new LinkedList<Value>(e.getValue()));

			return clone;
		}

		/**
		 * The pattern is a java.util.regex expression that must match the whole name, so "GNU.*"
		 * finds every name starting with GNU; result order follows HashMap key iteration and is
		 * unspecified.
		 */
		public Set<String> findAllPropertyNamesMatching(String pattern) {
			Set<String> result = new LinkedHashSet<String>();

			for (String name : map.keySet())
				if (name.matches(pattern))
					result.add(name);

			return result;
		}

		/**
		 * @param realDeviceProperties map of real Device properties and their values
		 */
		public void set(Map<String, String> realDeviceProperties) {
			rawDeviceProperties = realDeviceProperties;

			for (Map.Entry<String, String> e : realDeviceProperties.entrySet()) {
				String name = e.getKey();
				String value = e.getValue();
				ProjectAttributes.Applicability when = ProjectAttributes.Applicability.ALWAYS;
				// Only names ending in LinkerCmd or RTSlib get a condition built from the device's
				// own Endianness and default output format; all other entries apply ALWAYS.
				if (name.endsWith("LinkerCmd") || name.endsWith("RTSlib")) {
					Endianness deviceEndianness = Endianness.fromString(realDeviceProperties.get("Endianness"));
					// Boolean.parseBoolean yields true only for "true" in any case, so a missing
					// or other IsElfDefault value makes the condition use COFF.
					OutputFormat deviceOutputFormat = Boolean
							.parseBoolean(realDeviceProperties.get("IsElfDefault")) ? OutputFormat.ELF
									: OutputFormat.COFF;
					when = new ProjectAttributes.Applicability(deviceEndianness, null, deviceOutputFormat);
				}
				set(name, value, when);
			}
		}

		/**
		 * Appends and never replaces: calling set twice with the same name keeps both values, and
		 * the later one takes precedence in get when its condition matches. A null condition is
		 * stored as ALWAYS.
		 */
		public void set(String name, String value, ProjectAttributes.Applicability when) {
			if (when == null)
				when = ProjectAttributes.Applicability.ALWAYS;

			List<Value> values = map.get(name);
			if (values == null)
				map.put(name, values = new LinkedList<Value>());

			values.add(new Value(value, when));
		}

		/**
		 * Resolution order: a context that ignores default device settings returns null for every
		 * name; then overrides from the context's slave project directives, first hit wins; then
		 * the newest stored value whose condition matches the context; otherwise null.
		 */
		public String get(String name, ProjectAttributes context) {

			if (context != null && context.ignoreDefaultDeviceSettings) {
				return null;
			}

			// handle multiple slave projects
			if (context != null && context.createSlaveProjects != null && !name.contains("SlaveProject")) {
				for (String propSlaveProject : context.createSlaveProjects) {
					// Only entries of createSlaveProjects that themselves contain "SlaveProject"
					// are treated as property names to look up and parse.
					if (!propSlaveProject.contains("SlaveProject"))
						continue;

					String prop_slaveProject = get(propSlaveProject, context);
					if (prop_slaveProject != null) {
						SlaveProjectDirective spd = SlaveProjectDirective.parse(propSlaveProject, prop_slaveProject);
						if (spd != null) {
							String override = spd.propertyOverrides.get(name);
							if (override != null) {
								return override;
							}
						}
					}
				}
			}

			List<Value> values = map.get(name);
			if (values == null) {
				return null;
			}

			// Reverse scan: with values [a, b] added in that order, b is returned if its condition
			// matches the context; if not, a is tried, and null results if neither matches.
			for (int i = values.size() - 1; i >= 0; i--) {
				Value value = values.get(i);
				if (value.when.matches(context)) {
					return value.value;
				}
			}

			return null;
		}

		/**
		 * Unlike get, returns null (not an empty list) when the context ignores default device
		 * settings; otherwise the list is never null, holding stored matches first and slave
		 * project overrides after them.
		 */
		public List<String> getAll(String name, ProjectAttributes context) {
			if (context != null && context.ignoreDefaultDeviceSettings) {
				return null;
			}

			List<String> result = new LinkedList<String>();

			List<Value> values = map.get(name);

			if (values != null) {
				for (Value value : values)
					if (value.when.matches(context))
						result.add(value.value);
			}

			// handle multiple slave projects
			if (context != null && context.createSlaveProjects != null && !name.contains("SlaveProject")) {
				// Same directive lookup as in get, but every override found is appended instead of
				// the first one being returned.
				for (String propSlaveProject : context.createSlaveProjects) {
					if (!propSlaveProject.contains("SlaveProject"))
						continue;

					String prop_slaveProject = get(propSlaveProject, context);
					if (prop_slaveProject != null) {
						SlaveProjectDirective spd = SlaveProjectDirective.parse(propSlaveProject, prop_slaveProject);
						if (spd != null) {
							String override = spd.propertyOverrides.get(name);
							if (override != null) {
								result.add(override);
							}
						}
					}
				}
			}

			return result;
		}

		/**
		 * Returns the map given to set(Map) itself, or null when that method was never called.
		 */
		public Map<String, String> getRawDeviceProperties() {
			return this.rawDeviceProperties;
		}
	}

	/**
	 * Runtime library path returned by getDefaultRuntimeSupportLibrary for the automatic-library
	 * cases.
	 */
	public static final IPath LIB_C = Path.fromOSString("libc.a");

	// instance cache
	private static final Set<Device> instances = new TreeSet<Device>();
	/**
	 * Exact-id lookup used by getInstance and by the constructor to decide whether an id is
	 * already registered; only the first device built for an id is stored.
	 */
	private static final Map<String, Device> idsToInstances = new HashMap<String, Device>();
	/**
	 * Keys are display names and aliases lower-cased with Locale.ENGLISH so lookup does not depend
	 * on the default locale's case rules.
	 */
	private static final Map<String, Device> aliasesToInstances = new HashMap<String, Device>();

	// family cache
	private static final Map<ISAFamily, Set<Device>> familiesToDevices = new HashMap<ISAFamily, Set<Device>>();
	/**
	 * Family to filter key to devices, filled by resolveReferences from getDeviceIndexFilterKey;
	 * LinkedHashMap keeps keys in registration order.
	 */
	private static final Map<ISAFamily, Map<String, Set<Device>>> familiesToDeviceIndexes = new HashMap<ISAFamily, Map<String, Set<Device>>>();

	/**
	 * Snapshot fields, each built once on first use and never reset in this class; readers use
	 * them after leaving the synchronized block that built them.
	 */
	private static Set<Device> instances_verified;
	private static Map<ISAFamily, Set<Device>> familiesToDevices_verified;
	private static Map<ISAFamily, Set<String>> familiesToFilters_verified;
	private static Map<ISAFamily, Map<String, Set<Device>>> familiesToDeviceIndexes_verified;

	/**
	 * new String gives distinct lock objects that no interned literal elsewhere can share; the
	 * filter map and the device index snapshot are both guarded by the index lock.
	 */
	private static String lock__instances_verified = new String("lock__instances_verified");
	private static String lock__familiesToDevices_verified = new String("lock__familiesToDevices_verified");
	private static String lock__familiesToDeviceIndexes_verified = new String(
			"lock__familiesToDeviceIndexes_verified");

	private final String id;
	private final String name;
	private final Type type;
	private final DeviceVariant commonType;

	/**
	 * May be null; getProperties creates an empty store on first access.
	 */
	private TargetProperties properties;

	/**
	 * ISA id kept until resolveReferences looks it up; isa stays null until then unless the
	 * ISA-object constructor set it.
	 */
	private final String ref_isaId;
	private ISA isa;

	/**
	 * Lookup order: exact id, then the id lower-cased as a name or alias, then both again with a
	 * trailing "-Q1" removed, so "ABC-Q1" falls back to "ABC". Null id or no match gives null.
	 */
	public static Device getInstance(final String id) {

		if (id == null)
			return null;

		// One-element array because the anonymous query can only capture effectively final locals
		// but must hand back its result.
		final Device[] result = new Device[1];
		DeviceModelLoader.INSTANCE.runDeviceQuery(new IModelQuery() {

			@Override
			public boolean run() {
				result[0] = idsToInstances.get(id);
				if (result[0] == null)
					result[0] = aliasesToInstances.get(id.toLowerCase(Locale.ENGLISH));
				if (result[0] == null && id.endsWith("-Q1")) {
					String id_adjusted = id.substring(0, id.length() - 3);
					result[0] = idsToInstances.get(id_adjusted);
					if (result[0] == null)
						result[0] = aliasesToInstances.get(id_adjusted.toLowerCase(Locale.ENGLISH));
				}
				if (result[0] != null)
					return true;
				return false;
			}
		}, false);
		return result[0];
	}

	/**
	 * Package-private copy of the raw set, including devices whose ISA has not been resolved yet.
	 */
	static Set<Device> getInstancesKnownSoFar() {
		return Collections.unmodifiableSet(new LinkedHashSet<Device>(instances));
	}

	/**
	 * Built once: keeps only devices whose ISA family is known and has hasRealDevices set, in the
	 * TreeSet order of compareTo. The copy is fixed, so devices registered after the first call
	 * never appear here.
	 */
	public static Set<Device> getInstances() {

		synchronized (lock__instances_verified) {
			if (instances_verified == null) {

				DeviceModelLoader.INSTANCE.runDeviceQuery(new IModelQuery() {

					@Override
					public boolean run() {

						Set<Device> instances_temp = new LinkedHashSet<Device>();
						for (Device device : instances) {
							ISAFamily family = device.getISAFamily();
							if (family == null)
								continue;
							if (family.hasRealDevices)
								instances_temp.add(device);
						}
						instances_verified = Collections.unmodifiableSet(instances_temp);
						return true;
					}

				}, true);
			}
		}
		return instances_verified;
	}

	public static Set<Device> getInstances(ISAFamily family) {
		return getInstances(family, false);
	}

	public static Set<Device> getInstances(ISAFamily family, boolean includeCompatibleFamilyDevices) {

		synchronized (lock__familiesToDevices_verified) {
			// Each family's set is wrapped, not copied, so devices later added to an existing
			// family show through, while families first seen after this snapshot do not.
			if (familiesToDevices_verified == null) {

				DeviceModelLoader.INSTANCE.runDeviceQuery(new IModelQuery() {

					@Override
					public boolean run() {

						Map<ISAFamily, Set<Device>> familiesToDevices_temp = new HashMap<ISAFamily, Set<Device>>();
						for (ISAFamily family : ISAFamily.getInstances()) {
							Set<Device> familyDevices = familiesToDevices.get(family);
							if (familyDevices != null)
								familiesToDevices_temp.put(family, Collections.unmodifiableSet(familyDevices));
						}
						familiesToDevices_verified = Collections.unmodifiableMap(familiesToDevices_temp);
						return true;
					}

				}, true);
			}
		}

		// family must be non-null because getCompatibleFamily is called on it. The compatible
		// family is queried with false, so compatibility does not chain beyond one step; merged
		// lists are re-sorted by compareTo and the LinkedHashSet drops repeats while keeping that
		// order.
		List<Device> devices = new LinkedList<Device>();

		Set<Device> familyDevices = familiesToDevices_verified.get(family);
		if (familyDevices != null)
			devices.addAll(familyDevices);

		ISAFamily compatibleFamily = family.getCompatibleFamily();
		if (compatibleFamily != null && includeCompatibleFamilyDevices) {

			Set<Device> compatibleDevices = getInstances(compatibleFamily, false);
			if (!compatibleDevices.isEmpty()) {
				devices.addAll(compatibleDevices);
				Collections.sort(devices);
			}
		}

		return Collections.unmodifiableSet(new LinkedHashSet<Device>(devices));
	}

	public static Set<Device> getInstances(ISAFamily family, String filterKey) {
		return getInstances(family, filterKey, false);
	}

	public static Set<Device> getInstances(ISAFamily family, String filterKey,
			boolean includeCompatibleFamilyDevices) {

		// A null or blank filter key means no filtering and delegates to the unfiltered overload;
		// a non-blank key is used untrimmed, so " A" does not find devices indexed under "A".
		if (filterKey == null || filterKey.trim().length() == 0) {
			return getInstances(family, includeCompatibleFamilyDevices);
		}

		// getIndexFilters builds this snapshot for all families at once, whatever family is
		// passed; re-entering the same monitor inside it is allowed because Java monitors are
		// reentrant.
		synchronized (lock__familiesToDeviceIndexes_verified) {
			if (familiesToDeviceIndexes_verified == null) {
				getIndexFilters(family);
			}
		}

		List<Device> devices = new LinkedList<Device>();

		// A family missing from the snapshot, or a key it does not have, contributes no devices
		// rather than failing.
		Map<String, Set<Device>> familyDeviceIndex = familiesToDeviceIndexes_verified.get(family);
		if (familyDeviceIndex != null) {

			Set<Device> familyDevices = familyDeviceIndex.get(filterKey);
			if (familyDevices != null)
				devices.addAll(familyDevices);
		}

		ISAFamily compatibleFamily = family.getCompatibleFamily();
		if (compatibleFamily != null && includeCompatibleFamilyDevices) {

			Set<Device> compatibleDevices = getInstances(compatibleFamily, filterKey, false);
			if (!compatibleDevices.isEmpty()) {
				devices.addAll(compatibleDevices);
				Collections.sort(devices);
			}
		}

		return Collections.unmodifiableSet(new LinkedHashSet<Device>(devices));
	}

	/**
	 * Builds the filter lists and device index snapshots for every family in one pass; returns
	 * null for a family absent from ISAFamily.getInstances().
	 */
	public static Set<String> getIndexFilters(ISAFamily family) {

		synchronized (lock__familiesToDeviceIndexes_verified) {
			if (familiesToFilters_verified == null) {

				DeviceModelLoader.INSTANCE.runDeviceQuery(new IModelQuery() {

					@Override
					public boolean run() {

						Map<ISAFamily, Set<String>> familiesToFilters_temp = new HashMap<ISAFamily, Set<String>>();
						Map<ISAFamily, Map<String, Set<Device>>> familiesToDeviceIndexes_temp = new HashMap<ISAFamily, Map<String, Set<Device>>>();

						Set<ISAFamily> verifiedFamilies = ISAFamily.getInstances();
						for (ISAFamily family : verifiedFamilies) {

							// The filter list merges the family's own keys with its compatible
							// family's keys, but the index copy holds only the family's own
							// devices; compatible devices are added per query by
							// getInstances(family, key, true).
							Set<String> filters_combined = new HashSet<String>();
							Map<String, Set<Device>> familyDeviceIndex_verified = new HashMap<String, Set<Device>>();

							Map<String, Set<Device>> familyDeviceIndex = familiesToDeviceIndexes.get(family);
							if (familyDeviceIndex != null) {
								filters_combined.addAll(familyDeviceIndex.keySet());
								familyDeviceIndex_verified.putAll(familyDeviceIndex);
							}

							ISAFamily compatibleFamily = family.getCompatibleFamily();
							if (compatibleFamily != null && verifiedFamilies.contains(compatibleFamily)) {
								Map<String, Set<Device>> compatibleFamilyDeviceIndex = familiesToDeviceIndexes
										.get(compatibleFamily);
								if (compatibleFamilyDeviceIndex != null) {
									filters_combined.addAll(compatibleFamilyDeviceIndex.keySet());
								}
							}

							List<String> filters_verified = new LinkedList<String>();
							// A single distinct key offers no real choice, so it is dropped: a
							// family whose devices all map to one key gets an empty filter set.
							if (filters_combined.size() > 1) {
								filters_verified.addAll(filters_combined);
								Collections.sort(filters_verified, FILTERS__ASCENDING);
							}

							familiesToFilters_temp.put(family,
									Collections.unmodifiableSet(new LinkedHashSet<String>(filters_verified)));
							familiesToDeviceIndexes_temp.put(family,
									Collections.unmodifiableMap(familyDeviceIndex_verified));
						}

						familiesToFilters_verified = Collections.unmodifiableMap(familiesToFilters_temp);
						familiesToDeviceIndexes_verified = Collections.unmodifiableMap(familiesToDeviceIndexes_temp);
						return true;
					}

				}, true);
			}
		}

		return familiesToFilters_verified.get(family);
	}

	/**
	 * The generic label sorts first, the unclassified label last, and the rest by case-sensitive
	 * String.compareTo; for example {unclassified, "B", generic, "A"} sorts to generic, "A", "B",
	 * unclassified.
	 */
	private static final Comparator<String> FILTERS__ASCENDING = new Comparator<String>() {

		@Override
		public int compare(String o1, String o2) {

			if (ProjectCoreMessages.device_filter_generic.equals(o1))
				return -1;
			if (ProjectCoreMessages.device_filter_generic.equals(o2))
				return +1;

			if (ProjectCoreMessages.device_filter_unclassified.equals(o1))
				return +1;
			if (ProjectCoreMessages.device_filter_unclassified.equals(o2))
				return -1;

			return o1.compareTo(o2);
		}
	};

	/**
	 * Shares the Device.class monitor with the constructor's registration block. An existing
	 * device for the id is returned unchanged and the other arguments are ignored; a new device is
	 * registered with no aliases.
	 */
	protected static synchronized Device createInstance(String id, String name, Type type, DeviceVariant commonType,
			String isaId, TargetProperties properties) {

		Device device = idsToInstances.get(id);
		if (device == null)
			device = new Device(id, name, null, type, commonType, isaId, properties);
		return device;
	}

	/**
	 * familyId is passed in the ISA id position, so resolveReferences looks it up with
	 * ISA.getInstance.
	 */
	protected static Device createCustomDevice(String id, String name, String familyId, TargetProperties properties) {

		return createInstance(id, name, Type.CUSTOM, DeviceVariant.CUSTOM, familyId, properties);
	}

	protected static Device createGenericDevice(String id, String name, DeviceVariant commonType,
			String isaId, TargetProperties properties) {

		return createInstance(id, name, Type.GENERIC, commonType, isaId, properties);
	}

	/**
	 * The display name is the unknown-device message bound with the id, which also becomes the
	 * device's lower-cased alias key.
	 */
	protected static Device createLegacyDevice(String id, DeviceVariant commonType, String isaId,
			TargetProperties properties) {

		return createInstance(id, NLS.bind(ProjectCoreMessages.device_unknownDeviceName, id), Type.LEGACY, commonType,
				isaId, properties);
	}

	/**
	 * Sets the ISA object directly so resolveReferences skips the lookup; isa must be non-null
	 * since its id is read first.
	 */
	protected Device(String id, String name, String[] aliases, Type type, DeviceVariant commonType, ISA isa,
			TargetProperties properties) {

		this(id, name, aliases, type, commonType, isa.getId(), properties);
		this.isa = isa;
	}

	/**
	 * Fields are always assigned, but the object enters the caches only if no device with this id
	 * exists yet; name must be non-null since it is lower-cased as an alias.
	 */
	protected Device(String id, String name, String[] aliases, Type type, DeviceVariant commonType,
			String isaId, TargetProperties properties) {

		this.id = id;
		this.name = name;
		this.type = type;
		this.commonType = commonType;
		this.properties = properties;
		this.ref_isaId = isaId;

		synchronized (Device.class) {

			if (!idsToInstances.containsKey(id)) {
				instances.add(this);
				idsToInstances.put(id, this);
				// Names and aliases are not checked for clashes: a later device whose lower-cased
				// name or alias matches an earlier one takes over that key.
				aliasesToInstances.put(name.toLowerCase(Locale.ENGLISH), this);

				if (aliases != null)
					for (String alias : aliases)
						aliasesToInstances.put(alias.toLowerCase(Locale.ENGLISH), this);
			}
		}
	}

	/*
	 * Resolves the ISA reference and registers the device in the family caches;
	 * a device whose ISA cannot be found is dropped from the instance caches.
	 */
	protected final boolean resolveReferences() {

		// Devices built with an ISA object skip the lookup; others resolve by ref_isaId.
		if (this.isa == null)
			this.isa = ISA.getInstance(ref_isaId);

		if (this.isa == null) {

			ProjectCoreTracing.traceError(
					"Device.resolveReferences() [{0}] - ISA ''{1}'' not found!",
					new Object[] { this.id, this.ref_isaId });

			// The device is removed by id and by its lower-cased name; resolveReferences then
			// returns false.
			instances.remove(this);
			idsToInstances.remove(this.id);
			aliasesToInstances.remove(this.name.toLowerCase(Locale.ENGLISH));
		} else {

			ISAFamily family = getISAFamily();

			// cache the device
			synchronized (familiesToDevices) {

				// LEGACY devices stay out of the family sets and, with a null filter key, out of
				// the index too, but remain reachable through getInstance.
				if (getType() != Type.LEGACY) {

					Set<Device> devices = familiesToDevices.get(family);
					if (devices == null)
						familiesToDevices.put(family, devices = new TreeSet<Device>());
					devices.add(this);
				}
			}

			// cache the index, if available
			String filterKey = getDeviceIndexFilterKey();
			// Only devices with a non-null key are indexed: LEGACY devices never, GENERIC and
			// CUSTOM devices under the generic label.
			if (filterKey != null) {

				synchronized (familiesToDeviceIndexes) {

					Map<String, Set<Device>> deviceIndex = familiesToDeviceIndexes.get(family);
					if (deviceIndex == null)
						familiesToDeviceIndexes.put(family, deviceIndex = new LinkedHashMap<String, Set<Device>>());

					Set<Device> devices = deviceIndex.get(filterKey);
					if (devices == null)
						deviceIndex.put(filterKey, devices = new TreeSet<Device>());
					devices.add(this);

					Target.registerTargetFilter(filterKey, this);
				}
			}
		}

		// True exactly when the ISA reference was resolved.
		return isa == null ? false : true;
	}

	public DeviceVariant toCommonType() {
		return commonType;
	}

	public final boolean isReal() {
		return type == Type.REAL ? true : false;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Device other = (Device) obj;
		return id.equals(other.id);
	}

	@Override
	public int compareTo(Device other) {

		// Primary order is Type; within a type, names compare case-insensitively after
		// normalization, and the id breaks ties so two distinct devices compare equal only when
		// their ids match, as equals does.
		if (type == other.type) {
			if (isReal() == other.isReal()) {

				// relational keys
				{
					// Normalized copies are compared while the fields stay untouched.
					String this_name = name;
					String other_name = other.name;

					// in ASCII, '+' is 43, '~' is 126
					this_name = this_name.replace('+', '~');
					// '+' (43) would sort before letters and digits; as '~' (126) it sorts after
					// them, so "X+" follows "XA".
					other_name = other_name.replace('+', '~');

					// in ASCII, 'Arm0' is naturally ahead of 'Arm9'
					this_name = this_name.replaceAll("Arm(?=\\d\\D)", "Arm0");
					// A single digit followed by a non-digit is zero-padded, so "Arm9 core"
					// becomes "Arm09 core" and sorts before "Arm11 core"; a trailing "Arm9" has no
					// following character and stays unchanged.
					other_name = other_name.replaceAll("Arm(?=\\d\\D)", "Arm0");

					// in ASCII, 'CortexA0' is naturally ahead of 'CortexA9'
					this_name = this_name.replaceAll("CortexA(?=\\d\\D)", "CortexA0");
					other_name = other_name.replaceAll("CortexA(?=\\d\\D)", "CortexA0");

					// Case-insensitive comparison of the normalized names; a non-zero result
					// decides the order.
					int result = this_name.compareToIgnoreCase(other_name);
					if (result != 0)
						return result;
				}

				return id.compareTo(other.id);

			} else {
				return isReal() ? +1 : -1;
			}
		} else {
			return type.compareTo(other.type);
		}
	}

	public final String getId() {
		return id;
	}

	public final Type getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public final ISA getISA() {
		return isa;
	}

	/**
	 * Null until resolveReferences has bound the ISA.
	 */
	public final ISAFamily getISAFamily() {
		if (isa == null)
			return null;
		return isa.getFamily();
	}

	/**
	 * Any non-null result of Endianness.fromString for the Endianness property is returned as is;
	 * otherwise the hook decides.
	 */
	public final Endianness getDefaultEndianness() {

		Endianness endianness = Endianness.fromString(getStringProperty("Endianness"));
		if (endianness != null)
			return endianness;

		// 'Endianness' property is not defined in the Device model?
		return doGetDefaultEndianness();
	}

	/**
	 * Default hook: the first entry of getSupportedEndiannessTypes, so the order of the
	 * SupportedEndianness list chooses the default; null when that set is empty.
	 */
	protected Endianness doGetDefaultEndianness() {

		Set<Endianness> endiannessTypes = getSupportedEndiannessTypes();
		if (!endiannessTypes.isEmpty())
			return endiannessTypes.iterator().next();

		return null;
	}

	/**
	 * SupportedEndianness is a comma list; blank tokens, unparsable tokens and UNKNOWN are
	 * skipped, and the LinkedHashSet keeps listed order.
	 */
	public final Set<Endianness> getSupportedEndiannessTypes() {

		String propSupportedEndianness = getStringProperty("SupportedEndianness");
		if (propSupportedEndianness != null) {

			Set<Endianness> supportedEndiannessTypes = new LinkedHashSet<Endianness>();
			for (String token : propSupportedEndianness.split(",")) {

				if (token == null || (token = token.trim()).isEmpty())
					continue;

				Endianness endianness = Endianness.fromString(token);
				if (endianness != null && endianness != Endianness.UNKNOWN)
					supportedEndiannessTypes.add(endianness);
			}

			if (!supportedEndiannessTypes.isEmpty())
				return supportedEndiannessTypes;
		}

		// Used when the property is missing or yields nothing usable; the ISA must be resolved
		// here.
		return getISA().getSupportedEndiannessTypes();
	}

	/**
	 * ToolChain.TI and every non-REAL device always qualify; a REAL device needs at least one
	 * property whose name begins with the tool chain's string form, or, for TICLANG, with "LLVM".
	 */
	public final boolean hasSupportFor(ToolChain toolChain) {

		if (toolChain == ToolChain.TI)
			return true;

		// Assume that non-real devices are always supported
		if (!isReal())
			return true;

		boolean hasToolChainSpecificSettings = !getProperties()
				.findAllPropertyNamesMatching(toolChain + ".*").isEmpty();
		if (hasToolChainSpecificSettings)
			return true;

		if (toolChain == ToolChain.TICLANG) {

			hasToolChainSpecificSettings = !getProperties()
					.findAllPropertyNamesMatching("LLVM.*").isEmpty();
			if (hasToolChainSpecificSettings)
				return true;
		}

		// no tool chain specific settings found for this device
		return false;
	}

	/**
	 * Accepted versions form a half-open range: with min 2.0 and end 3.0, 1.9 is rejected, 2.0
	 * accepted and 3.0 rejected; a missing bound leaves that side open.
	 */
	public final boolean isSupportedBy(Version codegenToolVersion) {

		Version minCodegenVersion = getMinCodegenToolVersion(codegenToolVersion.toolChain);
		if (minCodegenVersion != null && codegenToolVersion.isOlderThan(minCodegenVersion))
			return false;

		Version endCodegenVersion = getEndCodegenToolVersion(codegenToolVersion.toolChain);
		if (endCodegenVersion != null && !codegenToolVersion.isOlderThan(endCodegenVersion))
			return false;

		return true;
	}

	/**
	 * The property name is MinCodegenVersion for ToolChain.TI and otherwise prefixed with the enum
	 * name, such as TICLANGMinCodegenVersion; toolChain must be non-null.
	 */
	public final Version getMinCodegenToolVersion(ToolChain toolChain) {

		String propMinCodegenVersion = "MinCodegenVersion";
		if (toolChain != ToolChain.TI)
			propMinCodegenVersion = toolChain.name() + propMinCodegenVersion;

		String prop_minCodegenVersion = getStringProperty(propMinCodegenVersion);

		if (prop_minCodegenVersion != null) {
			return Version.parse(prop_minCodegenVersion);
		}

		// The 'MinCodegenVersion' property is not defined in the Device model?
		return doGetMinCodegenToolVersion(toolChain);
	}

	protected Version doGetMinCodegenToolVersion(ToolChain toolChain) {
		return null;
	}

	/**
	 * Same naming as the minimum, for example TICLANGEndCodegenVersion; the version is parsed from
	 * the property, else the hook's null means no upper bound.
	 */
	public final Version getEndCodegenToolVersion(ToolChain toolChain) {

		String propEndCodegenVersion = "EndCodegenVersion";
		if (toolChain != ToolChain.TI)
			propEndCodegenVersion = toolChain.name() + propEndCodegenVersion;

		String prop_endCodegenVersion = getStringProperty(propEndCodegenVersion);

		if (prop_endCodegenVersion != null)
			return Version.parse(prop_endCodegenVersion);

		// The 'EndCodegenVersion' property is not defined in the Device model?
		return doGetEndCodegenToolVersion(toolChain);
	}

	protected Version doGetEndCodegenToolVersion(ToolChain toolChain) {
		return null;
	}

	/**
	 * Read without context, so Applicability conditions are matched against null and slave project
	 * overrides do not apply.
	 */
	public final ToolChain getDefaultToolChain() {
		return ToolChain.fromString(getStringProperty("DefaultToolChain"));
	}

	/**
	 * Only a property that parses as true gives ELF here; an explicit "false" still goes to the
	 * hook, whose default is COFF.
	 */
	public final OutputFormat getDefaultOutputFormat() {

		Boolean prop_isElf = getBooleanProperty("IsElfDefault");
		if (prop_isElf != null && prop_isElf)
			return OutputFormat.ELF;

		// 'IsElfDefault' property is not defined in the Device model?
		return doGetDefaultOutputFormat();
	}

	protected OutputFormat doGetDefaultOutputFormat() {
		return OutputFormat.COFF;
	}

	/**
	 * LEGACY gives null (not indexed); GENERIC and CUSTOM share the generic label; REAL devices
	 * use their FilterString property, else the hook.
	 */
	public final String getDeviceIndexFilterKey() {

		if (type == Type.LEGACY) // not visible for any filter
			return null;

		if (type == Type.GENERIC || type == Type.CUSTOM)
			return ProjectCoreMessages.device_filter_generic;

		// if a custom filter value for the device is available in the device model,
		// return that value.
		String prop_filterString = getStringProperty("FilterString");
		if (prop_filterString != null)
			return prop_filterString;

		// Otherwise defer to the subclass
		return doGetDeviceIndexFilterKey();
	}

	/**
	 * Default hook key for devices without FilterString; FILTERS__ASCENDING sorts it last.
	 */
	protected String doGetDeviceIndexFilterKey() {
		return ProjectCoreMessages.device_filter_unclassified;
	}

	/**
	 * An existing include directory wins and the tool is not consulted; otherwise the hook
	 * defaults to the tool's library directory.
	 */
	public final IPath getLinkerCommandFileLocation(ProjectAttributes context, CodegenToolDescriptor tool) {

		// we first check out for includes as linker cmd locations expected in includes
		// folder
		IPath commonIncludeLocation = getIncludeLocation(context);
		if (commonIncludeLocation != null)
			return commonIncludeLocation;

		return doGetLinkerCommandFileLocation(context, tool);
	}

	protected IPath doGetLinkerCommandFileLocation(ProjectAttributes context, CodegenToolDescriptor tool) {
		return tool.getLibDirectory();
	}

	// we find include location in our installation
	public final IPath getIncludeLocation(ProjectAttributes context) {
		// Tries the base dir plus the lower-cased family common type name plus the include folder,
		// then the same with the folder name upper-cased, for example "abc/include" then
		// "ABC/include"; only directories count, else null. The ISA family must be resolved.
		String includeFolderName = getIncludeFolderName(context);

		String deviceFolderName = getDeviceFolderName();
		IPath baseDir = PathManager.INSTANCE.getCCSBaseDir();

		IPath location = baseDir.append(deviceFolderName).append(includeFolderName);
		if (location.toFile().isDirectory()) {
			return location;
		}

		// Second try for installations whose device folder name is upper-case.
		deviceFolderName = deviceFolderName.toUpperCase(Locale.ENGLISH);

		location = baseDir.append(deviceFolderName).append(includeFolderName);
		if (location.toFile().isDirectory()) {
			return location;
		}

		return null;
	}

	// we find library source location in our installation
	public final IPath getLibrarySourceLocation() {
		// Same two-case folder search as getIncludeLocation, for the fixed lib/src subpath.
		String subPath = "lib/src";

		String deviceFolderName = getDeviceFolderName();
		IPath baseDir = PathManager.INSTANCE.getCCSBaseDir();

		IPath location = baseDir.append(deviceFolderName).append(subPath);
		if (location.toFile().isDirectory()) {
			return location;
		}

		deviceFolderName = deviceFolderName.toUpperCase(Locale.ENGLISH);

		location = baseDir.append(deviceFolderName).append(subPath);
		if (location.toFile().isDirectory()) {
			return location;
		}

		return null;
	}

	/**
	 * Lower-cased with Locale.ENGLISH; callers retry upper-cased when this folder is absent.
	 */
	protected String getDeviceFolderName() {
		return getISAFamily().toCommonType().name().toLowerCase(Locale.ENGLISH);
	}

	protected String getIncludeFolderName(ProjectAttributes context) {
		return "include";
	}

	/**
	 * context must be non-null. Order: null for CUSTOM and LEGACY; the tool-chain-prefixed
	 * LinkerCmd value; the first FilesToCopy token whose file name has the linker command content
	 * type; LLVMLinkerCmd for TICLANG; null when default device settings are ignored; else the
	 * hook.
	 */
	public final IPath getDefaultLinkerCommandFile(ProjectAttributes context) {

		Type deviceType = getType();
		if (deviceType == Type.CUSTOM || deviceType == Type.LEGACY)
			return null; // no linker cmd file for custom or legacy devices

		ToolChain toolChain = context.toolChain;

		String propLinkerCMDFile = "LinkerCmd";
		// A null tool chain is treated like ToolChain.TI and keeps the plain property name.
		if (toolChain != ToolChain.TI && toolChain != null)
			propLinkerCMDFile = toolChain.name() + propLinkerCMDFile;

		String prop_linkerCmdFile = getStringProperty(propLinkerCMDFile, context);
		if (prop_linkerCmdFile != null)
			return Path.fromOSString(prop_linkerCmdFile);

		// Return first linker command file from FilesToCopy
		String propFilesToCopy = "FilesToCopy";
		if (toolChain != ToolChain.TI && toolChain != null)
			propFilesToCopy = toolChain.name() + propFilesToCopy;
		// Only the newest matching FilesToCopy value is searched, split on commas;
		// getFilesToCopyDirective instead parses every matching value.
		String prop_filesToCopy = getStringProperty(propFilesToCopy, context);
		if (prop_filesToCopy != null) {
			for (String token : prop_filesToCopy.split(",")) {

				if (token == null || (token = token.trim()).isEmpty())
					continue;

				IPath fileToCopy = Path.fromOSString(token);
				if (ProjectCoreUtils.isFileOfContentType(fileToCopy.lastSegment(),
						"com.ti.ccs.project.linkerCommandFile"))
					return fileToCopy;
			}
		}

		// try with fallback on LLVMLinkerCmd
		if (toolChain == ToolChain.TICLANG) {
			// TICLANG falls back to the LLVM-prefixed name only after its own LinkerCmd and
			// FilesToCopy found nothing.
			propLinkerCMDFile = "LLVMLinkerCmd";
			prop_linkerCmdFile = getStringProperty(propLinkerCMDFile, context);
			if (prop_linkerCmdFile != null)
				return Path.fromOSString(prop_linkerCmdFile);
		}

		// no default CMD file when default device settings are ignored
		if (context.ignoreDefaultDeviceSettings)
			return null;

		// Subclasses supply a last default only when device defaults are not ignored.
		return doGetDefaultLinkerCommandFile(context);
	}

	protected IPath doGetDefaultLinkerCommandFile(ProjectAttributes context) {
		return null;
	}

	/**
	 * Order: null for CUSTOM and LEGACY; libc.a for non-REAL devices when the chain is
	 * ToolChain.TI, auto RTS is supported and CCS defaults are not ignored; the prefixed RTSlib
	 * property; libc.a again under those conditions for REAL devices; then the hook unless device
	 * defaults are ignored.
	 */
	public final IPath getDefaultRuntimeSupportLibrary(ProjectAttributes context, boolean toolSupportsAutoRts) {

		Type deviceType = getType();
		if (deviceType == Type.CUSTOM || deviceType == Type.LEGACY)
			return null; // no rts lib for custom or legacy devices

		ToolChain toolChain = context.toolChain;

		// Checked before the property, so a GENERIC device gets libc.a even if it defines RTSlib,
		// whereas a REAL device's RTSlib value takes precedence.
		if ((getType() != Type.REAL) && (toolChain == ToolChain.TI) && toolSupportsAutoRts
				&& !context.ignoreDefaultCCSSettings)
			return Device.LIB_C; // RTS lib for all automatic TI devices is libc.a

		String propRTSLibFile = "RTSlib";
		if (toolChain != ToolChain.TI && toolChain != null)
			propRTSLibFile = toolChain.name() + propRTSLibFile;

		String prop_rtsLibFile = getStringProperty(propRTSLibFile, context);
		if (prop_rtsLibFile != null)
			return Path.fromOSString(prop_rtsLibFile);

		if ((toolChain == ToolChain.TI) && toolSupportsAutoRts && !context.ignoreDefaultCCSSettings)
			return Device.LIB_C; // RTS lib for all automatic TI devices is libc.a

		// no default RTS lib when default device settings are ignored
		if (context.ignoreDefaultDeviceSettings)
			return null;

		return doGetDefaultRuntimeSupportLibrary(context);
	}

	protected IPath doGetDefaultRuntimeSupportLibrary(ProjectAttributes context) {
		return null;
	}

	/**
	 * Builds a context from the configuration and uses the configuration name as the property
	 * suffix.
	 */
	public final List<String> getDefaultCompilerBuildOptions(IConfiguration configuration) {
		ProjectAttributes context = ProjectAttributes.createFrom(configuration);
		return getDefaultCompilerBuildOptions(context, configuration.getName());
	}

	/**
	 * Collects every matching value of the prefixed CompilerBuildOptions property and then of its
	 * configuration variant, such as CompilerBuildOptions_Debug; both lists are empty-or-null when
	 * device defaults are ignored.
	 */
	public final List<String> getDefaultCompilerBuildOptions(ProjectAttributes context, String buildConfigurationName) {

		ToolChain toolChain = context.toolChain;
		String propCompilerBuildOptions = "CompilerBuildOptions";
		if (toolChain != ToolChain.TI && toolChain != null)
			propCompilerBuildOptions = toolChain.name() + propCompilerBuildOptions;

		List<String> allOptions = new LinkedList<String>();

		List<String> commonOptions = getStringProperties(propCompilerBuildOptions, context);
		if (commonOptions != null)
			allOptions.addAll(commonOptions);

		List<String> configSpecificOptions = getStringProperties(
				propCompilerBuildOptions + "_" + buildConfigurationName, context);
		if (configSpecificOptions != null)
			allOptions.addAll(configSpecificOptions);

		// TICLANG fallback runs only if both lookups found nothing: LLVM-named properties first,
		// then GNU-named ones if those are empty too.
		if (allOptions.isEmpty()) {
			if (toolChain == ToolChain.TICLANG) {
				// try LLVMCompilerBuildOptions with fallback on GNUCompilerBuildOptions
				propCompilerBuildOptions = "LLVMCompilerBuildOptions";

				commonOptions = getStringProperties(propCompilerBuildOptions, context);
				if (commonOptions != null)
					allOptions.addAll(commonOptions);

				configSpecificOptions = getStringProperties(
						propCompilerBuildOptions + "_" + buildConfigurationName, context);
				if (configSpecificOptions != null)
					allOptions.addAll(configSpecificOptions);

				if (allOptions.isEmpty()) {
					propCompilerBuildOptions = ToolChain.GNU.name() + "CompilerBuildOptions";

					commonOptions = getStringProperties(propCompilerBuildOptions, context);
					if (commonOptions != null)
						allOptions.addAll(commonOptions);

					configSpecificOptions = getStringProperties(
							propCompilerBuildOptions + "_" + buildConfigurationName, context);
					if (configSpecificOptions != null)
						allOptions.addAll(configSpecificOptions);
				}
			}
		}

		// subclass options only when default device settings are not ignored
		if (!context.ignoreDefaultDeviceSettings) {

			// Hook options are appended after all property values, never replacing them.
			List<String> subclassSpecificOptions = doGetDefaultCompilerBuildOptions(context);
			if (subclassSpecificOptions != null)
				allOptions.addAll(subclassSpecificOptions);
		}

		return allOptions;
	}

	protected List<String> doGetDefaultCompilerBuildOptions(ProjectAttributes context) {
		return null;
	}

	public final List<String> getDefaultLinkerBuildOptions(IConfiguration configuration) {
		ProjectAttributes context = ProjectAttributes.createFrom(configuration);
		return getDefaultLinkerBuildOptions(context, configuration.getName());
	}

	/**
	 * Same collection as the compiler options, except that TICLANG falls back only to LLVM-named
	 * properties and never to GNU.
	 */
	public final List<String> getDefaultLinkerBuildOptions(ProjectAttributes context, String buildConfigurationName) {

		ToolChain toolChain = context.toolChain;
		String propLinkerBuildOptions = "LinkerBuildOptions";
		if (toolChain != ToolChain.TI && toolChain != null)
			propLinkerBuildOptions = toolChain.name() + propLinkerBuildOptions;

		List<String> allOptions = new LinkedList<String>();
		List<String> commonOptions = getStringProperties(propLinkerBuildOptions, context);
		if (commonOptions != null)
			allOptions.addAll(commonOptions);

		List<String> configSpecificOptions = getStringProperties(
				propLinkerBuildOptions + "_" + buildConfigurationName, context);
		if (configSpecificOptions != null)
			allOptions.addAll(configSpecificOptions);

		// The LLVM fallback applies only when neither the common nor the configuration-specific
		// lookup returned anything.
		if (allOptions.isEmpty()) {
			if (toolChain == ToolChain.TICLANG) {
				// try LLVMLinkerBuildOptions
				propLinkerBuildOptions = "LLVMLinkerBuildOptions";

				commonOptions = getStringProperties(propLinkerBuildOptions, context);
				if (commonOptions != null)
					allOptions.addAll(commonOptions);

				configSpecificOptions = getStringProperties(
						propLinkerBuildOptions + "_" + buildConfigurationName, context);
				if (configSpecificOptions != null)
					allOptions.addAll(configSpecificOptions);
			}
		}

		// subclass options only when default device settings are not ignored
		if (!context.ignoreDefaultDeviceSettings) {

			List<String> subclassSpecificOptions = doGetDefaultLinkerBuildOptions(context);
			if (subclassSpecificOptions != null)
				allOptions.addAll(subclassSpecificOptions);
		}

		return allOptions;
	}

	protected List<String> doGetDefaultLinkerBuildOptions(ProjectAttributes context) {
		return null;
	}

	public final List<String> getDefaultHexBuildOptions(IConfiguration configuration) {
		ProjectAttributes context = ProjectAttributes.createFrom(configuration);
		return getDefaultHexBuildOptions(context, configuration.getName());
	}

	/**
	 * Same pattern with no tool chain fallback: common values, configuration-specific values, then
	 * the hook unless device defaults are ignored.
	 */
	public final List<String> getDefaultHexBuildOptions(ProjectAttributes context, String buildConfigurationName) {

		ToolChain toolChain = context.toolChain;
		String propHexBuildOptions = "HexBuildOptions";
		if (toolChain != ToolChain.TI && toolChain != null)
			propHexBuildOptions = toolChain.name() + propHexBuildOptions;

		List<String> allOptions = new LinkedList<String>();
		List<String> commonOptions = getStringProperties(propHexBuildOptions, context);
		if (commonOptions != null)
			allOptions.addAll(commonOptions);

		List<String> configSpecificOptions = getStringProperties(propHexBuildOptions + "_" + buildConfigurationName,
				context);
		if (configSpecificOptions != null)
			allOptions.addAll(configSpecificOptions);

		// subclass options only when default device settings are not ignored
		if (!context.ignoreDefaultDeviceSettings) {

			List<String> subclassSpecificOptions = doGetDefaultHexBuildOptions(context);
			if (subclassSpecificOptions != null)
				allOptions.addAll(subclassSpecificOptions);
		}

		return allOptions;
	}

	protected List<String> doGetDefaultHexBuildOptions(ProjectAttributes context) {
		return null;
	}

	/**
	 * Read without the context's conditions; null when the property is unset, otherwise parsed by
	 * getBooleanProperty.
	 */
	public final Boolean getEnableHexTool(ProjectAttributes context) {

		ToolChain toolChain = context.toolChain;
		String propEnableHexTool = "EnableHexTool";
		if (toolChain != ToolChain.TI && toolChain != null)
			propEnableHexTool = toolChain.name() + propEnableHexTool;

		return getBooleanProperty(propEnableHexTool);
	}

	public final List<String> getDefaultObjcopyBuildOptions(IConfiguration configuration) {
		ProjectAttributes context = ProjectAttributes.createFrom(configuration);
		return getDefaultObjcopyBuildOptions(context, configuration.getName());
	}

	/**
	 * Same collection pattern as the hex options for the prefixed ObjcopyBuildOptions property,
	 * with no fallback.
	 */
	public final List<String> getDefaultObjcopyBuildOptions(ProjectAttributes context, String buildConfigurationName) {

		ToolChain toolChain = context.toolChain;
		String propObjcopyBuildOptions = "ObjcopyBuildOptions";
		if (toolChain != ToolChain.TI && toolChain != null)
			propObjcopyBuildOptions = toolChain.name() + propObjcopyBuildOptions;

		List<String> allOptions = new LinkedList<String>();
		List<String> commonOptions = getStringProperties(propObjcopyBuildOptions, context);
		if (commonOptions != null)
			allOptions.addAll(commonOptions);

		List<String> configSpecificOptions = getStringProperties(
				propObjcopyBuildOptions + "_" + buildConfigurationName, context);
		if (configSpecificOptions != null)
			allOptions.addAll(configSpecificOptions);

		if (!context.ignoreDefaultDeviceSettings) {

			List<String> subclassSpecificOptions = doGetDefaultObjcopyBuildOptions(context);
			if (subclassSpecificOptions != null)
				allOptions.addAll(subclassSpecificOptions);
		}

		return allOptions;
	}

	protected List<String> doGetDefaultObjcopyBuildOptions(ProjectAttributes context) {
		return null;
	}

	/**
	 * Same lookup as getEnableHexTool for the prefixed EnableObjcopyTool property.
	 */
	public final Boolean getEnableObjcopyTool(ProjectAttributes context) {

		ToolChain toolChain = context.toolChain;
		String propEnableObjcopyTool = "EnableObjcopyTool";
		if (toolChain != ToolChain.TI && toolChain != null)
			propEnableObjcopyTool = toolChain.name() + propEnableObjcopyTool;

		return getBooleanProperty(propEnableObjcopyTool);
	}

	public final List<String> getDefaultOptiShareBuildOptions(IConfiguration configuration) {
		ProjectAttributes context = ProjectAttributes.createFrom(configuration);
		return getDefaultOptiShareBuildOptions(context, configuration.getName());
	}

	/**
	 * Same collection pattern for the prefixed OptiShareBuildOptions property, with no fallback.
	 */
	public final List<String> getDefaultOptiShareBuildOptions(ProjectAttributes context,
			String buildConfigurationName) {

		ToolChain toolChain = context.toolChain;
		String propOptiShareBuildOptions = "OptiShareBuildOptions";
		if (toolChain != ToolChain.TI && toolChain != null)
			propOptiShareBuildOptions = toolChain.name() + propOptiShareBuildOptions;

		List<String> allOptions = new LinkedList<String>();
		List<String> commonOptions = getStringProperties(propOptiShareBuildOptions, context);
		if (commonOptions != null)
			allOptions.addAll(commonOptions);

		List<String> configSpecificOptions = getStringProperties(
				propOptiShareBuildOptions + "_" + buildConfigurationName, context);
		if (configSpecificOptions != null)
			allOptions.addAll(configSpecificOptions);

		// subclass options only when default device settings are not ignored
		if (!context.ignoreDefaultDeviceSettings) {

			List<String> subclassSpecificOptions = doGetDefaultOptiShareBuildOptions(context);
			if (subclassSpecificOptions != null)
				allOptions.addAll(subclassSpecificOptions);
		}

		return allOptions;
	}

	protected List<String> doGetDefaultOptiShareBuildOptions(ProjectAttributes context) {
		return null;
	}

	/**
	 * Every matching value is parsed into directives; the LinkedHashSet drops repeats while
	 * keeping first-seen order.
	 */
	public final Set<FileToCopyDirective> getFilesToCopyDirective(ProjectAttributes context) {

		Set<FileToCopyDirective> files = new LinkedHashSet<FileToCopyDirective>();

		// device specific files to copy
		ToolChain toolChain = context.toolChain;
		String propFilesToCopy = "FilesToCopy";
		if (toolChain != ToolChain.TI && toolChain != null)
			propFilesToCopy = toolChain.name() + propFilesToCopy;

		List<String> prop_allFilesToCopy = getStringProperties(propFilesToCopy, context);
		if (prop_allFilesToCopy != null) {

			for (String prop_filesToCopy : prop_allFilesToCopy) {

				// excluding default cmd
				IPath defaultCMDFile = getDefaultLinkerCommandFile(context);
				// The default linker command file is computed separately and excluded here by path
				// equality.
				Set<FileToCopyDirective> ftcs = FileToCopyDirective.parse(prop_filesToCopy);
				for (FileToCopyDirective ftc : ftcs) {

					if (ftc.path.equals(defaultCMDFile))
						continue;

					files.add(ftc);
				}
			}
		}

		// The TICLANG fallback to LLVMFilesToCopy runs only when the chain-specific lookup
		// produced no files, including when all of them were the excluded command file.
		if (files.isEmpty()) {
			if (toolChain == ToolChain.TICLANG) {
				// try LLVMFilesToCopy
				propFilesToCopy = "LLVMFilesToCopy";
				prop_allFilesToCopy = getStringProperties(propFilesToCopy, context);
				if (prop_allFilesToCopy != null) {

					for (String prop_filesToCopy : prop_allFilesToCopy) {

						// excluding default cmd
						IPath defaultCMDFile = getDefaultLinkerCommandFile(context);
						Set<FileToCopyDirective> ftcs = FileToCopyDirective.parse(prop_filesToCopy);
						for (FileToCopyDirective ftc : ftcs) {

							if (ftc.path.equals(defaultCMDFile))
								continue;

							files.add(ftc);
						}
					}
				}
			}
		}

		return files;
	}

	public final List<String> getPreBuildSteps(ProjectAttributes context) {

		ToolChain toolChain = context.toolChain;
		String propPreBuildStep = "PreBuildStep";
		if (toolChain != ToolChain.TI && toolChain != null)
			propPreBuildStep = toolChain.name() + propPreBuildStep;

		// May return null when the context ignores default device settings, since getAll does.
		return getStringProperties(propPreBuildStep, context);
	}

	public final List<String> getPostBuildSteps(ProjectAttributes context) {

		ToolChain toolChain = context.toolChain;
		String propPostBuildStep = "PostBuildStep";
		if (toolChain != ToolChain.TI && toolChain != null)
			propPostBuildStep = toolChain.name() + propPostBuildStep;

		return getStringProperties(propPostBuildStep, context);
	}

	/**
	 * Finds every property name beginning with the prefixed SlaveProject, such as SlaveProject1,
	 * resolves each against the context, and keeps the directives that parse; order follows the
	 * property name scan, which is unspecified.
	 */
	public final Set<SlaveProjectDirective> getSlaveProjectsDirective(ProjectAttributes context) {

		ToolChain toolChain = context.toolChain;
		String propSlaveProject_prefix = "SlaveProject";
		if (toolChain != ToolChain.TI && toolChain != null)
			propSlaveProject_prefix = toolChain.name() + propSlaveProject_prefix;

		Set<SlaveProjectDirective> result = new LinkedHashSet<ACPUProperties.SlaveProjectDirective>();

		Set<String> propsSlaveProject = getProperties().findAllPropertyNamesMatching(propSlaveProject_prefix + ".*");
		for (String propSlaveProject : propsSlaveProject) {

			String prop_slaveProject = getStringProperty(propSlaveProject, context);
			if (prop_slaveProject == null)
				continue;

			SlaveProjectDirective spd = SlaveProjectDirective.parse(propSlaveProject, prop_slaveProject);
			if (spd != null)
				result.add(spd);
		}

		return result;
	}

	public final Boolean getPromoteSDKExamples() {
		return getBooleanProperty("PromoteSDKExamples");
	}

	/*
	 * root:[file_1], [file_2], ... ; root:[file_1], [file_2], ...
	 */
	public final Set<IPath> getTemplateFileOverrides(String templateId) {

		// Groups are split on ';' and each on its first ':' into root and file list; for "a: x.c,
		// y.h; b: z.c" and templateId "a" the result is {x.c, y.h}. Groups without ':' are
		// ignored.
		Set<IPath> files = new LinkedHashSet<IPath>();

		String propFileOverrides = "TemplateFileOverrides";
		String prop_fileOverrides = getStringProperty(propFileOverrides);
		if (prop_fileOverrides != null) {

			for (String group : prop_fileOverrides.split(";")) {

				String[] pair = group.trim().split(":", 2);
				// The root must equal templateId exactly after trimming; templateId must be
				// non-null.
				if (pair.length == 2 && templateId.equals(pair[0].trim())) {

					for (String token : pair[1].trim().split(",")) {

						if (token == null || (token = token.trim()).isEmpty())
							continue;

						files.add(Path.fromOSString(token));
					}
				}
			}

		}
		return files;
	}

	/**
	 * Like getIncludeLocation, but accepts any existing file or directory under the device folder
	 * and returns it as a URI; null when neither case variant exists.
	 */
	public final URI resolveLocation(IPath p) {

		// relative path, look into CCS installation
		{
			String deviceFolderName = getDeviceFolderName();
			IPath baseDir = PathManager.INSTANCE.getCCSBaseDir();

			IPath location = baseDir.append(deviceFolderName).append(p);
			if (location.toFile().exists()) {
				return ProjectCoreUtils.asURI(location);
			}

			deviceFolderName = deviceFolderName.toUpperCase(Locale.ENGLISH);

			location = baseDir.append(deviceFolderName).append(p);
			if (location.toFile().exists()) {
				return ProjectCoreUtils.asURI(location);
			}
		}
		return null;
	}

	/**
	 * Synchronized so concurrent first calls create only one empty store.
	 */
	protected synchronized TargetProperties getProperties() {

		if (properties == null) {
			properties = new TargetProperties();
		}

		return properties;
	}

	public final String getStringProperty(String name) {
		return getStringProperty(name, null);
	}

	public final String getStringProperty(String name, ProjectAttributes context) {

		return getProperties().get(name, context);
	}

	public final List<String> getStringProperties(String name, ProjectAttributes context) {

		return getProperties().getAll(name, context);
	}

	public final Integer getNumericProperty(String name) {
		return getNumericProperty(name, null);
	}

	/**
	 * Integer.decode accepts decimal, "0x" or "#" hex and leading-zero octal, so "0x10" gives 16
	 * and "010" gives 8; unset or malformed values give null.
	 */
	public final Integer getNumericProperty(String name, ProjectAttributes context) {

		String value = getStringProperty(name, context);
		if (value == null)
			return null;

		try {
			return Integer.decode(value);
		} catch (NumberFormatException x) {
			return null;
		}
	}

	public final Boolean getBooleanProperty(String name) {
		return getBooleanProperty(name, null);
	}

	public final Boolean getBooleanProperty(String name, ProjectAttributes context) {

		String value = getStringProperty(name, context);
		if (value == null)
			return null;

		// "TRUE" in any case gives true and any other set value, such as "yes", gives false; null
		// only when the property is unset.
		return Boolean.parseBoolean(value);
	}
}
