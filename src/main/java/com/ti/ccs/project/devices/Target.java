/*
 * Keeps a process-wide registry of targets, each grouping the devices built from one setup item
 * and its delegate, or wrapping a single generic device. Real targets are keyed by an id composed
 * from the two setup items and also by an alias taken from the setup file name. registerRealDevice
 * and registerTargetFilter fill the registry and a filter-key index. getInstances and
 * getIndexFilters build read-only views the first time they are called, through
 * DeviceModelLoader.runDeviceQuery under dedicated locks, and keep them in static fields. These
 * views contain only targets with at least one device whose ISA family has real devices.
 */
package com.ti.ccs.project.devices;

import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.targetdb.SystemSetupReader.Cpu;
import com.ti.ccs.targetdb.SystemSetupWriter;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.Path;

/**
 * A Device Instance.
 */
public class Target implements Comparable<Target>
{
  /**
   * Ordered by compareTo, so generic targets come before real ones and names sort
   * case-insensitively after normalization.
   */
  private final static Set<Target> instances = new TreeSet<Target>();
  /**
   * Holds the composed id and, for real targets, the file-name alias, both pointing to the same
   * target, so findInstance accepts either form.
   */
  private final static Map<String, Target> idsToInstances = new HashMap<String, Target>();
  /**
   * Filter key to targets registered under it; keys keep their first-registration order.
   */
  private final static Map<String, Set<Target>> targetIndex = new LinkedHashMap<String, Set<Target>>();

  /**
   * Lazily built cached views; null means not yet computed.
   */
  private static Set<Target> instances_verified;
  private static Set<String> filters_verified;
  private static Map<String, Set<Target>> targetIndex_verified;
  /**
   * Created with new String so each lock is a distinct object rather than a shared interned
   * literal that other code could also synchronize on.
   */
  private static String lock__instances_verified = new String("lock__instances_verified");
  private static String lock__targetIndex_verified = new String("lock__targetIndex_verified");

  private final String id;
  private final String name;
  private final SystemSetupWriter.SetupItem si;
  private final SystemSetupWriter.SetupItem siDelegate;

  /**
   * For real targets filled by registerRealDevice; for generic targets it holds only the device
   * passed to the constructor.
   */
  private final Set<Device> devices = new LinkedHashSet<Device>();

  /**
   * @return collection of <code>Target</code> instances, representing Real Devices
   */
  public static Set<Target> getInstances()
  {
    // Checking and building under the lock means only one thread builds the cache; later callers
    // get the stored set.
    synchronized (lock__instances_verified)
    {
      if (instances_verified == null)
      {
        DeviceModelLoader.INSTANCE.runDeviceQuery(new DeviceModelLoader.IModelQuery()
        {
          public boolean run()
          {
            final Set<Target> instances_temp = new LinkedHashSet<Target>();

            // The label lets the inner loop jump to the next target once one qualifying device is
            // found, so each target is examined at most once.
            targetLoop:
            for (Target target : instances)
            {
              for (Device device : target.getDevices())
              {
                final ISAFamily family = device.getISAFamily();

                if (family != null)
                {
                  if (family.hasRealDevices)
                  {
                    instances_temp.add(target);
                    continue targetLoop;
                  }
                }
              }
            }

            // The field is assigned only after the set is complete.
            instances_verified = Collections.unmodifiableSet(instances_temp);
            return true;
          }
        }, true);
      }
    }
    return instances_verified;
  }

  /**
   * @return the <code>Target</code> instances registered under the given filter key,
   *         or all real instances if no filter key is given
   */
  public static Set<Target> getInstances(final String filterKey)
  {
    // A null or blank key falls back to the unfiltered set.
    if (filterKey == null || filterKey.trim().length() == 0)
      return getInstances();

    synchronized (lock__targetIndex_verified)
    {
      // getIndexFilters fills targetIndex_verified as a side effect; re-entering the same monitor
      // there is allowed because Java locks are reentrant.
      if (targetIndex_verified == null)
        getIndexFilters();
    }
    // Yields null for a key that is not in the index, including every key when the index had one
    // key or none.
    return targetIndex_verified.get(filterKey);
  }

  /** @return collection of <code>String</code> auto-completion filters used by {@link #getInstances(String)} */
  public static Set<String> getIndexFilters()
  {
    synchronized (lock__targetIndex_verified)
    {
      if (filters_verified == null)
      {
        DeviceModelLoader.INSTANCE.runDeviceQuery(new DeviceModelLoader.IModelQuery()
        {
          public boolean run()
          {
            final List<String> filters_temp = new LinkedList<String>();
            final Map<String, Set<Target>> targetIndex_temp = new HashMap<String, Set<Target>>();

            // With one filter key or none, no filtering is offered: both the filter set and the
            // index end up empty.
            if (targetIndex.size() > 1)
            {
              for (Map.Entry<String, Set<Target>> e : targetIndex.entrySet())
              {
                final String filterKey = e.getKey();
                final Set<Target> filteredTargets = e.getValue();
                final Set<Target> filteredTargets_verified = new LinkedHashSet<Target>();

                targetLoop:
                for (Target target : filteredTargets)
                {
                  for (Device device : target.getDevices())
                  {
                    final ISAFamily family = device.getISAFamily();

                    if (family != null)
                    {
                      if (family.hasRealDevices)
                      {
                        filteredTargets_verified.add(target);
                        continue targetLoop;
                      }
                    }
                  }
                }

                // Keys whose targets all lack a real-device family are dropped from both the
                // filter list and the index.
                if (!filteredTargets_verified.isEmpty())
                {
                  filters_temp.add(filterKey);
                  targetIndex_temp.put(filterKey, Collections.unmodifiableSet(filteredTargets_verified));
                }
              }
              // Sorting happens on the list; the LinkedHashSet built below keeps that order.
              Collections.sort(filters_temp, FILTERS__ASCENDING);
            }

            filters_verified = Collections.unmodifiableSet(new LinkedHashSet<String>(filters_temp));
            targetIndex_verified = Collections.unmodifiableMap(targetIndex_temp);
            return true;
          }
        }, true);
      }
    }
    return filters_verified;
  }

  /**
   * Puts the generic filter first and the unclassified filter last, ordering the rest as plain
   * strings; for example the keys unclassified, B, generic, A come out as generic, A, B,
   * unclassified.
   */
  private final static Comparator<String> FILTERS__ASCENDING = new Comparator<String>()
  {
    public int compare(String o1, String o2)
    {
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
   * @param id
   * @return the instance matching the argument ID, or <code>null</code> if no instance matches.
   */
  public static Target findInstance(final String id)
  {
    if (id == null)
      return null;

    // A one-element array, because the anonymous query can only capture final locals but still
    // needs to hand back its result.
    final Object[] result = new Object[1];

    DeviceModelLoader.INSTANCE.runDeviceQuery(new DeviceModelLoader.IModelQuery()
    {
      public boolean run()
      {
        result[0] = idsToInstances.get(id);
        return (result[0] != null);
      }
    }, false);

    return (Target) result[0];
  }

  /** Returns a <code>Target</code> instance uniquely identifiable by the passed setup item information. */
  public static synchronized Target getInstance(SystemSetupWriter.SetupItem si, SystemSetupWriter.SetupItem siDelegate)
  {
    // Synchronized on the class, like the other overload, so a lookup and the registration that
    // follows it happen as one step.
    final String id = composeId(si, siDelegate);

    Target instance = idsToInstances.get(id);

    if (instance == null)
    {
      instance = new Target(si, siDelegate);

      // The alias is the file name without directories or extension, e.g. dir/abc.xml gives abc; a
      // later target with the same alias replaces the alias entry.
      final String alias = Path.fromOSString(si.fileName).removeFileExtension().lastSegment();

      instances.add(instance);
      idsToInstances.put(id, instance);
      idsToInstances.put(alias, instance);
    }
    return instance;
  }

  /** Returns a <code>Target</code> instance uniquely identifiable by the passed device information. */
  public static synchronized Target getInstance(Device device)
  {
    // Real devices are mapped by their setup item pair, so several devices from the same pair
    // share one target.
    if (device.isReal())
    { // Real device
      return getInstance(((RealDevice) device).getSetupItem(), ((RealDevice) device).getSetupItemInstance());
    }
    // Generic device
    final String id = composeId(device);

    Target instance = idsToInstances.get(id);

    if (instance == null)
    { // create a target from the given generic device
      instance = new Target(device);

      instances.add(instance);
      idsToInstances.put(id, instance);
    }
    return instance;
  }

  /** Registers the passed real device instance to be supported by a Target. */
  static void registerRealDevice(RealDevice device)
  {
    // Links target and device both ways; the target's device set only changes here.
    final Target target = getInstance(device);

    target.devices.add(device);
    device.setTarget(target);
  }

  /** Registers the passed string as an auto-completion filter normally used by {@link #getInstances(String)}. */
  static void registerTargetFilter(String filterKey, Device device)
  {
    Set<Target> targets = targetIndex.get(filterKey);

    // Each key's set is a TreeSet, so its targets follow the compareTo order.
    if (targets == null)
      targetIndex.put(filterKey, targets = new TreeSet<Target>());

    targets.add(getInstance(device));
  }

  /**
   * Starts with no devices; registerRealDevice adds them.
   */
  private Target(SystemSetupWriter.SetupItem si, SystemSetupWriter.SetupItem siDelegate)
  {
    id = composeId(si, siDelegate);
    name = si.name;
    this.si = si;
    this.siDelegate = siDelegate;
  }

  /**
   * Leaving si null makes isReal return false for this target.
   */
  private Target(Device device)
  {
    id = device.getId();
    name = device.getName();
    si = null;
    siDelegate = null;
    devices.add(device);
  }

  /* (non-Javadoc) @see java.lang.Object#hashCode() */
  @Override
  public int hashCode()
  {
    // Equality and hashing use only the id, matching how idsToInstances identifies targets.
    return id.hashCode();
  }

  /* (non-Javadoc) @see java.lang.Object#equals(java.lang.Object) */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    final Target other = (Target) obj;
    return id.equals(other.id);
  }

  /* (non-Javadoc) @see java.lang.Comparable#compareTo(java.lang.Object) */
  public int compareTo(Target other)
  {
    if (this.isReal() == other.isReal())
    {
      String this_name = this.name;
      String other_name = other.name;

      // '+' becomes '~', which sorts after letters and digits, so a name with a plus suffix
      // follows its base name instead of preceding it.
      this_name = this_name.replace('+', '~');
      other_name = other_name.replace('+', '~');

      // Pads a single digit followed by a non-digit, e.g. Arm9E becomes Arm09E, so it sorts before
      // Arm11; without padding '9' > '1' would put it after. A digit at the end of the name is not
      // padded.
      this_name = this_name.replaceAll("Arm(?=\\d\\D)", "Arm0");
      other_name = other_name.replaceAll("Arm(?=\\d\\D)", "Arm0");

      this_name = this_name.replaceAll("CortexA(?=\\d\\D)", "CortexA0");
      other_name = other_name.replaceAll("CortexA(?=\\d\\D)", "CortexA0");

      final int result = this_name.compareToIgnoreCase(other_name);

      if (result != 0)
        return result;
      // Ties on name are broken by id, so distinct targets with equal names both stay in a
      // TreeSet.
      return this.id.compareTo(other.id);
    }
    return (this.isReal() ? +1 : -1);
  }

  /** @return unique identifier for this <code>Target</code>. */
  public String getId()
  {
    return id;
  }

  /** @return device's human-readable name, like <code>TMS320DM6446</code> */
  public String getName()
  {
    return name;
  }

  public SystemSetupWriter.SetupItem getSetupItem()
  {
    return si;
  }

  public SystemSetupWriter.SetupItem getSetupItemInstance()
  {
    return siDelegate;
  }

  /** @return the devices of this target */
  public Set<Device> getDevices()
  {
    return Collections.unmodifiableSet(devices);
  }

  /** Finds a device in this target supporting the specified ISA, or else the specified ISA family. */
  public RealDevice findDeviceByISAOrFamily(ISA isa, ISAFamily isaFamily)
  {
    if ( (isa == null) && (isaFamily == null) )
      return null;

    // Generic targets never match; the casts below rely on real targets holding only RealDevices
    // added through registerRealDevice.
    if (!isReal())
      return null;

    // An exact ISA match on any device wins before any family match is tried.
    if (isa != null)
    {
      for (Device device : devices)
      {
        final RealDevice realDevice = (RealDevice) device;

        if (realDevice.getISA().equals(isa))
          return realDevice;
      }
    }

    if (isaFamily != null)
    {
      for (Device device : devices)
      {
        final RealDevice realDevice = (RealDevice) device;

        if (realDevice.getISAFamily().equals(isaFamily))
          return realDevice;
      }
    }
    return null;
  }

  /**
   * Finds a device in this target supporting the specified ISA of an embedded core.
   */
  public RealDevice findDeviceByCoreISA(String coreISA)
  {
    if (coreISA == null)
      return null;

    if (!isReal())
      return null;

    for (Device device : devices)
    {
      final RealDevice realDevice = (RealDevice) device;
      // Only each device's default core is compared, unlike findDeviceByCoreId, which checks all
      // compatible cores.
      final Cpu core = realDevice.getDefaultCore();

      if ( (core != null) && coreISA.equals(core.isa))
        return realDevice;
    }
    return null;
  }

  /**
   * Finds a device in this target containing an embedded core specified by the core ID.
   */
  public RealDevice findDeviceByCoreId(String coreId)
  {
    if (coreId == null)
      return null;

    if (!isReal())
      return null;

    for (Device device : devices)
    {
      final RealDevice realDevice = (RealDevice) device;

      // Devices are scanned in insertion order, so the first device listing the core wins.
      for (final Cpu core : realDevice.getCompatibleCores())
      {
        if ( (core != null) && coreId.equals(core.getId()) )
          return realDevice;
      }
    }
    return null;
  }

  /**
   * Finds a core of this target matching a given id or name.
   */
  public Cpu findCore(String nameOrId)
  {
    if (nameOrId == null)
      return null;

    if (!isReal())
      return null;

    for (Device device : devices)
    {
      final RealDevice realDevice = (RealDevice) device;

      for (final Cpu core : realDevice.getCompatibleCores())
      {
        // A core matches on its id or its name; the first match over all devices is returned.
        if ( (core != null) && ( nameOrId.equals(core.getId()) || nameOrId.equals(core.getName()) ) )
          return core;
      }
    }
    return null;
  }

  public SystemSetupWriter.SetupItem findConnection(String nameOrId)
  {
    // Empty input is rejected because endsWith("") would match every connection.
    if ( (nameOrId == null) || (nameOrId.isEmpty()) )
      return null;

    // Per connection, three tests run in order: display name, file-name suffix, and base file name
    // without extension; the first connection passing any of them is returned.
    for (SystemSetupWriter.SetupItem c : getSupportedConnections())
    {
      if ( c.name.equals(nameOrId) )
        return c;
      if ( c.fileName.endsWith(nameOrId) )
        return c;
      if ( Path.fromOSString(c.fileName).removeFileExtension().lastSegment().equals(nameOrId) )
        return c;
    }

    return null;
  }

  /** @return <code>true</code> if this is a real Target, <code>false</code> otherwise */
  public boolean isReal()
  {
    if (si != null)
      return true;
    return false;
  }

  /** @return the list of connections supported by one of the devices of this Target. */
  public Set<SystemSetupWriter.SetupItem> getSupportedConnections()
  {
    final Set<SystemSetupWriter.SetupItem> connections = new LinkedHashSet<SystemSetupWriter.SetupItem>();

    // Generic targets have no connections; a new set is returned on each call.
    if (isReal())
    {
      connections.addAll(SystemSetupWriter.getInstance().getFilteredListOfConnections(this.si));
    }
    return connections;
  }

  /** @return the first default connection picked by one of the devices of this target. */
  public SystemSetupWriter.SetupItem pickDefaultConnection(Set<SystemSetupWriter.SetupItem> availableConnections)
  {
    if (isReal())
    {
      for (Device device : getDevices())
      {
        // Devices are asked in insertion order; the first non-null pick is returned.
        final SystemSetupWriter.SetupItem connection = ((RealDevice) device).pickDefaultConnection(availableConnections);

        if (connection != null)
          return connection;
      }
    }
    return null;
  }

  /** @return the compatible cores of all devices of this target, grouped by ISA. */
  public Map<ISA, Set<Cpu>> getAllCores()
  {
    final Map<ISA, Set<Cpu>> allCores = new LinkedHashMap<ISA, Set<Cpu>>();

    if (isReal())
    {
      for (Device device : getDevices())
      {
        // Devices sharing an ISA merge their cores into one set, dropping duplicates.
        final ISA isa = device.getISA();
        Set<Cpu> isaCores = allCores.get(isa);

        if (isaCores == null)
          allCores.put(isa, isaCores = new LinkedHashSet<Cpu>());

        isaCores.addAll(((RealDevice) device).getCompatibleCores());
      }
    }
    return allCores;
  }

  protected static String extractRawId(SystemSetupWriter.SetupItem si)
  {
    // Prefers the id recorded in the setup model cache, falling back to the item's name.
    final String rawId = DeviceModelLoader.INSTANCE.setupModelCache.getDeviceId(si);

    if (rawId != null)
      return rawId;

    return si.name;
  }

  private static String composeId(SystemSetupWriter.SetupItem si, SystemSetupWriter.SetupItem siDelegate)
  {
    // Compares references; with a distinct delegate the id is delegate id, dot, item id, e.g. D
    // and S give D.S, otherwise just S, so the same setup item with different included devices
    // yields different targets.
    if (si != siDelegate)
      return extractRawId(siDelegate) + "." + extractRawId(si);

    return extractRawId(si);
  }

  private static String composeId(Device device)
  {
    return device.getId();
  }
}
