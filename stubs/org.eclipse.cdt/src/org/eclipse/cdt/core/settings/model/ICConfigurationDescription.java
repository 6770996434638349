/* Stand-in for Eclipse CDT's ICConfigurationDescription (org.eclipse.cdt.core.settings.model): only the members com.ti.ccs.project calls,
 * plus the build-system data that the managed-build stand-in attaches. */
package org.eclipse.cdt.core.settings.model;

import java.util.Map;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;

public interface ICConfigurationDescription {
	String getId();

	String getName();

	ICProjectDescription getProjectDescription();

	boolean isActive();

	Map<String, String> getReferenceInfo();

	void setReferenceInfo(Map<String, String> refs);

	boolean isReadOnly();

	boolean isModified();

	String getBuildSystemId();

	CConfigurationData getConfigurationData();
}
