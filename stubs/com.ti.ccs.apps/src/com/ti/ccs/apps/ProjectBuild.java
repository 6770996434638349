/* Stand-in for CCS's headless project-build application (com.ti.ccs.apps.projectBuild): builds the projects, or the workspace, named by its -ccs.* arguments through ProjectBuilder. */
package com.ti.ccs.apps;

import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.services.ProjectBuilder;
import com.ti.ccs.project.services.ProjectBuilder.BuildType;
import com.ti.ccs.project.services.ProjectBuilder.ProjectBuildCommand;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class ProjectBuild implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		Map<String, String> values = Arguments.parse(args);
		ConsoleCallback callback = new ConsoleCallback();

		ProjectBuildCommand cmd;
		if (values.containsKey("-ccs.workspace")) { //$NON-NLS-1$
			cmd = new ProjectBuilder.WorkspaceBuildCommand();
		} else {
			Set<IProject> projects = new LinkedHashSet<IProject>();
			String names = values.get("-ccs.projects"); //$NON-NLS-1$
			for (String name : names == null ? new String[0] : names.split(" ")) { //$NON-NLS-1$
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
				if (project.exists())
					projects.add(project);
				else
					callback.handleError("Project '" + name + "' does not exist in the workspace", 0); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (projects.isEmpty())
				return Arguments.EXIT_ERROR;
			cmd = new ProjectBuildCommand(projects);
		}
		cmd.configurationName = values.get("-ccs.configuration"); //$NON-NLS-1$
		String buildType = values.get("-ccs.buildType"); //$NON-NLS-1$
		cmd.buildType = buildType == null ? BuildType.INCREMENTAL : BuildType.valueOf(buildType.toUpperCase(Locale.ENGLISH));

		ProjectBuilder.INSTANCE.buildProjects(cmd, callback);
		Arguments.settle();
		// as CCS's application does, the build failed if it left error markers on the projects it built
		Set<IProject> built = new LinkedHashSet<IProject>(cmd.projects);
		for (IProject project : cmd.projects)
			built.addAll(ProjectCoreUtils.getDependencies(project));
		for (IProject project : built)
			for (IMarker marker : project.isOpen() ? project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) : new IMarker[0])
				if (marker.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR)
					callback.handleError(marker.getResource().getFullPath() + ":" + marker.getAttribute(IMarker.LINE_NUMBER, 0) + ": " //$NON-NLS-1$ //$NON-NLS-2$
							+ marker.getAttribute(IMarker.MESSAGE, ""), 0); //$NON-NLS-1$
		// as CCS's Optimization Advice view lists it, the advice the build left on the projects
		for (IProject project : built)
			for (IMarker marker : project.isOpen() ? project.findMarkers("com.ti.ccs.project.advicemarker", true, IResource.DEPTH_ZERO) : new IMarker[0]) //$NON-NLS-1$
				callback.handleInfo("Advice: " + project.getName() + ": " + marker.getAttribute(IMarker.MESSAGE, ""), 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ResourcesPlugin.getWorkspace().save(true, null);
		return callback.hasErrors() ? Arguments.EXIT_ERROR : IApplication.EXIT_OK;
	}

	@Override
	public void stop() {
	}
}
