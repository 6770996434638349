/*
 * Replaces the workspace's file system resource manager with this subclass, swapped in through
 * reflection, so copies handled by the manager always carry flag bit 0x10.
 */
package com.ti.ccs.project.temp;

import com.ti.ccs.project.ProjectCorePlugin;

import java.lang.reflect.Field;

import org.eclipse.core.internal.localstore.FileSystemResourceManager;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class XFileSystemResourceManager extends FileSystemResourceManager {
	
	private static boolean isInitialized;
	
	@SuppressWarnings("restriction")
	public static synchronized void initialize()
	{
		if(isInitialized)
		{
			return;
		}
		
		try
		{
			Workspace workspace = (Workspace)ResourcesPlugin.getWorkspace();
			XFileSystemResourceManager xFileSystemResourceManager = new XFileSystemResourceManager(workspace);
			Field f_fileSystemManager = Workspace.class.getDeclaredField("fileSystemManager");
			f_fileSystemManager.setAccessible(true);
			FileSystemResourceManager oldFileSystemResourceManager = (FileSystemResourceManager)f_fileSystemManager.get(workspace);
			// The new manager is started before the old one is shut down, and the field is
			// switched only after both calls return.
			xFileSystemResourceManager.startup(new NullProgressMonitor());
			oldFileSystemResourceManager.shutdown(new NullProgressMonitor());
			f_fileSystemManager.set(workspace, xFileSystemResourceManager);
		}
		catch(Exception x)
		{
			ProjectCorePlugin.log(x);
		}
		finally
		{
			// Set even on failure, so a later call never retries the swap.
			isInitialized = true;
		}
	}
	
	public XFileSystemResourceManager(Workspace workspace) {
		super(workspace);
	}
	
	@Override
	public void copy(IResource target, IResource destination, int updateFlags, IProgressMonitor monitor) throws CoreException {
		// ORs 0x10 into the caller's flags; the other bits are kept, and a flag that is already
		// set stays set.
		super.copy(target, destination, updateFlags|0x10, monitor);
	}
}
