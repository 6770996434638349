/*
 * Keeps a registry of instruction set architectures keyed by id, in which each ISA adds itself to
 * a shared ordered set and an id map as it is constructed. An ISA is either built from explicit
 * attributes with a family id that resolveReferences later looks up, or built directly from an
 * ISAFamily when only the family exists. Lookups by id run inside DeviceModelLoader queries, and
 * the public instance set is filtered once to ISAs whose family has real devices. Equality and
 * hashing use the id alone.
 */
package com.ti.ccs.project.devices;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.ProjectCoreTracing;
import com.ti.ccs.targetdb.SystemSetupWriter;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class ISA 
{
	/**
	 * Insertion-ordered, so snapshots and the verified set list ISAs in construction order.
	 */
	private static Set<ISA> instances = 
			new LinkedHashSet<ISA>();
	
	private static Map<String, ISA> idsToInstances =
			new HashMap<String, ISA>();
	
	/**
	 * Filtered, unmodifiable set built lazily on the first getInstances call; it stays null until
	 * then.
	 */
	private static Set<ISA> instances_verified;
	
	/**
	 * new String gives a distinct object, so synchronizing on it cannot contend with other code
	 * that locks the interned literal.
	 */
	private static String lock__instances_verified = 
			new String ("lock__instances_verified");
	/**
	 * @return an immutable set of all the instances of ISA that have currently come
	 * 		into existence. 
	 */
	static Set<ISA> getInstancesKnownSoFar()
	{
		// Copies first, so the returned view is a snapshot that later registrations or removals do
		// not change.
		return Collections.unmodifiableSet(
				new LinkedHashSet<ISA> (instances));
	}
	
	public static Set<ISA> getInstances() 
	{		
		synchronized (lock__instances_verified)	{
			// Computed only once; ISAs created after this point are not added to the cached set.
			if (instances_verified == null)	{
			
				DeviceModelLoader.INSTANCE.runDeviceQuery
				(new DeviceModelLoader.IModelQuery () {
					public boolean run() {
	
						Set<ISA> instances_temp = new LinkedHashSet<ISA> ();
						for (ISA isa: instances) {
							// ISAs whose family is still unresolved, or has no real devices, are
							// left out.
							if (isa.family != null && isa.family.hasRealDevices)
								instances_temp.add(isa);
						}	
						instances_verified = 
								Collections.unmodifiableSet(instances_temp);
						
						return true;
					}
				}, true);	
			}
		}	
			
		return instances_verified;
	}
	
	// Careful to note: it is not required that parameter 'id' 
	// should be specifying a model path
	public static ISA getInstance(final String id) 
	{
		// A one-slot array lets the anonymous query write its result back, since it can only
		// capture effectively final locals.
		final Object[] result = new Object[1];
		
		DeviceModelLoader.INSTANCE.runModelQuery
		(new DeviceModelLoader.IModelQuery () {
			public boolean run() {

				result[0] =	idsToInstances.get(id);
					
				return true;
			}
		});

		// if the ISA is not yet known to exist, then look for its family
		if (result[0] == null)
		{
			// Fallback: an id that names a family yields an ISA sharing that family's id and name.
			ISAFamily isaFamily = 
					ISAFamily.getInstance(id);
			
			if (isaFamily != null)
			{	
				result[0] = ISA.createInstance(isaFamily);
			}
		}	
		
		return (ISA) result[0];
	}
	
	
	protected static ISA createInstance(ISAFamily family)	{

		// Locking the map makes check-then-create atomic, so concurrent callers for one id get the
		// same instance; the constructor itself inserts into the map.
		synchronized (idsToInstances)	{
			
			ISA result = idsToInstances.get(family.getId());
			if (result == null)
				result = new ISA (family);
			
			return result;
		}	
	}
	
	protected static ISA createInstance(
			final String id, 
			final String name, 
			final String familyId,
			String ssId,
			final String partnumFilter,
			final Set<CCStudioCoreTypes.Endianness> supportedEndiannessTypes)
	{
		synchronized (idsToInstances)	{
			
			ISA result = idsToInstances.get(id);
			if (result == null)
				result = new ISA (id, name, familyId, ssId, partnumFilter, supportedEndiannessTypes);
			
			return result;
		}
	}
	
	private final String id;

	private final String name;
	
	private final String partnumFilter;
	
	private final Set<CCStudioCoreTypes.Endianness> supportedEndiannessTypes;
	
	private ISAFamily family;	
	
	private final String ref_familyId, 
			ref_ssId;
	
	
	private Set<ISA> selfAndSubISAs;
	
	
	/**
	 * Constructor to be used when this ISA is the same as its <i>sole</i> familial ISA
	 */
	private ISA (final ISAFamily family)
	{
		// The family id serves as both the ISA id and the parent id; null endianness makes
		// getSupportedEndiannessTypes defer to the family.
		this (family.getId(),
				family.getName(),
				family.getId(), // parent id
				null, // ss id
				null, // partnumFilter
				null); // supportedEndiannessTypes
		
		// Set directly, so resolveReferences skips both the family lookup and the registration for
		// this ISA.
		this.family = family;
	}
	
	private ISA (final String id, 
			final String name, 
			final String familyId,
			final String ssId,
			final String partnumFilter,
			final Set<CCStudioCoreTypes.Endianness> supportedEndiannessTypes)
	{
		this.id = id;
		this.name = name;
		this.partnumFilter = partnumFilter;
		this.supportedEndiannessTypes = supportedEndiannessTypes;
	
		this.ref_familyId = familyId;
		// When no setup id is given, the name is used as the setup id.
		this.ref_ssId = (ssId != null ? ssId : name);
		// Self-registration: every constructed ISA appears in both registries until
		// resolveReferences removes it.
		instances.add(this);
		idsToInstances.put(id, this);
	}
	
	protected boolean resolveReferences()
	{
		// ISAs built from a family already have it and skip this; a family that is found is told
		// about this ISA.
		if (family == null) {
			family = 
					ISAFamily.getInstance(this.ref_familyId);
			
			if (family != null)	{
				family.registerISA (this);
			}
		}

		// An unresolvable family id drops the ISA from both registries, so later id lookups no
		// longer find it, and false is returned.
		if (family == null) {
			ProjectCoreTracing.traceError
			("ISA.resolveReferences() [{0}] - family ''{1}'' not found!", new Object[] {this.id, ref_familyId});	

			instances.remove(this);
			idsToInstances.remove(id);
		}

		if (family != null)	{	
			return true;
		}	
		else	{
			return false;
		}
	}
	
	@Override
	public int hashCode() 
	{
		// Matches equals: both use only the id, so two ISAs with the same id are interchangeable
		// in sets and maps.
		return id.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (!(obj instanceof ISA)) {
			return false;
		}

		ISA other = (ISA) obj;

		return id.equals(other.id);
	}
	
	@Override
	public String toString() 
	{
		return getId();
	}
	
	
	//-----------------------------
	// ISA
	//-----------------------------

	public String getId ()
	{
		return id;
	}

		
	public String getName() 
	{
		return name;
	}
	
	
	public String getSSId()
	{
		return this.ref_ssId;
	}
	
	public String getPartnumFilter() 
	{
		return partnumFilter;
	}

	public ISAFamily getFamily()
	{
		return family;
	}
	
	
	public Set<CCStudioCoreTypes.Endianness> getSupportedEndiannessTypes() 
	{
		// Explicitly supplied types take precedence; otherwise the family's set is returned.
		if (this.supportedEndiannessTypes != null)
			return this.supportedEndiannessTypes;
		
		// Fall back on the inherited supported endianness types
		return 	getFamily().getSupportedEndiannessTypes();
	}
	
	public Set<SystemSetupWriter.SetupItem> getSupportedConnections(SystemSetupWriter.SetupItem boardOrDevice)
	{
		// The result depends only on the given board or device, through the SystemSetupWriter
		// singleton, and not on this ISA's fields; copying into an ordered set keeps the writer's
		// order.
		Set<SystemSetupWriter.SetupItem> connections = new LinkedHashSet<SystemSetupWriter.SetupItem>();
		
		SystemSetupWriter ssWriter = SystemSetupWriter.getInstance();
		
		connections.addAll(ssWriter.getFilteredListOfConnections(boardOrDevice));
		
		return connections;
	}
	
	/**
	 * @return a set of this ISA together with the sub-ISAs returned by {@link #getSubISAs()}.
	 * The set is computed once and cached.
	 */
	public final synchronized Set<ISA> getSelfAndSubISAs()
	{
		// Because ISA is final and getSubISAs returns null, the cached set always holds just this
		// ISA.
		if (selfAndSubISAs == null)
		{
			this.selfAndSubISAs = new LinkedHashSet<ISA> ();
			this.selfAndSubISAs.add(this);
			
			Set<? extends ISA> subtypes = this.getSubISAs();
			if (subtypes != null)
				this.selfAndSubISAs.addAll(subtypes);
		}

		return selfAndSubISAs;
	}
	
	/**
	 * @return the sub-ISAs subsumed within this ISA, or null if there are none.
	 */
	protected Set<? extends ISA> getSubISAs ()
	{
		return null;
	}

}
