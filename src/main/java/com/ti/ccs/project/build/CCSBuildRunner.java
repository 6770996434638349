package com.ti.ccs.project.build;

import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.build.temp.ExternalBuildRunner;

import java.io.File;

import org.eclipse.cdt.core.IMarkerGenerator;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * The CCS-specific build runner.
 * Runs the pre-build and post-build hooks of all build delegates around the external build.
 */
public class CCSBuildRunner extends ExternalBuildRunner {
	public static IProject wasLastBuildCancelled;

	@Override
	protected boolean invokeExternalBuild(final int buildKind, final IProject project, final IConfiguration configuration,
			final IBuilder builder, final IConsole console, final IMarkerGenerator markerGenerator,
			final IncrementalProjectBuilder projectBuilder, final IProgressMonitor monitor)
					throws CoreException {
		// A full build of an unmanaged project is preceded by a clean
		if (buildKind == IncrementalProjectBuilder.FULL_BUILD && !configuration.isManagedBuildOn()) {
			// Runs the whole sequence once more as a clean, so delegates see their hooks for
			// CLEAN_BUILD before those for FULL_BUILD. The result is ignored and the full build
			// goes on even if the clean fails. The recursion ends there because the nested kind is
			// CLEAN_BUILD.
			invokeExternalBuild(IncrementalProjectBuilder.CLEAN_BUILD, project, configuration, builder, console,
					markerGenerator, projectBuilder, new NullProgressMonitor());
		}

		// Cleared after the nested clean, so a cancel seen during that clean is not reported. It
		// stays null whenever a hook error returns early.
		CCSBuildRunner.wasLastBuildCancelled = null;

		// For the GNU toolchain, remove the problem markers anywhere in the project before building
		if(ProjectCoreUtils.isUsingGNUToolChain(configuration)) {
			project.deleteMarkers("com.ti.ccs.project.problem", true, IResource.DEPTH_INFINITE);
		}

		// The marker is cleared on this file alone, for every toolchain.
		IFile xdcHelpFile = project.getFile(".xdchelp");
		if(xdcHelpFile.exists())
			xdcHelpFile.deleteMarkers("com.ti.ccs.project.problem", true, IResource.DEPTH_ZERO);

		for (final IBuildDelegate delegate : ProjectCorePlugin.getDefault().getBuildDelegates()) {
			final IStatus preStatus = delegate.preBuildHook(project, configuration, buildKind, console);
			echoBuildStatus(preStatus, project, console);

			// If there's an error, abort build
			if (preStatus.getSeverity() >= IStatus.ERROR) {
				return false;
			}
		}

		boolean abort = false, buildSuccessful = false;

		if (buildKind == IncrementalProjectBuilder.CLEAN_BUILD && builder.isManagedBuildOn()) {
			final File buildDirectory = ProjectCoreUtils.getBuildDirectory(configuration).toFile();
			// The isDirectory check must come first, since list() gives no array for a path that
			// is not a directory.
			if (!buildDirectory.isDirectory() || buildDirectory.list().length == 0) {
				buildSuccessful = true;

				// Nothing to clean if the build directory is missing or empty.
				// The post-build hooks of the delegates still run.
				abort = true;
			}
		}

		if (!abort) {
			//Run the build
			buildSuccessful = super.invokeExternalBuild(buildKind, project, configuration,
				builder, console, markerGenerator, projectBuilder, monitor);
		}

		for (final IBuildDelegate delegate : ProjectCorePlugin.getDefault().getBuildDelegates()) {
			final IStatus preStatus = delegate.postBuildHook(project, configuration, buildKind, console);
			echoBuildStatus(preStatus, project, console);

			// If there's an error, report the build as failed
			if (preStatus.getSeverity() >= IStatus.ERROR) {
				return false;
			}
		}

		// Read only after the post-build hooks, so a cancel during those hooks also counts.
		CCSBuildRunner.wasLastBuildCancelled = monitor.isCanceled() ? project : null;

		return buildSuccessful;
	}

	@Override
	protected void midBuildHook(IProject project, IConfiguration configuration, int buildKind, IConsole console)
			throws CoreException {
		for (IBuildDelegate delegate : ProjectCorePlugin.getDefault().getBuildDelegates()) {
			final IStatus status = delegate.midBuildHook(project, configuration, buildKind, console);
			echoBuildStatus(status, project, console);
		}
	}

	@Override
	protected void postBuildHook(final IProject project, final IConfiguration configuration, final int buildKind,
			final IConsole console) throws CoreException {
		// Ensure that the build folder is marked as derived
		final IFolder buildFolder = ProjectCoreUtils.getBuildFolder(configuration);
		// Only changes the flag when the folder exists and is not derived yet.
		if (buildFolder.exists() && !buildFolder.isDerived()) {
			buildFolder.setDerived(true, null);
		}
	}

	/*
	 * Writes the status of the build as a project marker and to the console
	 */
	private void echoBuildStatus(final IStatus status, final IProject project, IConsole console) {
		// Aggregate and echo statuses
		if (status.isMultiStatus()) {
			// Only leaf statuses are reported; the message of the MultiStatus itself is never
			// shown.
			for (final IStatus childStatus : ((MultiStatus) status).getChildren()) {
				echoBuildStatus(childStatus, project, console);
			}
			return;
		}

		if (status.isOK()) {
			return;
		}

		int severity = IMarker.SEVERITY_INFO;
		String errorPrefix = "Note";
		String description = "";

		switch (status.getSeverity()) {
		// CANCEL is shown as a note, and only ERROR adds the aborted-build text to the console
		// line.
		case IStatus.CANCEL:
		case IStatus.INFO:
			severity = IMarker.SEVERITY_INFO;
			errorPrefix = "Note";
			break;

		case IStatus.WARNING:
			severity = IMarker.SEVERITY_WARNING;
			errorPrefix = "Warning";
			break;

		case IStatus.ERROR:
			severity = IMarker.SEVERITY_ERROR;
			errorPrefix = "Error";
			description = ProjectCoreMessages.buildRunner_verdict_buildAborted;
		}

		// Any failure while creating the marker or writing to the console is swallowed, so
		// reporting never stops the build.
		try {
			IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker");
			marker.setAttribute(IMarker.SEVERITY, severity);
			marker.setAttribute(IMarker.LOCATION, ProjectCoreMessages.makefileGenerator_location_project);
			marker.setAttribute(IMarker.MESSAGE, status.getMessage());
			final String statusDescription = NLS.bind(ProjectCoreMessages.buildRunner_msg_buildStatus,
					new Object[] { project.getName(), errorPrefix, status.getMessage(), description});

			console.getErrorStream().write(statusDescription.getBytes());
		} catch (final Exception ex) {
			// Ignore failures to report the status
		}
	}

	/**
	 * Returns whether markers are cleaned up before the build step occurs.
	 */
	public static boolean areMarkersCleanedBeforeBuild(IConfiguration configuration) {
		// Must stay in step with the GNU-only marker deletion done before each build.
		return ProjectCoreUtils.isUsingGNUToolChain(configuration);
	}
}
