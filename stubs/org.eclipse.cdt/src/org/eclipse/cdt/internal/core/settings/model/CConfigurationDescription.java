/* Stand-in for Eclipse CDT's CConfigurationDescription (org.eclipse.cdt.internal.core.settings.model): a configuration of a project
 * description with its references, user build variables and user environment. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.internal.core.cdtvariables.StorableCdtVariables;
import org.eclipse.cdt.utils.envvar.StorableEnvironment;

public class CConfigurationDescription implements ICConfigurationDescription {
	private final String fId;
	private final String fName;
	private final CProjectDescription fProjectDescription;
	private final String fBuildSystemId;
	private CConfigurationData fData;
	private Map<String, String> fReferenceInfo = new LinkedHashMap<String, String>();
	private StorableCdtVariables fUserVariables = new StorableCdtVariables();
	private StorableEnvironment fUserEnvironment = new StorableEnvironment();
	private boolean fModified = true;

	CConfigurationDescription(String id, String name, CProjectDescription projectDescription, String buildSystemId,
			CConfigurationData data) {
		fId = id;
		fName = name;
		fProjectDescription = projectDescription;
		fBuildSystemId = buildSystemId;
		fData = data;
	}

	void copySettingsFrom(CConfigurationDescription base) {
		fReferenceInfo = new LinkedHashMap<String, String>(base.fReferenceInfo);
		fUserVariables = new StorableCdtVariables(base.fUserVariables);
		fUserEnvironment = new StorableEnvironment(base.fUserEnvironment);
	}

	/* Once the build system's data is attached, its id and name are the configuration's. */
	void setConfigurationData(CConfigurationData data) {
		fData = data;
	}

	@Override
	public String getId() {
		return fData != null ? fData.getId() : fId;
	}

	@Override
	public String getName() {
		return fData != null ? fData.getName() : fName;
	}

	@Override
	public ICProjectDescription getProjectDescription() {
		return fProjectDescription;
	}

	@Override
	public boolean isActive() {
		return fProjectDescription.getActiveConfiguration() == this;
	}

	@Override
	public Map<String, String> getReferenceInfo() {
		return new LinkedHashMap<String, String>(fReferenceInfo);
	}

	@Override
	public void setReferenceInfo(Map<String, String> refs) {
		fReferenceInfo = new LinkedHashMap<String, String>(refs);
		fModified = true;
	}

	/* The stand-in hands out one writable description a project. */
	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean isModified() {
		return fModified;
	}

	public void setModified() {
		fModified = true;
	}

	void clearModified() {
		fModified = false;
	}

	@Override
	public String getBuildSystemId() {
		return fBuildSystemId;
	}

	@Override
	public CConfigurationData getConfigurationData() {
		return fData;
	}

	public StorableCdtVariables getUserVariables() {
		return fUserVariables;
	}

	public StorableEnvironment getUserEnvironment() {
		return fUserEnvironment;
	}
}
