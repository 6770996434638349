package com.ti.ccs.project.build;

import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;

/**
 * Adds a variant that takes build flags and also reports secondary outputs, plus a query for
 * referenced names.
 */
public interface IXManagedOutputNameProvider extends IManagedOutputNameProvider {
	/**
	 * Returns the names of all outputs the tool <tt>tool</tt> processing inputs <tt>primaryInputNames</tt> will produce.
	 *
	 * @param tool The instance of the tool to run on the inputs
	 * @param primaryInputNames The primary input names
	 * @param buildFlags Build flags
	 * @return The primary output names, and secondary outputs of a tool
	 */
	IPath[] getAllOutputNames(ITool tool, IPath[] primaryInputNames, int buildFlags);
	
	IPath[] getReferencedNames(ITool tool, IPath[] primaryInputNames);
}
