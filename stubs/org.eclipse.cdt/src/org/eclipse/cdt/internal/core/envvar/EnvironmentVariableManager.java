/* Stand-in for Eclipse CDT's EnvironmentVariableManager (org.eclipse.cdt.internal.core.envvar): the build environment of a
 * configuration: the process environment, then the tool-chain's environment supplier, then the workspace user environment, then the
 * configuration's own. */
package org.eclipse.cdt.internal.core.envvar;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.envvar.EnvironmentVariable;
import org.eclipse.cdt.core.envvar.IContributedEnvironment;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.envvar.IEnvironmentVariableManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.internal.core.cdtvariables.CdtVariableManager;
import org.eclipse.cdt.internal.core.settings.model.CConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.envvar.IConfigurationEnvironmentVariableSupplier;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;

public class EnvironmentVariableManager implements IEnvironmentVariableManager {
	public static final UserDefinedEnvironmentSupplier fUserSupplier = new UserDefinedEnvironmentSupplier();

	private static final EnvironmentVariableManager fInstance = new EnvironmentVariableManager();
	private final ContributedEnvironment fContributedEnvironment = new ContributedEnvironment();

	public static EnvironmentVariableManager getDefault() {
		return fInstance;
	}

	@Override
	public IEnvironmentVariable[] getVariables(ICConfigurationDescription cfg, boolean resolveMacros) {
		// Names are matched exactly here on every platform, so on Windows PATH and Path stay
		// separate entries; CDT's manager matches names case-insensitively there.
		Map<String, IEnvironmentVariable> env = new LinkedHashMap<String, IEnvironmentVariable>();
		for (Map.Entry<String, String> e : System.getenv().entrySet())
			env.put(e.getKey(), new EnvironmentVariable(e.getKey(), e.getValue()));
		IConfiguration configuration = cfg != null ? ManagedBuildManager.getConfigurationForDescription(cfg) : null;
		IConfigurationEnvironmentVariableSupplier toolChainSupplier = configuration != null && configuration.getToolChain() instanceof ToolChain
				? ((ToolChain) configuration.getToolChain()).getEnvironmentVariableSupplier() : null;
		if (toolChainSupplier != null)
			apply(env, toolChainSupplier.getVariables(configuration, null));
		apply(env, fUserSupplier.getWorkspaceEnvironment().getVariables());
		if (cfg != null)
			apply(env, ((CConfigurationDescription) cfg).getUserEnvironment().getVariables());

		if (resolveMacros) {
			for (Map.Entry<String, IEnvironmentVariable> e : env.entrySet()) {
				IEnvironmentVariable var = e.getValue();
				try {
					String value = CdtVariableManager.getDefault().resolveValue(var.getValue(), "", var.getDelimiter(), cfg); //$NON-NLS-1$
					e.setValue(new EnvironmentVariable(var.getName(), value, var.getOperation(), var.getDelimiter()));
				} catch (CdtVariableException x) {
					// keep the unresolved value
				}
			}
		}
		return env.values().toArray(new IEnvironmentVariable[env.size()]);
	}

	private static void apply(Map<String, IEnvironmentVariable> env, IEnvironmentVariable[] vars) {
		for (IEnvironmentVariable var : vars) {
			IEnvironmentVariable old = env.get(var.getName());
			String value = var.getValue();
			switch (var.getOperation()) {
			case IEnvironmentVariable.ENVVAR_REMOVE:
				env.remove(var.getName());
				continue;
			case IEnvironmentVariable.ENVVAR_PREPEND:
				if (old != null && old.getValue() != null)
					value = value + var.getDelimiter() + old.getValue();
				break;
			case IEnvironmentVariable.ENVVAR_APPEND:
				if (old != null && old.getValue() != null)
					value = old.getValue() + var.getDelimiter() + value;
				break;
			default:
				break;
			}
			env.put(var.getName(), new EnvironmentVariable(var.getName(), value, IEnvironmentVariable.ENVVAR_REPLACE, var.getDelimiter()));
		}
	}

	@Override
	public IContributedEnvironment getContributedEnvironment() {
		return fContributedEnvironment;
	}
}
