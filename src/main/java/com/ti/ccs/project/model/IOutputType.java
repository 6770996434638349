package com.ti.ccs.project.model;

/**
 * Class for defining output types identifiers.
 */
public interface IOutputType 
{
    /** Unique identifier for system library output type. */
    public static final String ID__SYSTEM = "system"; //$NON-NLS-1$
    
    /** Unique identifier for executable output type. */
    public static final String ID__EXECUTABLE = "executable"; //$NON-NLS-1$
    
    /** Unique identifier for static library output type. */
    public static final String ID__STATIC_LIBRARY = "staticLibrary"; //$NON-NLS-1$
    
    /** Unique identifier for default output type. */
    public static final String ID__DEFAULT = "default"; //$NON-NLS-1$
    
    /**
     * Returns the unique identifier of this output type.
     * 
     * @return unique string identifier.
     */
    public String getId();

    /**
     * Returns the display name of this output type.
     * 
     * @return display name.
     */
    public String getName();
    
    /**
     * <p>
     * Returns an indication of whether this is an abstract output type.
     * </p><p>
     * Abstract output types cannot be directly instantiated.
     * Instead, a concrete sub-type must be used instead.
     * </p>
     * 
     * @return true if this output type is abstract, false otherwise.
     */
    public boolean isAbstract();
    
    /**
     * <p>
     * Returns an indication of whether this output type will require a template-based resource manager,
     * instead of the default implementation.
     * </p>
     * 
     * @return true if this output-type requires a template-based resource manager, false otherwise.
     */
    public boolean isTemplateDriven();
    
    /**
     * <p>
     * Returns an indication of whether this output type is a sub-type of <code>target</code>.
     * </p><p>
     * Note that this type is also considered a sub-type of itself.
     * </p><p>
     * Also note that all types are automatically a sub-type of the default type.
     * </p>
     */
    public boolean isSubTypeOf( OutputType target );

    /**
     * <p>
     * Returns an indication of whether the output type identifier
     * 'supports' compile capability. 
     * </p><p>
     * This usually indicates that the output type presents a compiler or assembler 
     * build tool and a set of related options that can be used to configure these tools.
     * </p>
     * 
     * @return true if the output type supports compile capability.
     */
    public boolean supportsCompileCapability();

    /**
     * <p>
     * Returns an indication of whether the output type identifier
     * 'supports' link capability. 
     * </p><p>
     * This usually indicates that the output type presents a linker build tool and 
     * a set of related options that can be used to configure the linker.
     * </p>
     * 
     * @return true if the output type supports linker capability.
     */
    public boolean supportsLinkCapability();
    
    /**
     * <p>
     *  Returns an indication of whether the output type identifier 
     *  'supports' debug capability. 
     * </p><p>
     *  This usually indicates that the output type supports debugging via
     *  CCS.
     * </p>
     * 
     * @return true if the output type supports debug capability.
     */
    public boolean supportsDebugCapability();
    
}
