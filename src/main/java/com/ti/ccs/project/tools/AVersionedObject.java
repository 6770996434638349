package com.ti.ccs.project.tools;

import com.ti.ccs.project.Version;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * An abstract base class that can be subclassed to represent
 * versioned objects, whose only properties are their Version objects.
 * <p>
 * Versions in this class are sorted from newest to oldest.
 *
 */
public abstract class AVersionedObject implements Comparable<AVersionedObject> {

	/**
	 * Returns a sorted set.
	 */
	public static <T extends AVersionedObject> Set<T> sort(Set<? extends T> versionedObjects) {
		// Returns a new set in newest-first order; the input is not changed.
		List<T> list = new LinkedList<T>(versionedObjects);
		Collections.sort(list);
		return new LinkedHashSet<T>(list);
	}

	protected final Version version;

	protected AVersionedObject(Version version) {
		this.version = version;
	}

	public final Version getVersion() {
		return version;
	}

	@Override
	public int hashCode() {
		return version.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof AVersionedObject)) {
			// Objects that are not versioned decide equality through their own equals.
			return obj.equals(this);
		}
		AVersionedObject other = (AVersionedObject)obj;
		return version.equals(other.version);
    }

	@Override
	public int compareTo(AVersionedObject other) {
		// Notice that this compareTo() method sorts New-to-Old
		return other.version.compareTo(version);
	}
}
