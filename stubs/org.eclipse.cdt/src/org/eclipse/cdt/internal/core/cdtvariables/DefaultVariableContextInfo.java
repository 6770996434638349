/* Stand-in for Eclipse CDT's DefaultVariableContextInfo (org.eclipse.cdt.internal.core.cdtvariables): configuration, then
 * workspace, then environment context, each with its suppliers. */
package org.eclipse.cdt.internal.core.cdtvariables;

import org.eclipse.cdt.utils.cdtvariables.ICdtVariableSupplier;
import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;
import org.eclipse.core.resources.ResourcesPlugin;

public class DefaultVariableContextInfo implements ICoreVariableContextInfo {
	private final int fType;
	private final Object fData;

	public DefaultVariableContextInfo(int type, Object data) {
		fType = type;
		fData = data;
	}

	@Override
	public ICdtVariableSupplier[] getSuppliers() {
		switch (fType) {
		case CONTEXT_CONFIGURATION:
			return new ICdtVariableSupplier[] { UserDefinedVariableSupplier.getInstance(), EnvironmentVariableSupplier.INSTANCE };
		case CONTEXT_WORKSPACE:
			return new ICdtVariableSupplier[] { UserDefinedVariableSupplier.getInstance(), EclipseVariablesVariableSupplier.INSTANCE };
		case CONTEXT_ECLIPSEENV:
			return new ICdtVariableSupplier[] { EnvironmentVariableSupplier.INSTANCE };
		default:
			return new ICdtVariableSupplier[0];
		}
	}

	@Override
	public IVariableContextInfo getNext() {
		switch (fType) {
		case CONTEXT_CONFIGURATION:
			return new DefaultVariableContextInfo(CONTEXT_WORKSPACE, ResourcesPlugin.getWorkspace());
		case CONTEXT_WORKSPACE:
			// Here a workspace context leads straight to the environment context, while CDT puts
			// its installations context between the two.
			return new DefaultVariableContextInfo(CONTEXT_ECLIPSEENV, null);
		default:
			return null;
		}
	}

	@Override
	public int getContextType() {
		return fType;
	}

	@Override
	public Object getContextData() {
		return fData;
	}
}
