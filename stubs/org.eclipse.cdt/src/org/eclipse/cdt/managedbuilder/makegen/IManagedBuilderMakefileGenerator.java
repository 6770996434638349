/* Stand-in for Eclipse CDT's IManagedBuilderMakefileGenerator (org.eclipse.cdt.managedbuilder.makegen): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.makegen;

import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;

public interface IManagedBuilderMakefileGenerator {
	String NEWLINE = System.getProperty("line.separator"); //$NON-NLS-1$

	void initialize(IProject project, IManagedBuildInfo info, IProgressMonitor monitor);

	MultiStatus generateMakefiles(IResourceDelta delta) throws CoreException;

	MultiStatus regenerateMakefiles() throws CoreException;

	void generateDependencies() throws CoreException;

	String getMakefileName();
}
