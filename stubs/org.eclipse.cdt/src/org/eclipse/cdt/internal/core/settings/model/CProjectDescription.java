/* Stand-in for Eclipse CDT's CProjectDescription (org.eclipse.cdt.internal.core.settings.model): the configurations of a project
 * and which one is active, kept in the .cproject. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationDataProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;

public class CProjectDescription implements ICProjectDescription {
	private final IProject fProject;
	private final List<CConfigurationDescription> fConfigurations;
	private CConfigurationDescription fActive;

	CProjectDescription(IProject project) {
		fProject = project;
		fConfigurations = new ArrayList<CConfigurationDescription>();
	}

	/* A read-only snapshot of the configurations and the active one: the description got for reading, the "old" one of an event. */
	CProjectDescription(CProjectDescription base) {
		fProject = base.fProject;
		fConfigurations = new ArrayList<CConfigurationDescription>();
		for (CConfigurationDescription cfg : base.fConfigurations) {
			CConfigurationDescription view = new CConfigurationDescription(cfg.fWritable != null ? cfg.fWritable : cfg);
			fConfigurations.add(view);
			if (cfg == base.fActive)
				fActive = view;
		}
	}

	void clearModified() {
		for (CConfigurationDescription cfg : fConfigurations)
			cfg.clearModified();
	}

	/* a <cconfiguration> element for each configuration: its id, name, build system and whether it is the active one, its
	 * settings, and the data its build system writes */
	void serialize(Element root) throws CoreException {
		for (CConfigurationDescription cfg : fConfigurations) {
			Element element = CProjectDescriptionManager.child(root, "cconfiguration"); //$NON-NLS-1$
			element.setAttribute("id", cfg.getId()); //$NON-NLS-1$
			element.setAttribute("name", cfg.getName()); //$NON-NLS-1$
			element.setAttribute("buildSystemId", cfg.getBuildSystemId()); //$NON-NLS-1$
			element.setAttribute("active", Boolean.toString(cfg == fActive)); //$NON-NLS-1$
			cfg.serialize(element);
			if (cfg.getConfigurationData() != null)
				CProjectDescriptionManager.getInstance().getProvider(cfg.getBuildSystemId()).storeConfiguration(cfg,
						cfg.getConfigurationData(), element);
		}
	}

	void load(Element root) throws CoreException {
		for (Element element : CProjectDescriptionManager.children(root, "cconfiguration")) { //$NON-NLS-1$
			String buildSystemId = element.getAttribute("buildSystemId"); //$NON-NLS-1$
			CConfigurationDescription cfg = new CConfigurationDescription(element.getAttribute("id"), //$NON-NLS-1$
					element.getAttribute("name"), this, buildSystemId, null); //$NON-NLS-1$
			cfg.load(element);
			cfg.setConfigurationData(CProjectDescriptionManager.getInstance().getProvider(buildSystemId).loadConfiguration(cfg, element));
			add(cfg);
			if (Boolean.parseBoolean(element.getAttribute("active"))) //$NON-NLS-1$
				fActive = cfg;
		}
		clearModified();
	}

	@Override
	public IProject getProject() {
		return fProject;
	}

	@Override
	public String getName() {
		return fProject.getName();
	}

	@Override
	public ICConfigurationDescription[] getConfigurations() {
		return fConfigurations.toArray(new ICConfigurationDescription[fConfigurations.size()]);
	}

	@Override
	public ICConfigurationDescription getConfigurationById(String id) {
		for (CConfigurationDescription cfg : fConfigurations) {
			if (cfg.getId().equals(id))
				return cfg;
		}
		return null;
	}

	@Override
	public ICConfigurationDescription getActiveConfiguration() {
		return fActive;
	}

	/**
	 * Nothing here guards a read-only snapshot, so this method and the create and remove methods
	 * change one too; in CDT a description got for reading throws WriteAccessException when
	 * changed.
	 */
	@Override
	public void setActiveConfiguration(ICConfigurationDescription cfg) {
		if (fConfigurations.contains(cfg))
			fActive = (CConfigurationDescription) cfg;
	}

	private CConfigurationDescription add(CConfigurationDescription cfg) {
		fConfigurations.add(cfg);
		if (fActive == null)
			fActive = cfg;
		return cfg;
	}

	@Override
	public ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data) {
		return add(new CConfigurationDescription(data.getId(), data.getName(), this, buildSystemId, data));
	}

	/* A new configuration with the settings of the base one; the build system copies its data. */
	@Override
	public ICConfigurationDescription createConfiguration(String id, String name, ICConfigurationDescription base)
			throws CoreException {
		CConfigurationDescription baseCfg = (CConfigurationDescription) base;
		CConfigurationDescription cfg = new CConfigurationDescription(id, name, this, baseCfg.getBuildSystemId(), null);
		cfg.copySettingsFrom(baseCfg);
		if (baseCfg.getConfigurationData() != null) {
			CConfigurationDataProvider provider = CProjectDescriptionManager.getInstance().getProvider(baseCfg.getBuildSystemId());
			cfg.setConfigurationData(provider.createConfiguration(cfg, base, baseCfg.getConfigurationData(), false, null));
		}
		return add(cfg);
	}

	@Override
	public void removeConfiguration(ICConfigurationDescription cfg) {
		if (!fConfigurations.remove(cfg))
			return;
		if (fActive == cfg)
			fActive = fConfigurations.isEmpty() ? null : fConfigurations.get(0);
		if (cfg.getConfigurationData() != null) {
			try {
				CProjectDescriptionManager.getInstance().getProvider(cfg.getBuildSystemId())
						.removeConfiguration(cfg, cfg.getConfigurationData(), null);
			} catch (CoreException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
