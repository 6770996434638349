package com.ti.ccs.project.build.temp;

import org.eclipse.cdt.managedbuilder.buildmodel.IBuildDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;

/**
 * Works out what a build of a configuration must redo. Make tracks changed files but not changed
 * build settings, so when the settings of the configuration or of one of its tools changed
 * (needsRebuild), a description created for a rebuild removes the generated files.
 */
public class BuildDescriptionManager {
	private static final int REBUILD = 2; // a flag of createBuildDescription

	private static class BuildDescription implements IBuildDescription {
		final IConfiguration configuration;
		final int flags;

		BuildDescription(IConfiguration configuration, int flags) {
			this.configuration = configuration;
			this.flags = flags;
		}
	}

	public static IBuildDescription createBuildDescription(IConfiguration configuration, IResourceDelta delta, int flags) {
		return new BuildDescription(configuration, flags);
	}

	/** Removes the contents of the build folder if the settings changed since the last build. */
	public static void cleanGeneratedRebuildResources(IBuildDescription description) throws CoreException {
		BuildDescription des = (BuildDescription) description;
		if ((des.flags & REBUILD) == 0 || !des.configuration.needsRebuild()) {
			return;
		}
		IFolder buildFolder = des.configuration.getOwner().getProject().getFolder(des.configuration.getName());
		if (buildFolder.exists()) {
			buildFolder.refreshLocal(IResource.DEPTH_INFINITE, null);
			for (IResource member : buildFolder.members()) {
				member.delete(true, null);
			}
		}
		des.configuration.setRebuildState(false);
	}
}
