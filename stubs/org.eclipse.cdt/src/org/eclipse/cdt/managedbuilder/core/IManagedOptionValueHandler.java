/* Stand-in for Eclipse CDT's IManagedOptionValueHandler (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedOptionValueHandler {
	int EVENT_OPEN = 1;
	/**
	 * CDT's EVENT_CLOSE (2) and EVENT_LOAD are not declared in this stub.
	 */
	int EVENT_SETDEFAULT = 3;
	int EVENT_APPLY = 4;

	boolean handleValue(IBuildObject configuration, IHoldsOptions holder, IOption option, String extraArgument,
			int event);

	boolean isDefaultValue(IBuildObject configuration, IHoldsOptions holder, IOption option, String extraArgument);

	boolean isEnumValueAppropriate(IBuildObject configuration, IHoldsOptions holder, IOption option,
			String extraArgument, String enumValue);
}
