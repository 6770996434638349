/* Stand-in for Eclipse CDT's CdtVariableManager (org.eclipse.cdt.internal.core.cdtvariables): resolves build variables of a
 * configuration or of the workspace. com.ti.ccs.project replaces fDefault by reflection with its own subclass. */
package org.eclipse.cdt.internal.core.cdtvariables;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.utils.cdtvariables.CdtVariableResolver;
import org.eclipse.cdt.utils.cdtvariables.ICdtVariableSupplier;
import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;
import org.eclipse.cdt.utils.cdtvariables.IVariableSubstitutor;
import org.eclipse.cdt.utils.cdtvariables.SupplierBasedCdtVariableSubstitutor;
import org.eclipse.core.resources.ResourcesPlugin;

public class CdtVariableManager {
	private static CdtVariableManager fDefault;

	protected CdtVariableManager() {
	}

	public static synchronized CdtVariableManager getDefault() {
		if (fDefault == null)
			fDefault = new CdtVariableManager();
		return fDefault;
	}

	public IVariableContextInfo getMacroContextInfo(int contextType, Object contextData) {
		return new DefaultVariableContextInfo(contextType, contextData);
	}

	private IVariableContextInfo getContextInfo(ICConfigurationDescription cfg) {
		return cfg != null ? getMacroContextInfo(ICoreVariableContextInfo.CONTEXT_CONFIGURATION, cfg)
				: getMacroContextInfo(ICoreVariableContextInfo.CONTEXT_WORKSPACE, ResourcesPlugin.getWorkspace());
	}

	public IVariableSubstitutor getMacroSubstitutor(IVariableContextInfo info, String inexistentMacroValue,
			String listDelimiter) {
		return new SupplierBasedCdtVariableSubstitutor(info, inexistentMacroValue, listDelimiter);
	}

	public String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter,
			ICConfigurationDescription cfg) throws CdtVariableException {
		return CdtVariableResolver.resolveToString(value,
				getMacroSubstitutor(getContextInfo(cfg), nonexistentMacrosValue, listDelimiter));
	}

	/* The variables visible in the configuration's (or, for null, the workspace's) context; narrower contexts win. */
	public ICdtVariable[] getVariables(ICConfigurationDescription cfg) {
		Map<String, ICdtVariable> variables = new LinkedHashMap<String, ICdtVariable>();
		for (IVariableContextInfo info = getContextInfo(cfg); info != null; info = info.getNext()) {
			for (ICdtVariableSupplier supplier : info.getSuppliers()) {
				for (ICdtVariable variable : supplier.getVariables(info))
					variables.putIfAbsent(variable.getName(), variable);
			}
		}
		return variables.values().toArray(new ICdtVariable[variables.size()]);
	}
}
