/*
 * Rewrites the hex tool's input list so that only the EXE_OUTPUTS reference remains, swapped for
 * its EXE_OUTPUTS__QUOTED form; every other input resource is dropped.
 */
package com.ti.ccs.project.build;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public class HexCommandLineGenerator extends ACommandLineGenerator {
	@Override
	protected String[] processInputResources(String[] flags, String[] inputResources, ITool tool, IFile inputFile,
			IPath inputFileLocation, boolean isInputFileGenerated, Map<String, Boolean> options) {
		List<String> inputResourceList = new LinkedList<String>();

		// Each match adds one entry, so with no match the result is an empty array.
		for (String inputResource : inputResources) {
			if (inputResource.equals(CCSMakefileGenerator.ref("EXE_OUTPUTS"))) {
				inputResourceList.add(CCSMakefileGenerator.ref("EXE_OUTPUTS__QUOTED"));
			}
		}

		return inputResourceList.toArray(new String[inputResourceList.size()]);
	}
}
