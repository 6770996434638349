/* Stand-in for Eclipse CDT's DefaultManagedConfigElement (org.eclipse.cdt.managedbuilder.internal.core): a buildDefinitions element read from the extension registry. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;

public class DefaultManagedConfigElement implements IManagedConfigElement {
	private final IConfigurationElement element;
	/**
	 * Only passed on to the wrapped children; CDT's class also returns it through getExtension,
	 * which this stub does not have.
	 */
	private final IExtension extension;

	public DefaultManagedConfigElement(IConfigurationElement element, IExtension extension) {
		this.element = element;
		this.extension = extension;
	}

	public IConfigurationElement getConfigurationElement() {
		return element;
	}

	@Override
	public String getName() {
		return element.getName();
	}

	@Override
	public String getAttribute(String name) {
		return element.getAttribute(name);
	}

	@Override
	public IManagedConfigElement[] getChildren(String elementName) {
		return convertArray(element.getChildren(elementName), extension);
	}

	public static IManagedConfigElement[] convertArray(IConfigurationElement[] elements, IExtension extension) {
		IManagedConfigElement[] result = new IManagedConfigElement[elements.length];
		for (int i = 0; i < elements.length; i++)
			result[i] = new DefaultManagedConfigElement(elements[i], extension);
		return result;
	}
}
