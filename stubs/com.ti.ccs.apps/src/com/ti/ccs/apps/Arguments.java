/* Stand-in for the argument parsing of CCS's headless applications (com.ti.ccs.apps): each -ccs.* argument and its values. */
package com.ti.ccs.apps;

import com.ti.ccs.core.CCStudioIDE;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplicationContext;

class Arguments {
	static final Integer EXIT_ERROR = 1;

	/* an application's work on its -ccs.* arguments, reporting through its console callback */
	interface Work {
		Object run(Map<String, String> values, ConsoleCallback callback) throws Exception;
	}

	/* runs an application's work as CCS's applications do: an exception of the plug-in, or an argument value it refuses, is
	 * reported as '!ERROR: <message>' and exits 1 */
	static Object start(IApplicationContext context, Work work) {
		ConsoleCallback callback = new ConsoleCallback();
		try {
			return work.run(parse((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS)), callback);
		} catch (Exception e) {
			callback.handleError(e.getMessage(), 0);
			return EXIT_ERROR;
		}
	}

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
