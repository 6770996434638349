/*
 * Lists declared imports whose names start with IMPORT_FILE_ and resolves each one from its bound
 * value in the system project settings. This resolver runs without the project model.
 */
package com.ti.ccs.project.variables;

import com.ti.ccs.project.settings.ProjectSettings;
import com.ti.ccs.project.settings.SystemProjectSettings;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class CCSPathVariableResolver__IMPORT_FILE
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

		java.util.Set<String> importFileVariables = new LinkedHashSet<String>();

		java.util.Set<String> declaredImports = ProjectSettings.INSTANCE.getDeclaredImports(project);
		if (declaredImports != null)
		{
			for (String declaredVariable: declaredImports)
			{
				if (declaredVariable.startsWith(VAR__IMPORT_FILE))
				{
					importFileVariables.add(declaredVariable);
				}
			}
		}

		return importFileVariables.toArray(new String[importFileVariables.size()]);
	}

	@Override
	protected String doGetValue(String variable, IResource resource)
	{
		if (!variable.startsWith(VAR__IMPORT_FILE))
		{
			// We do not recognize the given variable name.

			return null;
		}

		IProject project = resource.getProject();

		java.util.List<String> value = SystemProjectSettings.findBoundVariableValue(variable, project);
		// Exactly one bound value is required; zero or several values resolve to null.
		if ((value != null) && (value.size() == 1))
		{
			return value.get(0);
		}

		return null;
	}
}
