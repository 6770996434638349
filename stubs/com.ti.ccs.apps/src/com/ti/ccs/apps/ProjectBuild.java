/* Stand-in for CCS's headless project-build application (com.ti.ccs.apps.projectBuild): builds the projects, or the workspace, named by its -ccs.* arguments through ProjectBuilder.
 * It also stands for the IDE's actions on a build: -ccs.files <workspace path> ... builds (or, with -ccs.buildType clean, cleans) the
 * chosen files (Build/Clean Selected File(s)); -ccs.executableAction <id> runs an executable action of the projects instead of a build,
 * and a build runs the actions triggered at its start (build-start) and, when it has no errors, at its end (build-end); after a
 * build, the resource decorations it left (<build folder>/decorations.xml) are printed as 'Decoration: <resource>: <label>'. */
package com.ti.ccs.apps;

import com.ti.ccs.project.ProjectCoreConstants;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.products.IProduct.ExecutableAction.Trigger;
import com.ti.ccs.project.services.ProjectBuilder;
import com.ti.ccs.project.services.ProjectBuilder.BuildType;
import com.ti.ccs.project.services.ProjectBuilder.ProjectBuildCommand;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class ProjectBuild implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		return Arguments.start(context, this::run);
	}

	private Object run(Map<String, String> values, ConsoleCallback callback) throws Exception {
		String buildType = values.get("-ccs.buildType"); //$NON-NLS-1$
		BuildType type = buildType == null ? BuildType.INCREMENTAL : BuildType.valueOf(buildType.toUpperCase(Locale.ENGLISH));
		Set<IProject> projects = new LinkedHashSet<IProject>();
		Set<IFile> files = new LinkedHashSet<IFile>();
		for (String path : values.get("-ccs.files") == null ? new String[0] : values.get("-ccs.files").split(" ")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(path));
			if (file.exists() && files.add(file))
				projects.add(file.getProject());
			else if (!file.exists())
				callback.handleError("File '" + path + "' does not exist in the workspace", 0); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (files.isEmpty()) {
			if (values.containsKey("-ccs.workspace")) //$NON-NLS-1$
				projects.addAll(new ProjectBuilder.WorkspaceBuildCommand().projects);
			String names = values.get("-ccs.projects"); //$NON-NLS-1$
			for (String name : names == null ? new String[0] : names.split(" ")) { //$NON-NLS-1$
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
				if (project.exists())
					projects.add(project);
				else
					callback.handleError("Project '" + name + "' does not exist in the workspace", 0); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (projects.isEmpty() || callback.hasErrors())
			return Arguments.EXIT_ERROR;

		String actionId = values.get("-ccs.executableAction"); //$NON-NLS-1$
		if (actionId != null) {
			for (IProject project : projects)
				ProjectBuilder.INSTANCE.runExecutableActions(project, actionId, null, callback, null);
			return callback.hasErrors() ? Arguments.EXIT_ERROR : IApplication.EXIT_OK;
		}
		if (!files.isEmpty() && type == BuildType.CLEAN) {
			ProjectBuilder.INSTANCE.cleanFiles(files, null);
		} else if (!files.isEmpty()) {
			ProjectBuilder.INSTANCE.buildFiles(files, null);
		} else {
			ProjectBuildCommand cmd = values.containsKey("-ccs.workspace") ? new ProjectBuilder.WorkspaceBuildCommand() : new ProjectBuildCommand(projects); //$NON-NLS-1$
			cmd.configurationName = values.get("-ccs.configuration"); //$NON-NLS-1$
			cmd.buildType = type;
			for (IProject project : projects)
				ProjectBuilder.INSTANCE.runExecutableActions(project, null, Trigger.BUILD_START, callback, null);
			ProjectBuilder.INSTANCE.buildProjects(cmd, callback);
			projects.addAll(cmd.projects);
		}
		Arguments.settle();
		// as CCS's application does, the build failed if it left error markers on the projects it built
		Set<IProject> built = new LinkedHashSet<IProject>(projects);
		for (IProject project : projects)
			built.addAll(ProjectCoreUtils.getDependencies(project));
		for (IProject project : built)
			for (IMarker marker : project.isOpen() ? project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) : new IMarker[0])
				if (marker.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR)
					callback.handleError(marker.getResource().getFullPath() + ":" + marker.getAttribute(IMarker.LINE_NUMBER, 0) + ": " //$NON-NLS-1$ //$NON-NLS-2$
							+ marker.getAttribute(IMarker.MESSAGE, ""), 0); //$NON-NLS-1$
		// as CCS's Optimization Advice view lists it, the advice the build left on the projects
		for (IProject project : built)
			for (IMarker marker : project.isOpen() ? project.findMarkers(ProjectCoreConstants.TI_ADVICE_MARKER, true, IResource.DEPTH_ZERO) : new IMarker[0])
				callback.handleInfo("Advice: " + project.getName() + ": " + marker.getAttribute(IMarker.MESSAGE, ""), 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (IProject project : files.isEmpty() && !callback.hasErrors() && type != BuildType.CLEAN ? projects : new LinkedHashSet<IProject>())
			ProjectBuilder.INSTANCE.runExecutableActions(project, null, Trigger.BUILD_END, callback, null);
		for (IProject project : built) {
			Map<IPath, String> decorations = ProjectBuilder.INSTANCE.getPostBuildResourceDecorations(project);
			for (Map.Entry<IPath, String> decoration : decorations != null ? decorations.entrySet() : new HashMap<IPath, String>().entrySet())
				callback.handleInfo("Decoration: " + project.getFullPath().append(decoration.getKey()) + ": " + decoration.getValue(), 0); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ResourcesPlugin.getWorkspace().save(true, null);
		return callback.hasErrors() ? Arguments.EXIT_ERROR : IApplication.EXIT_OK;
	}

	@Override
	public void stop() {
	}
}
