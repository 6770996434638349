/* Stand-in for CCS's headless project-import application (com.ti.ccs.apps.projectImport): imports the project folder, .projectspec or .importspec named by its -ccs.* arguments through ProjectImporter. */
package com.ti.ccs.apps;

import com.ti.ccs.project.services.ProjectImporter;
import com.ti.ccs.project.services.ProjectImporter.ProjectImportCommand;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class ProjectImport implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		return Arguments.start(context, this::run);
	}

	private Object run(Map<String, String> values, ConsoleCallback callback) throws Exception {
		String location = values.get("-ccs.location"); //$NON-NLS-1$
		if (location == null) {
			callback.handleError("-ccs.location is required", 0); //$NON-NLS-1$
			return Arguments.EXIT_ERROR;
		}
		ProjectImportCommand cmd = new ProjectImportCommand(Path.fromOSString(location));
		cmd.copyIntoWorkspace = values.containsKey("-ccs.copyIntoWorkspace"); //$NON-NLS-1$
		// the desktop IDE copies projects into its default import destination: here, the workspace folder
		cmd.defaultImportDestination = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		cmd.autoImportReferencedProjects = values.containsKey("-ccs.autoImportReferencedProjects"); //$NON-NLS-1$
		if (values.containsKey("-ccs.referencedProjectSearchDirectory")) //$NON-NLS-1$
			cmd.referencedProjectSearchDirectory = Path.fromOSString(values.get("-ccs.referencedProjectSearchDirectory")); //$NON-NLS-1$
		// -ccs.definePathVariable <name> <value>: the value may hold spaces
		String variable = values.get("-ccs.definePathVariable"); //$NON-NLS-1$
		if (variable != null) {
			String[] nameValue = variable.split(" ", 2); //$NON-NLS-1$
			cmd.definePathVariable(nameValue[0], nameValue.length > 1 ? nameValue[1] : "", true); //$NON-NLS-1$
		}

		IProject project = ProjectImporter.INSTANCE.importProject(cmd, callback);
		Arguments.settle();
		ResourcesPlugin.getWorkspace().save(true, null);
		return (project == null || callback.hasErrors()) ? Arguments.EXIT_ERROR : IApplication.EXIT_OK;
	}

	@Override
	public void stop() {
	}
}
