/* Stand-in for Eclipse CDT's ErrorParserManager (org.eclipse.cdt.core): passes output lines to the error parsers contributed on
 * org.eclipse.cdt.core.ErrorParser, which report problems through the marker generator. */
package org.eclipse.cdt.core;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.resources.ACBuilder;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class ErrorParserManager {
	private static final String POINT = "org.eclipse.cdt.core.ErrorParser"; //$NON-NLS-1$

	private final IProject fProject;
	private final URI fWorkingDirectoryURI;
	private final IMarkerGenerator fMarkerGenerator;
	private final List<IErrorParser> fErrorParsers = new ArrayList<IErrorParser>();

	public ErrorParserManager(ACBuilder builder) {
		this(builder.getProject(), builder);
	}

	public ErrorParserManager(IProject project, IMarkerGenerator markerGenerator) {
		this(project, markerGenerator, null);
	}

	public ErrorParserManager(IProject project, IMarkerGenerator markerGenerator, String[] parsersIDs) {
		this(project, null, markerGenerator, parsersIDs);
	}

	/* With no parser ids, every contributed error parser is used. */
	public ErrorParserManager(IProject project, URI workingDirectoryURI, IMarkerGenerator markerGenerator,
			String[] parsersIDs) {
		fProject = project;
		fWorkingDirectoryURI = workingDirectoryURI;
		fMarkerGenerator = markerGenerator;
		if (parsersIDs == null) {
			IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(POINT);
			for (IExtension extension : point != null ? point.getExtensions() : new IExtension[0]) {
				IErrorParser parser = create(extension);
				if (parser != null)
					fErrorParsers.add(parser);
			}
		} else {
			for (String id : parsersIDs) {
				IErrorParser parser = getErrorParserExtensionCopy(id);
				if (parser != null)
					fErrorParsers.add(parser);
			}
		}
	}

	public static IErrorParser getErrorParserExtensionCopy(String id) {
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(POINT);
		IExtension extension = point != null ? point.getExtension(id) : null;
		return extension != null ? create(extension) : null;
	}

	private static IErrorParser create(IExtension extension) {
		for (IConfigurationElement element : extension.getConfigurationElements()) {
			try {
				return (IErrorParser) element.createExecutableExtension("class"); //$NON-NLS-1$
			} catch (CoreException e) {
				ILog.of(ErrorParserManager.class).log(e.getStatus());
			}
		}
		return null;
	}

	public boolean processLine(String line) {
		for (IErrorParser parser : fErrorParsers) {
			if (parser.processLine(line, this))
				return true;
		}
		return false;
	}

	/* the workspace file at a location the build output names, absolute or relative to the working directory (else the project) */
	public IFile findFileName(String partialLoc) {
		// Only a workspace file whose location equals the resolved path is found, and the first
		// one when several resources share that location. CDT's manager also matches the partial
		// location against the ends of project file paths, so build output that names just a file
		// finds nothing here.
		IPath path = new Path(partialLoc);
		if (!path.isAbsolute())
			path = (fWorkingDirectoryURI != null ? URIUtil.toPath(fWorkingDirectoryURI) : fProject.getLocation()).append(path);
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(URIUtil.toURI(path));
		return files.length > 0 ? files[0] : null;
	}

	public void generateMarker(IResource file, int lineNumber, String desc, int severity, String varName) {
		fMarkerGenerator.addMarker(new ProblemMarkerInfo(file != null ? file : fProject, lineNumber, desc, severity, varName, null));
	}
}
