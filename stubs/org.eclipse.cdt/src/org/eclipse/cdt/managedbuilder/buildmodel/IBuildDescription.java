/* Stand-in for Eclipse CDT's IBuildDescription (org.eclipse.cdt.managedbuilder.buildmodel): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.managedbuilder.buildmodel;

public interface IBuildDescription {
}
