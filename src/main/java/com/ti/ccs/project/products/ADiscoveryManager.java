package com.ti.ccs.project.products;

import com.ti.ccs.core.CCStudioIDE;
import com.ti.ccs.core.PathManager;
import com.ti.ccs.project.ProjectCorePlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Base of the managers that discover items (products, code-generation tools) in the folders of
 * a discovery path. The discovery path is kept across runs; entries of it can be made inactive,
 * which leaves them out of discovery without removing them.
 */
public abstract class ADiscoveryManager
{
	/**
	 * An entry of the discovery path.
	 */
	public static final class PathEntry
	{
		public final IPath path;

		PathEntry(IPath path)
		{
			this.path = Path.fromOSString(path.toOSString());
		}

		@Override
		public int hashCode()
		{
			return path.hashCode();
		}

		@Override
		public boolean equals(Object obj)
		{
			return (obj instanceof PathEntry) && path.equals(((PathEntry) obj).path);
		}
	}

	private static final String ACTIVE = "active"; //$NON-NLS-1$
	private static final String INACTIVE = "inactive"; //$NON-NLS-1$

	private Set<PathEntry> discoveryPath;
	private Set<PathEntry> inactiveEntries;

	/**
	 * Rediscovers the items on the discovery path.
	 */
	public abstract void refresh(IProgressMonitor monitor);

	/**
	 * Discards what discovery has cached; there is nothing cached at this level.
	 */
	public void purgeCache()
	{
	}

	/**
	 * Tells the listeners of the IDE that the items were refreshed; headless, nothing listens.
	 */
	protected void notifyListeners_itemsRefreshed()
	{
	}

	/**
	 * @return the location of the IDE installation
	 */
	public IPath getIDEInstallLocation()
	{
		return PathManager.INSTANCE.getProductDir();
	}

	/**
	 * @return the discovery path the IDE comes with: the compilers folder of the IDE for tools;
	 *         the utilities folder of the IDE and the user's <code>ti</code> folder for products
	 */
	public abstract Collection<IPath> getOutOfBoxDiscoveryPath();

	/**
	 * @return a copy of the discovery path, inactive entries included
	 */
	public synchronized Set<PathEntry> getDiscoveryPath()
	{
		load();
		return new LinkedHashSet<PathEntry>(discoveryPath);
	}

	/**
	 * @return a copy of the inactive entries of the discovery path; never <code>null</code>
	 */
	public synchronized Set<PathEntry> getInactiveDiscoveryPathEntries()
	{
		load();
		return new LinkedHashSet<PathEntry>(inactiveEntries);
	}

	/**
	 * Makes the specified entries of the discovery path inactive and all others active; then
	 * refreshes if that changed anything.
	 * 
	 * @param entries
	 *            the entries to make inactive, or <code>null</code> to make all entries active
	 */
	public void setInactiveDiscoveryPathEntries(Set<PathEntry> entries)
	{
		boolean changed;
		synchronized (this)
		{
			load();
			Set<PathEntry> newInactiveEntries = new LinkedHashSet<PathEntry>();
			if (entries != null)
			{
				newInactiveEntries.addAll(entries);
				newInactiveEntries.retainAll(discoveryPath);
			}
			changed = !newInactiveEntries.equals(inactiveEntries);
			if (changed)
			{
				inactiveEntries = newInactiveEntries;
				persistDiscoveryPath();
			}
		}
		if (changed)
		{
			refresh(null);
		}
	}

	/**
	 * Adds the specified locations to the discovery path as active entries, then refreshes if
	 * that changed anything, so that the items at those locations are found.
	 */
	public void addToDiscoveryPath(Set<IPath> locations, IProgressMonitor monitor)
	{
		boolean changed = false;
		synchronized (this)
		{
			load();
			for (IPath location : locations)
			{
				PathEntry entry = new PathEntry(location);
				changed |= discoveryPath.add(entry);
				changed |= inactiveEntries.remove(entry);
			}
			if (changed)
			{
				persistDiscoveryPath();
			}
		}
		if (changed)
		{
			refresh(monitor);
		}
	}

	/**
	 * Resets the discovery path to the out-of-box discovery path, all entries active, then refreshes.
	 */
	public void resetDiscoveryPath(IProgressMonitor monitor)
	{
		synchronized (this)
		{
			discoveryPath = toPathEntries(getOutOfBoxDiscoveryPath());
			inactiveEntries = new LinkedHashSet<PathEntry>();
			persistDiscoveryPath();
		}
		refresh(monitor);
	}

	/**
	 * @return a new, modifiable set of the folders to search: each location, followed by its
	 *         direct sub-folders
	 */
	public Set<File> toSearchPath(Set<IPath> locations)
	{
		Set<File> searchPath = new LinkedHashSet<File>();
		for (IPath location : locations)
		{
			File dir = location.toFile();
			searchPath.add(dir);
			File[] subdirs = dir.listFiles(File::isDirectory);
			if (subdirs != null)
			{
				for (File subdir : subdirs)
				{
					searchPath.add(subdir);
				}
			}
		}
		return searchPath;
	}

	/**
	 * Writes the discovery path, one entry a line, to the configuration area.
	 */
	public synchronized void persistDiscoveryPath()
	{
		if (discoveryPath == null)
		{
			return;
		}
		List<String> lines = new ArrayList<String>();
		for (PathEntry entry : discoveryPath)
		{
			lines.add((inactiveEntries.contains(entry) ? INACTIVE : ACTIVE) + '\t' + entry.path.toOSString());
		}
		try
		{
			Files.write(getStoreFile_forWriting().toPath(), lines, StandardCharsets.UTF_8);
		}
		catch (IOException x)
		{
			ProjectCorePlugin.log(x);
		}
	}

	/**
	 * Reads the discovery path written by an earlier run; the out-of-box discovery path if there is none.
	 */
	private void load()
	{
		if (discoveryPath != null)
		{
			return;
		}
		File file = CCStudioIDE.getInstance().findFile_forReading(getStoreFileName(), ProjectCorePlugin.getDefault().getBundle());
		if (file == null)
		{
			discoveryPath = toPathEntries(getOutOfBoxDiscoveryPath());
			inactiveEntries = new LinkedHashSet<PathEntry>();
			return;
		}
		discoveryPath = new LinkedHashSet<PathEntry>();
		inactiveEntries = new LinkedHashSet<PathEntry>();
		try
		{
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
			{
				int tab = line.indexOf('\t');
				if (tab == -1)
				{
					continue;
				}
				PathEntry entry = new PathEntry(Path.fromOSString(line.substring(tab + 1)));
				discoveryPath.add(entry);
				if (INACTIVE.equals(line.substring(0, tab)))
				{
					inactiveEntries.add(entry);
				}
			}
		}
		catch (IOException x)
		{
			ProjectCorePlugin.log(x);
		}
	}

	private static Set<PathEntry> toPathEntries(Collection<IPath> locations)
	{
		Set<PathEntry> entries = new LinkedHashSet<PathEntry>();
		for (IPath location : locations)
		{
			entries.add(new PathEntry(location));
		}
		return entries;
	}

	private String getStoreFileName()
	{
		return getClass().getSimpleName() + ".discoveryPath"; //$NON-NLS-1$
	}

	private File getStoreFile_forWriting()
	{
		return CCStudioIDE.getInstance().getFile_forWriting(getStoreFileName(), ProjectCorePlugin.getDefault().getBundle());
	}
}
