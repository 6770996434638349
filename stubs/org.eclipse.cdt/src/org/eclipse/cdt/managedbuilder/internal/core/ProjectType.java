/* Stand-in for Eclipse CDT's ProjectType (org.eclipse.cdt.managedbuilder.internal.core): a projectType of the build model. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;

public class ProjectType extends BuildObject implements IProjectType {
	private IProjectType superClass;
	private final List<Configuration> configurations = new ArrayList<>();

	public ProjectType(IManagedConfigElement element, String managedBuildRevision) {
		load(element);
		for (IManagedConfigElement child : element.getChildren("configuration")) //$NON-NLS-1$
			configurations.add(new Configuration(this, child, managedBuildRevision));
		ManagedBuildManager.addExtensionProjectType(this);
	}

	public void resolveReferences() {
		if (superClassId != null && superClass == null)
			superClass = ManagedBuildManager.getExtensionProjectType(superClassId);
		for (Configuration configuration : configurations)
			((ToolChain) configuration.getToolChain()).resolveReferences();
	}

	@Override
	public IConfiguration[] getConfigurations() {
		if (configurations.isEmpty() && superClass != null)
			return superClass.getConfigurations();
		return configurations.toArray(new IConfiguration[0]);
	}
}
