/*
 * Exposes each variable defined in the project's exports whose name starts with EXPORT_FILE_. A
 * value is macro-expanded against the active build configuration. An absolute path becomes a URI,
 * and a relative one becomes the location URI of the matching project member. If no member exists,
 * the expanded relative text is returned as it is.
 */
package com.ti.ccs.project.variables;

import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.settings.ProjectSettings;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CCSPathVariableResolver__EXPORT_FILE
extends APathVariableResolver
{
	@Override
	protected boolean requiresAccessToProjectModel()
	{
		return false;
	}

	@Override
	protected String[] doGetVariableNames(String variable, IResource resource)
	{
		IProject project = resource.getProject();

		java.util.Set<String> exportFileVariables = new LinkedHashSet<String>();

		java.util.Map<String, String> definedExports = ProjectSettings.INSTANCE.getDefinedExports(project);
		if (definedExports != null)
		{
			for (String definedVariable: definedExports.keySet())
			{
				// Exports without the EXPORT_FILE_ prefix are ignored, so the names listed match
				// what doGetValue accepts.
				if (definedVariable.startsWith(VAR__EXPORT_FILE))
				{
					exportFileVariables.add(definedVariable);
				}
			}
		}

		return exportFileVariables.toArray(new String[exportFileVariables.size()]);
	}

	@Override
	protected String doGetValue(String variable, IResource resource)
	{
		if (!variable.startsWith(VAR__EXPORT_FILE))
		{
			// We do not recognize the given variable name.

			return null;
		}

		IProject project = resource.getProject();

		String value = null;

		java.util.Map<String, String> definedExports = ProjectSettings.INSTANCE.getDefinedExports(project);
		if (definedExports != null)
		{
			value = definedExports.get(variable);
			if (value != null)
			{
				// Expansion happens before the absolute-path test, so a macro that expands to an
				// absolute path is treated as absolute.
				value = ProjectCoreUtils.expandMacros(value, ProjectCoreUtils.getActiveBuildConfiguration(project));

				IPath resolvedPath = Path.fromOSString(value);

				if (resolvedPath.isAbsolute())
				{
					return ProjectCoreUtils.asURI(resolvedPath).toString();
				}
				else
				{
					// The relative path is resolved against the project, not against the given
					// resource.
					IResource resolvedResource = project.findMember(value);
					if (resolvedResource != null)
					{
						return resolvedResource.getLocationURI().toString();
					}
					else
					{
						return value;
					}
				}
			}
		}

		return null;
	}
}
