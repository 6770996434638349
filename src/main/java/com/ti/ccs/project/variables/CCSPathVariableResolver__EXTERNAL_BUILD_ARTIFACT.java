package com.ti.ccs.project.variables;

import com.ti.ccs.project.ProjectCoreUtils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * EXTERNAL_BUILD_ARTIFACT is offered only for resources inside the project's build directory, and
 * only when the build artifact lies outside the project directory. Its value is the artifact's
 * canonical URI.
 */
public class CCSPathVariableResolver__EXTERNAL_BUILD_ARTIFACT
extends APathVariableResolver
{
	@Override
	protected boolean requiresAccessToProjectModel()
	{
		return true;
	}

	@Override
	protected String[] doGetVariableNames(String variable, IResource resource)
	{
		IProject project = resource.getProject();

		IPath buildDirectory = ProjectCoreUtils.getBuildDirectory(project);
		if ((buildDirectory == null) || !buildDirectory.isPrefixOf(project.getLocation().append(resource.getProjectRelativePath())))
		{
			// The given resource does not lie within the build directory for the given project.

			return NO_NAMES;
		}

		// The given resource does lie within the build directory for the given project.

		IPath buildArtifactPath = ProjectCoreUtils.getBuildArtifactLocation(project);
		if ((buildArtifactPath == null) || buildArtifactPath.isEmpty())
		{
			return NO_NAMES;
		}

		// E.g. with the project at /w/p, an artifact at /w/p/Debug/a.out offers no name, while one
		// at /w/out/a.out does.
		if (project.getLocation().isPrefixOf(buildArtifactPath))
		{
			// The generated build artifact file for the given project lies within its project directory.

			return NO_NAMES;
		}

		// The generated build artifact file for the given project does not lie within its project directory.

		return new String[]
		{
			VAR__EXTERNAL_BUILD_ARTIFACT,
		};
	}

	@Override
	protected String doGetValue(String variable, IResource resource)
	{
		IProject project = resource.getProject();

		if (VAR__EXTERNAL_BUILD_ARTIFACT.equals(variable))
		{
			try
			{
				IPath buildDirectory = ProjectCoreUtils.getBuildDirectory(project);
				// These checks mirror doGetVariableNames, so the value is null whenever the name
				// would not be offered.
				if ((buildDirectory == null) || !buildDirectory.isPrefixOf(project.getLocation().append(resource.getProjectRelativePath())))
				{
					// The given resource does not lie within the build directory for the given project.

					return null;
				}

				// The given resource does lie within the build directory for the given project.

				IPath buildArtifactPath = ProjectCoreUtils.getBuildArtifactLocation(project);
				if ((buildArtifactPath == null) || buildArtifactPath.isEmpty())
				{
					return null;
				}

				if (project.getLocation().isPrefixOf(buildArtifactPath))
				{
					// The generated build artifact file for the given project lies within its project directory.

					return null;
				}

				// The generated build artifact file for the given project does not lie within its project directory.
				//
				// Use "File.getCanonicalFile" to remove any "invalid" path segments within the external location of
				// the generated build artifact file.

				return (ProjectCoreUtils.asURI(buildArtifactPath.toFile().getCanonicalFile().getAbsolutePath()).toString());
			}
			catch (Exception x)
			{
				return null;
			}
		}

		return null; // We do not recognize the given variable name.
	}
}
