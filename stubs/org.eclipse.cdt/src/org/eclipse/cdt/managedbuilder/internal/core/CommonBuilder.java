/* Stand-in for Eclipse CDT's CommonBuilder (org.eclipse.cdt.managedbuilder.internal.core): the project builder
 * org.eclipse.cdt.managedbuilder.core.genmakebuilder, which runs the build runner of a configuration's builder. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.resources.ACBuilder;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.AbstractBuildRunner;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

public class CommonBuilder extends ACBuilder {
	public static final String BUILDER_ID = "org.eclipse.cdt.managedbuilder.core.genmakebuilder"; //$NON-NLS-1$
	/* build arguments: the ids of the configurations to build (ManagedBuildManager.buildConfigurations); the make target */
	public static final String CONFIGURATION_IDS = "org.eclipse.cdt.managedbuilder.core.configs"; //$NON-NLS-1$
	private static final String[] TARGET_ARGUMENTS = { "org.eclipse.cdt.make.core.build.target.inc", //$NON-NLS-1$
			"org.eclipse.cdt.make.core.build.target" }; //$NON-NLS-1$

	/* the managed build does not build on resource changes (auto-build) */
	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		// Auto-builds always do nothing in this stub, whereas CDT's CommonBuilder runs them when
		// the configuration's builder has auto-build enabled.
		if (kind == AUTO_BUILD)
			return null;
		String target = null;
		for (String argument : TARGET_ARGUMENTS)
			if (args != null && args.get(argument) != null)
				target = args.get(argument);
		for (IConfiguration configuration : getConfigurations(args != null ? args.get(CONFIGURATION_IDS) : null)) {
			if (target == null)
				buildReferencedConfigurations(configuration, new HashSet<>(), monitor);
			invokeBuild(kind, getProject(), configuration, target, monitor);
		}
		return null;
	}

	@Override
	protected void clean(IProgressMonitor monitor) throws CoreException {
		for (IConfiguration configuration : getConfigurations(null))
			invokeBuild(CLEAN_BUILD, getProject(), configuration, null, monitor);
	}

	/* the configurations of the ids, else the one named as the build configuration, else the active one */
	private List<IConfiguration> getConfigurations(String ids) {
		List<IConfiguration> configurations = new ArrayList<>();
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(getProject());
		if (info == null || info.getManagedProject() == null)
			return configurations;
		if (ids != null) {
			for (String id : ids.split(";")) //$NON-NLS-1$
				if (info.getManagedProject().getConfiguration(id) != null)
					configurations.add(info.getManagedProject().getConfiguration(id));
			return configurations;
		}
		for (IConfiguration configuration : info.getManagedProject().getConfigurations())
			if (configuration.getName().equals(getBuildConfig().getName()))
				configurations.add(configuration);
		if (configurations.isEmpty() && info.getDefaultConfiguration() != null)
			configurations.add(info.getDefaultConfiguration());
		return configurations;
	}

	/* the configurations the configuration references (.cproject <reference>; no id: the active one) are built first,
	 * incrementally, theirs before them */
	private void buildReferencedConfigurations(IConfiguration configuration, Set<IConfiguration> built, IProgressMonitor monitor)
			throws CoreException {
		ICConfigurationDescription description = ManagedBuildManager.getDescriptionForConfiguration(configuration);
		for (Map.Entry<String, String> reference : description != null ? description.getReferenceInfo().entrySet()
				: Collections.<String, String>emptyMap().entrySet()) {
			IProject project = getProject().getWorkspace().getRoot().getProject(reference.getKey());
			IManagedBuildInfo info = project.isOpen() ? ManagedBuildManager.getBuildInfo(project) : null;
			if (info == null || info.getManagedProject() == null)
				continue;
			IConfiguration referenced = reference.getValue().isEmpty() ? info.getDefaultConfiguration()
					: info.getManagedProject().getConfiguration(reference.getValue());
			if (referenced == null || !built.add(referenced))
				continue;
			buildReferencedConfigurations(referenced, built, monitor);
			invokeBuild(INCREMENTAL_BUILD, project, referenced, null, monitor);
		}
	}

	/* the problems of the last build go; a make target is built by a builder whose incremental target it is */
	private void invokeBuild(int kind, IProject project, IConfiguration configuration, String target, IProgressMonitor monitor)
			throws CoreException {
		IBuilder builder = configuration.getBuilder();
		if (target != null) {
			Builder targetBuilder = new Builder(configuration.getToolChain(), builder,
					ManagedBuildManager.calculateChildId(builder.getId(), null), builder.getName(), false);
			targetBuilder.setIncrementalBuildTarget(target);
			builder = targetBuilder;
		}
		AbstractBuildRunner runner = builder.getBuildRunner();
		if (runner == null)
			throw new CoreException(Status.error("No build runner for " + configuration.getName())); //$NON-NLS-1$
		project.deleteMarkers(PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
		IConsole console = CCorePlugin.getDefault().getConsole();
		console.start(project);
		runner.invokeBuild(kind, project, configuration, builder, console, this, this, monitor);
	}
}
