package com.ti.ccs.project.model;

import com.ti.ccs.core.CCStudioIDE;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreTracing;
import com.ti.ccs.project.ProjectCoreUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.BuildSettingsUtil;
import org.eclipse.core.internal.events.NotificationManager;
import org.eclipse.core.internal.events.ResourceChangeListenerList;
import org.eclipse.core.internal.resources.AliasManager;
import org.eclipse.core.internal.resources.Project;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Singleton class that monitors the state of projects. This includes:
 * <ul>
 * <li>when a project is created or imported into the workspace</li>
 * <li>when a project is loaded</li>
 * <li>when a project is unloaded (closed or deleted)</li>
 * <li>when a project is moved</li>
 * <li>when a project configuration is changed or modified</li>
 * <li>when a project is built</li>
 * <li>when project resources are added, removed or changed</li>
 * </ul>
 * <p>
 * It listens to CDT project description events and workspace resource change
 * events, keeps the build configurations of the project description (the
 * &lt;buildSpec&gt; of the <code>.project</code> file) in sync with the CDT
 * configurations and notifies the registered {@link IListener listeners}.
 * </p>
 */
public class ProjectStateMonitor
{
  /**
   * Interface that allows for services to react to important project events:
   * <ul>
   * <li>when a project is created in the workspace</li>
   * <li>when a project is imported into the workspace</li>
   * <li>when a project is loaded</li>
   * <li>when a project is unloaded</li>
   * <li>when a project is built</li>
   * <li>when a project configuration is changed or modified</li>
   * <li>when project resources are added, removed or changed</li>
   * </ul>
   * 
   * @see ProjectStateMonitor
   */
  public static interface IListener
  {
    /**
     * Abstract implementation of {@link IListener}. All methods will be empty
     * and services can extend this class to optionally implement the methods
     * they are interested in.
     */
    public static abstract class Impl implements IListener
    {
      @Override
      public boolean isApplicable()
      {
        // By default every listener is applicable.
        return true;
      }
      
      @Override
      public void onProjectCreated(ICProjectDescription project) throws CoreException
      {
      }
      
      @Override
      public void onProjectImported(ICProjectDescription project) throws CoreException
      {
      }
      
      @Override
      public void onProjectLoaded(ICProjectDescription project) throws CoreException
      {
      }
      
      @Override
      public void onProjectUnloaded(IProject project) throws CoreException
      {
      }
      
      @Override
      public void onProjectChangeOperationCompleted(IProject project, boolean logUpdated) throws CoreException
      {
      }
      
      @Override
      public void onProjectBuild_Pre(ICProjectDescription project, int buildKind) throws CoreException
      {
      }
      
      @Override
      public void onProjectBuild_Post(ICProjectDescription project, int buildKind) throws CoreException
      {
      }
      
      @Override
      public void onConfigurationModified(ICProjectDescription project, ICConfigurationDescription configuration) throws CoreException
      {
      }
      
      @Override
      public void onActiveConfigurationChanged(ICProjectDescription project, ICConfigurationDescription newActiveConfiguration, ICConfigurationDescription previousActiveConfiguration) throws CoreException
      {
      }
      
      @Override
      public void onResourceAdded(IResource resource, IProject project, IResourceChangeEvent event) throws CoreException
      {
      }
      
      @Override
      public void onResourceRemoved(IResource resource, IPath movedToPath, IProject project, IResourceChangeEvent event) throws CoreException
      {
      }
      
      @Override
      public void onResourceChanged(IResource resource, IResourceDelta delta, IProject project, IResourceChangeEvent event) throws CoreException
      {
      }
    }
    
    /**
     * @return <code>true</code> if this listener is applicable, otherwise
     *         <code>false</code>.
     */
    public boolean isApplicable();
    
    /**
     * Event is fired for a newly created project.
     * 
     * @param project The newly created project.
     * 
     * @throws CoreException Exception raised if handling of the event's
     *                       fails.
     */
    public void onProjectCreated(ICProjectDescription project) throws CoreException;
    
    /**
     * Event is fired when a project is imported into the workspace.
     * 
     * @param project The imported project.
     * 
     * @throws CoreException Exception raised if handling of the event's
     *                       fails.
     */
    public void onProjectImported(ICProjectDescription project) throws CoreException;
    
    /**
     * Event is fired for a recently loaded project.
     * 
     * @param project The loaded project.
     * 
     * @throws CoreException Exception raised if handling of the event's
     *                       fails.
     */
    public void onProjectLoaded(ICProjectDescription project) throws CoreException;
    
    /**
     * Event is fired after a project has been closed or deleted.
     * 
     * @param project The unloaded project.
     * 
     * @throws CoreException Exception raised if handling of the event's
     *                       fails.
     */
    public void onProjectUnloaded(IProject project) throws CoreException;
    
    /**
     * Event is fired when a bulk modification operation has completed on a
     * project. Services can coalesce a lot of updates for a project and then
     * perform the work on completion of the operation.
     * 
     * @param project The modified project.
     * @param logUpdated Whether the updated parameters were logged.
     * 
     * @throws CoreException Exception raised if handling of the event's
     *                       fails.
     */
    public void onProjectChangeOperationCompleted(IProject project, boolean logUpdated) throws CoreException;
    
    /**
     * Callback received before a build happens.
     * 
     * @param project The project being built.
     * @param buildKind The type of build being done.
     * 
     * @throws CoreException Exception raised if handling of the event's
     *                       fails.
     */
    public void onProjectBuild_Pre(ICProjectDescription project, int buildKind) throws CoreException;
    
    /**
     * Callback received after a build happens.
     * 
     * @param project The project that was built.
     * @param buildKind The type of build that was done.
     * 
     * @throws CoreException Exception raised if handling of the event's
     *                       fails.
     */
    public void onProjectBuild_Post(ICProjectDescription project, int buildKind) throws CoreException;
    
    /**
     * Event is fired when a configuration has been modified.
     * 
     * @param project The modified project.
     * @param configuration The modified configuration.
     * 
     * @throws CoreException Exception raised if handling of the event's
     *                       fails.
     */
    public void onConfigurationModified(ICProjectDescription project, ICConfigurationDescription configuration) throws CoreException;
    
    /**
     * Event is fired when the active configuration is changed.
     * 
     * @param project The project with the new active configuration.
     * @param newActiveConfiguration The new active configuration.
     * @param previousActiveConfiguration The old active configuration.
     * 
     * @throws CoreException Exception raised if handling of the event's
     *                       fails.
     */
    public void onActiveConfigurationChanged(ICProjectDescription project, ICConfigurationDescription newActiveConfiguration, ICConfigurationDescription previousActiveConfiguration) throws CoreException;
    
    /**
     * Event is fired when a resource is added to the project.
     * 
     * @param resource The added resource.
     * @param project The project of the resource.
     * @param event The event that originated this call.
     * 
     * @throws CoreException Exception raised if handling of the event's
     *                       fails.
     */
    public void onResourceAdded(IResource resource, IProject project, IResourceChangeEvent event) throws CoreException;
    
    /**
     * Event is fired when a resource is removed from the project.
     * 
     * @param resource The removed resource.
     * @param movedToPath The path to which the resource moved, if any.
     * @param project The project of the resource.
     * @param event The event that originated this call.
     * 
     * @throws CoreException Exception raised if handling of the event's
     *                       fails.
     */
    public void onResourceRemoved(IResource resource, IPath movedToPath, IProject project, IResourceChangeEvent event) throws CoreException;
    
    /**
     * Event is fired when a resource is changed in the project.
     * 
     * @param resource The changed resource.
     * @param delta The delta with the properties that changed.
     * @param project The project of the resource.
     * @param event The event that originated this call.
     * 
     * @throws CoreException Exception raised if handling of the event's
     *                       fails.
     */
    public void onResourceChanged(IResource resource, IResourceDelta delta, IProject project, IResourceChangeEvent event) throws CoreException;
  }
  
  /**
   * Interface that can be used to intercept the parsing of project metadata,
   * project imports and builds.
   * 
   * @see ProjectStateMonitor
   */
  public static interface IInterceptor
  {
    /**
     * Abstract implementation of {@link IInterceptor}. All methods will be
     * empty and services can extend this class to optionally implement the
     * methods they are interested in.
     */
    public static abstract class Impl implements IInterceptor
    {
      @Override
      public void onProjectMetadataPreParsed(IProject project, String projectTypeId, Set<String> toolChainIds) throws CoreException
      {
      }
      
      @Override
      public Set<String> onProjectImportIntercepted(IProject project) throws CoreException
      {
        // Null is handled like an empty set: the import is accepted.
        return null;
      }
      
      @Override
      public void onProjectBuildIntercepted(List<IBuildConfiguration> configurations, Set<IProject> affectedProjects, int buildKind) throws CoreException
      {
      }
    }
    
    /**
     * Callback received when the project's metadata is about to be parsed.
     * 
     * @param project The parsed project.
     * @param projectTypeId The type of the parsed project.
     * @param toolChainIds The IDs of all toolchains of the parsed project.
     * 
     * @throws CoreException Exception raised when the interception fails.
     */
    public void onProjectMetadataPreParsed(IProject project, String projectTypeId, Set<String> toolChainIds) throws CoreException;
    
    /**
     * Callback received when a project is imported into the workspace.
     * 
     * @param project The imported project.
     * 
     * @return Error messages; if not empty, the import fails and the project
     *         is removed from the workspace.
     * 
     * @throws CoreException Exception raised when the interception fails.
     */
    public Set<String> onProjectImportIntercepted(IProject project) throws CoreException;
    
    /**
     * Callback received before a build happens.
     * 
     * @param configurations The build configurations of the projects being
     *                       built.
     * @param affectedProjects The projects affected by the build request.
     * @param buildKind The type of build being done.
     * 
     * @throws CoreException Exception raised when the interception fails.
     */
    public void onProjectBuildIntercepted(List<IBuildConfiguration> configurations, Set<IProject> affectedProjects, int buildKind) throws CoreException;
  }
  
  /**
   * Session property set on projects that are marked for deletion.
   */
  public static final QualifiedName PROP__MARKED_FOR_DELETION = new QualifiedName("ccs", "markedForDeletion");
  
  /**
   * Singleton instance of {@link ProjectStateMonitor}.
   */
  public static final ProjectStateMonitor INSTANCE = new ProjectStateMonitor();
  
  /**
   * Guarded by its own monitor, which is also the wait/notify object for ensureIsLoaded. Every add
   * or remove is followed by notifyAll under that lock so that waiters re-check.
   */
  private final Set<IProject> loadedProjects = new HashSet<IProject>();
  /**
   * Filled on PRE_CLOSE and PRE_DELETE. A project counts as unloaded only once it is in this set
   * and no longer accessible, and it is removed again at that POST_CHANGE.
   */
  private final Set<IProject> projectsAboutToBeUnloaded = new HashSet<IProject>();
  /**
   * Projects whose applied description switched from a default to a non-default configuration.
   * They are held back until both POST_CHANGE and PRE_BUILD have been seen.
   */
  private final Set<IProject> projectCreationQueue = new HashSet<IProject>();
  /**
   * For each queued project, the resource event types seen so far. A size of two means both gating
   * events arrived.
   */
  private final Map<IProject, Set<Integer>> projectCreationGatingEvents = new HashMap<IProject, Set<Integer>>();
  /**
   * Maps a project to the first error of the last interceptor that rejected its import. While an
   * entry is present, description and resource events for that project are ignored, and the next
   * PRE_BUILD deletes the project.
   */
  private final Map<IProject, String> projectsFailedImport = new HashMap<IProject, String>();
  /**
   * Local timestamp of .cproject at the last full core-model update. A missing entry forces a full
   * update.
   */
  private final Map<IProject, /* Time Stamp */Long> projectMetadataTimestamps = new HashMap<IProject, Long>();
  /**
   * Insertion-ordered, so dynamic listeners are notified in registration order. Adding the same
   * listener twice keeps a single entry.
   */
  private final Set<IListener> listeners = new LinkedHashSet<IListener>();
  /**
   * Read while the singleton is constructed during class initialization, so the plugin must
   * already be started when ProjectStateMonitor is first used.
   */
  private final Set<IListener> staticListeners = ProjectCorePlugin.getDefault().getProjectStateListeners();
  
  private ProjectDescriptionListener projectDescriptionListener;
  private ResourceChangeListener resourceChangeListener;
  private boolean isInitialized;
  
  /**
   * Private constructor; use singleton instance.
   */
  private ProjectStateMonitor()
  {
  }
  
  /**
   * Initializes this {@link ProjectStateMonitor} by registering its project
   * description and resource change listeners.
   */
  public synchronized void initialize()
  {
    if (isInitialized)
      return;
    try
    {
      // Only LOADED, ABOUT_TO_APPLY and APPLIED events reach handleEvent.
      CoreModel.getDefault().addCProjectDescriptionListener(projectDescriptionListener = new ProjectDescriptionListener(),
                                                            CProjectDescriptionEvent.LOADED |
                                                            CProjectDescriptionEvent.ABOUT_TO_APPLY |
                                                            CProjectDescriptionEvent.APPLIED);
      
      // The mask must cover every type handled in resourceChanged. Dropping one silently disables
      // its branch. Without PRE_BUILD, for example, failed imports are never deleted and created
      // projects never leave the creation queue.
      ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener = new ResourceChangeListener(),
                                                               IResourceChangeEvent.PRE_BUILD |
                                                               IResourceChangeEvent.POST_BUILD |
                                                               IResourceChangeEvent.PRE_CLOSE |
                                                               IResourceChangeEvent.PRE_DELETE |
                                                               IResourceChangeEvent.POST_CHANGE);
      
      try
      {
        /*
         * Move our resource listener to the front of the workspace's listener
         * list so that it is notified before any other existing listener.
         */
        NotificationManager nm = (NotificationManager)((Workspace)ResourcesPlugin.getWorkspace()).getNotificationManager();
        // Reflection on workspace internals: the notification manager's private "listeners" field
        // holds a ResourceChangeListenerList, and that list's own private "listeners" list is
        // reordered below. If any of these names differ, the exception is only logged and this
        // listener keeps the position it was registered at.
        Field nmListenersField = NotificationManager.class.getDeclaredField("listeners");
        nmListenersField.setAccessible(true);
        ResourceChangeListenerList nmListeners = (ResourceChangeListenerList)nmListenersField.get(nm);
        // The reordering is done while holding the list object's monitor, so other code
        // synchronizing on the same list never sees it half done.
        synchronized (nmListeners)
        {
          Field rcllListenersField = ResourceChangeListenerList.class.getDeclaredField("listeners");
          rcllListenersField.setAccessible(true);
          
          @SuppressWarnings({"unchecked", "rawtypes"})
          List rcllListeners = (List)rcllListenersField.get(nmListeners);
          
          // The entry type is taken to be the first nested class declared by
          // ResourceChangeListenerList. Each entry wraps the registered listener in its "listener"
          // field.
          Class<?> listenerEntryClass = ResourceChangeListenerList.class.getDeclaredClasses()[0];
          Field listenerField = listenerEntryClass.getDeclaredField("listener");
          listenerField.setAccessible(true);
          
          for (int i = 0; i < rcllListeners.size(); ++i)
          {
            IResourceChangeListener listener = (IResourceChangeListener)listenerField.get(rcllListeners.get(i));
            if (listener == resourceChangeListener)
            {
              // Removing at i and reinserting at 0 moves only this monitor's entry to the front.
              // All other listeners keep their relative order, so this monitor sees each event
              // before listeners that registered earlier.
              rcllListeners.add(0, rcllListeners.remove(i));
              break;
            }
          }
        }
      }
      catch (Exception e)
      {
        ProjectCorePlugin.log(e);
      }
      
      // The tracing listener prints every event to standard output. It is added as a dynamic
      // listener, so it runs after the static ones.
      if (ProjectCoreTracing.TRACE__PROJECT_STATE)
        addListener(new IListener()
        {
          @Override
          public boolean isApplicable()
          {
            return true;
          }
          
          @Override
          public void onProjectCreated(ICProjectDescription project) { System.out.println(MessageFormat.format("onProjectCreated() : {0}", project.getProject().getName())); }
          
          @Override
          public void onProjectImported(ICProjectDescription project) { System.out.println(MessageFormat.format("onProjectImported() : {0}", project.getProject().getName())); }
          
          @Override
          public void onProjectLoaded(ICProjectDescription project) { System.out.println(MessageFormat.format("onProjectLoaded() : {0}", project.getProject().getName())); }
          
          @Override
          public void onProjectUnloaded(IProject project) { System.out.println(MessageFormat.format("onProjectUnloaded() : {0}", project.getName())); }
          
          @Override
          public void onProjectChangeOperationCompleted(IProject project, boolean logUpdated) { System.out.println(MessageFormat.format("onProjectChangeOperationCompleted() : {0}", project.getName())); }
          
          @Override
          public void onProjectBuild_Pre(ICProjectDescription project, int buildKind) { System.out.println(MessageFormat.format("onProjectBuild_Pre() : {0}", project.getProject().getName())); }
          
          @Override
          public void onProjectBuild_Post(ICProjectDescription project, int buildKind) { System.out.println(MessageFormat.format("onProjectBuild_Post() : {0}", project.getProject().getName())); }
          
          @Override
          public void onConfigurationModified(ICProjectDescription project, ICConfigurationDescription configuration) { System.out.println(MessageFormat.format("onConfigurationModified() : {0} : {1}", project.getProject().getName(), configuration.getName())); }
          
          @Override
          public void onActiveConfigurationChanged(ICProjectDescription project, ICConfigurationDescription newActiveConfiguration, ICConfigurationDescription previousActiveConfiguration) { System.out.println(MessageFormat.format("onActiveConfigurationChanged() : {0} : {1} -> {2}", project.getProject().getName(), previousActiveConfiguration.getName(), newActiveConfiguration.getName())); }
          
          @Override
          public void onResourceAdded(IResource resource, IProject project, IResourceChangeEvent event) { System.out.println(MessageFormat.format("onResourceAdded() : {0} : {1}", resource.getName(), project.getName())); }
          
          @Override
          public void onResourceRemoved(IResource resource, IPath movedToPath, IProject project, IResourceChangeEvent event) { System.out.println(MessageFormat.format("onResourceRemoved() : {0} : {1}", resource.getName(), project.getName())); }
          
          @Override
          public void onResourceChanged(IResource resource, IResourceDelta delta, IProject project, IResourceChangeEvent event) { System.out.println(MessageFormat.format("onResourceChanged() : {0} : {1}", resource.getName(), project.getName())); }
        });
    }
    finally
    {
      // Set in finally, so a failure while registering is not retried by a later call. dispose()
      // does not clear it, so initialize() after dispose() registers nothing.
      isInitialized = true;
    }
  }
  
  /**
   * Disposes of all existing listeners.
   */
  public void dispose()
  {
    // Unregisters both listeners. Registered IListeners are kept, and isInitialized stays true.
    if (resourceChangeListener != null)
    {
      ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);
      resourceChangeListener = null;
    }
    
    if (projectDescriptionListener != null)
    {
      CoreModel.getDefault().removeCProjectDescriptionListener(projectDescriptionListener);
      projectDescriptionListener = null;
    }
  }
  
  /**
   * Checks if the given project is loaded.
   * 
   * @param project The project to be checked.
   * 
   * @return <code>true</code> if the project is loaded, otherwise
   *         <code>false</code>.
   */
  public boolean isLoaded(IProject project)
  {
    synchronized (loadedProjects)
    {
      return (loadedProjects.contains(project));
    }
  }
  
  /**
   * Checks if a given project has been loaded. If the project has been loaded
   * the method returns <code>true</code>. Otherwise, a wait will be done for
   * up to <code>timeout</code> ms. If the project is loaded within that
   * timeout, the method will also return <code>true</code>. Otherwise,
   * <code>false</code> is returned.
   * 
   * @param project The project to be checked.
   * @param timeout Timeout to be used.
   * 
   * @return <code>true</code> if the project has been loaded, otherwise
   *         <code>false</code>.
   */
  public boolean ensureIsLoaded(IProject project, long timeout)
  {
    synchronized (loadedProjects)
    {
      // Already loaded
      if (loadedProjects.contains(project))
        return true;
      
      // Wait until the project is loaded or the timeout expires
      long start = System.currentTimeMillis();
      // Each pass waits with the full timeout and is woken by notifyAll whenever any project loads
      // or unloads. The elapsed-time check before each wait ends the loop. With a timeout of zero
      // or less, a project that is not loaded returns false at once, which also keeps wait(0) from
      // blocking indefinitely.
      do
      {
        // This is needed in case the timeout is reached in between signals
        if (System.currentTimeMillis() - start >= timeout)
          return false;
        
        try
        {
          // wait releases the loadedProjects monitor so the loading thread can add the project and
          // call notifyAll.
          loadedProjects.wait(timeout);
        }
        catch (InterruptedException ix)
        {
          // Interruption is reported as not loaded.
          return false;
        }
      }
      while (!loadedProjects.contains(project));
      
      return true;
    }
  }
  
  /**
   * Forwards the {@link IInterceptor#onProjectMetadataPreParsed(IProject, String, Set)}
   * call to all "interceptor" listeners.
   * 
   * @param project The parsed project.
   * @param projectTypeId The type of the parsed project.
   * @param toolChainIds The IDs of all toolchains of the parsed project.
   */
  public void interceptMetadataPreParsedEvent(final IProject project, final String projectTypeId, final Set<String> toolChainIds)
  {
    notifyListeners(new IListenerVisitor()
    {
      @Override
      public void visit(IListener l) throws CoreException
      {
        // Interceptors are reached only through the listener set. An IInterceptor must therefore
        // also be registered as an IListener, for example through addListener, to receive this
        // call.
        if (l instanceof IInterceptor)
          ((IInterceptor)l).onProjectMetadataPreParsed(project, projectTypeId, toolChainIds);
      }
    });
  }
  
  /**
   * Updates the core model of all projects affected by the build (unless it is
   * a clean build) and forwards the
   * {@link IInterceptor#onProjectBuildIntercepted(List, Set, int)} call to all
   * "interceptor" listeners.
   * 
   * @param configurations The build configurations of the projects being built.
   * @param buildKind The type of build being done.
   * @param monitor The progress monitor being used by the build engine.
   */
  public void interceptBuildEvent(final List<IBuildConfiguration> configurations, final int buildKind, IProgressMonitor monitor)
  {
    final SubMonitor progress = SubMonitor.convert(monitor, 100);
    // Insertion-ordered and free of duplicates. Each built project comes before the references
    // found from it.
    final Set<IProject> affectedProjects = new LinkedHashSet<IProject>();
    
    // Collect the projects being built and all projects they reference
    for (IBuildConfiguration configuration : configurations)
      collectReferencedProjects(configuration.getProject(), affectedProjects);
    
    // Half of the monitor covers the model updates, one unit per project; the other half is not
    // consumed here. With no affected projects, this slice has zero work.
    SubMonitor progressUpdate = progress.split(50).setWorkRemaining(affectedProjects.size());
    // Clean builds skip the model update, but interceptors are still notified below with the full
    // set of affected projects.
    if (buildKind != IncrementalProjectBuilder.CLEAN_BUILD)
    {
      for (IProject project : affectedProjects)
      {
        ProjectStateMonitor.updateProjectCoreModel_fullAndSlow(project);
        progressUpdate.split(1);
      }
    }
    
    // Interceptors run after the core models were updated, so they see the refreshed settings.
    notifyListeners(new IListenerVisitor()
    {
      @Override
      public void visit(IListener l) throws CoreException
      {
        if (l instanceof IInterceptor)
          ((IInterceptor)l).onProjectBuildIntercepted(configurations, affectedProjects, buildKind);
      }
    });
  }
  
  /**
   * Adds the project to the workspace's resource alias model.
   */
  public static void updateResourceAliasModel(IProject project)
  {
    try
    {
      // Calls the private AliasManager.addToLocationsMap(IProject) through reflection. Any
      // failure, including a missing method, is only logged and leaves the alias model as it was.
      AliasManager am = (AliasManager)((Workspace)ResourcesPlugin.getWorkspace()).getAliasManager();
      Method addToLocationsMapMethod = AliasManager.class.getDeclaredMethod("addToLocationsMap", IProject.class);
      addToLocationsMapMethod.setAccessible(true);
      addToLocationsMapMethod.invoke(am, project);
    }
    catch (Exception x)
    {
      ProjectCorePlugin.log(x);
    }
  }
  
  /**
   * Updates the "in-memory" core model of the given project.
   * 
   * @param project The project to be updated. If the project is not loaded,
   *                it will be ignored.
   * @param configuration Configuration to be used. If <code>null</code> is
   *                      supplied, the project's active build configuration
   *                      will be used for a quick update, and all
   *                      configurations for a full update.
   */
  public void updateProjectCoreModel(final IProject project, final IConfiguration configuration)
  {
    // Ignore if the project isn't loaded
    if (!isLoaded(project))
      return;
    
    // The early isLoaded check avoids scheduling a workspace operation for an unloaded project. It
    // is repeated inside the runnable because the project can be unloaded before the runnable
    // acquires the project rule.
    try
    {
      // Runs under the project's scheduling rule with no flags, so resource notifications caused
      // by the update are batched until the runnable ends.
      ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable()
      {
        @Override
        public void run(IProgressMonitor monitor) throws CoreException
        {
          // Check if the project is loaded
          if (!isLoaded(project))
            return;
          
          // Check for the metadata
          IFile cprojectFile = project.getFile(".cproject");
          // Projects without .cproject are left alone, and no timestamp is recorded for them.
          if (!cprojectFile.exists())
            return;
          
          /*
           * Do a full update if the metadata has not been processed yet or has
           * changed since the last full update.
           */
          boolean performFullUpdate = false;
          // Example: a recorded stamp of 1000 and a file stamp of 1500 trigger a full update that
          // records 1500. Equal stamps, or an older file stamp, take the quick path.
          Long metadataTimestamp = cprojectFile.getLocalTimeStamp();
          Long lastMetadataTimestamp = projectMetadataTimestamps.get(project);
          if (lastMetadataTimestamp == null)
          {
            performFullUpdate = true;
          }
          else if (lastMetadataTimestamp < metadataTimestamp)
          {
            performFullUpdate = true;
          }
          
          // Update the core model, the slower way
          if (performFullUpdate)
          {
            // A non-null configuration limits even the full update to that one configuration. The
            // timestamp is still recorded, so later calls take the quick path for the other
            // configurations as well.
            internalUpdateCoreModel_fullAndSlow(project, configuration);
            projectMetadataTimestamps.put(project, metadataTimestamp);
          }
          // Otherwise, only update the given or active configuration
          else
          {
            IConfiguration localConfiguration = configuration;
            // When no configuration is given, the quick path uses the active build configuration.
            // If there is none, nothing is updated.
            if (localConfiguration == null)
              localConfiguration = ProjectCoreUtils.getActiveBuildConfiguration(project);
            
            if (localConfiguration != null)
              internalUpdateCoreModel(project, localConfiguration);
          }
        }
      }, project, 0, null);
    }
    catch (CoreException cx)
    {
      ProjectCorePlugin.log(cx);
    }
  }
  
  /**
   * Updates the "in-memory" core model of the given project.
   * 
   * @param project The project to be updated. If the project is not loaded,
   *                it will be ignored.
   */
  public void updateProjectCoreModel(IProject project)
  {
    updateProjectCoreModel(project, null);
  }
  
  /**
   * Updates the "in-memory" core model of all projects specified.
   * 
   * @param projects The projects to be updated. Projects that are not loaded
   *                 will be ignored.
   * 
   * @see #updateProjectCoreModel(IProject)
   */
  public void updateProjectCoreModel(Set<IProject> projects)
  {
    for (IProject project : projects)
      updateProjectCoreModel(project);
  }
  
  /**
   * Forces a full update of the "in-memory" core model of all configurations
   * of the given project and updates its resource alias model.
   * 
   * @param project The project to be updated.
   */
  public static void updateProjectCoreModel_fullAndSlow(IProject project)
  {
    internalUpdateCoreModel_fullAndSlow(project, null);
    updateResourceAliasModel(project);
  }
  
  /**
   * Updates the "in-memory" build and core models of the project.
   * 
   * @param project The project to update.
   * @param configuration Configuration to be used. When <code>null</code>, all
   *                      configurations will be updated.
   */
  private static void internalUpdateCoreModel(final IProject project, IConfiguration configuration)
  {
    internalUpdateCoreModel(project, configuration, false);
  }
  
  /**
   * Forces an update of the "in-memory" build and core models of the project.
   * 
   * @param project The project to update.
   * @param configuration Configuration to be used. When <code>null</code>, all
   *                      configurations will be updated.
   */
  private static void internalUpdateCoreModel_fullAndSlow(final IProject project, IConfiguration configuration)
  {
    internalUpdateCoreModel(project, configuration, true);
  }
  
  /**
   * Updates the "in-memory" build and core models of the project.
   * 
   * @param project The project to update.
   * @param configuration Configuration to be used. When <code>null</code>, all
   *                      configurations will be updated.
   * @param force Indicates if the update should be forced.
   */
  private static void internalUpdateCoreModel(final IProject project, IConfiguration configuration, boolean force)
  {
    // Update for the given configuration or all configurations if none set
    IConfiguration[] configurations = null;
    // A null configuration stays null, so ManagedBuildManager_updateCoreSettings picks all
    // configurations of the managed project.
    if (configuration != null)
      configurations = new IConfiguration [] { configuration };
    
    // The cast to the internal CProjectDescriptionManager is needed for
    // isCurrentThreadSetProjectDescription. When the current thread is already setting a
    // description, the update is dropped rather than deferred. Serialization is always avoided on
    // this path.
    try
    {
      // Only perform the project configuration update if not in the process of changing it
      if (!((CProjectDescriptionManager)CoreModel.getDefault().getProjectDescriptionManager()).isCurrentThreadSetProjectDescription())
        ManagedBuildManager_updateCoreSettings(project, configurations, force, true);
    }
    catch (CoreException cx)
    {
      ProjectCorePlugin.log(cx);
    }
  }
  
  /**
   * Applies the given build configurations to the project description and, if
   * anything changed, applies the project description.
   * 
   * @param project The project to be updated.
   * @param cfgs Configurations to be used. If <code>null</code>, all
   *             configurations of the managed project will be processed.
   * @param force Passed on when applying each configuration.
   * @param avoidSerialization Indicates if serialization should be avoided
   *                           when applying the project description.
   * 
   * @throws CoreException Thrown when applying the project description fails.
   */
  private static void ManagedBuildManager_updateCoreSettings(IProject project, IConfiguration[] cfgs, boolean force, boolean avoidSerialization) throws CoreException
  {
    if(cfgs == null) {
      IManagedBuildInfo info = ProjectCoreUtils.getBuildInfo(project);
      // Without valid build info or a managed project, cfgs stays null and the method returns
      // without touching the description.
      if(info != null && info.isValid() && info.getManagedProject() != null)
        cfgs = info.getManagedProject().getConfigurations();
    }

    if(cfgs == null || cfgs.length == 0)
      return;
  
    ICProjectDescription projDes = CoreModel.getDefault().getProjectDescription(project);
    boolean updated = false;
    if(projDes != null) {
      // Every configuration is applied even after one reports a change. The description is applied
      // once at the end, and only if at least one configuration changed.
      for (IConfiguration cfg : cfgs)
        if(BuildSettingsUtil.applyConfiguration(cfg, projDes, force))
            updated = true;
      if(updated)
        BuildSettingsUtil.checkApplyDescription(project, projDes, avoidSerialization);
    }
  }
  
  /**
   * Fires a "configuration modified" event.
   * 
   * @param project The project being modified.
   * @param configuration The config being modified.
   */
  public void fireConfigurationModifiedEvent(final ICProjectDescription project, final ICConfigurationDescription configuration)
  {
    notifyListeners(new IListenerVisitor()
    {
      @Override
      public void visit(IListener l) throws CoreException
      {
        l.onConfigurationModified(project, configuration);
      }
    });
  }
  
  /**
   * Fires a "project change operation completed" event indicating that the
   * bulk-modification operation has completed. See
   * {@link IListener#onProjectChangeOperationCompleted(IProject, boolean)}
   * for more information.
   * 
   * @param project The modified project.
   * @param logUpdated Whether the updated parameters were logged.
   */
  public void fireProjectChangeOperationCompletedEvent(final IProject project, final boolean logUpdated)
  {
    notifyListeners(new IListenerVisitor()
    {
      @Override
      public void visit(IListener l) throws CoreException
      {
        l.onProjectChangeOperationCompleted(project, logUpdated);
      }
    });
  }
  
  /**
   * Adds a listener for project events. Listeners should be prepared to handle
   * the event either from the UI thread or an external worker thread.
   * 
   * @param listener The listener to be added.
   */
  public void addListener(final IListener listener)
  {
    synchronized (listeners)
    {
      listeners.add(listener);
    }
  }
  
  /**
   * Removes a listener from the project events.
   * 
   * @param listener The listener to be removed.
   */
  public void removeListener(IListener listener)
  {
    synchronized (listeners)
    {
      listeners.remove(listener);
    }
  }
  
  /**
   * Helper interface used to invoke a given listener method.
   */
  private static interface IListenerVisitor
  {
    /**
     * The visitor's visit method.
     * 
     * @param l The listener on which the method might be invoked.
     */
    public void visit(IListener l) throws CoreException;
  }
  
  /**
   * Notifies all known project listeners of a given event. If an exception is
   * raised by a listener, it is logged and the other listeners will still be
   * called.
   * 
   * @param v The {@link IListenerVisitor} used to invoke the listener.
   */
  private void notifyListeners(IListenerVisitor v)
  {
    // Don't notify any listeners while the IDE is initializing or shutting down
    if (CCStudioIDE.inInitializeMode() ||
        CCStudioIDE.getInstance().isShuttingDown())
    {
      // Events raised while the IDE initializes or shuts down are dropped, not queued, so
      // listeners never see them later.
      return;
    }
    
    // Static listeners first, then dynamic ones
    List<IListener> allListeners = new LinkedList<IListener>();
    // Dispatch iterates a copy, so a callback may add or remove listeners without affecting the
    // current dispatch. A listener added now receives the next event, not this one. Static
    // listeners from the plugin come first, and dynamic ones follow in registration order.
    allListeners.addAll(staticListeners);
    synchronized (listeners)
    {
      allListeners.addAll(listeners);
    }
    
    for (final IListener l : allListeners)
    {
      try
      {
        // isApplicable is not consulted here; every listener is called for every event.
        v.visit(l);
      }
      catch (CoreException cx)
      {
        // Don't log while shutting down or for the status codes 372 and 368
        if (CCStudioIDE.getInstance().isShuttingDown() ||
            cx.getStatus().getCode() == 372 ||
            cx.getStatus().getCode() == 368)
        {
          continue;
        }
        
        // Just log the exception and continue invoking other listeners
        ProjectCorePlugin.log(cx);
      }
      catch (Exception x)
      {
        // Don't bother logging exceptions when the IDE is shutting down
        if (CCStudioIDE.getInstance().isShuttingDown())
          continue;
        
        // Just log the exception and continue invoking other listeners
        ProjectCorePlugin.log(x);
      }
    }
  }
  
  /**
   * Recursively collects the given project and all projects it references.
   * 
   * @param project The project to start from.
   * @param out_referencedProjects Receives the collected projects.
   */
  private void collectReferencedProjects(IProject project, Set<IProject> out_referencedProjects)
  {
    // Avoid processing referenced projects more than once
    if (out_referencedProjects.contains(project))
      return;
    
    // Added before recursing, so reference cycles terminate. Inaccessible projects are still
    // included, but their references are not followed. A CoreException from getReferencedProjects
    // likewise stops only that branch.
    out_referencedProjects.add(project);
    
    // Iterate over all referenced projects, if accessible
    try
    {
      if (project.isAccessible())
      {
        for (IProject referencedProject : project.getReferencedProjects())
          collectReferencedProjects(referencedProject, out_referencedProjects);
      }
    }
    catch (CoreException cx)
    {
      // Ignore
    }
  }
  
  /**
   * Marks the project for future deletion. For more information see {@link #PROP__MARKED_FOR_DELETION}.
   * 
   * @param project The project being deleted.
   */
  public static void markForDeletion(IProject project)
  {
    try
    {
      // Session properties are held in memory only, so the mark does not survive a restart. A
      // CoreException, for example when the project is not accessible, leaves the project
      // unmarked.
      project.setSessionProperty(PROP__MARKED_FOR_DELETION, Boolean.TRUE);
    }
    catch (CoreException cx)
    {
      // Just ignore
    }
  }
  
  /**
   * Checks if the project is marked for deletion. Projects that are
   * <code>null</code> or don't exist are treated as marked for deletion.
   * 
   * @param project The project being checked. Can be <code>null</code>.
   * 
   * @return <code>true</code> if the project is marked for deletion, is
   *         <code>null</code>, doesn't exist or its session property can't be
   *         read.
   */
  public static boolean isMarkedForDeletion(IProject project)
  {
    try
    {
      // Null and non-existent projects both report as marked, so callers skip them.
      if (project == null || !project.exists())
        return true;
      
      // This is an identity comparison. Only the Boolean.TRUE instance stored by markForDeletion
      // counts; a separate but equal Boolean does not.
      return (project.getSessionProperty(PROP__MARKED_FOR_DELETION) == Boolean.TRUE);
    }
    catch (CoreException cx)
    {
      return true;
    }
  }
  
  /**
   * Listener used as the callback for any changes to a project description. We
   * use the same listener for every project/configuration.
   */
  private class ProjectDescriptionListener implements ICProjectDescriptionListener
  {
    /**
     * Main callback received when a project description is loaded, about to
     * be applied or applied.
     * 
     * @see ICProjectDescriptionListener#handleEvent(CProjectDescriptionEvent)
     */
    @Override
    public void handleEvent(CProjectDescriptionEvent event)
    {
      final IProject project = event.getProject();
      
      // Ignore non-CCS projects.
      if (!ProjectCoreUtils.isCCSProject(project))
        return;
      
      // Ignore projects that failed import
      if (projectsFailedImport.containsKey(project))
        return;
      
      // If the project's configuration is loaded
      if (event.getEventType() == CProjectDescriptionEvent.LOADED)
      {
        final ICProjectDescription newProjectDesc = event.getNewCProjectDescription();
        IManagedProject managedProject = ProjectCoreUtils.getManagedProject(project);
        // A managed project without a project type is closed instead of loaded. It is not added to
        // loadedProjects, listeners get no load event, and close failures are ignored.
        if (managedProject != null && managedProject.getProjectType() == null)
        {
          try
          {
            project.close(null);
          }
          catch (CoreException cx) { /* Ignore */ }
          return;
        }
        
        // Keep the build configurations of the project description in sync
        List<String> configNames = new LinkedList<String>();
        // The build configurations of .project are rewritten to the CDT configuration names in the
        // same order, and the active one is set by name. The description returned by
        // internalGetDescription is modified directly, not through setDescription.
        for (ICConfigurationDescription cConfigurationDescription : newProjectDesc.getConfigurations())
          configNames.add(cConfigurationDescription.getName());
        
        IProjectDescription projectDescription = ((Project)project).internalGetDescription();
        projectDescription.setBuildConfigs(configNames.toArray(new String [configNames.size()]));
        projectDescription.setActiveBuildConfig(newProjectDesc.getActiveConfiguration().getName());
        
        // Add the project to the loaded projects
        synchronized (loadedProjects)
        {
          // notifyAll wakes ensureIsLoaded callers. The loaded state is set immediately, while
          // onProjectLoaded waits until the IDE is ready.
          loadedProjects.add(project);
          loadedProjects.notifyAll();
        }
        
        // Report
        CCStudioIDE.getInstance().runWhenReady(new Runnable()
        {
          @Override
          public void run()
          {
            // Project can be closed sometime after the "runWhenReady" is called
            if (!project.isAccessible())
              return;
            
            notifyListeners(new IListenerVisitor()
            {
              public void visit(IListener l) throws CoreException
              {
                // Rechecked for each listener because an earlier listener or another thread may
                // close the project during dispatch. Listeners after such a close are skipped.
                if (!project.isAccessible())
                  return;
                l.onProjectLoaded(newProjectDesc);
              }
            });
          }
        });
      }
      // If the project's configuration is about to be applied
      else if (event.getEventType() == CProjectDescriptionEvent.ABOUT_TO_APPLY)
      {
        ICProjectDescription newProjectDesc = event.getNewCProjectDescription();
        ICConfigurationDescription newActiveConfigurationDesc = newProjectDesc.getActiveConfiguration();
        
        ICProjectDescription oldProjectDesc = event.getOldCProjectDescription();
        ICConfigurationDescription oldActiveConfigurationDesc = oldProjectDesc.getActiveConfiguration();
        
        /*
         * When configurations were added to the project, fix the target tool
         * and the secondary outputs of the tool chains of the new
         * configurations.
         */
        if (newProjectDesc.getConfigurations().length > oldProjectDesc.getConfigurations().length)
        {
          // Find new project configurations
          Set<String> newConfigurationIds = new HashSet<String>();
          // The new configurations are found by id set difference: old {A,B} and new {A,B,C} leave
          // {C}. This only runs when the count grew, so replacing one configuration with another
          // at the same count is not processed.
          for (ICConfigurationDescription c : newProjectDesc.getConfigurations())
            newConfigurationIds.add(c.getId());
          
          Set<String> oldConfigurationIds = new HashSet<String>();
          for (ICConfigurationDescription c : oldProjectDesc.getConfigurations())
            oldConfigurationIds.add(c.getId());
          
          newConfigurationIds.removeAll(oldConfigurationIds);
          
          // Process only the new configurations
          for (String newConfigurationId : newConfigurationIds)
          {
            ICConfigurationDescription newConfigurationDesc = newProjectDesc.getConfigurationById(newConfigurationId);
            if (newConfigurationDesc == null)
              continue;
            
            IConfiguration newConfiguration = ManagedBuildManager.getConfigurationForDescription(newConfigurationDesc);
            if (newConfiguration == null)
              continue;
            
            // Fix the target tool of the tool chain
            IToolChain toolChain = newConfiguration.getToolChain();
            // A new configuration's tool chain may name a target tool id it does not contain. The
            // replacement is found through the root superclass of the matching tool elsewhere in
            // the project, and it is set only if exactly one tool of the new chain matches.
            // Otherwise the target is left unchanged.
            String targetToolId = toolChain.getTargetToolIds();
            if (toolChain.getTool(targetToolId) == null)
            {
              ITool originalTool = ProjectCoreUtils.findToolById(project, targetToolId);
              if (originalTool != null)
              {
                ITool [] newTool = toolChain.getToolsBySuperClassId(ProjectCoreUtils.getRootSuperClass(originalTool).getId());
                if (newTool != null && newTool.length == 1)
                  toolChain.setTargetToolIds(newTool[0].getId());
              }
            }
            
            // Fix output variables on tool
            org.eclipse.cdt.managedbuilder.core.IOutputType [] secondaryOutputs = toolChain.getSecondaryOutputs();
            // Secondary outputs are rebuilt only when the chain already has some; otherwise the
            // chain is left as is.
            if (secondaryOutputs != null && secondaryOutputs.length > 0)
            {
              // Build an aggregate of secondary output IDs
              StringBuilder newSecondaryOutputs = new StringBuilder();
              
              // Replace the output variables
              for (ITool tool : toolChain.getTools())
              {
                // Tools without a primary output type or an enable option are skipped entirely:
                // their variable is not renamed and their output is not listed.
                org.eclipse.cdt.managedbuilder.core.IOutputType outputType = tool.getPrimaryOutputType();
                if (outputType == null)
                  continue;

                IOption optToolEnable = ProjectCoreUtils.getToolEnableOption(tool);
                if (optToolEnable == null)
                  continue;

                // Custom post-build tools get their output variable renamed to
                // CUSTOM_TOOL_OUTPUTS_ followed by the output type's disambiguation tag, whether
                // or not the tool is enabled.
                if ("com.ti.ccstudio.buildDefinitions.baseCustomPostBuildTool".equals(ProjectCoreUtils.getRootSuperClass(tool).getId()))
                  outputType.setBuildVariable("CUSTOM_TOOL_OUTPUTS_" + ProjectCoreUtils.extractDisambiguationTag(outputType));
                                  
                // Example: enabled tools with output ids a and b plus a disabled tool c give "a;b"
                // once the trailing semicolon is removed. With no enabled tool, the secondary
                // outputs become an empty string.
                if (ProjectCoreUtils.isToolEnabled(tool))
                  newSecondaryOutputs.append(outputType.getId() + ";");
              }
              
              // Remove the trailing semi-colon (if any) before updating the toolchain
              if (newSecondaryOutputs.length() > 0)
                newSecondaryOutputs.setLength(newSecondaryOutputs.length() - 1);
              
              // Update the secondary outputs
              toolChain.setSecondaryOutputs(newSecondaryOutputs.toString());
            }
          }
        }
        
        /*
         * When the active configuration changes, keep the build configurations
         * of the project description in sync.
         */
        if (!newActiveConfigurationDesc.getId().equals(oldActiveConfigurationDesc.getId()))
        {
          // This is the same sync as on LOADED, so the active build configuration of .project
          // follows the configuration about to be applied. Returning ends the handling of this
          // event.
          List<String> configNames = new LinkedList<String>();
          for (ICConfigurationDescription cConfigurationDescription : newProjectDesc.getConfigurations())
            configNames.add(cConfigurationDescription.getName());
          
          IProjectDescription projectDescription = ((Project)project).internalGetDescription();
          projectDescription.setBuildConfigs(configNames.toArray(new String [configNames.size()]));
          projectDescription.setActiveBuildConfig(newActiveConfigurationDesc.getName());
          
          return;
        }
      }
      // If the project's configuration has been applied
      else if (event.getEventType() == CProjectDescriptionEvent.APPLIED)
      {
        // Check if the active configuration has changed
        final ICProjectDescription appliedProjectDesc = event.getAppliedCProjectDescription();
        final ICConfigurationDescription appliedConfigurationDesc = appliedProjectDesc.getActiveConfiguration();
        
        final ICProjectDescription oldProjectDesc = event.getOldCProjectDescription();
        final ICConfigurationDescription oldConfigurationDesc = oldProjectDesc.getActiveConfiguration();
        
        // Don't send events for projects that are still being created
        if (isProjectStillCreating(event))
        {
          // No configuration event fires for such a project. It is reported as created later by
          // the resource listener, once both POST_CHANGE and PRE_BUILD have been seen.
          projectCreationQueue.add(project);
          return;
        }
        
        // Active configuration has changed
        if (!appliedConfigurationDesc.getId().equals(oldConfigurationDesc.getId()))
        {
          // A change of the active configuration takes precedence: onConfigurationModified is not
          // fired for the same event even if the configuration was also modified.
          notifyListeners(new IListenerVisitor()
          {
            @Override
            public void visit(IListener l) throws CoreException
            {
              l.onActiveConfigurationChanged(appliedProjectDesc, appliedConfigurationDesc, oldConfigurationDesc);
            }
          });
          return;
        }
        else if (appliedConfigurationDesc.isModified())
        {
          // Only the active configuration's isModified is checked, so changes to other
          // configurations fire no event.
          notifyListeners(new IListenerVisitor()
          {
            @Override
            public void visit(IListener l) throws CoreException
            {
              l.onConfigurationModified(appliedProjectDesc, appliedConfigurationDesc);
            }
          });
          return;
        }
      }
    }
    
    /**
     * Checks if the project is still being created, i.e. the active
     * configuration changes from a default configuration to a non-default
     * one.
     * 
     * @param event The event to be checked.
     * 
     * @return <code>true</code> if the project is still being created.
     */
    private boolean isProjectStillCreating(CProjectDescriptionEvent event)
    {
      ICProjectDescription appliedProjectDesc = event.getAppliedCProjectDescription();
      ICConfigurationDescription appliedConfigurationDesc = appliedProjectDesc.getActiveConfiguration();
      
      ICProjectDescription oldProjectDesc = event.getOldCProjectDescription();
      ICConfigurationDescription oldConfigurationDesc = oldProjectDesc.getActiveConfiguration();
      
      // Matching is by prefix. An old id starting with org.eclipse.cdt.core.default.config and a
      // new id with neither default prefix give true. Default to default, or non-default to
      // default, give false.
      if (!appliedConfigurationDesc.getId().equals(oldConfigurationDesc.getId()))
      {
        // From a default configuration to a non-default one
        if ((oldConfigurationDesc.getId().startsWith("com.ti.ccs.project.default.config") ||
             oldConfigurationDesc.getId().startsWith("org.eclipse.cdt.core.default.config")) &&
            
             (!appliedConfigurationDesc.getId().startsWith("com.ti.ccs.project.default.config") &&
              !appliedConfigurationDesc.getId().startsWith("org.eclipse.cdt.core.default.config")))
        {
          return true;
        }
      }
      
      return false;
    }
  }
  
  /**
   * Listener used as the callback for workspace resource changes.
   */
  private class ResourceChangeListener implements IResourceChangeListener
  {
    /**
     * Main callback received when any of the workspace's resources changes.
     * Generated resources are not reported to the listeners.
     * 
     * @param event The resource change event triggered.
     */
    @Override
    public void resourceChanged(IResourceChangeEvent event)
    {
      // After a build, report changed files and folders
      if (event.getType() == IResourceChangeEvent.POST_BUILD)
      {
        try
        {
          // Resources are only reported after a build. A generated folder is not reported, but the
          // visit still descends into it, so non-generated children inside it are reported.
          event.getDelta().accept(new IResourceDeltaVisitor()
          {
            @Override
            public boolean visit(IResourceDelta delta) throws CoreException
            {
              // Returning false at the project level skips the whole subtree. Resources are not
              // reported for projects whose open state changed, failed imports, projects marked
              // for deletion, or projects rejected by isCCSProject.
              final IResource resource = delta.getResource();
              
              // Project changes
              if (resource.getType() == IResource.PROJECT)
              {
                // Ignore projects whose open state changed
                if ((delta.getFlags() & IResourceDelta.OPEN) != 0)
                  return false;
                
                // Ignore IResource changes for projects which failed to import
                if (projectsFailedImport.containsKey(resource.getProject()))
                  return false;
                
                // Ignore IResource changes for projects which are marked for
                // deletion
                if (isMarkedForDeletion(resource.getProject()))
                  return false;
                
                // Ignore IResource changes on non-CCS projects
                if (!ProjectCoreUtils.isCCSProject(resource.getProject()))
                  return false;
              }
              
              // Filter all generated resources
              if (!ProjectCoreUtils.isGeneratedResource(resource))
              {
                // Treat only files and folders
                if (resource.getType() == IResource.FILE ||
                    resource.getType() == IResource.FOLDER)
                {
                  // Added a new resource
                  if (delta.getKind() == IResourceDelta.ADDED)
                  {
                    notifyListeners(new IListenerVisitor()
                    {
                      @Override
                      public void visit(IListener l) throws CoreException
                      {
                        // The POST_BUILD event itself is passed on, not a separate change event.
                        l.onResourceAdded(resource, resource.getProject(), event);
                      }
                    });
                  }
                  // Removed a previously existing resource
                  else if (delta.getKind() == IResourceDelta.REMOVED)
                  {
                    notifyListeners(new IListenerVisitor()
                    {
                      @Override
                      public void visit(IListener l) throws CoreException
                      {
                        // getMovedToPath is null unless the resource was moved away.
                        l.onResourceRemoved(resource, delta.getMovedToPath(), resource.getProject(), event);
                      }
                    });
                  }
                  // Changed an existing resource
                  else if (delta.getKind() == IResourceDelta.CHANGED)
                  {
                    notifyListeners(new IListenerVisitor()
                    {
                      @Override
                      public void visit(IListener l) throws CoreException
                      {
                        l.onResourceChanged(resource, delta, resource.getProject(), event);
                      }
                    });
                  }
                }
              }
              
              // Files have no children to visit
              return (resource.getType() != IResource.FILE);
            }
          });
        }
        catch (CoreException cx)
        {
          ProjectCorePlugin.log(cx);
        }
      }
      
      /*
       * Collect the affected projects and handle them depending on the type of
       * the event.
       */
      Set<IProject> allAffectedProjects = new LinkedHashSet<IProject>();
      Set<IProject> addedProjects = new LinkedHashSet<IProject>();
      Set<IProject> movedProjects = new LinkedHashSet<IProject>();
      Set<IProject> unloadedProjects = new LinkedHashSet<IProject>();
      Set<IProject> failedProjects = new LinkedHashSet<IProject>();
      
      // Each project lands in at most one of failed, unloaded or affected, checked in that order.
      // Added and moved projects are subsets of affected.
      collectAffectedProjects(event, allAffectedProjects, addedProjects, movedProjects, unloadedProjects, failedProjects);
      
      // Delete projects that failed import
      if (!failedProjects.isEmpty() && event.getType() == IResourceChangeEvent.PRE_BUILD)
      {
        for (final IProject failedProject : failedProjects)
        {
          // The entry is removed before deleting, so events caused by the delete are no longer
          // filtered as a failed import. NEVER_DELETE_PROJECT_CONTENT keeps the files on disk. The
          // rejection happened during an earlier POST_CHANGE; the deletion waits for PRE_BUILD.
          String error = projectsFailedImport.remove(failedProject);
          
          ProjectCorePlugin.log(NLS.bind(ProjectCoreMessages.projectStateMonitor_msg_importFailed, failedProject.getName(), error), null);
          
          try
          {
            failedProject.delete(IResource.NEVER_DELETE_PROJECT_CONTENT, null);
          }
          catch (CoreException cx)
          {
            ProjectCorePlugin.log(cx);
          }
        }
      }
      
      // Clean-up the projects that left the workspace
      if (!unloadedProjects.isEmpty() && event.getType() == IResourceChangeEvent.POST_CHANGE)
      {
        for (final IProject unloadedProject : unloadedProjects)
        {
          // Once cleared, the project has to pass PRE_CLOSE or PRE_DELETE again before it can be
          // unloaded again.
          projectsAboutToBeUnloaded.remove(unloadedProject);
          
          synchronized (loadedProjects)
          {
            // The timestamp is removed so that a reopened project gets a full core-model update.
            projectMetadataTimestamps.remove(unloadedProject);
            loadedProjects.remove(unloadedProject);
            loadedProjects.notifyAll(); // To signal that the project may never be loaded
          }
          
          notifyListeners(new IListenerVisitor()
          {
            @Override
            public void visit(IListener l) throws CoreException
            {
              l.onProjectUnloaded(unloadedProject);
            }
          });
        }
      }
      
      // Nothing more to do when no tracked project is affected, for example PRE_CLOSE of a project
      // rejected by isCCSProject.
      if (allAffectedProjects.isEmpty())
        return;
      
      // computeProjectOrder puts referenced projects before the projects that reference them, so
      // listeners see prerequisites first. Projects in cycles are still included.
      IWorkspace.ProjectOrder order = ResourcesPlugin.getWorkspace().computeProjectOrder(allAffectedProjects.toArray(new IProject [allAffectedProjects.size()]));
      switch (event.getType())
      {
      // Built a project configuration set
      case IResourceChangeEvent.POST_BUILD:
      {
        for (final IProject project : order.projects)
        {
          final ICProjectDescription projectDesc = CoreModel.getDefault().getProjectDescription(project);
          if (projectDesc != null)
          {
            // The core model is refreshed before onProjectBuild_Post, so listeners see the
            // settings as they are after the build.
            updateProjectCoreModel(project);
            notifyListeners(new IListenerVisitor()
            {
              @Override
              public void visit(IListener l) throws CoreException
              {
                l.onProjectBuild_Post(projectDesc, event.getBuildKind());
              }
            });
          }
        }
        break;
      }
      // Workspace resources have changed
      case IResourceChangeEvent.POST_CHANGE:
      {
        for (final IProject project : order.projects)
        {
          boolean isNewlyCreatedProject = projectCreationQueue.contains(project);
          boolean isAddedProject = addedProjects.contains(project) || // Contained in resources being added
                                   isNewlyCreatedProject;             // Contained in queue of newly created projects
          boolean isMovedProject = movedProjects.contains(project);
          
          /*
           * A newly created project is only reported once both the POST_CHANGE
           * and the PRE_BUILD events have been received for it.
           */
          if (isNewlyCreatedProject)
          {
            Set<Integer> gatingEvents = projectCreationGatingEvents.get(project);
            if (gatingEvents == null)
              projectCreationGatingEvents.put(project, gatingEvents = new HashSet<Integer>());
            // Event order does not matter for the pair: whichever of POST_CHANGE and PRE_BUILD
            // arrives second completes it. Only a PRE_BUILD, however, releases the project from
            // the queue.
            gatingEvents.add(IResourceChangeEvent.POST_CHANGE);
          }
          
          // Give interceptors the chance to reject an imported project
          if (isAddedProject && !isNewlyCreatedProject && !isMovedProject)
          {
            // Only true imports are intercepted: added, neither created nor moved. A rejection
            // only records the error; the project is deleted at the next PRE_BUILD.
            notifyListeners(new IListenerVisitor()
            {
              @Override
              public void visit(IListener l) throws CoreException
              {
                if (l instanceof IInterceptor)
                {
                  Set<String> errors = ((IInterceptor)l).onProjectImportIntercepted(project);
                  if (errors != null && !errors.isEmpty())
                  {
                    // Only the first message of each error set is kept, and a later rejecting
                    // interceptor overwrites an earlier one.
                    projectsFailedImport.put(project, errors.iterator().next());
                  }
                }
              }
            });
          }
        }
        break;
      }
      // Projects are about to be closed or deleted
      case IResourceChangeEvent.PRE_CLOSE:
      case IResourceChangeEvent.PRE_DELETE:
      {
        // Only marks the projects. The actual unload happens at a later POST_CHANGE, once the
        // project is inaccessible.
        projectsAboutToBeUnloaded.addAll(Arrays.asList(order.projects));
        break;
      }
      // About to build the project resources
      case IResourceChangeEvent.PRE_BUILD:
      {
        for (final IProject project : order.projects)
        {
          final ICProjectDescription projectDesc = CoreModel.getDefault().getProjectDescription(project);
          if (projectDesc != null)
          {
            boolean isNewlyCreatedProject = projectCreationQueue.contains(project);
            boolean isAddedProject = addedProjects.contains(project) || // Contained in resources being added
                                     isNewlyCreatedProject;             // Contained in queue of newly created projects
            boolean isMovedProject = movedProjects.contains(project);
            
            // Wait until both gating events were received for a newly created project
            if (isNewlyCreatedProject)
            {
              Set<Integer> gatingEvents = projectCreationGatingEvents.get(project);
              if (gatingEvents == null)
                projectCreationGatingEvents.put(project, gatingEvents = new HashSet<Integer>());
              gatingEvents.add(IResourceChangeEvent.PRE_BUILD);
              
              // Until both events have arrived, the project is skipped entirely, including
              // onProjectBuild_Pre.
              if (gatingEvents.size() != 2)
                continue;
              else
              {
                projectCreationQueue.remove(project);
                projectCreationGatingEvents.remove(project);
              }
            }
            
            if (isAddedProject)
            {
              // A created or moved project is loaded, not imported
              if (isNewlyCreatedProject || isMovedProject)
              {
                // Created and moved projects are marked loaded before the model update, so
                // updateProjectCoreModel does not return early. onProjectLoaded is fired before
                // onProjectCreated.
                synchronized (loadedProjects)
                {
                  loadedProjects.add(project);
                  loadedProjects.notifyAll();
                }
                
                updateProjectCoreModel(project);
                notifyListeners(new IListenerVisitor()
                {
                  @Override
                  public void visit(IListener l) throws CoreException
                  {
                    l.onProjectLoaded(projectDesc);
                  }
                });
                
                if (isNewlyCreatedProject)
                {
                  notifyListeners(new IListenerVisitor()
                  {
                    @Override
                    public void visit(IListener l) throws CoreException
                    {
                      l.onProjectCreated(projectDesc);
                    }
                  });
                }
              }
              else
              {
                // Imported projects are not added to loadedProjects here. The update only takes
                // effect if a LOADED description event already marked the project.
                updateProjectCoreModel(project);
                
                notifyListeners(new IListenerVisitor()
                {
                  @Override
                  public void visit(IListener l) throws CoreException
                  {
                    l.onProjectImported(projectDesc);
                  }
                });
              }
            }
            else
            {
              updateProjectCoreModel(project);
            }
            
            // Fires for every project with a description, after any load, create or import events
            // for it.
            notifyListeners(new IListenerVisitor()
            {
              @Override
              public void visit(IListener l) throws CoreException
              {
                l.onProjectBuild_Pre(projectDesc, event.getBuildKind());
              }
            });
          }
        }
        break;
      }
      }
    }

    private void collectAffectedProjects(IResourceChangeEvent event, Set<IProject> out_allAffectedProjects, Set<IProject> out_addedProjects, Set<IProject> out_movedProjects, Set<IProject> out_unloadedProjects, Set<IProject> out_failedProjects)
    {
      Object resource = event.getResource();
      Object source = event.getSource();
      // PRE_CLOSE and PRE_DELETE carry the project as the event resource. Otherwise a project
      // source is tried, then the workspace-wide delta.
      if (resource instanceof IProject)
      {
        IProject project = (IProject)resource;
        // An unloaded project is only recognised if it was recorded on PRE_CLOSE or PRE_DELETE and
        // is no longer accessible.
        if (projectsFailedImport.containsKey(project))
          out_failedProjects.add(project);
        else if (projectsAboutToBeUnloaded.contains(project) && !project.isAccessible())
          out_unloadedProjects.add(project);
        else if (ProjectCoreUtils.isCCSProject(project))
          out_allAffectedProjects.add(project);
      }
      else if (source instanceof IProject)
      {
        IProject project = (IProject)source;
        if (projectsFailedImport.containsKey(project))
          out_failedProjects.add(project);
        else if (projectsAboutToBeUnloaded.contains(project) && !project.isAccessible())
          out_unloadedProjects.add(project);
        else if (ProjectCoreUtils.isCCSProject(project))
          out_allAffectedProjects.add(project);
      }
      else if (source instanceof IWorkspace)
      {
        try
        {
          event.getDelta().accept(new IResourceDeltaVisitor()
          {
            @Override
            public boolean visit(IResourceDelta delta) throws CoreException
            {
              // Filter non-project change events
              IResource r = delta.getResource();
              switch (r.getType())
              {
              // Only the root returns true and every project returns false, so the visit stays at
              // top-level project deltas and never reaches files or folders.
              case IResource.ROOT: return true;
              // When the flags equal MARKERS alone and there are no affected children, only
              // markers changed, and the project is skipped.
              case IResource.PROJECT:
              {
                // Cast to project
                IProject project = (IProject)r;
                
                // Skip projects with only marker changes
                if (delta.getFlags() == IResourceDelta.MARKERS && delta.getAffectedChildren().length == 0)
                  return false;
                
                // Projects that failed import
                if (projectsFailedImport.containsKey(project))
                  out_failedProjects.add(project);
                else if (projectsAboutToBeUnloaded.contains(project) && !project.isAccessible())
                  out_unloadedProjects.add(project);
                // Only CCS projects are affected
                else if (ProjectCoreUtils.isCCSProject(project))
                {
                  out_allAffectedProjects.add(project);
                  
                  if (delta.getKind() == IResourceDelta.ADDED)
                    out_addedProjects.add(project);
                  // MOVED_FROM is tested as a bit. A moved project that is also added lands in
                  // both sets and is later treated as loaded, not imported.
                  if ((delta.getFlags() & IResourceDelta.MOVED_FROM) == IResourceDelta.MOVED_FROM)
                    out_movedProjects.add(project);
                }
                else
                {
                  return false;
                }
              }
              }
              
              return false;
            }
          });
        }
        catch (CoreException cx) {}
      }
    }
  }
}
