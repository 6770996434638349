/*
 * Base class for Eclipse path variable resolvers. Subclasses either register a delegate per
 * variable name or override doGetVariableNames and doGetValue. The final getVariableNames and
 * getValue methods return nothing while the workspace is closed. When a subclass requires the
 * project model, they also return nothing unless the resource's project is a CCS project whose
 * model is loaded. A registered delegate takes precedence over doGetValue.
 */
package com.ti.ccs.project.variables;

import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.model.ProjectStateMonitor;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.variableresolvers.PathVariableResolver;

public abstract class APathVariableResolver extends PathVariableResolver
{
	public static final String VAR__CCS_INSTALL_ROOT = "CCS_INSTALL_ROOT";
	public static final String VAR__CCS_BASE_ROOT = "CCS_BASE_ROOT";
	public static final String VAR__CCS_WORKSPACE_DIR = "CCS_WORKSPACE_DIR";
	public static final String VAR__CG_TOOL_ROOT = "CG_TOOL_ROOT";
	public static final String VAR__EXTERNAL_BUILD_ARTIFACT = "EXTERNAL_BUILD_ARTIFACT";
	public static final String VAR__EXPORT_FILE = "EXPORT_FILE_";
	public static final String VAR__IMPORT_FILE = "IMPORT_FILE_";
	public static final String VAR__TI_PRODUCTS_DIR = "TI_PRODUCTS_DIR";
	public static final String VAR__TI_PRODUCTS_DIR__TIREX = "TI_PRODUCTS_DIR__TIREX";
	/**
	 * These are what the guard checks return; doGetValue itself may still return null.
	 */
	protected static final String[] NO_NAMES = new String[0];
	protected static final String NO_VALUE = "";

	protected interface IDelegate
	{
		String getValue(IResource resource) throws Exception;
	}

	/**
	 * Registering the same name again replaces the delegate but keeps that name's original
	 * position.
	 */
	protected void registerDelegate(String variableName, IDelegate delegate)
	{
		this.delegates.put(variableName, delegate);
	}

	@Override
	public final String[] getVariableNames(String variable, IResource resource)
	{
		if (!((Workspace)ResourcesPlugin.getWorkspace()).isOpen())
		{
			return NO_NAMES;
		}

		if (requiresAccessToProjectModel() && !isProjectModelAccessible(resource.getProject()))
		{
			return NO_NAMES;
		}

		// Delegate names come first and subclass names after, and duplicates are dropped.
		java.util.Set<String> variableNames = new LinkedHashSet<String>(this.delegates.keySet());

		variableNames.addAll(Arrays.asList(doGetVariableNames(variable, resource)));

		return variableNames.toArray(new String[variableNames.size()]);
	}

	@Override
	public final String getValue(String variable, IResource resource)
	{
		if (!((Workspace)ResourcesPlugin.getWorkspace()).isOpen())
		{
			return NO_VALUE;
		}

		if (requiresAccessToProjectModel())
		{
			if (!isProjectModelAccessible(resource.getProject()))
			{
				return NO_VALUE;
			}

			// Heuristic: when "Workspace.copyVariable" is on the (near) call stack, return no value.
			//
			StackTraceElement[] stack = new Exception().getStackTrace();
			// Only the ten innermost frames are examined, so a copy call nested deeper than that
			// is not detected.
			for (int i = 0; i < stack.length && i < 10; ++i)
			{
				if ("org.eclipse.core.internal.resources.Workspace.copyVariable".equals(stack[i].getClassName() + "." + stack[i].getMethodName()))
				{
					return NO_VALUE;
				}
			}
		}

		IDelegate delegate = this.delegates.get(variable);
		if (delegate != null)
		{
			try
			{
				// A delegate exception becomes NO_VALUE, whereas the doGetValue path returns
				// whatever the subclass gives, including null.
				return delegate.getValue(resource);
			}
			catch (Exception x)
			{
				// Do not allow exceptions to leak out beyond our implementation of this API.

				return NO_VALUE;
			}
		}

		return doGetValue(variable, resource);
	}

	protected String[] doGetVariableNames(String variable, IResource resource)
	{
		return NO_NAMES;
	}

	protected String doGetValue(String variable, IResource resource)
	{
		return null;
	}

	protected abstract boolean requiresAccessToProjectModel();

	private static boolean isProjectModelAccessible(IProject project)
	{
		// Both conditions must hold; a non-CCS project or one still loading makes the guards
		// return nothing.
		return (ProjectCoreUtils.isCCSProject(project) && ProjectStateMonitor.INSTANCE.isLoaded(project));
	}

	private final Map<String, IDelegate> delegates = new LinkedHashMap<String, IDelegate>();
}
