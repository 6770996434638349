/* Stand-in for Eclipse CDT's FileContextData (org.eclipse.cdt.managedbuilder.internal.macros): the input and output file of a tool as a macro context. */
package org.eclipse.cdt.managedbuilder.internal.macros;

import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.macros.IOptionContextData;
import org.eclipse.core.runtime.IPath;

public class FileContextData {
	private final IPath inputFileLocation;
	private final IPath outputFileLocation;
	private final IOptionContextData optionContextData;

	public FileContextData(IPath inputFileLocation, IPath outputFileLocation, IOption option, IHoldsOptions holder) {
		this.inputFileLocation = inputFileLocation;
		this.outputFileLocation = outputFileLocation;
		this.optionContextData = new OptionContextData(option, holder);
	}

	public IPath getInputFileLocation() {
		return inputFileLocation;
	}

	public IPath getOutputFileLocation() {
		return outputFileLocation;
	}

	public IOptionContextData getOptionContextData() {
		return optionContextData;
	}
}
