/*
 * Runs a one-shot migration on each project whose description is loaded. The project must pass
 * isApplicableTo and have a managed-build model. If it does, one workspace operation runs the
 * project-level migrate hook first. A visitor then calls the configuration and
 * resource-configuration hooks. Subclasses override isApplicableTo and whichever hooks they need,
 * and the default hooks report no change. Every hook result is OR-ed into one flag, so the caller
 * learns whether anything changed.
 */
package com.ti.ccs.project.legacy;

import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.model.AManagedBuildProjectModelVisitor;
import com.ti.ccs.project.model.ProjectChangeOperation;
import com.ti.ccs.project.model.ProjectStateMonitor;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AImplicitLegacyProjectMigrator extends ProjectStateMonitor.IListener.Impl {
	
	@Override
	public final void onProjectLoaded(ICProjectDescription cpd) throws CoreException {
		IProject project = cpd.getProject();
		runMigration(project);
	}
	
	/**
	 * Returns false without running any hook when the project is not applicable or has no managed
	 * project. Otherwise returns true if any hook reported a change.
	 */
	protected final boolean runMigration(IProject project) throws CoreException {
		if (!isApplicableTo(project)) {
			return false;
		}
		
		final IManagedProject mProject = ProjectCoreUtils.getManagedProject(project);
		if (mProject == null) {
			return false;
		}
		
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		// A one-element array lets the anonymous runnable hand its result back, because captured
		// locals must be effectively final.
		final boolean[] changesMade = new boolean[1];
		// Uses the workspace root as the scheduling rule and AVOID_UPDATE, so resource change
		// events are batched until the whole migration ends. The null argument means no progress
		// monitor.
		ws.run(new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				ProjectChangeOperation projectChangeOperation = ProjectChangeOperation.getInstance(project);
				try {
					// The hook is evaluated before the ||, so it always runs even if a change was
					// already recorded.
					changesMade[0] = AImplicitLegacyProjectMigrator.this.migrate(mProject) || changesMade[0];
					// The managed project is looked up again after the project-level hook has run,
					// rather than reusing mProject.
					changesMade[0] = AImplicitLegacyProjectMigrator.this.createProjectModelVisitor().visit(ProjectCoreUtils.getManagedProject(project)) || changesMade[0];
				} finally {
					projectChangeOperation.release();
				}
			}
		}, ws.getRoot(), IWorkspace.AVOID_UPDATE, null);
		
		return changesMade[0];
	}
	
	protected abstract boolean isApplicableTo(IProject project);
	
	/**
	 * Each configuration and each resource configuration the visitor reaches is forwarded to the
	 * matching migrate hook.
	 */
	protected AManagedBuildProjectModelVisitor createProjectModelVisitor() {
		return new AManagedBuildProjectModelVisitor() {
			
			@Override
			protected boolean visit(IConfiguration configuration, IManagedProject project) throws CoreException {
				return AImplicitLegacyProjectMigrator.this.migrate(configuration, project);
			}
			
			@Override
			protected boolean visit(IResourceConfiguration resConfiguration, IManagedProject project) throws CoreException {
				return AImplicitLegacyProjectMigrator.this.migrate(resConfiguration, project);
			}
		};
	}
	
	protected boolean migrate(IManagedProject mProject) throws CoreException {
		return false;
	}
	
	protected boolean migrate(IConfiguration configuration, IManagedProject project) throws CoreException {
		return false;
	}
	
	protected boolean migrate(IResourceConfiguration resConfiguration, IManagedProject project) throws CoreException {
		return false;
	}
	
}
