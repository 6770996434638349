/* Stand-in for Eclipse CDT's ICProjectDescriptionListener (org.eclipse.cdt.core.settings.model): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.core.settings.model;

public interface ICProjectDescriptionListener {
	void handleEvent(CProjectDescriptionEvent event);
}
