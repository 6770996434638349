package com.ti.ccs.project.build.temp;

import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.options.ToolArgumentParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.cdt.core.CommandLauncher;
import org.eclipse.cdt.core.IMarkerGenerator;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.managedbuilder.core.AbstractBuildRunner;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.makegen.IManagedBuilderMakefileGenerator2;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;

/**
 * Runs the build of a configuration with the builder's command (make) in the build folder:
 * generates the makefiles of a managed build first, passes the output through the error
 * parsers to the console, then refreshes the project. Subclasses hook in before make runs
 * (midBuildHook) and after the refresh (postBuildHook).
 */
public class ExternalBuildRunner extends AbstractBuildRunner {

	@Override
	public boolean invokeBuild(int kind, IProject project, IConfiguration configuration, IBuilder builder, IConsole console,
			IMarkerGenerator markerGenerator, IncrementalProjectBuilder projectBuilder, IProgressMonitor monitor) throws CoreException {
		return invokeExternalBuild(kind, project, configuration, builder, console, markerGenerator, projectBuilder, monitor);
	}

	protected boolean invokeExternalBuild(int kind, IProject project, IConfiguration configuration, IBuilder builder, IConsole console,
			IMarkerGenerator markerGenerator, IncrementalProjectBuilder projectBuilder, IProgressMonitor monitor) throws CoreException {
		IPath buildDirectory = ProjectCoreUtils.getBuildDirectory(configuration);

		// Generate the makefiles; a clean needs them only if they are missing
		IManagedBuilderMakefileGenerator2 generator = null;
		if (builder.isManagedBuildOn()) {
			generator = (IManagedBuilderMakefileGenerator2) builder.getBuildFileGenerator();
			generator.initialize(kind, configuration, builder, monitor);
			if (kind != IncrementalProjectBuilder.CLEAN_BUILD || !buildDirectory.append("makefile").toFile().isFile()) { //$NON-NLS-1$
				MultiStatus status = (kind == IncrementalProjectBuilder.FULL_BUILD) ? generator.regenerateMakefiles() : generator.generateMakefiles(null);
				if (status.getSeverity() == IStatus.ERROR) {
					write(console.getErrorStream(), status.getMessage());
					return false;
				}
			}
		}
		// an unmanaged build's make runs where the builder's build path says (its own makefile); a managed one's where the makefiles are
		String buildPath = generator == null ? resolve(builder.getBuildPath(), configuration) : ""; //$NON-NLS-1$
		if (!buildPath.isEmpty())
			buildDirectory = new Path(buildPath).isAbsolute() ? new Path(buildPath) : project.getLocation().append(buildPath);
		buildDirectory.toFile().mkdirs();
		midBuildHook(project, configuration, kind, console);

		// Run make
		String targets = (kind == IncrementalProjectBuilder.CLEAN_BUILD) ? builder.getCleanBuildTarget() : builder.getIncrementalBuildTarget();
		String arguments = (resolve(builder.getBuildArguments(), configuration) + ' ' + (targets == null ? "" : targets)).trim(); //$NON-NLS-1$
		CommandLauncher launcher = builder.getCommandLauncher();
		launcher.setProject(project);
		launcher.showCommand(true);
		XErrorParserManager errorParserManager = new XErrorParserManager(project, buildDirectory.toFile().toURI(), markerGenerator, builder.getErrorParsers());
		ParsingStream out = new ParsingStream(console.getOutputStream(), errorParserManager);
		ParsingStream err = new ParsingStream(console.getErrorStream(), errorParserManager);
		boolean successful = false;
		Process process = launcher.execute(new Path(resolve(builder.getCommand(), configuration)), ToolArgumentParser.tokenizeCommandForJavaExec(arguments),
				ProjectCoreUtils.getEnvironmentAsArray(configuration), buildDirectory, monitor);
		if (process == null) {
			write(err, launcher.getErrorMessage());
		} else {
			int state = launcher.waitAndRead(out, err, monitor);
			successful = state == 0 && process.exitValue() == 0;
		}
		out.close();
		err.close();

		if (generator != null) {
			generator.generateDependencies();
		}
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		postBuildHook(project, configuration, kind, console);
		return successful;
	}

	/** Called after the makefiles are generated, before make runs. */
	protected void midBuildHook(IProject project, IConfiguration configuration, int kind, IConsole console) throws CoreException {
	}

	/** Called after the build and the refresh of the project. */
	protected void postBuildHook(IProject project, IConfiguration configuration, int kind, IConsole console) throws CoreException {
	}

	private static String resolve(String value, IConfiguration configuration) {
		String resolved = ProjectCoreUtils.expandMacros(value, configuration);
		return resolved != null ? resolved : (value != null ? value : ""); //$NON-NLS-1$
	}

	private static void write(OutputStream stream, String message) {
		try {
			stream.write((message + System.lineSeparator()).getBytes());
			stream.flush();
		} catch (IOException x) {
			// the console is gone
		}
	}

	/** Passes what it is given to the console, and each line to the error parsers. */
	private static class ParsingStream extends OutputStream {
		private final OutputStream console;
		private final XErrorParserManager errorParserManager;
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();

		ParsingStream(OutputStream console, XErrorParserManager errorParserManager) {
			this.console = console;
			this.errorParserManager = errorParserManager;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			console.write(b, off, len);
			for (int i = off; i < off + len; ++i) {
				if (b[i] == '\n') {
					parseLine();
				} else if (b[i] != '\r') {
					line.write(b[i]);
				}
			}
		}

		@Override
		public void flush() throws IOException {
			console.flush();
		}

		@Override
		public void close() {
			if (line.size() > 0) {
				parseLine();
			}
			try {
				console.flush();
			} catch (IOException x) {
				// the console is gone
			}
		}

		private void parseLine() {
			synchronized (errorParserManager) {
				errorParserManager.processLine(line.toString());
			}
			line.reset();
		}
	}
}
