/* Stand-in for Eclipse CDT's IVariableContextInfo (org.eclipse.cdt.utils.cdtvariables): the suppliers of one context and the next, wider context. */
package org.eclipse.cdt.utils.cdtvariables;

public interface IVariableContextInfo {
	ICdtVariableSupplier[] getSuppliers();

	IVariableContextInfo getNext();
}
