/* Stand-in for Eclipse CDT's ACBuilder (org.eclipse.cdt.core.resources): a project builder that turns problems into CDT problem markers. */
package org.eclipse.cdt.core.resources;

import org.eclipse.cdt.core.IMarkerGenerator;
import org.eclipse.cdt.core.ProblemMarkerInfo;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;

public abstract class ACBuilder extends IncrementalProjectBuilder implements IMarkerGenerator {
	protected static final String PROBLEM_MARKER = "org.eclipse.cdt.core.problem"; //$NON-NLS-1$

	@Override
	public void addMarker(IResource file, int lineNumber, String errorDesc, int severity, String errorVar) {
		addMarker(new ProblemMarkerInfo(file, lineNumber, errorDesc, severity, errorVar, null));
	}

	@Override
	public void addMarker(ProblemMarkerInfo problemMarkerInfo) {
		IResource resource = problemMarkerInfo.file != null ? problemMarkerInfo.file : getProject();
		try {
			// Each call creates a new marker here, even when the resource already has one with the
			// same line, severity and message; CDT's ACBuilder skips such duplicates.
			IMarker marker = resource.createMarker(PROBLEM_MARKER);
			marker.setAttribute(IMarker.MESSAGE, problemMarkerInfo.description);
			marker.setAttribute(IMarker.SEVERITY, mapSeverity(problemMarkerInfo.severity));
			if (problemMarkerInfo.lineNumber > 0)
				marker.setAttribute(IMarker.LINE_NUMBER, problemMarkerInfo.lineNumber);
			if (problemMarkerInfo.variableName != null)
				marker.setAttribute("org.eclipse.cdt.core.problem.variable", problemMarkerInfo.variableName); //$NON-NLS-1$
			if (problemMarkerInfo.externalPath != null)
				marker.setAttribute("org.eclipse.cdt.core.problem.externalLocation", problemMarkerInfo.externalPath.toOSString()); //$NON-NLS-1$
		} catch (CoreException e) {
			ILog.of(getClass()).log(e.getStatus());
		}
	}

	private static int mapSeverity(int severity) {
		switch (severity) {
		case SEVERITY_INFO:
			return IMarker.SEVERITY_INFO;
		case SEVERITY_WARNING:
			return IMarker.SEVERITY_WARNING;
		default:
			return IMarker.SEVERITY_ERROR;
		}
	}
}
