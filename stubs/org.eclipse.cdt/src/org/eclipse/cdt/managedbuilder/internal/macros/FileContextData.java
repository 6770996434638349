/* Stand-in for Eclipse CDT's FileContextData (org.eclipse.cdt.managedbuilder.internal.macros): the input and output file of a tool as a macro context (only its option context is read). */
package org.eclipse.cdt.managedbuilder.internal.macros;

import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.macros.IOptionContextData;
import org.eclipse.core.runtime.IPath;

public class FileContextData {
	private final IOptionContextData optionContextData;

	public FileContextData(IPath inputFileLocation, IPath outputFileLocation, IOption option, IHoldsOptions holder) {
		this.optionContextData = new OptionContextData(holder);
	}

	public IOptionContextData getOptionContextData() {
		return optionContextData;
	}
}
