/* Stand-in for Eclipse CDT's ManagedProject (org.eclipse.cdt.managedbuilder.internal.core): the configurations of a managed-build project. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ManagedProject extends BuildObject implements IManagedProject {
	private final IResource owner;
	private final IProjectType projectType;
	private final Map<String, IConfiguration> configurations = new LinkedHashMap<>();

	public ManagedProject(IResource owner, IProjectType projectType) {
		this.owner = owner;
		this.projectType = projectType;
		init(owner.getName(), owner.getName(), false);
	}

	@Override
	public IResource getOwner() {
		return owner;
	}

	@Override
	public IProjectType getProjectType() {
		return projectType;
	}

	@Override
	public IConfiguration[] getConfigurations() {
		return configurations.values().toArray(new IConfiguration[0]);
	}

	@Override
	public IConfiguration getConfiguration(String configurationId) {
		return configurations.get(configurationId);
	}

	/* a new configuration based on the parent one */
	@Override
	public IConfiguration createConfiguration(IConfiguration parent, String configurationId) {
		Configuration configuration = new Configuration(this, (Configuration) parent, configurationId, parent.getName());
		configurations.put(configurationId, configuration);
		return configuration;
	}

	/* a configuration read from the project's .cproject */
	public Configuration loadConfiguration(IManagedConfigElement element) {
		Configuration configuration = Configuration.read(this, element);
		configurations.put(configuration.getId(), configuration);
		return configuration;
	}

	/* a copy of the base configuration: its objects get new ids and the super-classes of the base's objects, or the copies of
	 * those among the base's objects */
	public Configuration cloneConfiguration(Configuration base, String configurationId, String configurationName) {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		base.serialize((Element) doc.appendChild(doc.createElement("clone"))); //$NON-NLS-1$
		Element element = (Element) doc.getDocumentElement().getFirstChild();
		Map<String, String> newIds = new HashMap<>();
		NodeList objects = element.getElementsByTagName("*"); //$NON-NLS-1$
		for (int i = 0; i < objects.getLength(); i++) {
			Element object = (Element) objects.item(i);
			if (object.hasAttribute("id")) { //$NON-NLS-1$
				String superClass = object.getAttribute("superClass"); //$NON-NLS-1$
				String newId = ManagedBuildManager.calculateChildId(superClass.isEmpty() ? object.getAttribute("id") : superClass, null); //$NON-NLS-1$
				newIds.put(object.getAttribute("id"), newId); //$NON-NLS-1$
				object.setAttribute("id", newId); //$NON-NLS-1$
			}
		}
		for (int i = 0; i < objects.getLength(); i++) {
			Element object = (Element) objects.item(i);
			if (newIds.containsKey(object.getAttribute("superClass"))) //$NON-NLS-1$
				object.setAttribute("superClass", newIds.get(object.getAttribute("superClass"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		element.setAttribute("id", configurationId); //$NON-NLS-1$
		element.setAttribute("name", configurationName); //$NON-NLS-1$
		return loadConfiguration(new ManagedConfigStorageElement(element));
	}

	public void removeConfiguration(String configurationId) {
		configurations.remove(configurationId);
	}

	@Override
	public String getDefaultArtifactName() {
		return "${ProjName}"; //$NON-NLS-1$
	}

	@Override
	public boolean isValid() {
		return projectType != null;
	}
}
