/* Stand-in for Eclipse CDT's UserDefinedEnvironmentSupplier (org.eclipse.cdt.internal.core.envvar): the user environment of the
 * workspace, kept in the instance preferences of org.eclipse.cdt.core. */
package org.eclipse.cdt.internal.core.envvar;

import org.eclipse.cdt.core.envvar.EnvironmentVariable;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.utils.envvar.StorableEnvironment;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class UserDefinedEnvironmentSupplier {
	private static final String NODE = "workspaceEnvironment"; //$NON-NLS-1$

	private StorableEnvironment fWorkspaceEnvironment;

	private static Preferences node() {
		return InstanceScope.INSTANCE.getNode("org.eclipse.cdt.core").node(NODE); //$NON-NLS-1$
	}

	synchronized StorableEnvironment getWorkspaceEnvironment() {
		if (fWorkspaceEnvironment == null) {
			fWorkspaceEnvironment = new StorableEnvironment();
			try {
				Preferences node = node();
				// each variable is stored as its operation, its delimiter and its value, one a line
				for (String name : node.keys()) {
					String[] lines = node.get(name, "").split("\n", 3); //$NON-NLS-1$ //$NON-NLS-2$
					if (lines.length == 3)
						fWorkspaceEnvironment.addVariable(new EnvironmentVariable(name, lines[2], Integer.parseInt(lines[0]), lines[1]));
				}
			} catch (BackingStoreException | NumberFormatException e) {
				// unreadable preferences: start with no workspace variables
			}
		}
		return fWorkspaceEnvironment;
	}

	public StorableEnvironment getWorkspaceEnvironmentCopy() {
		return new StorableEnvironment(getWorkspaceEnvironment());
	}

	public synchronized void setWorkspaceEnvironment(StorableEnvironment env) {
		fWorkspaceEnvironment = new StorableEnvironment(env);
		try {
			Preferences node = node();
			node.clear();
			for (IEnvironmentVariable var : env.getVariables())
				node.put(var.getName(), var.getOperation() + "\n" + var.getDelimiter() + "\n" + var.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
			node.flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException(e);
		}
	}
}
