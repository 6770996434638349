/* Stand-in for Eclipse CDT's BuildObject (org.eclipse.cdt.managedbuilder.internal.core): id and name of a build-model object, read
 * from a buildDefinitions element (an extension object) or from a project's .cproject. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.Map;
import java.util.function.Function;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.w3c.dom.Element;

public abstract class BuildObject implements IBuildObject {
	protected String id;
	protected String name;
	protected String superClassId;
	protected boolean isExtensionElement;

	/* while a configuration is read from a .cproject (Configuration.read): the objects read so far by id */
	static final ThreadLocal<Map<String, Object>> projectObjects = new ThreadLocal<>();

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
		isExtensionElement = !(element instanceof ManagedConfigStorageElement);
		if (!isExtensionElement && projectObjects.get() != null)
			projectObjects.get().put(id, this);
	}

	/* the super-class of that id: an object read before from the same .cproject, else the extension object */
	protected static <T> T findSuperClass(String id, Class<T> type, Function<String, ? extends T> extensionLookup) {
		Object object = projectObjects.get() != null ? projectObjects.get().get(id) : null;
		return type.isInstance(object) ? type.cast(object) : extensionLookup.apply(id);
	}

	/* a new element of the .cproject holding this object's id, name and super-class */
	protected Element serialize(Element parent, String tag, IBuildObject superClass) {
		Element element = child(parent, tag);
		set(element, "id", id); //$NON-NLS-1$
		set(element, "name", name); //$NON-NLS-1$
		set(element, "superClass", superClass != null ? superClass.getId() : null); //$NON-NLS-1$
		return element;
	}

	protected static Element child(Element parent, String tag) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
	}

	protected static void set(Element element, String attribute, Object value) {
		if (value != null)
			element.setAttribute(attribute, value.toString());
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
