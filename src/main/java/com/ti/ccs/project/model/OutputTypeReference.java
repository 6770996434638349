/*
 * Models an output type as a chain of references that runs from a specific type through its parent
 * references to a root base type. Each node holds its type, its parent node and the base type,
 * which the whole chain shares. Nodes are built by OutputType.createReference or by fromString,
 * which parses a colon-separated string. getId renders the chain as colon-joined ids and getName
 * adds the base type's name. isSubTypeOf walks only the chain, while the capability queries defer
 * to the referenced OutputType.
 */
package com.ti.ccs.project.model;

import java.text.MessageFormat;

import org.eclipse.core.runtime.Assert;

/**
 * <p>
 * Class which uniquely defines a hierarchical reference to an output-type.
 * To obtain instances of this class call the createReference() method on
 * an instance of OutputType.
 * </p><p>
 * References can also be created from strings.
 * Valid, reference strings have the following format:
 * <pre>
 * OutputType[ (':' OutputType)* ]
 * </pre>
 * </p>
 * 
 *
 * @see com.ti.ccs.project.model.OutputType
 */
public final class OutputTypeReference implements IOutputType 
{
    /**
     * FMT__ID joins a type id to its parent's id, as in "x:executable"; FMT__NAME gives "Name
     * (BaseName)".
     */
    private final static String FMT__ID   = "{0}:{1}";  //$NON-NLS-1$
    private final static String FMT__NAME = "{0} ({1})";//$NON-NLS-1$
    
    /**
     * reference is the type at this node; baseSuperType is the same object in every node of one
     * chain; parent is null only at the root.
     */
    protected final OutputType reference;
    protected final OutputType baseSuperType;
    protected final OutputTypeReference parent;
    
    /**
     * Root constructor; the assert admits only a type that is its own default base super type, so
     * the base is the type itself.
     */
    protected OutputTypeReference( OutputType reference )
    {
        Assert.isTrue( reference == reference.getDefaultBaseSuperType() );
        
        this.reference = reference;
        this.baseSuperType = reference;
        this.parent = null;
    }
    
    /**
     * Child constructor; the parent must be non-null and its type a direct super type of
     * outputType, so each link climbs exactly one level.
     */
    protected OutputTypeReference( OutputType outputType, OutputTypeReference parent )
    {
        Assert.isTrue( parent != null && outputType.isImmediateSubTypeOf( parent.reference ) );
        
        this.reference = outputType;
        this.baseSuperType = parent.baseSuperType;
        this.parent = parent;
    }
    
    public OutputType getReference()
    {
        return this.reference;
    }

    /**
     * Follows parent links to the root node, which returns itself.
     */
    public OutputTypeReference getBaseParent()
    {
        if ( parent == null ) return this;
        
        return parent.getBaseParent();
    }
    
    /* (non-Javadoc)
     * @see com.ti.ccs.project.model.IOutputType#getId()
     */
    @Override
    public String getId() 
    {
        // Recurses through the parents, so a three-level chain yields "a:b:c", with the most
        // specific id first.
        String id = reference.getId();
        if ( parent != null )
        {
            id = MessageFormat.format( FMT__ID, id, parent.getId() ); 
        }
        else if ( baseSuperType != reference )
        {
            id = MessageFormat.format( FMT__ID, id, baseSuperType.getId() ); 
        }
        
        return id;
    }

    /* (non-Javadoc)
     * @see com.ti.ccs.project.model.IOutputType#getName()
     */
    @Override
    public String getName() 
    {
        // Only the base type's name is appended; middle levels of the chain never show in the
        // display name.
        String name = reference.getName();
        if ( baseSuperType != reference )
        {
            name = MessageFormat.format( FMT__NAME, name, baseSuperType.getName() ); 
        }
        
        return name;
    }

    /* (non-Javadoc)
     * @see com.ti.ccs.project.model.IOutputType#isAbstract()
     */
    @Override
    public boolean isAbstract() 
    {
        return reference.isAbstract();
    }

    /* (non-Javadoc)
     * @see com.ti.ccs.project.model.IOutputType#isTemplateDriven()
     */
    @Override
    public boolean isTemplateDriven() 
    {
        return reference.isTemplateDriven();
    }

    /* (non-Javadoc)
     * @see com.ti.ccs.project.model.IOutputType#isSubTypeOf(com.ti.ccs.project.model.OutputType)
     */
    @Override
    public boolean isSubTypeOf( OutputType other ) 
    {
        // Matches the types in this chain only and does not consult the other super types recorded
        // on the OutputType.
        if ( reference == other ) return true;
        if ( parent != null ) return parent.isSubTypeOf( other );
        
        return false;
    }

    /* (non-Javadoc)
     * @see com.ti.ccs.project.model.IOutputType#supportsCompileCapability()
     */
    @Override
    public boolean supportsCompileCapability() 
    {
        // Capabilities come from the referenced OutputType, which checks its full super-type graph
        // rather than this chain.
        return reference.supportsCompileCapability();
    }

    /* (non-Javadoc)
     * @see com.ti.ccs.project.model.IOutputType#supportsLinkCapability()
     */
    @Override
    public boolean supportsLinkCapability() 
    {
        return reference.supportsLinkCapability();
    }

    /* (non-Javadoc)
     * @see com.ti.ccs.project.model.IOutputType#supportsDebugCapability()
     */
    @Override
    public boolean supportsDebugCapability() 
    {
        return reference.supportsDebugCapability();
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return getId(); 
    }
    
    public static OutputTypeReference fromString( String outputType )
    {
        // Null or blank input yields null; otherwise the string is trimmed before any matching.
        if ( outputType == null || ( outputType = outputType.trim() ).length() == 0 ) return null;
        
        // These three exact strings are replaced by other chains before parsing, so the stored
        // forms resolve to different references.
        if ( outputType.equals( "rtscApplication:staticLibrary" ) )
        {
            outputType = "rtscConfiguration:staticLibrary";
        }
        else if ( outputType.equals( "bios5Application:rtscApplication:executable" ) )
        {
            outputType = "bios5Application:executable";
        }
        else if ( outputType.equals( "bios5Application:rtscApplication:staticLibrary" ) )
        {
            outputType = "bios5Application:staticLibrary";
        }
        
        // A limit of 2 splits off only the head; "a:b:c" gives "a" and "b:c", and the tail is
        // parsed recursively, so parents are built from the right end first.
        String[] parts = outputType.split( ":", 2 ); //$NON-NLS-1$
        OutputType outputTypeRef = OutputType.fromString( parts[ 0 ] );
        if ( outputTypeRef == null )
        {
            // An unknown head type throws; an unknown type anywhere in the tail throws from the
            // recursive call in the same way.
            throw new IllegalArgumentException( "Unknown output-type: " + outputType );
        }

        OutputTypeReference superRef = null;
        if ( parts.length == 2 )
        {
            superRef = OutputTypeReference.fromString( parts[ 1 ] );
        }
        
        // createReference asserts that the head is a subtype of the parent's type. It may return
        // superRef itself when the head is that type, or add intermediate levels when the head is
        // not a direct subtype.
        return outputTypeRef.createReference( superRef );
    }
}
