package com.ti.ccs.project.services;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.core.CCStudioCoreUtils;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.ProjectCoreUtils.StreamReader;
import com.ti.ccs.project.build.CCSMakefileGenerator;
import com.ti.ccs.project.build.CompilerOutputNameProvider;
import com.ti.ccs.project.build.IXManagedOutputNameProvider;
import com.ti.ccs.project.build.OptiShareCommandLineGenerator;
import com.ti.ccs.project.build.OptiShareOutputNameProvider;
import com.ti.ccs.project.build.SystemProjectValidator;
import com.ti.ccs.project.model.ProjectStateMonitor;
import com.ti.ccs.project.options.ToolArgumentParser;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.IProduct.ExecutableAction;
import com.ti.ccs.project.products.ProductReference;
import com.ti.ccs.project.settings.ConfigurationSettings;
import com.ti.ccs.project.settings.ProjectSettings;
import com.ti.ccs.project.settings.SystemProjectSettings;
import com.ti.ccs.project.settings.SystemProjectSettings.ProjectConfiguration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.make.core.IMakeTarget;
import org.eclipse.cdt.make.internal.core.MakeTarget;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Service providing all necessary actions to build a project.
 */
public final class ProjectBuilder extends AProjectService
{
   // callback events
   /**
    * Event extra data: array of {@link IBuildConfiguration} being built.
    */
   public static final int EVENT__STARTING_BUILD = 200;
   /**
    * Event extra data: console output of a build-like process (an executable
    * action).
    */
   public static final int EVENT__PROCESS_OUTPUT = 300;

   /**
    * Build command for building a set of projects.
    */
   public static class ProjectBuildCommand extends AServiceCommand
   {
      public final Set<IProject> projects;
      public BuildType buildType;
      /** Configuration to build; <b>null</b> means the active one. */
      public String configurationName;

      /**
       * Maps a system project to the application projects that were redirected to it. If a system
       * project has no entry, it was requested directly, and every project in its build order gets
       * a secondary build.
       */
      private Map<IProject, Set<IProject>> systemProjectScope = new HashMap<>();
      private boolean assumeSystemProjectBuilt;
      private Boolean validationResult;

      // construction

      public ProjectBuildCommand(Set<IProject> projects)
      {
         // The given set is kept, not copied, and validate replaces its contents.
         Assert.isNotNull(projects);
         this.projects = projects;
      }

      public ProjectBuildCommand(IProject project)
      {
         Assert.isNotNull(project);
         // A modifiable set is used because validate rewrites it.
         projects = new LinkedHashSet<>(Arrays.asList(new IProject[] { project }));
      }

      // internals

      private boolean validate(AServiceCallback callback) throws CoreException
      {
         // The result is computed once and cached. Later calls return it without rerunning the
         // resolution or reporting the errors again, which matters because the first call rewrites
         // projects.
         if (validationResult == null)
         {
            validationResult = true;

            // resolve build action against all system projects
            Set<IProject> adjustedProjects = new LinkedHashSet<>();
            for (IProject project : projects)
            {
               boolean forceBuild = false;
               // Redirection is skipped for clean builds and for sub-commands issued by the system
               // project phases. A null buildType is not CLEAN, so it still redirects.
               if (buildType != BuildType.CLEAN && !assumeSystemProjectBuilt)
               {
                  // resolve one *referencing* system project, if any
                  Set<IProject> referencingSystemProjects =
                     ProjectCoreUtils.findReferencingSystemProjects(project);
                  // The project is replaced by its only referencing system project, and is
                  // remembered in that system project's scope. Only the projects in that scope get
                  // the later secondary builds.
                  if (referencingSystemProjects.size() == 1)
                  {
                     // 1. single referencing system project ---

                     forceBuild = true;
                     IProject systemProject = referencingSystemProjects.iterator().next();
                     extendSystemProjectScope(systemProject, project);
                     adjustedProjects.add(systemProject);
                  }
                  else if (referencingSystemProjects.size() > 1)
                  {
                     // 2. multiple referencing system projects ---

                     forceBuild = true;

                     // 2.1: is resolver possible?
                     IProject resolvedSystemProject = null;
                     // The ambiguity is resolved only when exactly one referencing system project
                     // is itself in the command. Zero matches, or a second match (which breaks the
                     // loop), leave resolvedSystemProject null.
                     for (IProject referencingSystemProject : referencingSystemProjects)
                     {
                        // is build command among candidates?
                        if (!projects.contains(referencingSystemProject))
                           continue;

                        if (resolvedSystemProject != null)
                        {
                           // no, multiple candidates involved
                           resolvedSystemProject = null;
                           break;
                        }

                        // candidate match
                        resolvedSystemProject = referencingSystemProject;
                     }

                     if (resolvedSystemProject != null)
                     {
                        // 2.2.1: use the single candidate
                        extendSystemProjectScope(resolvedSystemProject, project);
                        adjustedProjects.add(resolvedSystemProject);
                     }
                     else
                     {
                        // 2.2.2: cannot resolve -> ERROR
                        callback.handleError(NLS.bind(
                           ProjectCoreMessages.systemProjectSettings_msg_multipleSystemProjects, project.getName()),
                           0
                        );
                        // On error the project is still added as itself, but validate returns
                        // false, so nothing in the command is built.
                        forceBuild = validationResult = false;
                     }
                  }
               }
               // A redirected project is not built itself. Its system project's secondary build
               // covers it.
               if (forceBuild)
                  continue;

               adjustedProjects.add(project);
            }

            // The project set is rewritten in place. The Set constructor keeps the caller's set,
            // so the caller sees the redirected content, and the set must be modifiable.
            projects.clear();
            projects.addAll(adjustedProjects);
         }
         return validationResult.booleanValue();
      }

      private void extendSystemProjectScope(IProject systemProject, IProject applicationProject)
      {
         Set<IProject> applicationProjectScope = systemProjectScope.get(systemProject);
         if (applicationProjectScope == null)
            systemProjectScope.put(systemProject, applicationProjectScope = new HashSet<>());
         applicationProjectScope.add(applicationProject);
      }
   }

   /**
    * Workspace build command.
    */
   public static class WorkspaceBuildCommand extends ProjectBuildCommand
   {
      public WorkspaceBuildCommand()
      {
         // The workspace's computed project order lists referenced projects before the projects
         // that reference them.
         super(listAllProjects());
      }

      // internals

      private static Set<IProject> listAllProjects()
      {
         Set<IProject> allProjects = new LinkedHashSet<>();
         IWorkspace workspace = ResourcesPlugin.getWorkspace();
         IWorkspaceRoot workspaceRoot = workspace.getRoot();
         IWorkspace.ProjectOrder projectOrder = workspace.computeProjectOrder(workspaceRoot.getProjects());
         allProjects.addAll(Arrays.asList(projectOrder.projects));
         return allProjects;
      }
   }

   public static enum BuildType
   {
      FULL,
      INCREMENTAL,
      CLEAN,
      UNKNOWN;

      // public

      /**
       * Resolve build type from given build kind ({@link
       * IncrementalProjectBuilder} constant).
       */
      public static BuildType fromBuildKind(int kind)
      {
         // Any other kind, such as AUTO_BUILD, maps to UNKNOWN.
         switch (kind)
         {
         case IncrementalProjectBuilder.FULL_BUILD:
            return FULL;
         case IncrementalProjectBuilder.INCREMENTAL_BUILD:
            return INCREMENTAL;
         case IncrementalProjectBuilder.CLEAN_BUILD:
            return CLEAN;
         default:
            return UNKNOWN;
         }
      }
   }

   public static final ProjectBuilder INSTANCE = new ProjectBuilder();

   // internals

   /** Property value: long; if none then session does not reuse decorations. */
   private static final QualifiedName PROP__RESOURCE_DECORATIONS_FILE_TIMESTAMP =
                                         new QualifiedName("com.ti.ccs.project",
                                                           "RESOURCE_DECORATIONS_FILE_TIMESTAMP");

   private static final String RESOURCE_DECORATIONS_FILE_NAME = "decorations.xml";

   private static final String ELEM__DECORATION = "decoration";
   private static final String ATTR__RESOURCE = "resource";
   private static final String ATTR__LABEL = "label";

   private static final String TAG__CRC_TABLE_LIST = "mem_crc_table_list";
   private static final String TAG__CRC_TABLE = "mem_crc_table";
   private static final String TAG__NAME = "name";
   private static final String TAG__CRC_VALUE = "crc_value";
   private static final String CRC_TABLE_NAME = "_ccs_flash_checksum";

   private static XMLInputFactory xmlFactory;

   /**
    * There is one persistent property per configuration name, so configurations of the same
    * project do not share a checksum.
    */
   private static final QualifiedName PROP__CHECKSUM_VALUE(IConfiguration configuration)
   {
      return new QualifiedName("com.ti.ccs.project",
         "CHECKSUM_VALUE:" + configuration.getName());
   }

   private static class ChecksumValueProperty
   {
      public final String value;
      public final long timestamp;

      public ChecksumValueProperty(String value, long timestamp)
      {
         // A missing value is kept as the text "null". This lets serialize and deserialize
         // round-trip it, and lets "no checksum" be cached against a timestamp.
         this.value = value != null ? value : "null";
         this.timestamp = timestamp;
      }

      public String toDisplayString()
      {
         if (value.equals("null"))
            return null;

         try
         {
            // Decimal and 0x-prefixed input both display as upper-case hex. For example, "6699"
            // and "0x1a2b" both give 0x1A2B. Unparsable text shows nothing.
            return "0x" + Long.toHexString(Long.decode(value)).toUpperCase();
         }
         catch (Exception ignore)
         {
            return null;
         }
      }

      public String serialize()
      {
         // For example, value "0x1a2b" with timestamp 12345 is stored as "0x1a2b@12345".
         return value + '@' + timestamp;
      }

      public static ChecksumValueProperty deserialize(String s)
      {
         if (s != null)
         {
            // The split is at the first '@'. Text without '@' yields null, which is treated as not
            // cached.
            int atIndex = s.indexOf('@');

            if (atIndex != -1)
            {
               return new ChecksumValueProperty(s.substring(0, atIndex),
                  Long.parseLong(s.substring(atIndex + 1)));
            }
         }
         return null;
      }
   }

   /**
    * keys:
    * <P> {@link IProject}
    * values:
    * <P> key: {@link IPath}
    * <P> value: String
    */
   private final Map<IProject, Map<IPath, String>> resourceDecorationIndex = new HashMap<>();

   private ProjectBuilder() {}

   // public

   @Override
   public Object run(AServiceCommand cmd, AServiceCallback callback, IProgressMonitor monitor)
      throws CoreException
   {
      // Only ProjectBuildCommand and its subclasses are accepted. Any other command fails this
      // assertion.
      Assert.isTrue(cmd instanceof ProjectBuildCommand);
      buildProjects((ProjectBuildCommand) cmd, callback, monitor);
      return null;
   }

   /**
    * Build entire workspace <i>exclusively</i>.
    *
    * @param cmd
    *            build-all-projects command.
    * @param callback
    *            service callback.
    *
    * @throws CoreException
    *             build of the <i>1st</i> bad project.
    */
   public synchronized void buildWorkspace(WorkspaceBuildCommand cmd, AServiceCallback callback)
      throws CoreException
   {
      buildWorkspace(cmd, callback, null);
   }

   /**
    * @see #buildWorkspace(WorkspaceBuildCommand, AServiceCallback)
    *
    * @param monitor
    *            can be <b>null</b>.
    */
   public synchronized void buildWorkspace(WorkspaceBuildCommand cmd, AServiceCallback callback,
      IProgressMonitor monitor)
      throws CoreException
   {
      internalBuildProjects(cmd, callback, monitor);
   }

   /**
    * Build all projects <i>exclusively</i>.
    *
    * @param cmd
    *            build-projects command.
    * @param callback
    *            service callback.
    *
    * @throws CoreException
    *             build of the <i>1st</i> bad project.
    */
   @SuppressWarnings("restriction")
   public synchronized void buildProjects(ProjectBuildCommand cmd, AServiceCallback callback)
      throws CoreException
   {
      buildProjects(cmd, callback, null);
   }

   /**
    * @see #buildProjects(ProjectBuildCommand, AServiceCallback)
    *
    * @param monitor
    *            can be <b>null</b>.
    */
   @SuppressWarnings("restriction")
   public synchronized void buildProjects(ProjectBuildCommand cmd, AServiceCallback callback,
      IProgressMonitor monitor)
      throws CoreException
   {
      internalBuildProjects(cmd, callback, monitor);
   }

   // private

   @SuppressWarnings("restriction")
   private void internalBuildProjects(ProjectBuildCommand cmd, AServiceCallback callback,
      IProgressMonitor monitor)
      throws CoreException
   {
      // Null callbacks and monitors are replaced by no-op ones, so the code below never checks
      // them.
      if (callback == null)
         callback = new AServiceCallback.Null();
      if (monitor == null)
         monitor = new NullProgressMonitor();

      SubMonitor progress = SubMonitor.convert(monitor,
         ProjectCoreMessages.projectBuilder_task_buildingProjects, 100);

      // validate command; may redirect projects to their referencing system projects
      if (!cmd.validate(callback))
         return;

      /////////////////////////////////////////////////////////////////////////
      // COLLECT
      /////////////////////////////////////////////////////////////////////////

      int buildType = IncrementalProjectBuilder.INCREMENTAL_BUILD;
      // UNKNOWN and a null build type both build incrementally.
      if (cmd.buildType == BuildType.FULL)
         buildType = IncrementalProjectBuilder.FULL_BUILD;
      else if (cmd.buildType == BuildType.CLEAN)
         buildType = IncrementalProjectBuilder.CLEAN_BUILD;

      Set<IProject> allReachableProjects = new LinkedHashSet<>();
      // This includes projects referenced transitively, not only those in the command.
      collectAllReachableProjects(cmd.projects, allReachableProjects);

      List<IBuildConfiguration> allConfigurationsToBuild = new LinkedList<>();
      List<IBuildConfiguration> optiShareSystemConfigurationsToBuild = new LinkedList<>();
      Map<IProject, SystemProjectValidator> validatedSystemProjectsToValidators = new LinkedHashMap<>();
      Map<IProject, SystemProjectValidator> validatedOptiShareSystemProjectsToValidators =
                                               new LinkedHashMap<>();

      SubMonitor prepareProgress = progress.split(10);
      prepareProgress.beginTask(ProjectCoreMessages.projectBuilder_task_preparingForBuild,
         allReachableProjects.size());

      // Every reachable project is refreshed, including non-CCS ones, before any checks run.
      for (IProject project : allReachableProjects)
      {
         try
         {
            // force refresh
            project.refreshLocal(IResource.DEPTH_INFINITE, null);

            if (!ProjectCoreUtils.isCCSProject(project))
               continue;

            // state model is valid
            IManagedBuildInfo bi = ProjectCoreUtils.getBuildInfo(project);
            if (bi == null)
            {
               callback.handleError(NLS.bind(
                  ProjectCoreMessages.projectBuilder_msg_badProject, project.getName()), 0);
               continue;
            }

            // project model is loaded
            if (!ProjectStateMonitor.INSTANCE.ensureIsLoaded(
               project, 300000L))
            {
               callback.handleError(NLS.bind(
                  ProjectCoreMessages.projectBuilder_msg_badProject, project.getName()), 0);
               continue;
            }
         }
         finally
         {
            prepareProgress.worked(1);
         }
      }
      // Every reachable project is checked before aborting, so all bad projects are reported
      // together.
      if (callback.hasErrors())
         return;

      // process all projects requested for build
      for (IProject project : cmd.projects)
      {
         IBuildConfiguration activeConfiguration = project.getActiveBuildConfig();
         if (activeConfiguration == null)
         {
            callback.handleError(NLS.bind(
               ProjectCoreMessages.projectBuilder_msg_badProject, project.getName()), 0);
            continue;
         }

         // activate target configuration
         if (cmd.configurationName != null &&
             !cmd.configurationName.equals(activeConfiguration.getName()))
         {
            // The requested configuration becomes the project's default and is not switched back
            // after the build.
            IConfiguration configuration = ProjectCoreUtils.findBuildConfigurationByName(
               cmd.configurationName, project);
            if (configuration == null)
            {
               callback.handleError(NLS.bind(
                  ProjectCoreMessages.projectBuilder_msg_noBuildConfig, cmd.configurationName,
                        project.getName()), 0);
               continue;
            }

            // switch configuration
            ProjectCoreUtils.getBuildInfo(project).setDefaultConfiguration(configuration);

            // finalize change in full and slow mode
            ProjectStateMonitor.updateProjectCoreModel_fullAndSlow(project);
         }

         // collect configurations to build
         allConfigurationsToBuild.add(activeConfiguration = project.getActiveBuildConfig());
         // The active configuration was re-read after any switch above. For a full build it is
         // also marked for rebuild.
         if (buildType == IncrementalProjectBuilder.FULL_BUILD)
            ProjectCoreUtils.getActiveBuildConfiguration(project).setRebuildState(true);

         // collect system projects and their "OptiShare" configurations to build
         if (ProjectCoreUtils.isSystemProject(project) &&
             (buildType == IncrementalProjectBuilder.FULL_BUILD ||
              buildType == IncrementalProjectBuilder.INCREMENTAL_BUILD ) )
         {
            final IProject systemProject = project;
            IConfiguration systemBuildConfiguration =
               ProjectCoreUtils.getActiveBuildConfiguration(systemProject);
            SystemProjectSettings systemProjectSettings =
               SystemProjectSettings.loadSystemProjectSettings(systemProject);
            SystemProjectValidator systemProjectValidator = new SystemProjectValidator(
               systemProjectSettings, systemBuildConfiguration);

            // cache for pre-builder
            SystemProjectSettings.cacheSystemProjectValidator(systemProject,
               systemProjectValidator);

            // check validator
            IStatus status = systemProjectValidator.run();
            // The configuration is already queued for the main build, so a failing validator does
            // not stop that build. It only keeps this system project out of the pre-build,
            // secondary, OptiShare and post-build phases.
            if (status.getSeverity() >= IStatus.ERROR)
               continue;

            // passed all critical checks
            validatedSystemProjectsToValidators.put(systemProject,
               systemProjectValidator);

            // An OptiShare system configuration is built twice: first in the main build with the
            // OptiShare tool suppressed, then again below with only that tool active. This happens
            // after the referenced projects have been linked with function hashes.
            if (ProjectCoreUtils.isOptiShareEnabledProject(systemProject))
            {
               // since OptiShare is on we cannot just combine several builds into a single build
               // because we will not have final sso/xml-liink-info files
               optiShareSystemConfigurationsToBuild.add(activeConfiguration);
               validatedOptiShareSystemProjectsToValidators.put(systemProject, systemProjectValidator);
            }
         }
      }

      /////////////////////////////////////////////////////////////////////////
      //
      // Pre-Build System Projects
      //
      /////////////////////////////////////////////////////////////////////////

      // schedule pre-build phase (may include several secondary builds)
      Iterator<Entry<IProject, SystemProjectValidator>> preBuildIterator =
         validatedSystemProjectsToValidators.entrySet().iterator();
      while (preBuildIterator.hasNext())
      {
         Entry<IProject, SystemProjectValidator> e = preBuildIterator.next();
         IProject systemProject = e.getKey();
         SystemProjectValidator systemProjectValidator = e.getValue();

         SystemProjectSettings systemProjectSettings = systemProjectValidator.systemProjectSettings;
         if (!systemProjectSettings.getPreBuildSteps().isEmpty())
         {
            // The pre-build steps run as a separate make target before any configuration is built.
            // This is done only for full and incremental builds, because system projects are
            // collected only for those.
            systemProject.build(buildType,
               "org.eclipse.cdt.managedbuilder.core.genmakebuilder", Collections.singletonMap(
                  "org.eclipse.cdt.make.core.build.target.inc", "system-pre-build"), null);
         }
      }

      /////////////////////////////////////////////////////////////////////////
      // Build All Configured Projects in One Go, including ALL System Projects
      /////////////////////////////////////////////////////////////////////////

      if (!allConfigurationsToBuild.isEmpty())
      {
         // proceed with CDT builds through PC Build Interceptor
         ProjectStateMonitor.INSTANCE.interceptBuildEvent(allConfigurationsToBuild, buildType,
            progress.split(20));

         final IBuildConfiguration[] configurationsArray = allConfigurationsToBuild
            .toArray(new IBuildConfiguration[allConfigurationsToBuild.size()]);
         // Referenced configurations are built by the workspace build only when some configuration
         // would be reached twice.
         final boolean buildReferencedProjects =
            shouldUseEclipseProjectReferences(allConfigurationsToBuild);

         // suppress the OptiShare tool in all OptiShare system projects for this build
         for (Entry<IProject, SystemProjectValidator> e : validatedOptiShareSystemProjectsToValidators.entrySet())
         {
            IProject systemProject = e.getKey();
            SystemProjectValidator systemProjectValidator = e.getValue();
            IConfiguration systemBuildConfiguration = systemProjectValidator.systemBuildConfiguration;
            ITool optiShareTool = ProjectCoreUtils.getOptiShareTool(
               systemBuildConfiguration.getToolChain());
            // Suppression lasts only for this workspace build. The finally block below clears it
            // even if the build throws.
            SystemProjectSettings.setSuppressedTools(systemProject, new ITool[] {optiShareTool});
         }
         try
         {
            // Listeners receive exactly the configurations passed to the workspace build.
            callback.handleEvent(EVENT__STARTING_BUILD, configurationsArray);
            ResourcesPlugin.getWorkspace().build(configurationsArray, buildType,
               buildReferencedProjects, progress.split(70));
         }
         finally
         {
            for (Entry<IProject, SystemProjectValidator> e : validatedOptiShareSystemProjectsToValidators.entrySet())
            {
               IProject systemProject = e.getKey();
               SystemProjectSettings.setSuppressedTools(systemProject, null);
            }
         }
      }

      /////////////////////////////////////////////////////////////////////////
      // Secondary builds of projects referenced by system projects
      /////////////////////////////////////////////////////////////////////////

      // schedule secondary builds to each configured (referenced) project
      Iterator<Entry<IProject, SystemProjectValidator>> scopeIterator =
         validatedSystemProjectsToValidators.entrySet().iterator();
      while (scopeIterator.hasNext())
      {
         Entry<IProject, SystemProjectValidator> e = scopeIterator.next();
         IProject systemProject = e.getKey();
         SystemProjectValidator systemProjectValidator = e.getValue();
         IConfiguration systemBuildConfiguration = systemProjectValidator.systemBuildConfiguration;

         for (ProjectConfiguration projectConfiguration : systemProjectValidator.getBuildOrder())
         {
            IProject referencedProject = projectConfiguration.project;
            IConfiguration referencedConfiguration =
               projectConfiguration.resolveBuildConfiguration(systemBuildConfiguration);
            if (referencedConfiguration == null)
               continue;

            // check against command build scope
            Set<IProject> applicationProjectScope =
               cmd.systemProjectScope.get(systemProject);
            // When the system project was reached through redirection, only the application
            // projects that caused it get a secondary build. The others in its build order are
            // left alone.
            if (applicationProjectScope != null &&
                !applicationProjectScope.contains(referencedProject))
               continue;

            // bind.v
            projectConfiguration.applyBindings(systemBuildConfiguration);

            if (ProjectCoreUtils.isOptiShareEnabledProject(systemProject))
            {
               // get top level linker
               ITool linkerTool = ProjectCoreUtils.getLinkerTool(
                  referencedConfiguration.getToolChain());
               // While the system project has OptiShare on, the referenced project is linked with
               // the function-hash flag that the second OptiShare pass needs. The flag is cleared
               // in the finally block right after the sub-build.
               if (linkerTool != null)
               {
                  // generate function hashes if "OptiShare" is configured
                  projectConfiguration.setAdditionalToolFlags(
                     "linkerID", new String[] {
                        ProjectCoreUtils.getOptionByTag(linkerTool,
                           "GEN_XML_FUNC_HASH").getCommand()
                  });
               }
            }

            try
            {
               ProjectBuildCommand subCmd = new ProjectBuildCommand(referencedProject);
               subCmd.buildType = cmd.buildType;
               subCmd.configurationName = referencedConfiguration.getName();
               // Without this flag, validate would redirect the referenced project back to a
               // system project that references it, so the system project would be rebuilt from
               // inside its own secondary build.
               subCmd.assumeSystemProjectBuilt = true;
               // This re-enters the synchronized buildProjects on the same thread, which Java
               // monitors allow. The sub-command is validated and built from scratch.
               buildProjects(subCmd, callback);
            }
            finally
            {
               projectConfiguration.setAdditionalToolFlags(
                  "linkerID", null);
            }
         }
      }

      /////////////////////////////////////////////////////////////////////////
      // Build All System Projects where only OptiShare configurations in One Go
      /////////////////////////////////////////////////////////////////////////

      if (!optiShareSystemConfigurationsToBuild.isEmpty())
      {
         // proceed with CDT builds through PC Build Interceptor
         ProjectStateMonitor.INSTANCE.interceptBuildEvent(optiShareSystemConfigurationsToBuild, buildType,
            progress.split(20));

         final IBuildConfiguration[] configurationsArray = optiShareSystemConfigurationsToBuild
            .toArray(new IBuildConfiguration[optiShareSystemConfigurationsToBuild.size()]);
         final boolean buildReferencedProjects =
            shouldUseEclipseProjectReferences(optiShareSystemConfigurationsToBuild);

         // suppress all pre/post build steps in all system projects for OptiShare case
         for (Entry<IProject, SystemProjectValidator> e : validatedOptiShareSystemProjectsToValidators.entrySet())
         {
            IProject systemProject = e.getKey();
            SystemProjectValidator systemProjectValidator = e.getValue();
            IConfiguration systemBuildConfiguration = systemProjectValidator.systemBuildConfiguration;

            // In the second pass only the OptiShare tool runs, with extra artifact dependencies
            // and a secondary target command. Every override set here is cleared in the finally
            // block, so a failed build does not leak them into later builds.
            SystemProjectSettings.suppressPreBuildSteps(systemProject, true);
            SystemProjectSettings.suppressPostBuildSteps(systemProject, true);

            ITool optiShareTool = ProjectCoreUtils.getOptiShareTool(
               systemBuildConfiguration.getToolChain());
            SystemProjectSettings.setAdditionalBuildArtifactDependencies(
               systemProject, OptiShareCommandLineGenerator.getAllDependencies(optiShareTool));
            SystemProjectSettings.setSecondaryTargetToolCommand(systemProject,
               OptiShareCommandLineGenerator.generateSecondaryLinkCommand(optiShareTool));

            Set<ITool> suppressedTools = new LinkedHashSet<>();
            for (ITool tool : systemBuildConfiguration.getToolChain().getTools())
            {
               // Tools are compared by identity. Everything in the tool chain except the OptiShare
               // tool is suppressed.
               if (tool != optiShareTool)
                  suppressedTools.add(tool);
            }
            SystemProjectSettings.setSuppressedTools(
               systemProject, suppressedTools.toArray(
                  new ITool[suppressedTools.size()] ) );
         }
         try
         {
            callback.handleEvent(EVENT__STARTING_BUILD, configurationsArray);
            ResourcesPlugin.getWorkspace().build(configurationsArray, buildType,
               buildReferencedProjects, progress.split(70));
         }
         finally
         {
            for (Entry<IProject, SystemProjectValidator> e : validatedOptiShareSystemProjectsToValidators.entrySet())
            {
               IProject systemProject = e.getKey();
               SystemProjectSettings.suppressPreBuildSteps(systemProject, null);
               SystemProjectSettings.suppressPostBuildSteps(systemProject, null);
               SystemProjectSettings.setAdditionalBuildArtifactDependencies(systemProject, null);
               SystemProjectSettings.setSecondaryTargetToolCommand(systemProject, null);
               SystemProjectSettings.setSuppressedTools(systemProject, null);
            }
         }

         /////////////////////////////////////////////////////////////////////////
         //
         // Secondary OptiShare builds
         //
         /////////////////////////////////////////////////////////////////////////

         // schedule secondary builds to each configured (referenced) project
         for (Entry<IProject, SystemProjectValidator> e : validatedOptiShareSystemProjectsToValidators.entrySet())
         {
            // bind.p.1
            SystemProjectValidator systemProjectValidator = e.getValue();
            IConfiguration systemBuildConfiguration = systemProjectValidator.systemBuildConfiguration;

            ITool optiShareTool = ProjectCoreUtils.getOptiShareTool(
               systemBuildConfiguration.getToolChain());
            IPath ssoBinaryFileLocation =
               OptiShareOutputNameProvider.getOutputSSOBinaryFileLocation(optiShareTool);
            IOption optOptimizedOutputFile = ProjectCoreUtils.getOptionByTag(optiShareTool,
               "OPTIMIZED_OUTPUT_FILE");
            IOption optOptimizedLinkInfoFile = ProjectCoreUtils.getOptionByTag(optiShareTool,
               "OPTIMIZED_LINK_INFO_FILE");

            // schedule secondary builds to <Linker> for each configured (referenced) project
            for (ProjectConfiguration projectConfiguration : systemProjectValidator.getBuildOrder())
            {
               /////////////////////////////////////////////////////////////////
               // Bind
               /////////////////////////////////////////////////////////////////

               IProject referencedProject = projectConfiguration.project;
               IConfiguration referencedConfiguration =
                  projectConfiguration.resolveBuildConfiguration(systemBuildConfiguration);
               if (referencedConfiguration == null)
                  continue;

               // bind.v
               projectConfiguration.applyBindings(systemBuildConfiguration);

               // bind.l
               ITool linkerTool = ProjectCoreUtils.getLinkerTool(
                  referencedConfiguration.getToolChain());
               // A referenced project without a linker tool is rebuilt with no overrides.
               if (linkerTool != null)
               {
                  // suppress pre/post commands
                  projectConfiguration.suppressPreBuildSteps(true);
                  projectConfiguration.suppressPostBuildSteps(true);

                  // substitute linker output with optimized binary
                  projectConfiguration.setBuildArtifactOverride(
                     (String) optOptimizedOutputFile.getValue());

                  // add build cmd dependencies: <sso>
                  projectConfiguration.setAdditionalBuildArtifactDependencies(
                     new IPath[] { ssoBinaryFileLocation });

                  // suppress --xml_link_info
                  projectConfiguration.setSuppressedToolFlags(
                     "linkerID", new String[] {
                        ProjectCoreUtils.getXMLLinkInfoOption(linkerTool).getCommand()
                  });

                  // add optimized output
                  Set<String> additionalLinkerFlags = new LinkedHashSet<>();
                  // <sso>
                  additionalLinkerFlags.add(
                     ProjectCoreUtils.getOptionByTag(linkerTool,
                        "IMPORT_SSO").getCommand() +
                        ProjectCoreUtils.quote(ssoBinaryFileLocation.toString()));
                  // <xml-link-info>
                  String optimizedLinkInfoFilePattern = (String) optOptimizedLinkInfoFile.getValue();
                  // When no optimized link info pattern is set, the linker gets no XML link info
                  // flag at all, because the normal one is suppressed above.
                  if (optimizedLinkInfoFilePattern != null && !optimizedLinkInfoFilePattern.isEmpty())
                  {
                     additionalLinkerFlags.add(
                        ProjectCoreUtils.getXMLLinkInfoOption(linkerTool).getCommand() +
                        ProjectCoreUtils.quote(optimizedLinkInfoFilePattern));
                  }
                  projectConfiguration.setAdditionalToolFlags(
                     "linkerID",
                     additionalLinkerFlags.toArray(new String[additionalLinkerFlags.size()]));

                  // suppress all tools but the linker from this build
                  Set<ITool> suppressedTools = new LinkedHashSet<>();
                  for (ITool tool : referencedConfiguration.getToolChain().getTools())
                  {
                     if (tool != linkerTool)
                        suppressedTools.add(tool);
                  }
                  projectConfiguration.setSuppressedTools(
                     suppressedTools.toArray(new ITool[suppressedTools.size()]) );
               }

               /////////////////////////////////////////////////////////////////
               // Build
               /////////////////////////////////////////////////////////////////

               try
               {
                  ProjectBuildCommand subCmd = new ProjectBuildCommand(referencedProject);
                  subCmd.buildType = cmd.buildType;
                  subCmd.configurationName = referencedConfiguration.getName();
                  subCmd.assumeSystemProjectBuilt = true;
                  buildProjects(subCmd, callback);
               }
               finally
               {
                  // reset
                  projectConfiguration.suppressPreBuildSteps(null);
                  projectConfiguration.suppressPostBuildSteps(null);
                  projectConfiguration.setBuildArtifactOverride(null);
                  projectConfiguration.setAdditionalBuildArtifactDependencies(null);
                  projectConfiguration.setSuppressedToolFlags(
                     "linkerID", null);
                  projectConfiguration.setAdditionalToolFlags(
                     "linkerID", null);
                  projectConfiguration.setSuppressedTools(null);
               }
            }
         }
      }

      /////////////////////////////////////////////////////////////////////////
      //
      // Post-Build System Projects
      //
      /////////////////////////////////////////////////////////////////////////

      // schedule post-build phase (may include several secondary builds)
      Iterator<Entry<IProject, SystemProjectValidator>> postBuildIterator =
         validatedSystemProjectsToValidators.entrySet().iterator();
      while (postBuildIterator.hasNext())
      {
         Entry<IProject, SystemProjectValidator> e = postBuildIterator.next();
         IProject systemProject = e.getKey();
         SystemProjectValidator systemProjectValidator = e.getValue();

         SystemProjectSettings systemProjectSettings = systemProjectValidator.systemProjectSettings;
         if (!systemProjectSettings.getPostBuildSteps().isEmpty())
         {
            // Post-build steps run last, after every main, secondary and OptiShare build. The
            // build target is passed the same way as in the pre-build phase.
            systemProject.build(buildType,
               "org.eclipse.cdt.managedbuilder.core.genmakebuilder", Collections.singletonMap(
                  "org.eclipse.cdt.make.core.build.target.inc", "system-post-build"), null);
         }
      }
   }

   /**
    * Build <b>selected</b> {@link IFile}s <i>exclusively</i> in <b>active</b>
    * {@link IBuildConfiguration}.
    * <p>
    * Builds the make target of each file's primary output.
    * <p>
    * <b>Note:</b> The selected {@link IFile}s must all reside under the roots
    * of projects that are managed as make projects.
    *
    * @param files
    *            files to build.
    * @param monitor
    *            progress monitor (<b>null</b> allowed).
    *
    * @throws CoreException
    */
   @SuppressWarnings("restriction")
   public void buildFiles(Set<IFile> files, IProgressMonitor monitor) throws CoreException
   {
      if (files == null || files.isEmpty())
         return;
      if (monitor == null)
         monitor = new NullProgressMonitor();

      final SubMonitor progress = SubMonitor.convert(monitor,
         ProjectCoreMessages.projectBuilder_task_buildingFiles, files.size());

      /////////////////////////////////////////////////////////////////////////
      // COLLECT
      /////////////////////////////////////////////////////////////////////////

      // group files that are managed in the same project
      Map<IProject, Set<IFile>> projectsToFiles = new LinkedHashMap<>();
      for (IFile file : files)
      {
         IProject project = file.getProject();
         Set<IFile> projectFiles = projectsToFiles.get(project);
         if (projectFiles == null)
            projectsToFiles.put(project, projectFiles = new LinkedHashSet<>());
         projectFiles.add(file);
      }

      // build files in each project separately
      for (Entry<IProject, Set<IFile>> e : projectsToFiles.entrySet())
      {
         IProject project = e.getKey();
         Set<IFile> projectFiles = e.getValue();
         SubMonitor progressProject = progress.split(projectFiles.size());

         IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
         if (info == null)
            continue;
         IConfiguration configuration = info.getDefaultConfiguration();
         if (configuration == null)
            continue;

         // build order could be important but we don't pay attention to it here
         IPath workingDirectoryPath = project.getLocation().append(
            info.getConfigurationName()).addTrailingSeparator();
         // Output paths are resolved against <project location>/<configuration name>/, the same
         // directory used by cleanFiles.
         for (IFile file : projectFiles)
         {
            try
            {
               if (ProjectCoreUtils.isExcludedFromBuild(file))
                  continue;

               // since there's no single answer (as in 1 file <-> 1 tool)
               // which tool should we choose to compute the outputs that
               // build this input?
               ITool tool = findToolThatBuildsFile(file, configuration);
               if (tool == null)
                  continue;

               // primary output is the make target
               Set<IPath> outputFilePaths = findOutputFilePaths(file,
                  workingDirectoryPath, tool, configuration,
                  IncrementalProjectBuilder.INCREMENTAL_BUILD);
               if (outputFilePaths.isEmpty())
                  continue;
               // findOutputFilePaths puts the primary output first, so it becomes the make target.
               IPath primaryOutputFilePath = outputFilePaths.iterator().next();
               if (primaryOutputFilePath == null)
                  continue;
               // The make target name must match the target generated in the makefile, whose
               // whitespace is escaped the same way.
               String makeTargetName = CCSMakefileGenerator.escapeWhitespaces(
                  primaryOutputFilePath.toString());

               // build the make target
               IMakeTarget mt = new MakeTarget(project,
                 "org.eclipse.cdt.managedbuilder.core.genmakebuilder", makeTargetName);
               mt.setBuildAttribute(
                  "org.eclipse.cdt.make.core.build.target", makeTargetName);
               mt.build(null);
            }
            finally
            {
               // Progress advances even for files skipped by continue, because this runs in
               // finally.
               progressProject.worked(1);
               // Cancellation leaves the file loop here, and the check after the loop then stops
               // the remaining projects.
               if (monitor.isCanceled())
                  break;
            }
         }

         if (monitor.isCanceled())
            return;
      }
   }

   /**
    * Clean any outputs produced by building the <b>selected</b> {@link
    * IFile}s.
    * <p>
    * <b>Important:</b> The selected {@link IFile}s must all reside under the
    * roots of projects that are managed as make projects.
    *
    * @param files
    *         files for which outputs will be deleted.
    * @param monitor
    *         progress monitor (<b>null</b> allowed).
    *
    * @throws CoreException
    */
   @SuppressWarnings("restriction")
   public void cleanFiles(Set<IFile> files, IProgressMonitor monitor) throws CoreException
   {
      if (files == null || files.isEmpty())
         return;
      if (monitor == null)
         monitor = new NullProgressMonitor();

      final SubMonitor progress = SubMonitor.convert(monitor,
         ProjectCoreMessages.projectBuilder_task_cleaningFiles, files.size());

      /////////////////////////////////////////////////////////////////////////
      // COLLECT
      /////////////////////////////////////////////////////////////////////////

      // group files that are managed in the same project
      Map<IProject, Set<IFile>> projectsToFiles = new LinkedHashMap<>();
      for (IFile file : files)
      {
         IProject project = file.getProject();
         Set<IFile> projectFiles = projectsToFiles.get(project);
         if (projectFiles == null)
            projectsToFiles.put(project, projectFiles = new LinkedHashSet<>());
         projectFiles.add(file);
      }

      // clean files in each project separately
      for (Entry<IProject, Set<IFile>> e : projectsToFiles.entrySet())
      {
         IProject project = e.getKey();
         Set<IFile> projectFiles = e.getValue();
         SubMonitor progressProject = progress.split(projectFiles.size());

         IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
         if (info == null)
            continue;
         IConfiguration configuration = info.getDefaultConfiguration();
         if (configuration == null)
            continue;

         IPath workingDirectoryPath = project.getLocation().append(
            info.getConfigurationName()).addTrailingSeparator();
         IConsole console = CCorePlugin.getDefault().getConsole();
         // One console session is opened per project and always disposed in the finally block
         // below.
         console.start(project);
         try
         {
            ConsoleOutputStream cos = console.getOutputStream();

            // build order could be important but we don't pay attention to it here
            for (IFile file : projectFiles)
            {
               try
               {
                  if (ProjectCoreUtils.isExcludedFromBuild(file))
                     continue;

                  // since there's no single answer (as in 1 file <-> 1 tool)
                  // which tool should we choose to compute the outputs to delete?
                  ITool tool = findToolThatBuildsFile(file, configuration);
                  if (tool == null)
                     continue;

                  // obtain list of primary + secondary outputs
                  Set<IPath> outputFilePaths = findOutputFilePaths(file,
                     workingDirectoryPath, tool, configuration,
                     IncrementalProjectBuilder.CLEAN_BUILD);
                  if (outputFilePaths.isEmpty())
                     continue;

                  // log
                  cos.write(NLS.bind(
                     ProjectCoreMessages.projectBuilder_console_cleaningFile,
                     new Object[] { file.getProjectRelativePath(),
                                    configuration.getName(),
                                    project.getName() }
                  ).getBytes());

                  // Problem markers are removed even when no output exists.
                  deleteMarkers(file);

                  // get rid of outputs then refresh
                  boolean anythingDeleted = false;
                  for (IPath outputFilePath : outputFilePaths)
                  {
                     // make sure we use absolute paths
                     IPath outputFileAbsolutePath = outputFilePath;
                     // Relative outputs are taken relative to the configuration's working
                     // directory.
                     if (!outputFileAbsolutePath.isAbsolute())
                        outputFileAbsolutePath = workingDirectoryPath.append(outputFilePath);

                     // ignore if it doesn't exist
                     File outputFile = outputFileAbsolutePath.toFile();
                     // Outputs that do not exist are skipped. If none are deleted, "nothing to
                     // delete" is logged.
                     if (outputFile.exists())
                     {
                        // log
                        cos.write(NLS.bind(
                           ProjectCoreMessages.projectBuilder_console_deletingOutputFile,
                           outputFilePath ).getBytes());

                        // After deletion the parent folder is refreshed so the workspace sees the
                        // removal. The input is touched so the next incremental build treats it as
                        // newer than its outputs.
                        CCStudioCoreUtils.delete(outputFile);
                        anythingDeleted = true;

                        // refresh parent directory
                        IContainer[] containers =
                           ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(
                              outputFile.getParentFile().toURI());
                        for (IContainer c : containers)
                           c.refreshLocal(IResource.DEPTH_ONE, null);

                        // make input NEWER than output
                        file.touch(null);
                     }
                  }

                  // log
                  if (!anythingDeleted)
                  {
                     cos.write(
                        ProjectCoreMessages.projectBuilder_console_nothingToDelete.getBytes());
                  }
                  cos.write("\n ".getBytes());
               }
               catch (IOException iox)
               {
                  // An I/O failure for one file is logged, and cleaning goes on with the next
                  // file. A CoreException still propagates.
                  ProjectCorePlugin.log(iox);
               }
               finally
               {
                  progressProject.worked(1);
                  if (monitor.isCanceled())
                     break;
               }
            }
         }
         finally
         {
            console.dispose();
         }

         if (monitor.isCanceled())
            return;
      }
   }

   /**
    * Run <i>active</i> {@link IConfiguration}'s {@link ExecutableAction}s.
    * <p>
    * User executable actions take priority over the ones <i>provided</i> by
    * {@link IProduct}s and redefine any actions sharing the same IDs.
    *
    * @param project
    *           target project (<b>required</b>).
    * @param actionId
    *           can be <b>null</b>, otherwise a known executable action.
    * @param trigger
    *           can be <b>null</b>, otherwise only executable actions that use
    *           it as a trigger are to be run. Ignored when <code>actionId</code>
    *           is not <b>null</b>.
    * @param callback
    *           service callback.
    * @param monitor
    *           progress monitor (<b>null</b> allowed).
    */
   public void runExecutableActions(IProject project, String actionId,
                                    ExecutableAction.Trigger trigger, AServiceCallback callback,
                                    IProgressMonitor monitor)
   {
      if (callback == null)
         callback = new AServiceCallback.Null();
      if (monitor == null)
         monitor = new NullProgressMonitor();

      SubMonitor progress = SubMonitor.convert(monitor,
         ProjectCoreMessages.projectBuilder_task_runningExecutableActions, 100);

      IConfiguration configuration = ProjectCoreUtils.getActiveBuildConfiguration(project);

      // find out id to action mappings
      Map<String, ExecutableAction> combinedActions = getCombinedExecutableActions(project);
      // find out what actions we need to run
      Set<ExecutableAction> actionsToRun = new LinkedHashSet<>();
      // actionId takes precedence over trigger. When both are null, actionsToRun stays empty and
      // nothing runs.
      if (actionId != null)
      {
         ExecutableAction action = combinedActions.get(actionId);
         if (action == null)
         {
            callback.handleError(NLS.bind(
               ProjectCoreMessages.projectBuilder_msg_noExecutableAction, actionId,
                                  project.getName()), -1);
            // An unknown action id is reported as an error and no action runs.
            return;
         }
         actionsToRun.add(action);
      }
      else if (trigger != null)
      {
         for (ExecutableAction action : combinedActions.values())
         {
            if (action.trigger == trigger)
               actionsToRun.add(action);
         }
      }

      SubMonitor actionsProgress = progress.split(100).setWorkRemaining(actionsToRun.size());
      IPath buildDirectoryLocation = ProjectCoreUtils.getBuildDirectory(configuration);
      Map<String, String> env = ProjectCoreUtils.getEnvironmentAsMap(configuration);
      File workingDir = buildDirectoryLocation.toFile();
      // ProcessBuilder.start fails when the working directory does not exist, so the build folder
      // is created first.
      if (!workingDir.exists())
      {
         // forcibly make build folder
         workingDir.mkdirs();
      }

      // run all actions
      String fatalError = null;
      for (ExecutableAction action : actionsToRun)
      {
         // log to console
         callback.handleEvent(EVENT__PROCESS_OUTPUT, '\n' +
            NLS.bind(ProjectCoreMessages.projectBuilder_msg_executableActionAnnouncement,
                     action.name, project.getName()) + '\n');
         // run commands
         try
         {
            for (String command : action.commands)
            {
               // expand command and (re)tokenize
               command = ProjectCoreUtils.expandMacros(command, configuration);
               callback.handleEvent(EVENT__PROCESS_OUTPUT, "\n> " + command + "\n");
               // Commands that tokenize to nothing, or whose first token is empty, are skipped
               // rather than treated as failures.
               final String[] javaCommand = ToolArgumentParser.tokenizeCommandForJavaExec(command);

               // tokenizing may fail
               if (javaCommand.length == 0 || javaCommand[0].isEmpty())
                  continue;

               // try to run it
               try
               {
                  // stderr is merged into stdout, so a single reader thread delivers all output in
                  // order.
                  final ProcessBuilder procBuilder = new ProcessBuilder(javaCommand)
                     .directory(workingDir).redirectErrorStream(true);
                  // The child process does not inherit this process's environment. It gets only
                  // the configuration's environment.
                  procBuilder.environment().clear();
                  procBuilder.environment().putAll(env);

                  final Process proc = procBuilder.start();
                  final AServiceCallback outputCallback = callback;
                  final StreamReader outputReader = new StreamReader(proc.getInputStream(),
                     new StreamReader.ACallback(true)
                  {
                     @Override
                     public void onLine(String line)
                     {
                        // pass stream to caller (ideally log to console)
                        outputCallback.handleEvent(
                           EVENT__PROCESS_OUTPUT, line + '\n');
                     }
                  });
                  try
                  {
                     outputReader.start();
                     proc.waitFor();
                     // The join after waitFor makes sure every line has been passed to the
                     // callback before the next command starts.
                     outputReader.join();
                  }
                  catch (InterruptedException ix)
                  {
                     // interrupted; go on with the next command
                  }

                  // This skips the break below. Only an exception while starting or running a
                  // command stops the remaining commands.
                  continue;
               }
               catch (Exception x)
               {
                  // fatal error
                  fatalError = x.getMessage();
               }

               // failure
               break;
            }
            // A fatal error also stops the remaining actions. It is reported once, after the loop.
            if (fatalError != null)
               break;
         }
         finally
         {
            actionsProgress.worked(1);
         }
      }

      // have we encountered a fatal error? -> ABORT
      if (fatalError != null)
         callback.handleError(fatalError, -1);
   }

   public Map<String, ExecutableAction> getCombinedExecutableActions(IProject project)
   {
      IConfiguration configuration = ProjectCoreUtils.getActiveBuildConfiguration(project);
      // from user and system
      Map<String, ExecutableAction> userActions =
         ProjectSettings.getExecutableActions(project);
      Map<String, ExecutableAction> systemActions = new LinkedHashMap<>();
      for (ProductReference productRef : ProjectCoreUtils.getProducts(configuration))
      {
         IProduct product = productRef.getProduct();
         if (product == null)
            continue;
         // If two products define the same action id, the later product's action replaces the
         // earlier one.
         systemActions.putAll(product.getExecutableActions());
      }
      systemActions = ExecutableAction.order(systemActions);
      // merge
      Map<String, ExecutableAction> combinedActions = new LinkedHashMap<>(userActions);
      // User actions come first in the result. A system action is added only if no user action has
      // its id.
      for (ExecutableAction systemAction : systemActions.values())
      {
         // user action with same ID takes priority
         if (!combinedActions.containsKey(systemAction.id))
            combinedActions.put(systemAction.id, systemAction);
      }
      return combinedActions;
   }

   // private

   private void deleteMarkers(IResource resource)
   {
      try
      {
         // This finds markers of this type and its subtypes on the resource and everything below
         // it.
         IMarker[] markers = resource.findMarkers(
            "com.ti.ccs.project.problem", true, IResource.DEPTH_INFINITE);
         if (markers != null)
            resource.getWorkspace().deleteMarkers(markers);
      }
      catch (CoreException ignore) {}
   }

   /**
    * Return first {@link ITool} that build outputs for input of type given by
    * extension <code>inputFile</code> file extension.
    * <p>
    * This method resolves per resource {@link ITool} specialization.
    *
    * @param inputFile
    * @param configuration
    * @return a tool.
    */
   private ITool findToolThatBuildsFile(IFile inputFile, IConfiguration configuration)
   {
      ITool tool = null;
      for (ITool cTool : configuration.getToolChain().getTools())
      {
         // The first tool in tool-chain order that accepts the extension wins.
         if (cTool.buildsFileType(inputFile.getFileExtension()))
         {
            tool = cTool;
            break;
         }
      }

      // resolve more specialized tool if per resource settings given,
      // which is often the case for compilable files
      if (tool != null)
      {
         IResourceConfiguration rc =
            configuration.getResourceConfiguration(inputFile.getFullPath().toString());
         if (rc != null)
         {
            for (ITool rcTool : rc.getTools())
            {
               // Only a per-resource tool whose direct superclass is the chosen tool replaces it.
               if (rcTool.getSuperClass() == tool)
               {
                  // replace tool with its specialization
                  tool = rcTool;
                  break;
               }
            }
         }
      }

      return tool;
   }

   /**
    * Find <b>all</b> output files likely to be produced by given {@link
    * ITool} build for the specified <code>inputFile</code>.
    * <p>
    * Note: Considers primary and secondary outputs.
    *
    * @param inputFile
    *            input file for which the build outputs will be computed.
    * @param workingDirectoryPath
    *            current working directory path.
    * @param tool
    *            tool to use for computing build outputs.
    * @param configuration
    *            active configuration.
    * @param buildKind
    *            command build type.
    *
    * @return primary output first, then follows any extra secondary outputs
    * <p>
    * Note: Never returns <b>null</b>; if none then empty set is returned.
    */
   private Set<IPath> findOutputFilePaths(IFile inputFile, IPath workingDirectoryPath,
                                          ITool tool, IConfiguration configuration,
                                          int buildKind)
   {
      final IProject project = inputFile.getProject();
      IPath inputFilePath = inputFile.getProjectRelativePath();
      CCStudioCoreTypes.ToolChain toolChain = ProjectCoreUtils.getToolChain(configuration);
      Set<IPath> outputFilePaths = new LinkedHashSet<>();

      // outputs of tools derived from the base compiler tool are computed
      // from the compiler output extension and the object directory

      String baseToolId = ProjectCoreUtils.getRootSuperClass(tool).getId();
      //noinspection SpellCheckingInspection
      if (baseToolId.equals("com.ti.ccstudio.buildDefinitions.baseCompilerTool"))
      {
         // For example, with an output extension of obj, src/main.c gives src/main.obj and then
         // src/main.d. The primary output is added first.
         IPath outputFilePath = inputFilePath.removeFileExtension().addFileExtension(
            CompilerOutputNameProvider.getOutputExtension(tool, toolChain) );

         // bind to custom dir if not default
         IPath explicitObjDirectoryPath = CompilerOutputNameProvider.getExplicitObjDirectoryPath(
            inputFile.getLocation(), tool, project, workingDirectoryPath, true);
         // An explicit object directory keeps only the file name. For example, obj/ with
         // src/main.c gives obj/main.obj.
         if (explicitObjDirectoryPath != null)
            outputFilePath = explicitObjDirectoryPath.append(outputFilePath.lastSegment());

         outputFilePaths.add(outputFilePath);

         // .obj.d
         outputFilePaths.add(outputFilePath.removeFileExtension().addFileExtension("d"));
      }
      else
      {
         // it's possible that the supplied input file is absolute
         if (!inputFilePath.isAbsolute())
            inputFilePath = Path.fromOSString("..").append(inputFilePath);

         // for all other generic tools honor their built-in output naming logic
         for (IOutputType ot : tool.getOutputTypes())
         {
            // Name providers get the input relative to the working directory, which lies one level
            // below the project root (<project>/<configuration>/). That is why the input was
            // prefixed with "..": src/a.asm becomes ../src/a.asm.
            IInputType it = ot.getPrimaryInputType();
            if (it != null && it.isSourceExtension(tool, inputFile.getFileExtension()))
            {
               IManagedOutputNameProvider np = ot.getNameProvider();
               if (np != null)
               {
                  IPath[] outputNames = null;
                  // we do want to use IX if possible
                  if (np instanceof IXManagedOutputNameProvider)
                  {
                     // Only the IX provider receives the build kind. cleanFiles passes CLEAN_BUILD
                     // here so that secondary outputs are listed as well.
                     outputNames = ((IXManagedOutputNameProvider)np).getAllOutputNames(
                        tool, new IPath[] { inputFilePath }, buildKind);
                  }
                  else
                  {
                     outputNames = np.getOutputNames(tool, new IPath[] { inputFilePath });
                  }
                  if (outputNames != null)
                     outputFilePaths.addAll(Arrays.asList(outputNames));
               }
               else
               {
                  // fall back to static output names
                  if (ot.getOutputNames() != null)
                  {
                     for (String outputName : ot.getOutputNames())
                        outputFilePaths.add(Path.fromOSString(outputName));
                  }
               }
            }
         }
      }

      return outputFilePaths;
   }

   /**
    * Collect all reachable projects. A reachable project is either directly
    * specified in the <var>projects</var> collection or is reachable via its
    * <i>references</i> one.
    *
    * @param projects
    *           projects collection.
    * @param allProjects
    *           output collection
    *
    * @throws CoreException
    */
   private void collectAllReachableProjects(Collection<IProject> projects,
      Set<IProject> allProjects) throws CoreException
   {
      // The visited check stops reference cycles. A project that is not accessible is still
      // collected, but its references are not followed.
      for (IProject project : projects)
      {
         // skip already visited
         if (allProjects.contains(project))
            continue;

         // collect
         allProjects.add(project);

         // DFS
         if (project.isAccessible())
            collectAllReachableProjects(Arrays.asList(project.getReferencedProjects()), allProjects);
      }
   }

   /**
    * Checks to see whether Eclipse project reference tracking ought to be used;
    * i.e. returns true if there is at least one selected build configuration
    * that is referenced by more than one project.
    * @param buildCfgs  a list of build configurations to be examined
    * @return whether Eclipse project references ought to be used
    */
   private static boolean shouldUseEclipseProjectReferences(List<IBuildConfiguration> buildCfgs)
   {
      Set<IConfiguration> cfgs = new HashSet<>();
      for (IBuildConfiguration buildCfg : buildCfgs)
      {
         IConfiguration cfg = ProjectCoreUtils.findBuildConfigurationByName(buildCfg.getName(),
                                                                            buildCfg.getProject());
         if (cfg != null)
            cfgs.add(cfg);
      }

      // Returns true when some configuration would be reached twice. That happens when it is both
      // listed and referenced, or referenced by two configurations, including through chains of
      // references. In that case the workspace build is asked to build references too.
      return haveConfigurationWithMultipleReferencingProjects(cfgs, new HashMap<IProject, Set<String>>());
   }

   /**
    * Find any configurations referenced by more than one project in a set of
    * configurations.
    * @param cfgs  the set of configurations to be examined
    * @param bldCfgs map indicating which configurations have already been examined
    * @return whether any configurations referenced by more than one project
    *         in the given set of configurations exist
    */
   private static boolean haveConfigurationWithMultipleReferencingProjects(Set<IConfiguration> cfgs,
                                                                          Map<IProject, Set<String>> bldCfgs)
   {
      Set<IConfiguration> filteredCfgs = filterConfigsToBuild(cfgs, bldCfgs);
      // filterConfigsToBuild records every configuration it sees in bldCfgs. A size difference
      // therefore means at least one configuration was already seen in this search. This also ends
      // the recursion on reference cycles.
      if (filteredCfgs.size() != cfgs.size())
         return(true);

      // Check references of each configuration to be built
      for (IConfiguration cfg : cfgs)
      {
         Map<IProject, ConfigurationSettings.ConfigurationReference> cfgDependencies = ProjectCoreUtils.getDependencies(cfg);
         if (cfgDependencies != null)
         {
            Set<IConfiguration> referencedCfgs = new HashSet<IConfiguration>();
            for (Map.Entry<IProject, ConfigurationSettings.ConfigurationReference> e : cfgDependencies.entrySet())
            {
               IConfiguration referencedCfg = e.getValue().resolve(e.getKey());
               if (referencedCfg != null)
                  referencedCfgs.add(referencedCfg);
            }
            // The search is depth-first. All references of one configuration are explored before
            // the next listed configuration.
            if (haveConfigurationWithMultipleReferencingProjects(referencedCfgs, bldCfgs))
               return(true);
         }
      }

      return(false);
   }

   /**
    * Add configurations to a filtered set that are not already been in a given
    * collection.
    * @param cfgs  the set of configurations to be filtered
    * @param bldCfgs  collection for filtering
    * @return filtered set of configurations
    */
   private static Set<IConfiguration> filterConfigsToBuild(Set<IConfiguration> cfgs,
                                                          Map<IProject, Set<String>> bldCfgs)
   {
      Set<IConfiguration> filteredCfgs = new HashSet<IConfiguration>();

      for (IConfiguration cfg : cfgs)
      {
         IProject project = cfg.getOwner().getProject();
         Set<String> set = bldCfgs.get(project);
         if (set == null)
            bldCfgs.put(project, set = new HashSet<String>());
         // Configurations are keyed by owning project and configuration id. add returns false for
         // one already recorded.
         if (set.add(cfg.getId()))
            filteredCfgs.add(cfg);
      }

      return(filteredCfgs);
   }

   // public

   /**
    * Get build artifact resource decorations for the specified project.
    * <p>
    * Returns <b>null</b> if:
    * <ul>
    * <li><i>project</i> is not an active CCS project which supports resource
    * decorations
    * <li>resource decorations do not exist
    * </ul>
    *
    * @param project
    * @return map (<b>null</b> if none): <br/>
    *         <b>key:</b> project-relative {@link IPath} <br/>
    *         <b>value:</b> decoration label
    */
   public Map<IPath, String> getPostBuildResourceDecorations(IProject project)
   {
      if (project == null || !ProjectCoreUtils.isCCSProject(project))
         return null;

      File decorationsFile = getResourceDecorationsFile(project);
      // check path
      if (decorationsFile == null)
      {
         // no resource decorations file: clear cached data
         resourceDecorationIndex.remove(project);
         // Without a decorations file, both the cached map and the timestamp are dropped.
         setResourceDecorationsFileTimestampProperty(project, null);
         return null;
      }

      // NOT changed?
      Long newTimestamp = decorationsFile.lastModified();
      Long lastTimestamp = getResourceDecorationsFileTimestampProperty(project);
      // The comparison uses the file's modification time. The parsed map is reused only while the
      // file is untouched.
      if (lastTimestamp != null && lastTimestamp.equals(newTimestamp))
         return resourceDecorationIndex.get(project);
      // nope, changed, let's parse it
      resourceDecorationIndex.remove(project);
      // The cache is cleared before parsing. If parsing fails, neither map nor timestamp is kept,
      // so the next call parses again.
      setResourceDecorationsFileTimestampProperty(project, null);

      // changed (or first time access): parse file for decorations
      BufferedInputStream in = null;
      XMLEventReader xmlReader = null;
      try
      {
         xmlReader = getXmlFactory().createXMLEventReader(
            in = new BufferedInputStream(new FileInputStream(decorationsFile)));
         Map<IPath, String> projectDecorations = new HashMap<>();
         IPath buildFolderPath = ProjectCoreUtils.getBuildFolder(project).getProjectRelativePath();

         while (xmlReader.hasNext())
         {
            XMLEvent e = xmlReader.nextEvent();

            if (e.isStartElement())
            {
               StartElement se = e.asStartElement();
               if (ELEM__DECORATION.equals(se.getName().getLocalPart()))
               {
                  // The resource attribute is relative to the build folder. For example, "app.out"
                  // with build folder Debug gives Debug/app.out.
                  IPath resourcePath = buildFolderPath.append(
                     se.getAttributeByName(QName.valueOf(ATTR__RESOURCE)).getValue());
                  String decorationString =
                     se.getAttributeByName(QName.valueOf(ATTR__LABEL)).getValue();
                  projectDecorations.put(resourcePath, decorationString);
               }
            }
         }

         resourceDecorationIndex.put(project, projectDecorations);
         setResourceDecorationsFileTimestampProperty(project, newTimestamp);
      }
      catch (Exception ignore) { }
      finally
      {
         if (xmlReader != null)
         {
            try
            {
               xmlReader.close();
            }
            catch (XMLStreamException ignore) { }
         }
         if (in != null)
         {
            try
            {
               in.close();
            }
            catch (IOException ignore) { }
         }
      }

      // return whatever the index holds (null if parsing failed)
      return resourceDecorationIndex.get(project);
   }

   /**
    * Get build artifact checksum resource decorations for all configurations
    * of the project, or <b>null</b> if the project is not a CCS project.
    */
   @SuppressWarnings("restriction")
   public Map<IPath, String> getPostBuildChecksumDecorations(IProject project)
   {
      if (project == null || !ProjectCoreUtils.isCCSProject(project))
         return null;

      IManagedProject mProject = ProjectCoreUtils.getManagedProject(project);
      if (mProject == null)
         return null;

      Map<IPath, String> checksumDecorations = new LinkedHashMap<>();
      for (IConfiguration configuration : mProject.getConfigurations())
      {
         IPath buildArtifactLocation = ProjectCoreUtils.getBuildArtifactLocation(configuration);
         if (buildArtifactLocation == null || buildArtifactLocation.isEmpty())
         {
            // Without an artifact the stored checksum is cleared, so it is recomputed once the
            // artifact exists.
            setChecksumValueProperty(project, configuration, null);
            continue;
         }

         File buildArtifactFile = buildArtifactLocation.toFile();
         if (!buildArtifactFile.isFile())
         {
            setChecksumValueProperty(project, configuration, null);
            continue;
         }

         // project relative path; for a resource decoration
         IPath buildArtifactPath = buildArtifactLocation.makeRelativeTo(project.getLocation());

         // we do not read XML link file unless build artifact has changed
         ChecksumValueProperty currentProperty = getChecksumValueProperty(project, configuration);
         // The cached checksum is reused while the artifact's modification time matches. Because
         // the property is persistent, this also holds across sessions.
         if ( currentProperty == null ||
              currentProperty.timestamp != buildArtifactFile.lastModified() )
         {
            // changed (or first time access): reset property
            setChecksumValueProperty(project, configuration, null);

            IPath xmlLinkInfoPath = ProjectCoreUtils.getXMLLinkInfoPath(configuration);
            // The property stays cleared here, so the link file is checked again on the next call.
            if (xmlLinkInfoPath == null || xmlLinkInfoPath.isEmpty())
               continue;

            File xmlLinkInfoFile = xmlLinkInfoPath.toFile();
            if (!xmlLinkInfoFile.isFile())
               continue;

            String checksumValue = null;
            BufferedInputStream in = null;
            XMLEventReader xmlReader = null;
            try
            {
               xmlReader = getXmlFactory().createXMLEventReader(
                  in = new BufferedInputStream(new FileInputStream(xmlLinkInfoFile)));
               boolean inTableList = false;
               boolean inTable = false;
               boolean inTableName = false;
               boolean isTableNameValid = false;
               boolean inCrcValue = false;

               while (xmlReader.hasNext())
               {
                  XMLEvent e = xmlReader.nextEvent();
                  if (e.isStartElement())
                  {
                     StartElement se = e.asStartElement();

                     // The nesting is tracked by hand: list, table, then name or value. Only a
                     // crc_value in a table whose name element came earlier and matched
                     // CRC_TABLE_NAME is taken.
                     if (!inTableList && TAG__CRC_TABLE_LIST.equals(se.getName().getLocalPart()))
                     {
                        inTableList = true;
                     }
                     else if (inTableList && !inTable && TAG__CRC_TABLE.equals(se.getName().getLocalPart()))
                     {
                        inTable = true;
                     }
                     else if (inTable && !inTableName && TAG__NAME.equals(se.getName().getLocalPart()))
                     {
                        inTableName = true;
                     }
                     else if (inTable && !inCrcValue && TAG__CRC_VALUE.equals(se.getName().getLocalPart()))
                     {
                        inCrcValue = true;
                     }
                  }
                  else if (inTableList && e.isEndElement())
                  {
                     EndElement ee = e.asEndElement();
                     if (inCrcValue && TAG__CRC_VALUE.equals(ee.getName().getLocalPart()))
                        inCrcValue = false;
                     else if (inTableName && TAG__NAME.equals(ee.getName().getLocalPart()))
                        inTableName = false;
                     else if (inTable && TAG__CRC_TABLE.equals(ee.getName().getLocalPart()))
                        inTable = false;
                     else if (inTableList && TAG__CRC_TABLE_LIST.equals(ee.getName().getLocalPart()))
                        inTableList = false;
                  }
                  else if (inTableName && e.isCharacters())
                  {
                     isTableNameValid = CRC_TABLE_NAME.equals(e.asCharacters().getData());
                  }
                  else if (inCrcValue && e.isCharacters() && isTableNameValid)
                  {
                     // stop reading
                     checksumValue = e.asCharacters().getData();
                     // The first matching value wins, and the rest of the file is not read.
                     break;
                  }
               }
            }
            catch (Exception ignore) { }
            finally
            {
               if (xmlReader != null)
               {
                  try
                  {
                     xmlReader.close();
                  }
                  catch (XMLStreamException ignore) { }
               }
               if (in != null)
               {
                  try
                  {
                     in.close();
                  }
                  catch (IOException ignore) { }
               }
            }

            // store the parsed value (possibly none) with the artifact timestamp
            ChecksumValueProperty newProperty = new ChecksumValueProperty(checksumValue,
               buildArtifactFile.lastModified());
            // decorate
            setChecksumValueProperty(project, configuration, newProperty);
            // The property is stored even when no value was found. This prevents rereading the
            // link file until the artifact changes.
            String displayString = newProperty.toDisplayString();
            if (displayString != null)
            {
               checksumDecorations.put(buildArtifactPath,
                  NLS.bind(ProjectCoreMessages.projectBuilder_checksumDecoration, displayString));
            }
         }
         else
         {
            // use cache
            String displayString = currentProperty.toDisplayString();
            if (displayString != null)
            {
               checksumDecorations.put(buildArtifactPath,
                  NLS.bind(ProjectCoreMessages.projectBuilder_checksumDecoration, displayString));
            }
         }
      }

      return checksumDecorations;
   }

   private static synchronized XMLInputFactory getXmlFactory()
   {
      // The factory is created lazily once. This method is static synchronized, so concurrent
      // callers share one instance.
      if (xmlFactory == null)
      {
         xmlFactory = XMLInputFactory.newInstance();
         // do not resolve external entities
         xmlFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      }
      return xmlFactory;
   }

   private static File getResourceDecorationsFile(IProject project)
   {
      IPath buildLocation = ProjectCoreUtils.getBuildDirectory(project);
      if (buildLocation == null)
         return null;
      // Null is returned when the build directory is unknown or the file is missing. The caller
      // then drops its cached data.
      File decorationsFile = buildLocation.append(RESOURCE_DECORATIONS_FILE_NAME).toFile();
      if (!decorationsFile.isFile())
         return null;
      return decorationsFile;
   }

   private static void setResourceDecorationsFileTimestampProperty(IProject project, Long timestamp)
   {
      try
      {
         // Session properties are lost when the workspace closes. After a restart the decorations
         // file is parsed again on first access.
         project.setSessionProperty(PROP__RESOURCE_DECORATIONS_FILE_TIMESTAMP, timestamp);
      }
      catch (Exception ignore) { }
   }

   private static Long getResourceDecorationsFileTimestampProperty(IProject project)
   {
      try
      {
         return (Long) project.getSessionProperty(PROP__RESOURCE_DECORATIONS_FILE_TIMESTAMP);
      }
      catch (Exception ignore)
      {
         return null;
      }
   }

   private static void setChecksumValueProperty(IProject project,
      IConfiguration configuration, ChecksumValueProperty property)
   {
      try
      {
         // A null value removes the persistent property.
         project.setPersistentProperty(PROP__CHECKSUM_VALUE(configuration),
            property != null ? property.serialize() : null);
      }
      catch (Exception ignore) { }
   }

   private static ChecksumValueProperty getChecksumValueProperty(IProject project,
      IConfiguration configuration)
   {
      try
      {
         return ChecksumValueProperty.deserialize(
            project.getPersistentProperty(PROP__CHECKSUM_VALUE(configuration)));
      }
      catch (Exception ignore)
      {
         return null;
      }
   }
}
