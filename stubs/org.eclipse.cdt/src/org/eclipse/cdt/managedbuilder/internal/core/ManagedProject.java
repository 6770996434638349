/* Stand-in for Eclipse CDT's ManagedProject (org.eclipse.cdt.managedbuilder.internal.core): the configurations of a managed-build project. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.core.resources.IResource;

public class ManagedProject extends BuildObject implements IManagedProject {
	private final IResource owner;
	private final IProjectType projectType;
	private final Map<String, IConfiguration> configurations = new LinkedHashMap<>();

	public ManagedProject(IResource owner, IProjectType projectType) {
		this.owner = owner;
		this.projectType = projectType;
		init(owner.getName(), owner.getName(), false);
	}

	@Override
	public IResource getOwner() {
		return owner;
	}

	@Override
	public IProjectType getProjectType() {
		return projectType;
	}

	@Override
	public IConfiguration[] getConfigurations() {
		return configurations.values().toArray(new IConfiguration[0]);
	}

	@Override
	public IConfiguration getConfiguration(String configurationId) {
		return configurations.get(configurationId);
	}

	/* a new configuration based on the parent one */
	@Override
	public IConfiguration createConfiguration(IConfiguration parent, String configurationId) {
		Configuration configuration = new Configuration(this, (Configuration) parent, configurationId, parent.getName());
		configurations.put(configurationId, configuration);
		return configuration;
	}

	public void removeConfiguration(String configurationId) {
		configurations.remove(configurationId);
	}

	@Override
	public String getDefaultArtifactName() {
		return "${ProjName}"; //$NON-NLS-1$
	}

	@Override
	public boolean isValid() {
		return projectType != null;
	}
}
