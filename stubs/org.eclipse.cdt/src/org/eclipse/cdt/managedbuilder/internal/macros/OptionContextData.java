/* Stand-in for Eclipse CDT's OptionContextData (org.eclipse.cdt.managedbuilder.internal.macros): an option and its holder as a macro context. */
package org.eclipse.cdt.managedbuilder.internal.macros;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.macros.IOptionContextData;

public class OptionContextData implements IOptionContextData {
	private final IOption option;
	private final IBuildObject parent;

	public OptionContextData(IOption option, IBuildObject parent) {
		this.option = option;
		this.parent = parent;
	}

	@Override
	public IOption getOption() {
		return option;
	}

	@Override
	public IBuildObject getParent() {
		return parent;
	}
}
