package com.ti.ccs.project.tools;

import com.ti.ccs.project.Version;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An abstract base class that can be subclassed to represent the
 * type (name, categories, etc.) of various tools.
 * <p>
 * Tool types are ordered by name, then by ID.
 */
public abstract class AToolType implements Comparable<AToolType> {

	/**
	 * Serializable value holder. Changing its fields without changing serialVersionUID breaks
	 * compatibility with instances serialized under the old layout.
	 */
	public static final class ToolProperties implements Serializable {
		private static final long serialVersionUID = 2;
		/** A ToolProperties instance that indicates an invalid file. */
		public static final ToolProperties INVALID = new ToolProperties(null, AToolType.class);
		public final String version;
		public final String toolTypeClassName;
		/**
		 * Keeps properties in insertion order; setting an existing name replaces its value.
		 */
		private final Map<String, String> properties = new LinkedHashMap<String, String>();
		public ToolProperties(String version, Class<? extends AToolType> toolTypeClass) {
			this.version = version;
			toolTypeClassName = toolTypeClass.getName();
		}
		/**
		 * Compares class names, so a same-named class from another class loader also matches.
		 */
		public boolean wasCreatedBy(Class<? extends AToolType> c) {
			return toolTypeClassName.equals(c.getName());
		}
		public final String get(String name) {
			return properties.get(name);
		}
		public final void set(String name, String value) {
			properties.put(name, value);
		}
	}

	/**
	 * Returns a sorted set.
	 */
	public static Set<? extends AToolType> sort(Set<? extends AToolType> toolTypes) {
		// Returns a new set in sorted order; the input set is not changed.
		List<AToolType> list = new LinkedList<AToolType>(toolTypes);
		Collections.sort(list);
		return new LinkedHashSet<AToolType>(list);
	}
	
	protected final String id, name, rootMacroName;
	
	protected AToolType(String id, String name, String rootMacroName) {
		this.id = id;
		this.name = name;
		this.rootMacroName = rootMacroName;
	}
	
	/**
	 * Returns the ID separating it from a similarly-defined
	 * <tt>AToolType</tt>.
	 * 
	 * @return the ID.
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Returns the name suitable for display in a GUI.
	 * 
	 * @return the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the default name of the environment variable (macro)
	 * that represents the root of the tool's installation
	 * directory (e.g., <code>MY_TOOL_ROOT</code>).
	 * 
	 * @return the macro name.
	 */
	public String getRootMacroName() {
		return rootMacroName;
	}
	
	@Override
	public int hashCode() {
		// Hash and equality use only the ID; name and root macro name are ignored.
		return id.hashCode();
	}
		
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof AToolType)) {
			// Objects that are not tool types decide equality through their own equals.
			return obj.equals(this);
		}
		AToolType other = (AToolType)obj;
		return id.equals(other.id);
	}

	@Override
	public int compareTo(AToolType o) {
		// Orders by display name, with ID breaking ties between equal names.
		int result = name.compareTo(o.name);
		if (result == 0) {
			result = id.compareTo(o.id);
		}
		return result;
	}
	
	@Override
	public String toString() {
		return getId();
	}
	
	/**
	 * Reads the properties of the tool of this type to which the specified file belongs.
	 * 
	 * @param file the file to be examined.
	 * @return the properties of the tool that the file belongs to.
	 */
	public abstract ToolProperties readToolProperties(File file);
	
	/**
	 * Tests if the specified tool version is declared as being officially supported by
	 * <tt>this</tt> tool type.
	 * 
	 * @param props properties obtained from the tool. These may be incomplete if the tool
	 *            is not fully supported.
	 * @return a new tool version, or <code>null</code>
	 */
	public abstract Version testForRecognizedToolVersion(ToolProperties props);
}
