/* Stand-in for Eclipse CDT's CConfigurationDescription (org.eclipse.cdt.internal.core.settings.model): a configuration of a project
 * description with its references, user build variables and user environment, kept in its element of the .cproject. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.envvar.EnvironmentVariable;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.internal.core.cdtvariables.StorableCdtVariables;
import org.eclipse.cdt.utils.cdtvariables.CdtVariableResolver;
import org.eclipse.cdt.utils.envvar.StorableEnvironment;
import org.w3c.dom.Element;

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
	CConfigurationDescription fWritable; // the configuration a read-only view shows, null for a writable one

	CConfigurationDescription(String id, String name, CProjectDescription projectDescription, String buildSystemId,
			CConfigurationData data) {
		fId = id;
		fName = name;
		fProjectDescription = projectDescription;
		fBuildSystemId = buildSystemId;
		fData = data;
	}

	/* A read-only view of a configuration, as CDT hands out for reading: it shows the configuration's settings and data, and its
	 * project description is the writable one, where they are changed. */
	CConfigurationDescription(CConfigurationDescription writable) {
		this(writable.fId, writable.fName, writable.fProjectDescription, writable.fBuildSystemId, writable.fData);
		fReferenceInfo = writable.fReferenceInfo;
		fUserVariables = writable.fUserVariables;
		fUserEnvironment = writable.fUserEnvironment;
		fWritable = writable;
	}

	void copySettingsFrom(CConfigurationDescription base) {
		fReferenceInfo = new LinkedHashMap<String, String>(base.fReferenceInfo);
		fUserVariables = new StorableCdtVariables(base.fUserVariables);
		fUserEnvironment = new StorableEnvironment(base.fUserEnvironment);
	}

	/* the references, user variables (a list as <value> children) and user environment, in the configuration's element */
	void serialize(Element element) {
		for (Map.Entry<String, String> ref : fReferenceInfo.entrySet()) {
			Element e = CProjectDescriptionManager.child(element, "reference"); //$NON-NLS-1$
			e.setAttribute("project", ref.getKey()); //$NON-NLS-1$
			e.setAttribute("configuration", ref.getValue()); //$NON-NLS-1$
		}
		for (ICdtVariable var : fUserVariables.getMacros()) {
			Element e = CProjectDescriptionManager.child(element, "variable"); //$NON-NLS-1$
			e.setAttribute("name", var.getName()); //$NON-NLS-1$
			e.setAttribute("type", Integer.toString(var.getValueType())); //$NON-NLS-1$
			try {
				if (CdtVariableResolver.isStringListVariable(var.getValueType())) {
					for (String value : var.getStringListValue() != null ? var.getStringListValue() : new String[0])
						CProjectDescriptionManager.child(e, "value").setAttribute("value", value); //$NON-NLS-1$ //$NON-NLS-2$
				} else if (var.getStringValue() != null) {
					e.setAttribute("value", var.getStringValue()); //$NON-NLS-1$
				}
			} catch (CdtVariableException x) {
				// the type says which value the variable holds
			}
		}
		for (IEnvironmentVariable var : fUserEnvironment.getVariables()) {
			Element e = CProjectDescriptionManager.child(element, "environment"); //$NON-NLS-1$
			e.setAttribute("name", var.getName()); //$NON-NLS-1$
			if (var.getValue() != null)
				e.setAttribute("value", var.getValue()); //$NON-NLS-1$
			e.setAttribute("operation", Integer.toString(var.getOperation())); //$NON-NLS-1$
			e.setAttribute("delimiter", var.getDelimiter()); //$NON-NLS-1$
		}
	}

	void load(Element element) {
		for (Element e : CProjectDescriptionManager.children(element, "reference")) //$NON-NLS-1$
			fReferenceInfo.put(e.getAttribute("project"), e.getAttribute("configuration")); //$NON-NLS-1$ //$NON-NLS-2$
		for (Element e : CProjectDescriptionManager.children(element, "variable")) { //$NON-NLS-1$
			int type = Integer.parseInt(e.getAttribute("type")); //$NON-NLS-1$
			if (CdtVariableResolver.isStringListVariable(type)) {
				List<Element> values = CProjectDescriptionManager.children(e, "value"); //$NON-NLS-1$
				fUserVariables.createMacro(e.getAttribute("name"), type, //$NON-NLS-1$
						values.stream().map(v -> v.getAttribute("value")).toArray(String[]::new)); //$NON-NLS-1$
			} else {
				fUserVariables.createMacro(e.getAttribute("name"), type, //$NON-NLS-1$
						e.hasAttribute("value") ? e.getAttribute("value") : null); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		for (Element e : CProjectDescriptionManager.children(element, "environment")) //$NON-NLS-1$
			fUserEnvironment.addVariable(new EnvironmentVariable(e.getAttribute("name"), //$NON-NLS-1$
					e.hasAttribute("value") ? e.getAttribute("value") : null, //$NON-NLS-1$ //$NON-NLS-2$
					Integer.parseInt(e.getAttribute("operation")), e.getAttribute("delimiter"))); //$NON-NLS-1$ //$NON-NLS-2$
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
		return fProjectDescription.getActiveConfiguration() == (fWritable != null ? fWritable : this);
	}

	@Override
	public Map<String, String> getReferenceInfo() {
		return new LinkedHashMap<String, String>(fReferenceInfo);
	}

	@Override
	public void setReferenceInfo(Map<String, String> refs) {
		fReferenceInfo.clear(); // in place: read-only views share it
		fReferenceInfo.putAll(refs);
		fModified = true;
	}

	@Override
	public boolean isReadOnly() {
		return fWritable != null;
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
