/* Stand-in for Eclipse CDT's IBuildObject (org.eclipse.cdt.managedbuilder.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IBuildObject {
	String getId();

	String getName();

	String getBaseId();
}
