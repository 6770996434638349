package com.ti.ccs.project.build;

import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.build.temp.GnuMakefileGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.internal.macros.MbsMacroSupplier;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyCommands;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyGenerator2;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyInfo;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * Base of the compilers' dependency generators. The compiler writes the dependencies of a
 * source into a raw file (&lt;dir&gt;/&lt;base&gt;.d_raw, relative to the build directory) while it
 * compiles; after the build each raw file is rewritten by the subclass into the
 * &lt;dir&gt;/&lt;base&gt;.d file that the makefile includes.
 */
@SuppressWarnings("restriction")
public abstract class ADependencyGenerator implements IManagedDependencyGenerator2 {

	private static final String RAW_EXTENSION = "d_raw"; //$NON-NLS-1$
	private static final String EXTENSION = "d"; //$NON-NLS-1$

	/** Returns the compiler options that write the raw dependency file, or null for none. */
	protected abstract String[] doGetDependencyCommandOptions(IPath dependencyFilePath, IPath sourceFilePath, IBuildObject buildContext, ITool tool, IConfiguration configuration, boolean needExplicitRuleForFile);

	/** Returns the contents of the .d file made from the raw file, or null to leave it alone. */
	protected abstract String doPostProcessDependencyFile(BufferedReader in, IPath buildDirectory);

	@Override
	public int getCalculatorType() {
		return TYPE_BUILD_COMMANDS;
	}

	@Override
	public IManagedDependencyInfo getDependencySourceInfo(IPath source, IResource resource, IBuildObject buildContext, ITool tool, IPath topBuildDirectory) {
		return new DependencyCommands(source, resource, buildContext, tool, topBuildDirectory);
	}

	@Override
	public IManagedDependencyInfo getDependencySourceInfo(IPath source, IBuildObject buildContext, ITool tool, IPath topBuildDirectory) {
		return new DependencyCommands(source, null, buildContext, tool, topBuildDirectory);
	}

	@Override
	public String getDependencyFileExtension(IConfiguration buildContext, ITool tool) {
		return RAW_EXTENSION;
	}

	@Override
	public boolean postProcessDependencyFile(IPath dependencyFile, IConfiguration buildContext, ITool tool, IPath topBuildDirectory) {
		File rawFile = dependencyFile.toFile();
		String contents;
		try (BufferedReader in = new BufferedReader(new FileReader(rawFile))) {
			contents = doPostProcessDependencyFile(in, topBuildDirectory);
		} catch (IOException x) {
			ProjectCorePlugin.log(x);
			return false;
		}
		if (contents == null) {
			return false;
		}
		try (Writer out = new FileWriter(dependencyFile.removeFileExtension().addFileExtension(EXTENSION).toFile())) {
			out.write(contents);
		} catch (IOException x) {
			ProjectCorePlugin.log(x);
			return false;
		}
		return rawFile.delete();
	}

	private class DependencyCommands implements IManagedDependencyCommands {
		private final IPath source;
		private final IBuildObject buildContext;
		private final ITool tool;
		private final IPath topBuildDirectory;
		private final IPath dependencyFile; // relative to the build directory
		private final boolean needExplicitRuleForFile;

		DependencyCommands(IPath source, IResource resource, IBuildObject buildContext, ITool tool, IPath topBuildDirectory) {
			this.source = source;
			this.buildContext = buildContext;
			this.tool = tool;
			this.topBuildDirectory = topBuildDirectory;

			// The path of the source in the build directory: generated sources are already in it
			IPath path = source;
			if (topBuildDirectory.isPrefixOf(path)) {
				path = path.removeFirstSegments(topBuildDirectory.segmentCount());
			} else if (path.isAbsolute()) {
				path = path.removeFirstSegments(path.segmentCount() - 1).setDevice(null).makeRelative();
			}
			this.dependencyFile = path.removeFileExtension().addFileExtension(EXTENSION);

			// As the makefile generator: a pattern rule cannot serve a path with special
			// characters, nor a tool that refers to the file macros
			String location = (resource != null && resource.isLinked(IResource.CHECK_ANCESTORS)) ? resource.getLocation().toString() : source.toString();
			this.needExplicitRuleForFile = GnuMakefileGenerator.containsSpecialCharacters(location) || refersToFileMacros(tool);
		}

		@Override
		public IPath[] getDependencyFiles() {
			return new IPath[] { dependencyFile };
		}

		@Override
		public String[] getDependencyCommandOptions() {
			return doGetDependencyCommandOptions(dependencyFile.removeFileExtension().addFileExtension(RAW_EXTENSION), source, buildContext, tool, ProjectCoreUtils.getConfiguration(tool), needExplicitRuleForFile);
		}

		@Override
		public boolean areCommandsGeneric() {
			return !needExplicitRuleForFile;
		}

		@Override
		public IBuildObject getBuildContext() {
			return buildContext;
		}

		@Override
		public IPath getSource() {
			return source;
		}

		@Override
		public ITool getTool() {
			return tool;
		}

		@Override
		public IPath getTopBuildDirectory() {
			return topBuildDirectory;
		}
	}

	private static boolean refersToFileMacros(ITool tool) {
		for (String macro : MbsMacroSupplier.getInstance().getMacroNames(IBuildMacroProvider.CONTEXT_FILE)) {
			String reference = "${" + macro + "}"; //$NON-NLS-1$ //$NON-NLS-2$
			if (String.valueOf(tool.getToolCommand()).contains(reference)) {
				return true;
			}
			for (IOption option : tool.getOptions()) {
				if (String.valueOf(option.getValue()).contains(reference)) {
					return true;
				}
			}
		}
		return false;
	}
}
