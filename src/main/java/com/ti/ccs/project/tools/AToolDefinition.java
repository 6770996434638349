package com.ti.ccs.project.tools;

import com.ti.ccs.project.Version;

import org.eclipse.core.runtime.Assert;

/**
 * An abstract base class that can be sub-classed to represent the
 * version, type, and capabilities of various tools in use.
 */
public abstract class AToolDefinition extends AVersionedObject {

	protected AToolType type;

	protected AToolDefinition(Version version, AToolType type) {
		super(version);
		this.type = type;
	}

	public AToolType getType() {
		return type;
	}

	/**
	 * Verifies that the descriptor is compatible with the capability version.
	 * <p>
	 * The descriptor version must be compatible with the capability version and,
	 * unless it is equivalent to it, must not be older than it.
	 *
	 * @param descriptor the descriptor whose definition must be this definition.
	 * @param capabilityVersion the version to compare against.
	 * @return <code>true</code> if (1) the descriptor's version is compatible
	 *         with the capability version and (2) the descriptor's version is not older
	 *         than the capability version (or an equivalent).
	 */
	public boolean validateAsCompatible(AToolDescriptor descriptor, Version capabilityVersion) {
		// The descriptor must be built on this exact definition instance; Eclipse Assert throws
		// otherwise.
		Assert.isTrue(descriptor.getDefinition() == this);
		if (!descriptor.getVersion().isCompatibleWith(capabilityVersion)) {
			return false;
		}
		// A compatible but non-equivalent version passes only if it is not older. An equivalent
		// version passes even when older.
		if (!descriptor.getVersion().isEquivalentTo(capabilityVersion)) {
			// if descriptor is newer than capability
			if (!descriptor.getVersion().isOlderThan(capabilityVersion)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Verifies that the descriptor is an equivalent or newer version.
	 * Any version is valid using this method, except an older one.
	 *
	 * @param descriptor the descriptor whose definition must be this definition.
	 * @param capabilityVersion the version the descriptor cannot be older than.
	 * @return <code>true</code> if the descriptor is not older than the capability version.
	 */
	public boolean validateAsLastResort(AToolDescriptor descriptor, Version capabilityVersion) {
		Assert.isTrue(descriptor.getDefinition() == this);
		if (!descriptor.getVersion().isOlderThan(capabilityVersion)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hash matches equals: version and type.
		return super.hashCode() ^ type.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// The version check, including null handling, comes first; the type comparison is added on
		// top.
		if (!super.equals(obj)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof AToolDefinition)) {
			return false;
		}
		AToolDefinition other = (AToolDefinition) obj;
		return type.equals(other.type);
	}
}
