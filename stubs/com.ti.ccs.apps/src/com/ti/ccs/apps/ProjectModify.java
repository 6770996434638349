/* Stand-in for the project-properties page of the CCS IDE (not rebuilt here), as a headless application (com.ti.ccs.apps.projectModify):
 * changes the project named by -ccs.projects with the -ccs.* arguments projectCreate takes for them, through ProjectModifier. */
package com.ti.ccs.apps;

import com.ti.ccs.project.services.ProjectModifier;
import com.ti.ccs.project.services.ProjectModifier.ProjectModifyCommand;

import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class ProjectModify implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		Map<String, String> values = Arguments.parse(args);
		ConsoleCallback callback = new ConsoleCallback();
		String name = values.get("-ccs.projects"); //$NON-NLS-1$
		ProjectModifyCommand cmd = name == null ? null : ProjectModifier.INSTANCE.createCommand(ResourcesPlugin.getWorkspace().getRoot().getProject(name));
		if (cmd == null) {
			callback.handleError("Project '" + name + "' is not a CCS project of the workspace", 0); //$NON-NLS-1$ //$NON-NLS-2$
			return Arguments.EXIT_ERROR;
		}
		ProjectCreate.setCommand(cmd, values);

		ProjectModifier.INSTANCE.modifyCCSProject(cmd, callback);
		Arguments.settle();
		ResourcesPlugin.getWorkspace().save(true, null);
		return callback.hasErrors() ? Arguments.EXIT_ERROR : IApplication.EXIT_OK;
	}

	@Override
	public void stop() {
	}
}
