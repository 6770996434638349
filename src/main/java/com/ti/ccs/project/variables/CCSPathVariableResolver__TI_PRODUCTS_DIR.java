/*
 * Resolves TI_PRODUCTS_DIR to the canonical products directory URI: <SystemDrive>\TI on Windows or
 * $HOME/ti on Linux. Other platforms get null. In cloud mode, a workspace path variable of the
 * same name takes precedence.
 */
package com.ti.ccs.project.variables;

import com.ti.ccs.core.CCStudioCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;

import java.io.IOException;
import java.net.URI;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class CCSPathVariableResolver__TI_PRODUCTS_DIR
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
		return new String[]
		{
			VAR__TI_PRODUCTS_DIR,
		};
	}

	@Override
	protected String doGetValue(String variable, IResource resource)
	{
		// This check runs before the name test, so in cloud mode any workspace-defined variable
		// name is answered with that definition.
		if (CCStudioCorePlugin.inCloudMode() &&
			ResourcesPlugin.getWorkspace().getPathVariableManager().isDefined(variable))
		{
			return ResourcesPlugin.getWorkspace().getPathVariableManager().getURIValue(variable).toString();
		}

		// The prefix test also matches TI_PRODUCTS_DIR__TIREX and resolves it to the same
		// directory, although only TI_PRODUCTS_DIR is listed.
		if (variable.startsWith(VAR__TI_PRODUCTS_DIR))
		{
			URI tiProductsDirURI = getProductsDirURI();
			if (tiProductsDirURI != null)
			{
				return tiProductsDirURI.toString();
			}
		}

		return null;
	}

	public static IPath getProductsDirPath()
	{
		try
		{
			if ("win32".equals(Platform.getOS()))
			{
				String systemDriveEnvVar = System.getenv("SystemDrive");
				if (systemDriveEnvVar != null)
				{
					// Appending the separator turns "C:" into the root "C:\", so the path is
					// absolute rather than drive-relative; for example, "C:" resolves to C:\TI.
					if (!systemDriveEnvVar.endsWith(System.getProperty("file.separator")))
					{
						systemDriveEnvVar = systemDriveEnvVar.concat(System.getProperty("file.separator"));
					}
					IPath systemDriveDirPath = Path.fromOSString(systemDriveEnvVar);
					if (!systemDriveDirPath.isEmpty() && systemDriveDirPath.isAbsolute())
					{
						// Use "File.getCanonicalPath" to remove any "invalid" path segments within the products directory.

						return Path.fromOSString(systemDriveDirPath.append("TI").toFile().getCanonicalPath());
					}
				}

				return null;
			}
			else if ("linux".equals(Platform.getOS()))
			{
				String homeEnvVar = System.getenv("HOME");
				if (homeEnvVar == null)
				{
					return null;
				}
				// For example, HOME "/home/u" becomes "/home/u/" and resolves to /home/u/ti.
				if (!homeEnvVar.endsWith(System.getProperty("file.separator")))
				{
					homeEnvVar = homeEnvVar.concat(System.getProperty("file.separator"));
				}
				IPath homeDirPath = Path.fromOSString(homeEnvVar);
				if (!homeDirPath.isEmpty() && homeDirPath.isAbsolute())
				{
					return Path.fromOSString(homeDirPath.append("ti").toFile().getCanonicalPath());
				}

				return null;
			}
		}
		catch (IOException x)
		{
		}

		// Reached on platforms other than Windows and Linux, or when canonicalization throws
		// IOException.
		return null;
	}

	public static URI getProductsDirURI()
	{
		IPath productsDirPath = getProductsDirPath();
		if (productsDirPath != null)
		{
			return (ProjectCoreUtils.asURI(productsDirPath));
		}
		else
		{
			return null;
		}
	}
}
