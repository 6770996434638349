/*
 * Gives the CDT managed builder dependency data for a custom tool whose inputs and outputs are
 * listed in its own options. Each getDependencySourceInfo call creates a DependencySourceInfo that
 * records the source, build context, tool and a top build directory made relative to the project.
 * The builder then asks it for dependencies, taken from the INPUT_FILES option, and for extra
 * targets, taken from OUTPUT_FILES. Both lists are macro-expanded and unquoted through
 * ProjectCoreUtils. No dependency file is produced, so the extension is null and post-processing
 * reports false.
 */
package com.ti.ccs.project.build;

import com.ti.ccs.project.ProjectCoreUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyCalculator;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyGenerator2;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyInfo;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CustomToolDependencyGenerator implements IManagedDependencyGenerator2 {
	private class DependencySourceInfo implements IManagedDependencyCalculator {
		private final IPath source;
		private final IBuildObject buildContext;
		private final ITool tool;
		private final IConfiguration configuration;
		private final IProject project;
		private final IPath topBuildDirectory;

		public DependencySourceInfo(IPath source, IResource resource, IBuildObject buildContext, ITool tool,
				IPath topBuildDirectory) {
			this.source = source;
			this.buildContext = buildContext;
			this.tool = tool;
			// The configuration is looked up from the tool, and the project is taken from its
			// owner, so the tool must belong to a configuration.
			this.configuration = ProjectCoreUtils.getConfiguration(tool);
			this.project = this.configuration.getOwner().getProject();

			// Absolute build directories inside the project become project-relative, e.g. project
			// at /ws/proj with /ws/proj/Debug drops two segments to give Debug. Paths outside the
			// project are kept as given.
			if (topBuildDirectory.isAbsolute() && this.project.getLocation().isPrefixOf(topBuildDirectory)) {
				topBuildDirectory = topBuildDirectory.removeFirstSegments(this.project.getLocation().segmentCount());
				topBuildDirectory = topBuildDirectory.setDevice(null).makeRelative();
			}

			this.topBuildDirectory = topBuildDirectory;
		}

		@Override
		public IPath[] getDependencies() {
			IOption opt_inputFiles = ProjectCoreUtils.getOptionByTag(this.tool, "INPUT_FILES");
			@SuppressWarnings("unchecked")
			List<String> inputFileList = (List<String>) opt_inputFiles.getValue();

			// A null or empty option falls back to the single name input-file.error, so a
			// dependency path is still returned.
			if (inputFileList == null || inputFileList.isEmpty()) {
				inputFileList = Collections.singletonList("input-file.error");
			}

			// Macros are expanded on the whole list before any path is built, so relative-path
			// checks see the expanded text.
			inputFileList = ProjectCoreUtils.expandMacros(inputFileList, opt_inputFiles, this.tool);

			List<IPath> inputFilePathList = new LinkedList<IPath>();

			for (String inputFile : inputFileList) {
				IPath inputFilePath = Path.fromOSString(ProjectCoreUtils.unquote(inputFile));

				// Relative inputs are placed under the configuration's name, e.g. a.txt in
				// configuration Debug becomes Debug/a.txt; absolute inputs stay unchanged.
				if (!inputFilePath.isAbsolute()) {
					inputFilePath = Path.fromOSString(this.configuration.getName()).append(inputFilePath);
				}

				inputFilePathList.add(inputFilePath);
			}

			return inputFilePathList.toArray(new IPath[inputFilePathList.size()]);
		}

		@Override
		public IPath[] getAdditionalTargets() {
			IOption opt_outputFiles = ProjectCoreUtils.getOptionByTag(this.tool,
					"OUTPUT_FILES");
			@SuppressWarnings("unchecked")
			List<String> outputFileList = (List<String>) opt_outputFiles.getValue();

			// With no outputs configured there are no additional targets, and null is returned
			// instead of an empty array.
			if (outputFileList == null || outputFileList.isEmpty()) {
				return null;
			}

			// Remove primary output
			outputFileList = new LinkedList<String>(outputFileList);
			// The copy keeps the option's own list intact. Entry 0 is the name
			// CustomToolOutputNameProvider reports as the primary output, so only later entries
			// count as extra targets.
			outputFileList.remove(0);

			// A single configured output leaves nothing extra, so this also returns null.
			if (outputFileList.isEmpty()) {
				return null;
			}

			outputFileList = ProjectCoreUtils.expandMacros(outputFileList, opt_outputFiles, this.tool);

			List<IPath> outputFilePathList = new LinkedList<IPath>();

			// Unlike inputs, output paths are not prefixed with the configuration name.
			for (String outputFile : outputFileList) {
				outputFilePathList.add(Path.fromOSString(ProjectCoreUtils.unquote(outputFile)));
			}

			return outputFilePathList.toArray(new IPath[outputFilePathList.size()]);
		}

		@Override
		public IBuildObject getBuildContext() {
			return this.buildContext;
		}

		@Override
		public IPath getSource() {
			return this.source;
		}

		@Override
		public ITool getTool() {
			return this.tool;
		}

		@Override
		public IPath getTopBuildDirectory() {
			return this.topBuildDirectory;
		}
	}

	@Override
	public int getCalculatorType() {
		return 7;
	}

	@Override
	public IManagedDependencyInfo getDependencySourceInfo(IPath source, IResource resource, IBuildObject buildContext,
			ITool tool, IPath topBuildDirectory) {
		// Both overloads build the same object, and this one passes its resource along.
		return new DependencySourceInfo(source, resource, buildContext, tool, topBuildDirectory);
	}

	@Override
	public IManagedDependencyInfo getDependencySourceInfo(IPath source, IBuildObject buildContext, ITool tool,
			IPath topBuildDirectory) {
		return new DependencySourceInfo(source, null, buildContext, tool, topBuildDirectory);
	}

	@Override
	public String getDependencyFileExtension(IConfiguration buildContext, ITool tool) {
		return null;
	}

	@Override
	public boolean postProcessDependencyFile(IPath dependencyFile, IConfiguration buildContext, ITool tool,
			IPath topBuildDirectory) {
		return false;
	}
}
