/* Stand-in for Eclipse CDT's IMakeTarget (org.eclipse.cdt.make.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.make.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IMakeTarget {
	void setBuildAttribute(String name, String value) throws CoreException;

	void build(IProgressMonitor monitor) throws CoreException;
}
