/* Stand-in for Eclipse CDT's IManagedConfigElement (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedConfigElement {
	String getName();

	String getAttribute(String name);

	IManagedConfigElement[] getChildren(String elementName);
}
