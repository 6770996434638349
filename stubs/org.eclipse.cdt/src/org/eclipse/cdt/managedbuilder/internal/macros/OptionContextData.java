/* Stand-in for Eclipse CDT's OptionContextData (org.eclipse.cdt.managedbuilder.internal.macros): an option and its holder as a macro context. */
package org.eclipse.cdt.managedbuilder.internal.macros;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.macros.IOptionContextData;

public class OptionContextData implements IOptionContextData {
	private final IBuildObject parent;

	public OptionContextData(IBuildObject parent) {
		this.parent = parent;
	}

	@Override
	public IBuildObject getParent() {
		return parent;
	}
}
