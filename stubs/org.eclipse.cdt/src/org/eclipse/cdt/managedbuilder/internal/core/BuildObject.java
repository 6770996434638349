/* Stand-in for Eclipse CDT's BuildObject (org.eclipse.cdt.managedbuilder.internal.core): id and name of a build-model object. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public abstract class BuildObject implements IBuildObject {
	protected String id;
	protected String name;
	protected String superClassId;
	protected boolean isExtensionElement;

	/* a child object: a new object with the given super-class */
	protected void init(String id, String name, boolean isExtensionElement) {
		this.id = id;
		this.name = name;
		this.isExtensionElement = isExtensionElement;
	}

	protected void load(IManagedConfigElement element) {
		id = element.getAttribute("id"); //$NON-NLS-1$
		name = element.getAttribute("name"); //$NON-NLS-1$
		superClassId = element.getAttribute("superClass"); //$NON-NLS-1$
		isExtensionElement = true;
	}

	/* instantiates a class attribute from the bundle contributing the element */
	protected static Object createClass(IManagedConfigElement element, String attribute) {
		if (element.getAttribute(attribute) == null || !(element instanceof DefaultManagedConfigElement))
			return null;
		IConfigurationElement cel = ((DefaultManagedConfigElement) element).getConfigurationElement();
		try {
			return cel.createExecutableExtension(attribute);
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getBaseId() {
		// the id without a trailing "_<major>.<minor>.<micro>" version
		int index = id.lastIndexOf('_');
		if (index != -1 && id.substring(index + 1).matches("\\d+\\.\\d+\\.\\d+")) //$NON-NLS-1$
			return id.substring(0, index);
		return id;
	}

	public boolean isExtensionElement() {
		return isExtensionElement;
	}

	@Override
	public String toString() {
		return id;
	}
}
