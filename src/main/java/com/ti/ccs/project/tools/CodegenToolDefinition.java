/*
 * Keeps a static registry of codegen tool definitions, each mapped to itself and grouped by tool
 * type. Constructing a definition through the protected constructor registers it. createInstance
 * first looks up an equal registered definition; failing that, it asks the toolchain's factory
 * (non-TI chains only) and falls back to this base class. Every lookup calls
 * CodegenToolModelLoader.initialize first.
 */
package com.ti.ccs.project.tools;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.ISAFamily;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents the version and type of the codegen tool in use.
 */
public class CodegenToolDefinition extends AToolDefinition {

	/**
	 * Maps each definition to itself, so an equal probe built from version and type retrieves the
	 * registered object.
	 */
	private static Map<CodegenToolDefinition, CodegenToolDefinition> instances
	    = new LinkedHashMap<CodegenToolDefinition, CodegenToolDefinition>();
	private static Map<CodegenToolType, Set<CodegenToolDefinition>> typesToInstances
	    = new HashMap<CodegenToolType, Set<CodegenToolDefinition>>();

	/**
	 * The tool version this definition was created from.
	 */
	private Version sourceToolVersion;

	/**
	 * @return the codegen tool definitions that are known
	 */
	public static Set<CodegenToolDefinition> getInstances() {
		CodegenToolModelLoader.initialize();
		return Collections.unmodifiableSet(instances.keySet());
	}

	public static Set<CodegenToolDefinition> getInstances(CodegenToolType toolType) {
		CodegenToolModelLoader.initialize();
		Set<CodegenToolDefinition> result = typesToInstances.get(toolType);
		if (result == null) {
			return Collections.emptySet();
		}
		return Collections.unmodifiableSet(result);
	}

	static CodegenToolDefinition findInstance(ISAFamily isaFamily, Version version) {
		CodegenToolModelLoader.initialize();
		CodegenToolType type = CodegenToolType.getInstance(isaFamily, version.toolChain);
		// The probe is built with isRealInstance false so that looking something up never
		// registers it.
		return instances.get(new CodegenToolDefinition(version, type, false));
	}

	/**
	 * sourceToolVersion is only set on a newly created definition; an existing match keeps its own
	 * value.
	 */
	static synchronized CodegenToolDefinition createInstance(ISAFamily isaFamily, Version version, Version sourceToolVersion) {
		CodegenToolDefinition result = findInstance(isaFamily, version);
		if (result == null) {
			CCStudioCoreTypes.ToolChain toolChain = version.toolChain;
			CodegenToolType type = CodegenToolType.getInstance(isaFamily, toolChain);
			ACodegenToolFactory factory = ProjectCorePlugin.getDefault().getCodegenToolFactory(toolChain);
			// The TI toolchain always gets the base class, and a factory that returns null falls
			// back to it too.
			if (toolChain != CCStudioCoreTypes.ToolChain.TI && factory != null) {
				result = factory.createToolDefinition(version, type);
			}
			if (result == null) {
				result = new CodegenToolDefinition(version, type);
			}
			result.sourceToolVersion = sourceToolVersion;
		}
		return result;
	}

	/**
	 * Note that there is no requirement to use createInstance() if one can
	 * rightly construct the definition.
	 *
	 * @param version the version being used
	 * @param type the tool type being used
	 */
	protected CodegenToolDefinition(Version version, CodegenToolType type) {
		// Registers the object during construction, so factory-made subclasses are registered as
		// well.
		this(version, type, true);
	}

	private CodegenToolDefinition(Version version, CodegenToolType type, boolean isRealInstance) {
		super(version, type);
		if (isRealInstance) {
			synchronized (CodegenToolDefinition.class) {
				// For an equal definition already present, put keeps the old key but stores this
				// object as the value, while set.add leaves the type's set unchanged.
				instances.put(this, this);
				Set<CodegenToolDefinition> set = typesToInstances.get(type);
				if (set == null) {
					typesToInstances.put(type, set = new LinkedHashSet<CodegenToolDefinition>());
				}
				set.add(this);
			}
		}
	}

	@Override
	public CodegenToolType getType() {
		return (CodegenToolType) super.getType();
	}

	public Version getSourceToolVersion() {
		if (sourceToolVersion == null) {
			// Definitions built directly through the constructor never get a source version, so
			// they report Version.ZERO.
			return Version.ZERO;
		}
		return sourceToolVersion;
	}
}
