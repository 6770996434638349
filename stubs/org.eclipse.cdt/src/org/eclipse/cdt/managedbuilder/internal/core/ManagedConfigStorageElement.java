/* Stand-in for Eclipse CDT's ManagedConfigStorageElement (org.eclipse.cdt.managedbuilder.internal.core): an element of a project's
 * .cproject, read by the build-model objects the way they read their buildDefinitions elements. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps a DOM Element, where the CDT class wraps an ICStorageElement.
 */
public class ManagedConfigStorageElement implements IManagedConfigElement {
	private final Element element;

	public ManagedConfigStorageElement(Element element) {
		this.element = element;
	}

	@Override
	public String getName() {
		return element.getTagName();
	}

	@Override
	public String getAttribute(String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	@Override
	public IManagedConfigElement[] getChildren(String elementName) {
		List<IManagedConfigElement> children = new ArrayList<>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(elementName))
				children.add(new ManagedConfigStorageElement((Element) n));
		return children.toArray(new IManagedConfigElement[0]);
	}
}
