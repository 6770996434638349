/* Stand-in for the project-properties page of the CCS IDE (not rebuilt here), as a headless application (com.ti.ccs.apps.projectModify):
 * changes the project named by -ccs.projects with the -ccs.* arguments projectCreate takes for them, through ProjectModifier. */
package com.ti.ccs.apps;

import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.services.ProjectModifier;
import com.ti.ccs.project.services.ProjectModifier.ProjectModifyCommand;
import com.ti.ccs.project.variables.VariableExporter;
import com.ti.ccs.project.variables.VariableImporter;

import java.io.File;
import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class ProjectModify implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		return Arguments.start(context, this::run);
	}

	private Object run(Map<String, String> values, ConsoleCallback callback) throws Exception {
		String name = values.get("-ccs.projects"); //$NON-NLS-1$
		ProjectModifyCommand cmd = name == null ? null : ProjectModifier.INSTANCE.createCommand(ResourcesPlugin.getWorkspace().getRoot().getProject(name));
		if (cmd == null) {
			callback.handleError("Project '" + name + "' is not a CCS project of the workspace", 0); //$NON-NLS-1$ //$NON-NLS-2$
			return Arguments.EXIT_ERROR;
		}
		if (values.containsKey("-ccs.exportVariables") || values.containsKey("-ccs.importVariables")) //$NON-NLS-1$ //$NON-NLS-2$
			return variables(cmd.project, values, callback);
		// as the properties page shows it, the project's output type unless -ccs.outputType names another one
		cmd.outputType = ProjectCoreUtils.getOutputType(cmd.project);
		ProjectCreate.setCommand(cmd, values);

		ProjectModifier.INSTANCE.modifyCCSProject(cmd, callback);
		Arguments.settle();
		ResourcesPlugin.getWorkspace().save(true, null);
		return callback.hasErrors() ? Arguments.EXIT_ERROR : IApplication.EXIT_OK;
	}

	/* the Build Variables page's export and import: the project's variables, or with -ccs.configuration <name> that
	 * configuration's (its description as the build info gives it); -ccs.overwrite replaces variables that are defined */
	private static Object variables(IProject project, Map<String, String> values, ConsoleCallback callback) throws CoreException {
		VariableExporter.Scope scope = new VariableExporter.Scope(CoreModel.getDefault().getProjectDescription(project));
		String name = values.get("-ccs.configuration"); //$NON-NLS-1$
		if (name != null) {
			IConfiguration configuration = ProjectCoreUtils.findBuildConfigurationByName(name, project);
			if (configuration == null) {
				callback.handleError("Project '" + project.getName() + "' has no configuration '" + name + "'", 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return Arguments.EXIT_ERROR;
			}
			scope = new VariableExporter.Scope(ManagedBuildManager.getDescriptionForConfiguration(configuration));
		}
		if (values.get("-ccs.exportVariables") != null) //$NON-NLS-1$
			new VariableExporter(new File(values.get("-ccs.exportVariables")), scope).run(callback); //$NON-NLS-1$
		if (values.get("-ccs.importVariables") != null) //$NON-NLS-1$
			new VariableImporter(new File(values.get("-ccs.importVariables")), scope, values.containsKey("-ccs.overwrite"), false) //$NON-NLS-1$ //$NON-NLS-2$
					.run(callback);
		ResourcesPlugin.getWorkspace().save(true, null);
		return callback.hasErrors() ? Arguments.EXIT_ERROR : IApplication.EXIT_OK;
	}

	@Override
	public void stop() {
	}
}
