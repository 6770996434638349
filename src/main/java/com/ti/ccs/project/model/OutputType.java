package com.ti.ccs.project.model;

import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

/**
 * <p>
 * Class which uniquely defines an output type. 
 * To obtain instances of this class call the createInstance() method.
 * To construct a reference, you may either create a reference to 
 * the root type that the instance is derived from, or create a reference
 * to the specific instance you want to consider.
 * </p><p>
 * Note that a reference instance may actually be of a different type than the 
 * one you ask for to satisfy type-compliance requirements.
 * If this is not acceptable, then the reference type must be manually coerced.
 * </p><p>
 * Both types, and references, can be created from strings.
 * Valid, reference strings have the following format:
 * <pre>
 * OutputType[ (':' OutputType)* ]
 * </pre>
 * </p>
 */
public final class OutputType implements IOutputType 
{
    /**
     * Must stay declared before the constants, because every constructor registers itself here and
     * the map has to exist when they run. Insertion order is the order values() returns.
     */
    private final static Map<String, OutputType> REGISTRY = new LinkedHashMap<String, OutputType>();
    
    /** System library */
    public final static OutputType SYSTEM         = new OutputType( ID__SYSTEM, ProjectCoreMessages.outputType_system );

    /** Executable binary. */
    public final static OutputType EXECUTABLE     = new OutputType( ID__EXECUTABLE, ProjectCoreMessages.outputType_executable );
    
    /** Static library. */
    public final static OutputType STATIC_LIBRARY = new OutputType( ID__STATIC_LIBRARY, ProjectCoreMessages.outputType_staticLibrary );

    /** Default output type. */
    public final static OutputType DEFAULT        = new OutputType( ID__DEFAULT, ProjectCoreMessages.outputType_default, true /*isAbstract*/ );
    
    /**
     * Sort order: EXECUTABLE first, STATIC_LIBRARY second, DEFAULT last, and every other type by
     * display name in between. SYSTEM has no fixed slot and sorts by name among the others.
     */
    private final static Comparator<OutputType> COMPARATOR = new Comparator<OutputType>() 
    {
        @Override
        public int compare( OutputType o1, OutputType o2 ) 
        {
            if ( o1 == o2 ) { return 0; }
            
            if ( o1 == EXECUTABLE ) { return -1; }
            if ( o2 == EXECUTABLE ) { return 1; }
            
            if ( o1 == STATIC_LIBRARY ) { return -1; }
            if ( o2 == STATIC_LIBRARY ) { return 1; }
            
            if ( o1 == DEFAULT ) { return 1; }
            if ( o2 == DEFAULT ) { return -1; }
            
            // Names are localized, so the relative order of non-built-in types can differ between
            // locales.
            return o1.getName().compareTo( o2.getName() );
        }
    };
    
    /**
     * Guarded by the synchronized ensureIsInitialized; once true it is never reset.
     */
    private static boolean isInitialized = false;
    
    private final String id;
    private final String name;
    /**
     * Not final because the three-argument constructor sets it after the chained constructor has
     * registered the instance.
     */
    private boolean isAbstract;
    /**
     * Set by createInstance after construction, so it is briefly false while the instance is
     * already in the registry.
     */
    private boolean isTemplateDriven;
    /**
     * Holds ids rather than instances, resolved lazily through fromString. Insertion order
     * matters: the first id is the default super type.
     */
    private final Set<String> superTypes = new LinkedHashSet<String>();
    
    /**
     * <p>
     * Creates a new output type instance from the following inputs.
     * </p>
     * 
     * @param id unique identifier.
     * @param name display name. *LOCALIZED*
     * @param isTemplateDriven TRUE if this output type requires a template-based resource manager, or FALSE otherwise.
     * @param superTypeIds the super types of this instance.
     * 
     * @return a new output-type instance from the input parameters.
     */
    public static OutputType createInstance( String id, String name, boolean isTemplateDriven, Set<String> superTypeIds )
    {
        // Ensure built-in types are used if possible, even if called internally.
        if ( ID__EXECUTABLE.equals( id ) ) { return EXECUTABLE; }
        // Built-in ids always return the shared constant; name, template flag and super types
        // passed in are ignored.
        if ( ID__STATIC_LIBRARY.equals( id ) ) { return STATIC_LIBRARY; }
        if ( ID__SYSTEM.equals( id ) ) { return SYSTEM; }
        if ( ID__DEFAULT.equals( id ) ) { return DEFAULT; }
        
        // An already registered id returns the existing instance unchanged, so the first
        // definition wins. This does not trigger ensureIsInitialized.
        OutputType instance = REGISTRY.get( id );
        if ( instance != null ) return instance;
        
        // The constructor registers the instance before its flags and super types are filled in.
        // An instance created after initialization is appended after the sorted entries.
        instance = new OutputType( id, name );
        instance.isTemplateDriven = isTemplateDriven;
        if ( superTypeIds != null )
        {
            instance.superTypes.addAll( superTypeIds );
        }
        
        return instance;
    }
    
    /**
     * Builds a reference along the default super type chain. If X's first super type id is
     * executable, the result's id is "X:executable".
     */
    public OutputTypeReference createReference()
    {
        return createReference( null );
    }
    
    public OutputTypeReference createReference( OutputTypeReference superType )
    {
        // Precondition: a given parent must reference a super type of this type, or this type
        // itself.
        Assert.isTrue( superType == null || this.isSubTypeOf( superType.reference ) );
        // A parent that already references this type is returned as is. A DEFAULT parent is
        // discarded and the reference is rebuilt along the default chain.
        if ( superType != null && superType.reference == this ) { return superType; }
        else if ( superType != null && superType.reference == DEFAULT ) { return createReference(); }
        
        // A base type is always a root reference with no parent.
        if ( getDefaultBaseSuperType() == this ) { return new OutputTypeReference( this ); }
        if ( superType == null ) { return new OutputTypeReference( this, getDefaultSuperType().createReference() ); }
        // Missing intermediate links are filled in recursively. If A's super is B and B's super is
        // executable, passing an executable parent yields "A:B:executable".
        if ( ! isImmediateSubTypeOf(  superType.reference ) ) { return new OutputTypeReference( this, getSuperTypeTowards( superType.reference ).createReference( superType ) ); }
        
        return new OutputTypeReference( this, superType );
    }
    
    /**
     * <p>
     * Creates a new output-type.
     * </p>
     * 
     * @param id
     * @param name *LOCALIZED*
     * @param isAbstract
     */
    private OutputType( String id, String name, boolean isAbstract )
    {
        // Registration happens inside this(id, name), before isAbstract is set.
        this( id, name );
        this.isAbstract = isAbstract;
    }
    
    private OutputType( String id, String name )
    {
        this.id = id;
        this.name = name;
        
        // Replaces any earlier registry entry with the same id.
        REGISTRY.put( this.id, this );
    }
    
    /* (non-Javadoc)
     * @see com.ti.ccs.project.model.IOutputType#getId()
     */
    @Override
    public String getId() 
    {
        return this.id;
    }
    
    /* (non-Javadoc)
     * @see com.ti.ccs.project.model.IOutputType#getName()
     */
    @Override
    public String getName()
    {
        return this.name;
    }
    
    /* (non-Javadoc)
     * @see com.ti.ccs.project.model.IOutputType#isAbstract()
     */
    @Override
    public boolean isAbstract()
    {
        return this.isAbstract;
    }
    
    /* (non-Javadoc)
     * @see com.ti.ccs.project.model.IOutputType#isTemplateDriven()
     */
    @Override
    public boolean isTemplateDriven() 
    {
        return this.isTemplateDriven;
    }

    /* (non-Javadoc)
     * @see com.ti.ccs.project.model.IOutputType#isSubTypeOf(com.ti.ccs.project.model.OutputType)
     */
    @Override
    public boolean isSubTypeOf( OutputType target )
    {
        if ( target == this ) return true;
        // Every type counts as a sub-type of itself and of DEFAULT, even with no super types.
        if ( target == DEFAULT ) return true;
        
        for ( String id : this.superTypes )
        {
            // This resolves through fromString, so the first check loads contributed types.
            // Unknown ids are skipped. The recursion keeps no visited set, so super type links are
            // expected to form no cycle.
            OutputType superType = OutputType.fromString( id );
            if ( superType != null )
            {
                if ( superType == target || superType.isSubTypeOf( target ) )
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    protected boolean isImmediateSubTypeOf( OutputType target )
    {
        // Only directly listed super types count here; DEFAULT and the type itself are not
        // implied.
        if ( this == target ) return false;
        
        for ( String id : this.superTypes )
        {
            OutputType superType = OutputType.fromString( id );
            if ( superType != null )
            {
                if ( superType == target )
                {
                    return true;
                }
            }
        }
        
        return false;
    }

    /* (non-Javadoc)
     * @see com.ti.ccs.project.model.IOutputType#supportsCompileCapability()
     */
    @Override
    public boolean supportsCompileCapability()
    {
        // DEFAULT itself is a sub-type of neither, so it supports no capabilities.
        if ( ! isSubTypeOf( EXECUTABLE ) && ! isSubTypeOf( STATIC_LIBRARY ) )
        {
            return false;
        }
        
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.ti.ccs.project.model.IOutputType#supportsLinkCapability()
     */
    @Override
    public boolean supportsLinkCapability()
    {
        if ( ! isSubTypeOf( EXECUTABLE ) && ! isSubTypeOf( SYSTEM ) )
        {
            return false;
        }
        
        return true;
    }

    /* (non-Javadoc)
     * @see com.ti.ccs.project.model.IOutputType#supportsDebugCapability()
     */
    @Override
    public boolean supportsDebugCapability()
    {
        if ( ! isSubTypeOf( EXECUTABLE ) && ! isSubTypeOf( SYSTEM ) )
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * <p>
     * Returns the default super-type of this instance.
     * </p><p>
     * If the instance is a base-type it will be its own default super type.
     * </p>
     * 
     * @return default super-type instance.
     */
    protected OutputType getDefaultSuperType()
    {
        // A type with no super types, or whose first id is unknown, is its own default super type
        // and counts as a base type. Only the first id is ever consulted.
        if ( superTypes.isEmpty() ) { return this; }
        
        OutputType firstSuperType = fromString( superTypes.iterator().next() );
        if ( firstSuperType == null ) { return this; }
        
        return firstSuperType;
    }
    
    private OutputType getSuperTypeTowards( OutputType target )
    {
        for ( String id : this.superTypes )
        {
            OutputType candidate = fromString( id );
            // Returns the first listed super type that leads to target; otherwise the default
            // super type is used.
            if ( candidate != null && candidate.isSubTypeOf( target ) ) { return candidate; }
        }
        
        return getDefaultSuperType();
    }
    
    /**
     * Follows first super types to the root. If A's super is B and B's super is executable, both A
     * and B return EXECUTABLE.
     */
    public OutputType getDefaultBaseSuperType()
    {
        OutputType defaultSuperType = getDefaultSuperType();
        if ( defaultSuperType == this ) { return this; }
        
        return defaultSuperType.getDefaultBaseSuperType();
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return getId(); 
    }
    
    /** 
     * <p>
     * Returns an OutputType instance from a string.
     * </p>
     * 
     * @param outputType 
     *      string representation to transform.
     *      
     * @return OutputType instance from input string.
     */
    public static OutputType fromString( String outputType )
    {
        // Null or blank input returns null; surrounding whitespace is trimmed before lookup.
        if ( outputType == null || ( outputType = outputType.trim() ).length() == 0 ) return null;
        
        ensureIsInitialized();
        
        return OutputType.REGISTRY.get( outputType );
    }
    
    public static Collection<OutputType> values()
    {
        ensureIsInitialized();
        
        // Returns the map's live view, so types created later appear in it.
        return OutputType.REGISTRY.values();
    }
    
    /**
     * Loads the contributed output types once and re-orders the registry
     * so that built-in types come first and the rest are sorted by name.
     */
    private synchronized static void ensureIsInitialized()
    {
        if ( isInitialized ) return;
        
        // The flag is set before loading so that fromString or values() calls made during
        // loadOutputTypes return at once instead of recursing.
        isInitialized = true;
        ProjectCorePlugin.getDefault().loadOutputTypes();
        
        // The registry is cleared and refilled because a LinkedHashMap only keeps insertion order.
        List<OutputType> sortedList = new LinkedList<OutputType>( OutputType.REGISTRY.values() );
        Collections.<OutputType>sort( sortedList, COMPARATOR );
        
        REGISTRY.clear();
        for ( OutputType outputType : sortedList )
        {
            REGISTRY.put( outputType.getId(), outputType );
        }
    }
}
