package com.ti.ccs.project.build.temp;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.buildmodel.IBuildDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Works out what a build of a configuration must redo. Make tracks changed files but not changed
 * build settings, so when the settings of the configuration or of one of its tools changed
 * (needsRebuild), a description created for a rebuild removes the generated files: the outputs
 * that the build makes again, which the makefile generator works out.
 */
public class BuildDescriptionManager {
	private static final int REBUILD = 2; // a flag of createBuildDescription

	/** The configurations whose next makefiles have their outputs removed. */
	private static final Set<IConfiguration> rebuilds = new HashSet<IConfiguration>();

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

	/** Has the generated outputs removed if the settings changed since the last build. */
	public static synchronized void cleanGeneratedRebuildResources(IBuildDescription description) throws CoreException {
		BuildDescription des = (BuildDescription) description;
		if ((des.flags & REBUILD) != 0 && des.configuration.needsRebuild()) {
			rebuilds.add(des.configuration);
			des.configuration.setRebuildState(false);
		}
	}

	/** Removes the outputs (locations) that the makefiles of the configuration make, if it is to be rebuilt. */
	static synchronized void cleanGeneratedRebuildResources(IConfiguration configuration, Collection<IPath> outputs) {
		if (rebuilds.remove(configuration)) {
			for (IPath output : outputs) {
				output.toFile().delete();
			}
		}
	}
}
