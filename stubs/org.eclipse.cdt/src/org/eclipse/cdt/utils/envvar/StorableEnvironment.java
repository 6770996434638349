/* Stand-in for Eclipse CDT's StorableEnvironment (org.eclipse.cdt.utils.envvar): a named set of user environment variables. */
package org.eclipse.cdt.utils.envvar;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.envvar.EnvironmentVariable;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;

public class StorableEnvironment {
	private final Map<String, IEnvironmentVariable> fVariables = new LinkedHashMap<String, IEnvironmentVariable>();

	public StorableEnvironment() {
	}

	public StorableEnvironment(StorableEnvironment env) {
		fVariables.putAll(env.fVariables);
	}

	public IEnvironmentVariable createVariable(String name, String value) {
		return addVariable(new EnvironmentVariable(name, value));
	}

	public IEnvironmentVariable addVariable(IEnvironmentVariable var) {
		fVariables.put(var.getName(), var);
		return var;
	}

	public IEnvironmentVariable getVariable(String name) {
		return fVariables.get(name);
	}

	public IEnvironmentVariable[] getVariables() {
		return fVariables.values().toArray(new IEnvironmentVariable[fVariables.size()]);
	}
}
