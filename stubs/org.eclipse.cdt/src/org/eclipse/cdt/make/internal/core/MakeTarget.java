/* Stand-in for Eclipse CDT's MakeTarget (org.eclipse.cdt.make.internal.core): builds a project with a builder, passing the build attributes as its arguments. */
package org.eclipse.cdt.make.internal.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.make.core.IMakeTarget;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class MakeTarget implements IMakeTarget {
	private final IProject fProject;
	private final String fBuilderId;
	private final Map<String, String> fBuildAttributes = new HashMap<String, String>();

	/**
	 * The name argument is ignored in this stub, unlike CDT's MakeTarget, which keeps it as the
	 * target's name.
	 */
	public MakeTarget(IProject project, String targetBuilderID, String name) {
		fProject = project;
		fBuilderId = targetBuilderID;
	}

	@Override
	public void setBuildAttribute(String name, String value) {
		fBuildAttributes.put(name, value);
	}

	@Override
	public void build(IProgressMonitor monitor) throws CoreException {
		fProject.build(IncrementalProjectBuilder.FULL_BUILD, fBuilderId, new HashMap<String, String>(fBuildAttributes), monitor);
	}
}
