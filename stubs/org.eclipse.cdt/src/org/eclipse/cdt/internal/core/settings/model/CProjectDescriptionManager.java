/* Stand-in for Eclipse CDT's CProjectDescriptionManager (org.eclipse.cdt.internal.core.settings.model): holds the description of
 * each project, reads it from the project's .cproject when first asked for (LOADED), applies descriptions and writes them to the
 * .cproject (ABOUT_TO_APPLY, APPLIED). The .cproject is a plain XML form of the stand-in's own. */
package org.eclipse.cdt.internal.core.settings.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationDataProvider;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CProjectDescriptionManager implements ICProjectDescriptionManager {
	private static final String PROVIDER_POINT = "org.eclipse.cdt.core.CConfigurationDataProvider"; //$NON-NLS-1$
	private static final String CPROJECT = ".cproject"; //$NON-NLS-1$
	private static final CProjectDescriptionManager fInstance = new CProjectDescriptionManager();

	private final Map<IProject, CProjectDescription> fDescriptions = new HashMap<IProject, CProjectDescription>();
	private final Map<IProject, CProjectDescription> fApplied = new HashMap<IProject, CProjectDescription>();
	private final Map<ICProjectDescriptionListener, Integer> fListeners = new LinkedHashMap<ICProjectDescriptionListener, Integer>();
	private final Map<String, CConfigurationDataProvider> fProviders = new HashMap<String, CConfigurationDataProvider>();
	private final ThreadLocal<Boolean> fSetting = new ThreadLocal<Boolean>();
	/* the projects whose .cproject is being read, and the thread reading it */
	private final Map<IProject, Thread> fLoading = new HashMap<IProject, Thread>();

	/* the description of a project that is closed or deleted is read again when the project is back */
	private CProjectDescriptionManager() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(event -> {
			synchronized (this) {
				fDescriptions.remove(event.getResource());
				fApplied.remove(event.getResource());
			}
		}, IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE);
	}

	public static CProjectDescriptionManager getInstance() {
		return fInstance;
	}

	@Override
	public ICProjectDescription getProjectDescription(IProject project) {
		return getProjectDescription(project, true);
	}

	/* The .cproject is read once, by the first thread asking; others wait for it, and that thread gets null if it asks again while
	 * reading. The listeners hear LOADED once the description is in place. For reading, the description is the read-only one last
	 * applied (or loaded); for writing, the one that is applied with setProjectDescription. */
	@Override
	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		if (!project.isAccessible())
			return null;
		CProjectDescription des;
		synchronized (this) {
			while (fLoading.containsKey(project) && fLoading.get(project) != Thread.currentThread()) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
			// Every request for writing gets this same stored object, so its unapplied changes are
			// seen by every other writer; CDT hands out a new writable copy on each call.
			des = fDescriptions.get(project);
			if (des != null || fLoading.containsKey(project) || !project.getFile(CPROJECT).exists())
				return write || des == null ? des : fApplied.get(project);
			fLoading.put(project, Thread.currentThread());
		}
		try {
			des = load(project);
		} catch (CoreException e) {
			ILog.of(CProjectDescriptionManager.class).log(e.getStatus());
		} finally {
			synchronized (this) {
				fLoading.remove(project);
				if (des != null) {
					fDescriptions.put(project, des);
					fApplied.put(project, new CProjectDescription(des));
				}
				notifyAll();
			}
		}
		if (des != null)
			notifyListeners(new CProjectDescriptionEvent(CProjectDescriptionEvent.LOADED, des, null, null));
		return write || des == null ? des : getProjectDescription(project, false);
	}

	private CProjectDescription load(IProject project) throws CoreException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(project.getFile(CPROJECT).getLocation().toFile()).getDocumentElement();
		} catch (Exception e) {
			throw new CoreException(Status.error("Cannot read " + project.getFile(CPROJECT).getFullPath(), e)); //$NON-NLS-1$
		}
		CProjectDescription des = new CProjectDescription(project);
		des.load(root);
		return des;
	}

	/* writes the .cproject unless it holds the same already */
	private void write(IProject project, CProjectDescription des) throws CoreException {
		IFile file = project.getFile(CPROJECT);
		byte[] bytes;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			des.serialize((Element) doc.appendChild(doc.createElement("cproject"))); //$NON-NLS-1$
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			bytes = out.toByteArray();
			File location = file.getLocation().toFile();
			if (file.exists() && location.isFile() && Arrays.equals(bytes, Files.readAllBytes(location.toPath())))
				return;
		} catch (Exception e) {
			throw new CoreException(Status.error("Cannot write " + file.getFullPath(), e)); //$NON-NLS-1$
		}
		if (file.exists())
			file.setContents(new ByteArrayInputStream(bytes), IResource.FORCE, null);
		else
			file.create(new ByteArrayInputStream(bytes), IResource.FORCE, null);
	}

	static Element child(Element parent, String name) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
	}

	static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name))
				result.add((Element) n);
		return result;
	}

	@Override
	public ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) throws CoreException {
		ICProjectDescription des = loadIfExists ? getProjectDescription(project) : null;
		return des != null ? des : new CProjectDescription(project);
	}

	@Override
	public void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException {
		setProjectDescription(project, des, 0, null);
	}

	@Override
	public void setProjectDescription(IProject project, ICProjectDescription des, int flags, IProgressMonitor monitor)
			throws CoreException {
		CProjectDescription newDes = (CProjectDescription) des;
		CProjectDescription oldDes;
		synchronized (this) {
			oldDes = fApplied.get(project);
		}
		fSetting.set(Boolean.TRUE);
		try {
			// Only ABOUT_TO_APPLY and APPLIED are sent here; CDT also sends DATA_APPLIED between
			// them, and COPY_CREATED when a writable copy is handed out, which this stub never
			// does.
			notifyListeners(new CProjectDescriptionEvent(CProjectDescriptionEvent.ABOUT_TO_APPLY, newDes, oldDes, null));
			synchronized (this) {
				fDescriptions.put(project, newDes);
				fApplied.put(project, new CProjectDescription(newDes));
			}
			notifyListeners(new CProjectDescriptionEvent(CProjectDescriptionEvent.APPLIED, newDes, oldDes, newDes));
			newDes.clearModified();
			// SET_NO_SERIALIZE is the only flag read, so SET_FORCE has no effect: whether to write
			// depends only on the bytes differing, not on the modified state CDT checks.
			if ((flags & SET_NO_SERIALIZE) == 0)
				write(project, newDes);
			setProjectReferences(project, newDes);
		} finally {
			fSetting.remove();
		}
	}

	/* the projects the configurations reference are the project's (dynamic) references, so the platform orders and reaches them */
	private static void setProjectReferences(IProject project, ICProjectDescription des) {
		Set<IProject> references = new LinkedHashSet<IProject>();
		for (ICConfigurationDescription cfg : des.getConfigurations())
			for (String name : cfg.getReferenceInfo().keySet())
				references.add(project.getWorkspace().getRoot().getProject(name));
		try {
			IProjectDescription description = project.getDescription();
			if (!references.equals(new LinkedHashSet<IProject>(Arrays.asList(description.getDynamicReferences())))) {
				description.setDynamicReferences(references.toArray(new IProject[references.size()]));
				project.setDescription(description, IResource.KEEP_HISTORY | IResource.AVOID_NATURE_CONFIG, null);
			}
		} catch (CoreException | IllegalArgumentException e) {
			ILog.of(CProjectDescriptionManager.class).log(Status.warning("References of " + project.getName() + " not set", e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public boolean isCurrentThreadSetProjectDescription() {
		return fSetting.get() != null;
	}

	@Override
	public synchronized void addCProjectDescriptionListener(ICProjectDescriptionListener listener, int eventTypes) {
		fListeners.put(listener, eventTypes);
	}

	@Override
	public synchronized void removeCProjectDescriptionListener(ICProjectDescriptionListener listener) {
		fListeners.remove(listener);
	}

	private void notifyListeners(CProjectDescriptionEvent event) {
		Map<ICProjectDescriptionListener, Integer> listeners;
		synchronized (this) {
			listeners = new LinkedHashMap<ICProjectDescriptionListener, Integer>(fListeners);
		}
		for (Map.Entry<ICProjectDescriptionListener, Integer> e : listeners.entrySet()) {
			if ((e.getValue() & event.getEventType()) != 0)
				SafeRunner.run(() -> e.getKey().handleEvent(event));
		}
	}

	/* The provider is the class of the extension whose id is the build system id. */
	synchronized CConfigurationDataProvider getProvider(String buildSystemId) throws CoreException {
		CConfigurationDataProvider provider = fProviders.get(buildSystemId);
		if (provider == null) {
			IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(PROVIDER_POINT);
			IExtension extension = point != null && buildSystemId != null ? point.getExtension(buildSystemId) : null;
			if (extension == null)
				throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.core", //$NON-NLS-1$
						"No configuration data provider " + buildSystemId)); //$NON-NLS-1$
			IConfigurationElement element = extension.getConfigurationElements()[0];
			provider = (CConfigurationDataProvider) element.createExecutableExtension("class"); //$NON-NLS-1$
			fProviders.put(buildSystemId, provider);
		}
		return provider;
	}
}
