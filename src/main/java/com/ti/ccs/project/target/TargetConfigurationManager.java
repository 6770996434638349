package com.ti.ccs.project.target;

import com.ti.ccs.core.CCStudioCorePlugin;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.devices.Device;
import com.ti.ccs.project.devices.RealDevice;
import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.model.OutputTypeReference;
import com.ti.ccs.project.model.ProjectStateMonitor;
import com.ti.ccs.project.settings.ProjectSettings;
import com.ti.ccs.targetdb.DefaultSystemSetupGenerator;
import com.ti.ccs.targetdb.SystemSetupEditor;
import com.ti.ccs.targetdb.SystemSetupWriter;
import com.ti.ccs.targetdb.SystemSetupWriter.SetupItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

/**
 * TargetConfigurationManager is a singleton class that
 * owns the operations of managing the target configuration file
 * associated with CCStudio projects
 * 
 */
public class TargetConfigurationManager {

	/**
	 * Folder under the project root that holds managed files. Its name is also inserted into the
	 * readme text.
	 */
	private static final String MANAGED_TARGET_CONFIGURATION_FOLDERNAME =
		"targetConfigs"; //$NON-NLS-1$
	
	/**
	 * IListener interface defines callback methods triggered by the TargetConfigurationManager
	 */
	public interface IListener {
		
		/**
		 * This callback method is invoked when the active configuration of the project has
		 * been changed
		 * @param project the project for which the active configuration changed
		 * @param configurationFilePath the configuration file that is now active
		 */
		void activeConfigurationChanged(IProject project, IPath configurationFilePath);
		
		/**
		 * This class implements the IListener interface that can be used as super class
		 */
		abstract class Impl implements IListener {

			/*
			 * (non-Javadoc)
			 * @see com.ti.ccs.project.target.TargetConfigurationManager.IListener#activeConfigurationChanged(org.eclipse.core.resources.IProject, org.eclipse.core.runtime.IPath)
			 */
			public void activeConfigurationChanged(IProject project, IPath configurationFilePath) {}
		}
	}
	
	/**
	 * ProjectStateListener is an IListener implementation that listens to changes on the project state.
	 * Most importantly, it detects when the project device or connection has changed and updates
	 * the corresponding target configuration file
	 */
	public static class ProjectStateListener extends ProjectStateMonitor.IListener.Impl {
		
		/**
		 * Last device and connection seen per loaded project, used to detect changes. Entries are
		 * added on load and removed on unload.
		 */
		private final Map<IProject, Device> projectToDevice = new HashMap<IProject, Device>();
		private final Map<IProject, SetupItem> projectToConnection = new HashMap<IProject, SetupItem>();
		
		/* (non-Javadoc)
		 * @see com.ti.ccs.project.model.ProjectStateMonitor.IListener#onProjectLoaded(org.eclipse.cdt.core.settings.model.ICProjectDescription)
		 */
		public void onProjectLoaded(ICProjectDescription projectDescription) {
			IProject project = projectDescription.getProject();
			// Both caches are seeded at load so that later events compare against the state the
			// project was loaded with.
			projectToDevice.put(project, ProjectCoreUtils.getDevice(project));
			projectToConnection.put(project, ProjectSettings.getConnection(project));
			TargetConfigurationManager.getInstance().updateManagedConfiguration(project); 
		}
		
		/* (non-Javadoc)
		 * @see com.ti.ccs.project.model.ProjectStateMonitor.IListener#onProjectUnloaded(org.eclipse.core.resources.IProject)
		 */
		public void onProjectUnloaded(IProject project) throws CoreException {
			projectToDevice.remove(project);
			projectToConnection.remove(project);
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.ti.ccs.project.model.ProjectStateMonitor.IListener#onActiveConfigurationChanged(org.eclipse.cdt.core.settings.model.ICProjectDescription, org.eclipse.cdt.core.settings.model.ICConfigurationDescription, org.eclipse.cdt.core.settings.model.ICConfigurationDescription)
		 */
		public void onActiveConfigurationChanged(
				ICProjectDescription projectDescription,
				ICConfigurationDescription newActiveConfigurationDescription,
				ICConfigurationDescription previousActiveConfigurationDescription) {
			IProject project = projectDescription.getProject();
			if(hasDeviceOrConnectionChanged(project)) {
				TargetConfigurationManager.getInstance().updateManagedConfiguration(project);
			}
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.ti.ccs.project.model.ProjectStateMonitor.IListener#onConfigurationModified(org.eclipse.cdt.core.settings.model.ICProjectDescription, org.eclipse.cdt.core.settings.model.ICConfigurationDescription)
		 */
		public void onConfigurationModified(
				ICProjectDescription projectDescription,
				ICConfigurationDescription configurationDescription) {
			IProject project = projectDescription.getProject();
			// Changes to non-active configurations are ignored and do not refresh the caches.
			if(!configurationDescription.isActive()) {
				return;
			}
			if(hasDeviceOrConnectionChanged(project)) {
				TargetConfigurationManager.getInstance().updateManagedConfiguration(project);
			}
		}
		
		private boolean hasDeviceOrConnectionChanged(IProject project) {
			boolean changed = false;
			Device device = ProjectCoreUtils.getDevice(project);
			// Devices are compared by reference, not by equals. The first call for a project that
			// was never loaded finds no entry, so any non-null device counts as a change.
			if(device != projectToDevice.get(project)) {
				projectToDevice.put(project, device);
				changed = true;
			}
			// The connection is checked even when the device already changed, so both cached
			// values are always refreshed in a single call.
			SetupItem connection = ProjectSettings.getConnection(project);
			if(connection != projectToConnection.get(project)) {
				projectToConnection.put(project, connection);
				changed = true;
			}
			return changed;
		}
	}
	
	//
	// Singleton pattern
	//
	
	private static TargetConfigurationManager instance;
	/**
	 * The instance is created lazily, under the class lock, on first use.
	 */
	public static synchronized TargetConfigurationManager getInstance() {
		if(instance == null) {
			instance = new TargetConfigurationManager();
		}
		return instance;
	}
	
	private TargetConfigurationManager() {}
	
	//
	// Listeners management
	//
	
	private final Set<IListener> listeners = new LinkedHashSet<IListener>();

	/**
	 * Added the specified listener to the list of listeners for this object. It is not added if it
	 * is already present in the list.
	 * @param listener the listener to add
	 */
	public void addListener(IListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Removes the specified listener from the list of listeners for this object, assuming it
	 * is present on the list.
	 * @param listener the listener to remove
	 */
	public void removeListener(IListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	//
	// Public API
	//
	
	/**
	 * Updates the managed target configuration file for this project to match the current device and connection.
	 * This is called whenever we are unsure that the current target configuration matches the project settings.
	 * The update must only happen if:
	 * - The output type is either EXECUTABLE or SYSTEM
	 * - The device and connection are both set up
	 * If the above conditions are satisfied then this method creates or modifies the target
	 * configuration file and sets it as active.
	 * If the target configuration for this project is declared as manual, or the above conditions are not satisfied,
	 * then nothing happens.
	 * This method returns the absolute path to the target configuration file, if any. Note that the method does not assure that the
	 * returned path points to an existing file.
	 * @param project the project for which to update the target configuration file
	 * @return the absolute path to the target configuration file for this project that has been updated, or null if no target configuration file is assigned to the project
	 */
	public IPath updateManagedConfiguration(IProject project) {

		// If the configuration is manual, no need to update it (obviously!)
		if(isConfigurationManual(project)) {
			// A manual project's active file is never touched here, so no path is returned even if
			// one is active.
			return null;
		}
		
		// If no configuration file is assigned to the project, no need to update it either.
		IPath configurationFilePath = getManagedConfigurationFilePath(project, true);
		if(configurationFilePath == null) {
			return null;
		}
		
		Device device = ProjectCoreUtils.getDevice(project);
		// Only real devices have a setup item from which a configuration can be generated.
		if(device == null || !device.isReal()) {
			return null;
		}
		
		//
		// Make sure we have a connection!
		//
		
		RealDevice realDevice = (RealDevice)device;
		SetupItem connection = ProjectSettings.getConnection(project);
		if(connection == null) {
			
			// Pick a default connection
			connection = realDevice.pickDefaultConnection(realDevice.getISA().getSupportedConnections(realDevice.getSetupItem()));
			if(connection == null) {
				return null;
			}
			// The chosen default is stored in the project settings before any file is written, so
			// it persists even if file creation fails below.
			ProjectSettings.setConnection(project, connection, true);
		}
		
		// Returns the absolute location, or null if creation was refused or failed.
		return createConfiguration(project, configurationFilePath, realDevice, connection);
	}

	private IPath createConfiguration(IProject project, IPath configurationFilePath, RealDevice device, SetupItem connection) {
		
		if(project == null || !project.isAccessible() || configurationFilePath == null || configurationFilePath.isEmpty()) {
			return null;
		}
		
		// If the configurationPath is absolute, transform it to be project-relative
		if(configurationFilePath.isAbsolute()) {
			// The path is made project-relative so that it can be stored in settings and
			// re-appended to the project location below.
			configurationFilePath = configurationFilePath.makeRelativeTo(project.getLocation());
		}

		// We only do this for project with an output type that is executable or system
		OutputTypeReference outputType = ProjectCoreUtils.getOutputType(project);
		// Only executable or system output types get a target configuration file. The same rule is
		// applied in setConnection.
		if(outputType == null || (!outputType.isSubTypeOf(OutputType.EXECUTABLE) && !outputType.isSubTypeOf(OutputType.SYSTEM))) {
			return null;
		}
				
		IPath configurationFileLocation = project.getLocation().append(configurationFilePath);
		
		// Create the file if it does not exist yet
		if(!configurationFileLocation.toFile().isFile()) {
			if(!configurationFileLocation.toFile().getParentFile().exists()) {
				configurationFileLocation.toFile().getParentFile().mkdirs();
			}
			
			// A non-null result is an error message. It is logged and no configuration is
			// activated.
			String error = SystemSetupWriter.getInstance().createNewConfiguration(configurationFileLocation.toString(), connection, device.getSetupItem());
			if(error != null) {
				ProjectCorePlugin.log(error, null);
				return null;
			}
			try {
				// The refresh lets the workspace see the file written directly to disk. A failed
				// refresh is ignored and the location is still returned.
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
			catch(CoreException e) {}
		}
		
		// This is called whether or not the file already existed. The path passed is the managed
		// path, so the project stays in automatic mode.
		setActiveConfiguration(project, configurationFilePath);
		return configurationFileLocation;
	}
	
	/**
	 * Sets the target configuration file to use for this project.
	 * If the path is not absolute, it is resolved relative to the root of the project.
	 * @param project the project for which to assign the target configuration file
	 * @param configurationFilePath the absolute or project-relative path to a configuration file
	 */
	public void setActiveConfiguration(IProject project, IPath configurationFilePath) {
		
		if(project == null || !project.isAccessible()) {
			return;
		}
		
		// If the configurationPath is absolute, transform it to be project-relative
		if(configurationFilePath.isAbsolute()) {
			configurationFilePath = configurationFilePath.makeRelativeTo(project.getLocation());
		}
		
		ProjectSettings.setActiveTargetConfiguration(project, configurationFilePath);
		
		// If the newly set configuration is different from the managed configuration for this project,
		// consider that this configuration is set to manual
		IPath managedConfigurationFilePath = getManagedConfigurationFilePath(project, false);
		// Only a path that differs from the managed one switches the project to manual.
		// setIsConfigurationManual(false) passes the managed path back in here, so that path never
		// flips the mode back to manual.
		if(managedConfigurationFilePath != null && !managedConfigurationFilePath.equals(configurationFilePath)) {
			setIsConfigurationManual(project, true);
		}
		
		// Trigger notifications
		Set<IListener> listeners_copy = new LinkedHashSet<IListener>();
		synchronized(listeners) {
			listeners_copy.addAll(listeners);
		}
		for(IListener l: listeners_copy) {
			try {
				// Listeners receive the project-relative path, not the absolute location. An
				// exception from one listener is swallowed so the others are still notified.
				l.activeConfigurationChanged(project, configurationFilePath);
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Gets the target configuration file for this project.
	 * Returns the absolute path to that file.
	 * This method always returns an absolute path to a file that exists.
	 * It first looks for the configuration set in the project settings, then for the
	 * managed configuration, and finally for the first target configuration file in the project.
	 * @param project the project for which to get the target configuration file
	 * @return the absolute path to the active configuration, or null
	 */
	public IPath getActiveConfiguration(IProject project) {
		if(project == null || !project.isAccessible()) {
			return null;
		}
		
		// A stored setting is used only if its file exists. With no setting, the managed path is
		// tried in its place.
		IPath setting = ProjectSettings.getActiveTargetConfiguration(project);
		if(setting == null) {
			setting = getManagedConfigurationFilePath(project, false);
		}
		
		if(setting != null) {
			IPath location = project.getLocation().append(setting);
			if(location.toFile().isFile()) {
				return location;
			}
		}
		
		// Not seen as manual. Use managed target configuration
		if(!isConfigurationManual(project)) {
			IPath managedConfigurationFilePath  = getManagedConfigurationFilePath(project, false);
			if(managedConfigurationFilePath != null) {
				IPath location = project.getLocation().append(managedConfigurationFilePath);
				if(location.toFile().isFile()) {
					return location;
				}
			}
		}
		
		// Get the first file of content type Target Configuration found in the project
		IFile firstCcxmlFile = ProjectCoreUtils.findFirstFileOfContentType("com.ti.ccs.project.targetConfiguration", project, true); //$NON-NLS-1$
		if(firstCcxmlFile != null && firstCcxmlFile.exists()) {
			IPath location = firstCcxmlFile.getLocation();
			if(location.toFile().isFile()) {
				return location;
			}
		}
		
		// Nothing to return
		return null;
	}
	
	/**
	 * Returns whether the target configuration file for the specified project has been set manually, or is left automatically managed.
	 * @param project the project for which to a get the target configuration file mode
	 * @return true if the target configuration file is set manually
	 */
	public boolean isConfigurationManual(IProject project) {
		return ProjectSettings.isTargetConfigurationManual(project);
	}
	
	/**
	 * Changes whether the target configuration file for the specified project is
	 * set manualy or left automatically managed.
	 * @param project the project for which to set the target configuration mode
	 * @param isManual true to set as manual or false to set it automatically managed
	 */
	public void setIsConfigurationManual(IProject project, boolean isManual) {
		ProjectSettings.setIsTargetConfigurationManual(project, isManual);
		// Switching to automatic mode re-activates the managed file and notifies listeners.
		// Switching to manual leaves the active path unchanged.
		if(!isManual) {
			// Refresh automatically managed configuration
			IPath managedConfigurationFilePath = getManagedConfigurationFilePath(project, false);
			if(managedConfigurationFilePath != null) {
				setActiveConfiguration(project, managedConfigurationFilePath);
			}
		}
	}
	
	/**
	 * Lookup order is targetConfigs/<name> first, then <name> at the project root. If neither
	 * exists, the targetConfigs path is returned even though no file is there. Null is returned
	 * only when the device is missing or not real.
	 */
	private IPath getManagedConfigurationFilePath(IProject project, boolean createParentDirectory) {
		Device device = ProjectCoreUtils.getDevice(project);
		if(device == null || !device.isReal()) {
			return null;
		}
		
		RealDevice realDevice = (RealDevice)device;
		String defaultFileName = DefaultSystemSetupGenerator.composeDefaultTargetConfigurationFileName(realDevice.getSetupItem());
		IPath defaultPath = Path.fromOSString(MANAGED_TARGET_CONFIGURATION_FOLDERNAME).append(defaultFileName);
		
		// If the configuration file at the default project location exists, return that path
		if(project.getLocation().append(defaultPath).toFile().isFile()) {
			return defaultPath;
		}
		
		// Check the location where we used to store configuration files before.
		// If there is a file found at that location, this is the one to use 
		// and no folder is created.
		IPath legacyPath = Path.fromOSString(defaultFileName);
		if(project.getLocation().append(legacyPath).toFile().isFile()) {
			return legacyPath;
		}
		
		// Make sure the directory exists
		if(createParentDirectory) {
			// The folder is created only when neither the managed file nor the root-level file
			// exists. The readme is written only when the folder is newly created, and only
			// outside cloud mode.
			File parentFolder = project.getLocation().append(defaultPath).toFile().getParentFile();
			if(!parentFolder.exists()) {
				parentFolder.mkdirs();

				// In Desktop mode only, Add readme to notify developers that the folder is managed.
				if (!CCStudioCorePlugin.inCloudMode()) {
					File readmeFile = new File(parentFolder, "readme.txt");  //$NON-NLS-1$
					BufferedWriter w = null;
					try {
						w = new BufferedWriter(new FileWriter(readmeFile));
						w.write(NLS.bind(ProjectCoreMessages.targetConfigFolder_readmeContent, MANAGED_TARGET_CONFIGURATION_FOLDERNAME));
					} catch (IOException ioe) {
						ProjectCorePlugin.log(ioe);
					} finally {
						if (w != null) {
							try {
								w.close();
							} catch (Exception e) {}
						}
					}
				}
			}
		}
		
		return defaultPath;
	}

	/**
	 * Parses the content of the associated configuration file to find the item
	 * configured for emulation.
	 * If no target configuration file is associated with this project, returns null
	 * If the item does not exist or is incomplete, returns null
	 * If the item exists and is valid, returns it.
	 * @param project the project for which to find the connection
	 * @return the emulation connection configured in this configuration file, or null
	 */
	public SetupItem getConnection(IProject project) {
		if(project == null || !project.isAccessible()) {
			return null;
		}
		
		// If we are not in manual mode, return the setting.
		if(!isConfigurationManual(project)) {
			SetupItem connection = ProjectSettings.getConnection(project);
			if(connection != null) {
				return connection;
			}
		}
		
		// Use the target configuration file to extract
		// that information
		IPath configurationFileLocation = getActiveConfiguration(project);
		if(configurationFileLocation == null) {
			return null;
		}
		File configurationFile = configurationFileLocation.toFile();
		if(!configurationFile.isFile()) {
			return null;
		}
		
		FileInputStream is = null;
		try {
			is = new FileInputStream(configurationFile);
			SystemSetupEditor sse = new SystemSetupEditor();
			sse.load(is, configurationFile.getAbsolutePath(), false);
			return sse.getConnection_fast();
		}
		catch(Exception x) {
			// A file that cannot be read or parsed is logged and yields null rather than an
			// exception.
			ProjectCorePlugin.log(x);
			return null;
		}
		finally {
			if(is != null) {
				try { is.close(); }
				catch(Exception x) {}
			}
		}
	}
	
	/**
	 * Configures the target configuration file of this project to use the specified setup item
	 * for emulation.
	 * 
	 * If the target configuration file for this project is set manually, then this call just update this
	 * file in place, writing the connection to use.
	 * 
	 * If the target configuration file for this project is set to automatic management,
	 * then the managed configuration file is updated, or created if it does not exist.
	 * 
	 * Only if there is no configuration file AND she output type is EXECUTABLE or SYSTEM is a new configuration file created.
	 * 
	 * @param project the project for which to set the connection
	 * @param connection the connection to use in this project; nothing happens if null
	 */
	public void setConnection(IProject project, SetupItem connection) {
		// Keeps the current mode: in manual mode, the active file is edited in place.
		setConnection(project, connection, false);
	}
	
	/**
	 * Configures the target configuration file of this project to use the specified setup item
	 * for emulation.
	 * If that parameter switchToAutomaticConfigurationManagement is true the target configuration is switched to automatic mode, and
	 * the method makes sure that an up-to-date configuration exists that targets the specified connection.
	 * If that parameter switchToAutomaticConfigurationManagement is false, the configuration file set for this project is adjusted to use
	 * the specified connection. However, the method does not switch the target configuration to manual
	 * @param project the project for which to set the connection
	 * @param connection the connection to use in this project; nothing happens if null
	 * @param switchToAutomaticConfigurationManagement true to switch the target configuration to automatic mode
	 */
	public void setConnection(IProject project, SetupItem connection, boolean switchToAutomaticConfigurationManagement) {
		if(project == null || !project.isAccessible() || connection == null) {
			return;
		}
		
		// Target configuration files are only created or updated for output types executable or system
		OutputTypeReference outputType = ProjectCoreUtils.getOutputType(project);
		if(outputType == null || (!outputType.isSubTypeOf(OutputType.EXECUTABLE) && !outputType.isSubTypeOf(OutputType.SYSTEM))) {
			return;
		}
		
		Device device = ProjectCoreUtils.getDevice(project);
		if(device == null || !device.isReal()) {
			return;
		}
		RealDevice realDevice = (RealDevice)device;

		boolean connectionChanged = false;
		
		IPath configurationFileLocation = getActiveConfiguration(project);
		if(configurationFileLocation == null) {
			// The flag is forced to true when there is no active file or the project is in
			// automatic mode. A caller's false therefore only matters for a manual project that
			// has an existing file.
			switchToAutomaticConfigurationManagement = true;
		}
		
		if(!isConfigurationManual(project)) {
			switchToAutomaticConfigurationManagement = true;
		}
		
		if(switchToAutomaticConfigurationManagement) {
			// The managed path cannot be null here, because the device was already checked to be
			// real.
			configurationFileLocation = project.getLocation().append(getManagedConfigurationFilePath(project, true));
			connectionChanged = ProjectSettings.setConnection(project, connection, true);
		}
		
		if(configurationFileLocation == null || configurationFileLocation.isEmpty()) {
			return;
		}
		
		// The workspace file handle needs the project-relative form of the absolute location.
		IFile configurationResource = project.getFile(configurationFileLocation.makeRelativeTo(project.getLocation()));
		// Nothing is written if the file cannot be made writable.
		if(!ProjectCoreUtils.ensureFilesWritable(configurationResource)) {
			return;
		}
				
		File configurationFile = configurationFileLocation.toFile();
		if(configurationFile.isFile()) {

			// In automatic mode an existing file is rewritten only when the stored connection
			// actually changed. In manual mode the active file is always rewritten in place.
			if(connectionChanged || !switchToAutomaticConfigurationManagement) {
				// If the configuration file exists, just update the item in the file.
				FileInputStream is = null;
				FileOutputStream os = null;
				try {
					is = new FileInputStream(configurationFile);
					SystemSetupEditor sse = new SystemSetupEditor();
					sse.load(is, configurationFile.getAbsolutePath());
					sse.setConnection(connection);
					// The output stream is opened only after the editor has finished loading,
					// because FileOutputStream truncates the file when it opens; opening it
					// earlier would leave nothing to read.
					os = new FileOutputStream(configurationFile);
					os.write(sse.getXmlText().getBytes());
					os.flush();
				}
				catch(Exception e) {}
				finally {
					if(is != null) {
						try { is.close(); }
						catch(Exception e) {}
					}
					if(os != null) {
						try { os.close(); }
						catch(Exception e) {}
					}
				}
			}
		}
		else if(switchToAutomaticConfigurationManagement) {
			// The configuration file does not exist. Create one.
			createConfiguration(project, configurationFileLocation, realDevice, connection);
		}
		
		// Update
		if(switchToAutomaticConfigurationManagement) {
			// This stores automatic mode and re-activates the managed file, which also notifies
			// listeners.
			setIsConfigurationManual(project, false);
		}
		
	}
}
