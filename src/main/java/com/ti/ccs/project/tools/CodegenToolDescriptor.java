package com.ti.ccs.project.tools;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.Version;

import java.util.Set;

import org.eclipse.core.runtime.IPath;

/**
 * Represents a tool found in an installed CCS.
 */
public class CodegenToolDescriptor extends AToolDescriptor {

	/**
	 * Returns a descriptor for the tool based on the specified information.
	 */
	public static synchronized CodegenToolDescriptor createInstance(Version toolVersion, IPath location,
	    CodegenToolDefinition definition) {
		CodegenToolDescriptor result = null;
		CCStudioCoreTypes.ToolChain toolChain = toolVersion.toolChain;
		ACodegenToolFactory factory = ProjectCorePlugin.getDefault().getCodegenToolFactory(toolChain);
		// Same rule as for definitions: the TI toolchain, a missing factory, or a null factory
		// result all give this base class.
		if (toolChain != CCStudioCoreTypes.ToolChain.TI && factory != null) {
			result = factory.createToolDescriptor(toolVersion, location, definition);
		}
		if (result == null) {
			result = new CodegenToolDescriptor(toolVersion, location, definition);
		}
		return result;
	}

	/**
	 * Construct a new CodegenToolDescriptor object that represents the specified tool based
	 * on specified (previously instantiated) definition object and a specified version.
	 *
	 * @param version the full version, including the capabilities (sub-version)
	 * @param location the tool's installation location, if known.
	 * @param toolDefinition the tool definition on which this object is based.
	 */
	protected CodegenToolDescriptor(Version version, IPath location, CodegenToolDefinition toolDefinition) {
		super(version, location, toolDefinition);
	}

	@Override
	public CodegenToolDefinition getDefinition() {
		return (CodegenToolDefinition) super.getDefinition();
	}

	/**
	 * Tests if the environment provides an ISA-specific hex utility for converting
	 * object files to run-time images.
	 */
	public boolean supportsHexUtility() {
		return true;
	}

	/**
	 * Obtains the directory containing header files needed by compilation. Returns the path
	 * of a subdirectory named include at the root of an installation.
	 */
	public IPath getIncludeDirectory() {
	    // Requires a non-null location; the directory is not checked for existence.
	    return getLocation().append("include");
	}

	/**
	 * Obtains the directory containing library files needed by linking. Returns the path of
	 * a subdirectory named lib at the root of an installation.
	 */
	public IPath getLibDirectory() {
		return getLocation().append("lib");
	}

	/**
	 * Obtains the directory containing source code for runtime library files needed by
	 * linking. Returns either the path of a subdirectory named {@code lib/src} at the root
	 * of an installation, or <code>null</code> if the subdirectory doesn't exist or is not
	 * a directory.
	 */
	public IPath getLibSourceDirectory() {
		// Unlike the include and lib paths, this one is checked on disk and may be null.
		IPath result = getLocation().append("lib/src");
		if (result.toFile().isDirectory()) {
			return result;
		}
		return null;
	}

	/**
	 * Returns a string that can be included in a project's build steps to refer to a
	 * library. Subclasses may rewrite the name into a tool-specific form; this
	 * implementation returns the specified value without modification.
	 * 
	 * @param libName specifies the library's name and location.
	 * 
	 * @return the recommended string.
	 */
	public String composeLibraryReference(String libName) {
		return libName;
	}

	/**
	 * Tests if the specified compiler flag needs to be sent to a linker during the linking
	 * process.
	 * <p>
	 * This implementation always returns <code>true</code>.
	 * 
	 * @param compilerFlag a flag-option pair.
	 * @return an indication if a compiler flag can be needed during linking.
	 */
	public boolean isLinkTimeCriticalCompilerFlag(String compilerFlag) {
		// The base filter does not consult this method, so overriding only this leaves
		// filterLinkTimeCriticalCompilerFlags unchanged.
		return true;
	}

	/**
	 * Filters out flags that are not required during the linking process, per
	 * {@code isLinkTimeCriticalCompilerFlag()}. This implementation returns the
	 * specified set unchanged.
	 * 
	 * @param compilerFlags the set of (all) compiler flags used to compile a set of source
	 *            files.
	 * @return the flags needed during linking.
	 */
	public Set<String> filterLinkTimeCriticalCompilerFlags(Set<String> compilerFlags) {
		// Returns the same set instance, not a copy; changes to the result also change the input.
		return compilerFlags;
	}
}
