/* Stand-in for CCS's headless project-create application (com.ti.ccs.apps.projectCreate): creates a project from its -ccs.* arguments through ProjectCreator. */
package com.ti.ccs.apps;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.Device;
import com.ti.ccs.project.model.OutputTypeReference;
import com.ti.ccs.project.services.ProjectCreator;
import com.ti.ccs.project.services.ProjectCreator.ProjectCreateCommand;
import com.ti.ccs.project.services.ProjectModifier.ProjectModifyCommand;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class ProjectCreate implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		return Arguments.start(context, this::run);
	}

	private Object run(Map<String, String> values, ConsoleCallback callback) throws Exception {
		ProjectCreateCommand cmd = new ProjectCreateCommand(values.get("-ccs.name"), values.get("-ccs.device")); //$NON-NLS-1$ //$NON-NLS-2$
		setCommand(cmd, values);
		if (values.containsKey("-ccs.location")) //$NON-NLS-1$
			cmd.location = Path.fromOSString(values.get("-ccs.location")); //$NON-NLS-1$
		if (values.containsKey("-ccs.configurations")) //$NON-NLS-1$
			cmd.configurationNames = new LinkedHashSet<String>(Arrays.asList(values.get("-ccs.configurations").split("\\s+"))); //$NON-NLS-1$ //$NON-NLS-2$

		IProject project = ProjectCreator.INSTANCE.createCCSProject(cmd, callback);
		Arguments.settle();
		ResourcesPlugin.getWorkspace().save(true, null);
		return (project == null || callback.hasErrors()) ? Arguments.EXIT_ERROR : IApplication.EXIT_OK;
	}

	/* the -ccs.* arguments that projectCreate and projectModify share: what the project is built for, and how */
	static void setCommand(ProjectModifyCommand cmd, Map<String, String> values) {
		if (values.containsKey("-ccs.device")) { //$NON-NLS-1$
			cmd.deviceId = values.get("-ccs.device"); //$NON-NLS-1$
			cmd.device = Device.getInstance(cmd.deviceId);
		}
		if (values.containsKey("-ccs.outputType")) //$NON-NLS-1$
			cmd.outputType = OutputTypeReference.fromString(values.get("-ccs.outputType")); //$NON-NLS-1$
		cmd.toolChain = CCStudioCoreTypes.ToolChain.fromString(values.get("-ccs.toolChain")); //$NON-NLS-1$
		if (values.containsKey("-ccs.cgtVersion")) //$NON-NLS-1$
			cmd.toolVersion = Version.parse(values.get("-ccs.cgtVersion")); //$NON-NLS-1$
		cmd.templateId = values.get("-ccs.template"); //$NON-NLS-1$
		if (values.containsKey("-ccs.setCompilerOptions")) //$NON-NLS-1$
			cmd.setCompilerBuildOptions(values.get("-ccs.setCompilerOptions")); //$NON-NLS-1$
		if (values.containsKey("-ccs.setLinkerOptions")) //$NON-NLS-1$
			cmd.setLinkerBuildOptions(values.get("-ccs.setLinkerOptions")); //$NON-NLS-1$
		if (values.get("-ccs.references") != null) //$NON-NLS-1$
			for (String name : values.get("-ccs.references").split(" ")) //$NON-NLS-1$ //$NON-NLS-2$
				cmd.addReferencedProjectName(name);
	}

	@Override
	public void stop() {
	}
}
