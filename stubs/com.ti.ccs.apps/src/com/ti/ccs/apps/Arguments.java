/* Stand-in for the argument parsing of CCS's headless applications (com.ti.ccs.apps): each -ccs.* argument and its values. */
package com.ti.ccs.apps;

import com.ti.ccs.core.CCStudioIDE;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;

class Arguments {
	static final Integer EXIT_ERROR = 1;

	/* -ccs.<name> [value ...]: the values after an argument, up to the next argument, joined by a space */
	static Map<String, String> parse(String[] args) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		String name = null;
		for (String arg : args == null ? new String[0] : args) {
			if (arg.startsWith("-ccs.")) { //$NON-NLS-1$
				name = arg;
				values.putIfAbsent(name, null);
			} else if (name != null) {
				String value = values.get(name);
				values.put(name, value == null ? arg : value + " " + arg); //$NON-NLS-1$
			}
		}
		return values;
	}

	/* As the IDE lets a change settle before it goes on: the build notification the workspace sends after each change (auto-build
	 * is off, as CCS has it by default), then the work the IDE runs once ready (the project-state listeners' load events). */
	static void settle() throws Exception {
		IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
		description.setAutoBuilding(false);
		ResourcesPlugin.getWorkspace().setDescription(description);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		CCStudioIDE.getInstance().joinJobs();
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
	}
}
