/* Stand-in for Eclipse CDT's CProjectDescriptionManager (org.eclipse.cdt.internal.core.settings.model): holds the description of
 * each project, applies descriptions and tells the listeners (ABOUT_TO_APPLY, APPLIED). */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationDataProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;

public class CProjectDescriptionManager implements ICProjectDescriptionManager {
	private static final String PROVIDER_POINT = "org.eclipse.cdt.core.CConfigurationDataProvider"; //$NON-NLS-1$
	private static final CProjectDescriptionManager fInstance = new CProjectDescriptionManager();

	private final Map<IProject, CProjectDescription> fDescriptions = new HashMap<IProject, CProjectDescription>();
	private final Map<IProject, CProjectDescription> fApplied = new HashMap<IProject, CProjectDescription>();
	private final Map<ICProjectDescriptionListener, Integer> fListeners = new LinkedHashMap<ICProjectDescriptionListener, Integer>();
	private final Map<String, CConfigurationDataProvider> fProviders = new HashMap<String, CConfigurationDataProvider>();
	private final ThreadLocal<Boolean> fSetting = new ThreadLocal<Boolean>();

	public static CProjectDescriptionManager getInstance() {
		return fInstance;
	}

	@Override
	public ICProjectDescription getProjectDescription(IProject project) {
		return getProjectDescription(project, true);
	}

	@Override
	public synchronized ICProjectDescription getProjectDescription(IProject project, boolean write) {
		if (!project.isAccessible())
			return null;
		CProjectDescription des = fDescriptions.get(project);
		if (des == null && project.getFile(".cproject").exists()) //$NON-NLS-1$
			throw new UnsupportedOperationException("not yet: loading .cproject"); //$NON-NLS-1$
		return des;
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
			notifyListeners(new CProjectDescriptionEvent(CProjectDescriptionEvent.ABOUT_TO_APPLY, newDes, oldDes, null));
			synchronized (this) {
				fDescriptions.put(project, newDes);
				fApplied.put(project, new CProjectDescription(newDes));
			}
			notifyListeners(new CProjectDescriptionEvent(CProjectDescriptionEvent.APPLIED, newDes, oldDes, newDes));
			newDes.clearModified();
			if ((flags & SET_NO_SERIALIZE) == 0)
				throw new UnsupportedOperationException("not yet: writing .cproject"); //$NON-NLS-1$
		} finally {
			fSetting.remove();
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
