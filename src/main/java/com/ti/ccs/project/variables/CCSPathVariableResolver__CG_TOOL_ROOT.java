/*
 * Resolves CG_TOOL_ROOT to the URI of the canonical install location of the codegen tool matching
 * the project's ISA family and codegen version. It needs the project model loaded and yields null
 * when no tool matches or any lookup throws.
 */
package com.ti.ccs.project.variables;

import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.ISAFamily;
import com.ti.ccs.project.tools.CodegenToolDescriptor;
import com.ti.ccs.project.tools.CodegenToolDiscoveryManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class CCSPathVariableResolver__CG_TOOL_ROOT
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
		return new String[]
		{
			VAR__CG_TOOL_ROOT,
		};
	}

	@Override
	protected String doGetValue(String variable, IResource resource)
	{
		IProject project = resource.getProject();

		if (VAR__CG_TOOL_ROOT.equals(variable))
		{
			try
			{
				ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(project);
				Version cgtVersion = ProjectCoreUtils.getCodegenVersion(project);

				// The tool is chosen by family and version together, so changing the project's
				// codegen version changes the resolved root.
				CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, cgtVersion);
				if (tool == null)
				{
					return null;
				}

				// Use "File.getCanonicalFile" to remove any "invalid" path segments within the tool location.

				return (ProjectCoreUtils.asURI(tool.getLocation().toFile().getCanonicalFile().getAbsolutePath()).toString());
			}
			catch (Exception x)
			{
				// This also covers getCanonicalFile failing on I/O errors.
				return null;
			}
		}

		return null; // We do not recognize the given variable name.
	}
}
