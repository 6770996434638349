package com.ti.ccs.project.tools;

import com.ti.ccs.project.Version;

import org.eclipse.core.runtime.IPath;

/**
 * An abstract base class that can be subclassed to represent a tool found in an installed CCS.
 * Objects of this kind can be used to determine which tools are available and if one is the
 * same tool (but perhaps with a different version) as another tool.
 *
 * @see AToolDefinition
 */
public abstract class AToolDescriptor extends AVersionedObject {

	protected final IPath location;
	protected final AToolDefinition definition;

	/**
	 * Construct a new AToolDescriptor object that represents the specified tool based on
	 * specified (previously instantiated) definition object and a specified version.
	 *
	 * @param version the full version, including the capabilities (sub-version)
	 * @param location the tool's installation location, if known.
	 * @param definition the tool definition on which this object is based.
	 */
	protected AToolDescriptor(Version version, IPath location, AToolDefinition definition) {
		super(version);
		this.location = location;
		this.definition = definition;
	}

	public AToolDefinition getDefinition() {
		return definition;
	}

	public IPath getLocation() {
		return location;
	}

	/**
	 * Returns <code>true</code> if the discovered version is supported by Eclipse.
	 * <p>
	 * A version is supported if the discovered version is compatible with the capability version.
	 * </p>
	 *
	 * @return <code>true</code> if the discovered tool is supported by Eclipse.
	 */
	public final boolean isSupported() {
		// Compares against the definition's version, not a capability version passed in.
		return getVersion().isCompatibleWith(getDefinition().getVersion());
	}

	/**
	 * Returns <code>true</code> if the discovered tool meets the capability version.
	 * <p>
	 * Not meeting the capability version may cause errors during build.
	 * </p>
	 *
	 * @return <code>true</code> if the discovered tool is fully supported by Eclipse.
	 */
	public boolean isFullySupported() {
		// Both checks are required: an equivalent but older version is not fully supported.
		if (getVersion().isEquivalentTo(getDefinition().getVersion())) {
			if (!getVersion().isOlderThan(getDefinition().getVersion())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns <code>null</code> if the discovered version of the tool is supported,
	 * else an error message describing why it is not supported.
	 *
	 * @return <code>null</code> if the discovered tool is supported by Eclipse,
	 *         otherwise an error message explaining why it is not supported.
	 */
	public String getError() {
		return null;
	}

	/**
	 * Returns <code>null</code> if the discovered version of the tool meets the
	 * capability specification, else a warning message is provided.
	 *
	 * @return <code>null</code> if the discovered tool is fully supported by Eclipse,
	 *         otherwise a warning message explaining why it is not fully supported.
	 */
	public String getWarning() {
		return null;
	}

	/**
	 * The location is not included in the equality comparison.
	 */
	@Override
	public boolean equals(Object obj) {
		// Descriptors of equal version and equal definition are equal even when installed at
		// different locations.
		if (!super.equals(obj)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof AToolDescriptor)) {
			// A versioned object that is not a descriptor, but has an equal version, decides the
			// result through its own equals.
			return obj.equals(this);
		}
		AToolDescriptor other = (AToolDescriptor) obj;
		return getDefinition().equals(other.getDefinition());
	}

	/**
	 * The location is not included in the equality comparison.
	 */
	@Override
	public int hashCode() {
		// Kept consistent with equals: version and definition only.
		return super.hashCode() ^ getDefinition().hashCode();
	}

	@Override
	public String toString() {
		// Formatted as "<type id>:<version>", since a type's toString is its ID.
		return getDefinition().getType().toString() + ":" + getVersion().toString(); //$NON-NLS-1$
	}
}
