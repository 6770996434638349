/*
 * Reports a custom tool's primary output as the first entry of its OUTPUT_FILES option, unquoted
 * and then macro-expanded. When the option is null or empty, it falls back to output-file.error.
 */
package com.ti.ccs.project.build;

import com.ti.ccs.project.ProjectCoreUtils;

import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CustomToolOutputNameProvider implements IManagedOutputNameProvider {
	@Override
	public IPath[] getOutputNames(ITool tool, IPath[] primaryInputNames) {

		IOption opt_outputFiles = ProjectCoreUtils.getOptionByTag(tool, "OUTPUT_FILES");
		@SuppressWarnings("unchecked")
		List<String> outputFileList = (List<String>) opt_outputFiles.getValue();
		if (outputFileList == null || outputFileList.isEmpty()) {
			outputFileList = Collections.singletonList("output-file.error");
		}

		// primaryInputNames is never read, so every input maps to this same single output path.
		return new IPath[] { Path.fromOSString(
				ProjectCoreUtils.expandMacros(ProjectCoreUtils.unquote(outputFileList.get(0)), opt_outputFiles, tool)) };
	}
}
