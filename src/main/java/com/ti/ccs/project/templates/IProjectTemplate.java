package com.ti.ccs.project.templates;

import com.ti.ccs.core.XTIPath;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.legacy.ImplicitLegacyProjectMigratorDelegate;
import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.products.ProductReference;
import com.ti.ccs.project.services.AProjectService;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * Represents a project template (aka project archetype).
 */
public interface IProjectTemplate extends ITemplateObject {
	
	/****************************************************
	 * Constants
	 ****************************************************/
	String ID__EMPTY_PROJECT = "com.ti.ccs.project.emptyProjectTemplate"; //$NON-NLS-1$
	String ID__EMPTY_PROJECT_WITH_MAIN = "com.ti.ccs.project.emptyProjectWithMainTemplate"; //$NON-NLS-1$
	String ID__EMPTY_SYSTEM_PROJECT = "com.ti.ccs.project.emptySystemProjectTemplate"; //$NON-NLS-1$
	String ID__EMPTY_ASSEMBLY_ONLY_PROJECT = "com.ti.ccs.project.templates.emptyAssemblyOnly"; //$NON-NLS-1$
	String ID__EMPTY_ASSEMBLY_ONLY_FRAGMENT = "com.ti.ccs.project.templates.fragment.emptyAssemblyOnly"; //$NON-NLS-1$
	
	String PROP__ID = "id"; //$NON-NLS-1$
	String PROP__IS_ASSEMBLY_ONLY = "isAssemblyOnly"; //$NON-NLS-1$
	
	/****************************************************
	 * Methods
	 ****************************************************/
	/**
	 * @return true if this is a fragment (aka a 'partial' project)
	 * 	or false if it is a project
	 */
	boolean isFragment();
	
	/**
	 * @return the project's output type
	 */
	OutputType getOutputType();
	
	/**
	 * @return a set containing the template's exported build configurations
	 * 	or null if the template does not define build configurations
	 */
	Set<String> getConfigurationNames();
	
	/**
	 * @return a set containing the template's build configuration data
	 * 	or null if the template does not define build configurations
	 */
	Set<ConfigurationData> getConfigurations();
	
	/**
	 * @return a set containing the template's required user-defined environment variables
	 * 	or null if the template does not define required variables
	 */
	Set<String> getRequiredVariables();
	
	/**
	 * @return a set containing the required products (and their minimum versions) for this template
	 * 	or null if this template does not declare product requirements
	 */
	Set<ProductReference> getProducts();

	/**
	 * @return the linker command file data
	 * 	or null if this template does not have and/or requires one
	 */
	FileData getLinkerCommandFile();
	
	/**
	 * @return the template's runtime support library file data
	 * 	or null if this template does not have and/or requires one
	 */
	FileData getRuntimeSupportLibrary();
	
	/**
	 * @return a string containing the template's compiler build options
	 * 	or null if this template does not define any
	 */
	String getCompilerBuildOptions();
	
	/**
	 * @return a string containing the template's compiler build options relevant to c language sources
	 * 	or null if this template does not define any
	 */
	String getCompilerBuildOptions_c();
	
	/**
	 * @return a string containing the template's compiler build options relevant to c++ language sources
	 * 	or null if this template does not define any
	 */
	String getCompilerBuildOptions_cpp();
	
	/**
	 * @return a string containing the template's compiler build options relevant to assembler language sources
	 * 	or null if this template does not define any
	 */
	String getCompilerBuildOptions_asm();
	
	/**
	 * @return a string containing the template's linker build options
	 * 	or null if this template does not define any
	 */
	String getLinkerBuildOptions();
	
	/**
	 * @return a string containing the template's archiver build options
	 * 	or null if this template does not define any
	 */
	String getArchiverBuildOptions();
	
	/**
	 * @return a string containing the template's menu-defined sys config build options
	 * 	or null if this template does not define any
	 */
	String getSysConfigBuildOptions();
	
	/**
	 * @return a string containing the template's sys config multi-script mode,
	 * 	or null if this template does not define any
	 */
	String getSysConfigMultiScriptMode();
	
	/**
	 * @return a string containing the template's menu-defined OptiShare build options
	 * 	or null if this template does not define any
	 */
	String getOptiShareBuildOptions();
	
	/**
	 * @return a string containing the template's OptiShare linker build options
	 * 	or null if this template does not define any
	 */
	String getOptiShareLinkerBuildOptions();
	
	/**
	 * @return a string containing the template's OptiShare optimized output pattern
	 * 	or null if this template does not define any
	 */
	String getOptiShareOptimizedOutputPattern();
	
	/**
	 * @return a string containing the template's OptiShare optimized link info pattern
	 * 	or null if this template does not define any
	 */
	String getOptiShareOptimizedLinkInfoPattern();
	
	/**
	 * @return a string containing the template's menu-defined hex build options
	 * 	or null if this template does not define any
	 */
	String getHexBuildOptions();
	
	/**
	 * @return a string containing the template's menu-defined objcopy build options
	 * 	or null if this template does not define any
	 */
	String getObjcopyBuildOptions();
	
	/**
	 * @return a flag indicating if the build's sys config tool should be enabled,
	 * 	or null if this is not defined by the template
	 */
	Boolean getEnableSysConfigTool();
	
	/**
	 * @return a flag indicating if the build's optishare tool should be enabled,
	 * 	or null if this is not defined by the template
	 */
	Boolean getEnableOptiShareTool();
	
	/**
	 * @return a flag indicating if the build's hex tool should be enabled,
	 * 	or null if this is not defined by the template
	 */
	Boolean getEnableHexTool();
	
	/**
	 * @return a flag indicating if the build's objcopy tool should be enabled,
	 * 	or null if this is not defined by the template
	 */
	Boolean getEnableObjcopyTool();
	
	/**
	 * @return a string containing the template's pre-build step
	 * 	or null if this template does not define one
	 */
	String getPreBuildStep();
	
	/**
	 * @return a string containing the template's post-build step
	 * 	or null if this template does not define one
	 */
	String getPostBuildStep();
	
	/**
	 * @return a set containing the template's declared imports
	 * 	or null if the template does not define any
	 */
	Set<String> getDeclaredImports();
	
	/**
	 * @return a map containing the template's defined exports
	 * 	or null if the template does not define any
	 */
	Map<String, String> getDefinedExports();
	
	/**
	 * @return a set containing the template's files
	 * 	or null if the template does not define files
	 */
	Set<FileData> getFiles();
	
	/**
	 * @return a set containing the template's defined path variables
	 * 	or null if the template does not define any
	 */
	Set<PathVariableData> getPathVariables();

	/**
	 * @return a set containing the template's defined build variables
	 * 	or null if the template does not define any
	 */
	Set<BuildVariableData> getBuildVariables();
	
	/**
	 * @return a set containing the template's defined environment variables
	 * 	or null if the template does not define any
	 */
	Set<EnvVariableData> getEnvVariables();

	/**
	 * @return a set containing the template's defined custom post-build tool data
	 * 	or null if the template does not define any
	 */
	Set<CustomToolData> getCustomPostBuildTools();
	
	/**
	 * Returns the template's raw, unparsed property value (if available) for the
	 * given property name. This is intended for template types with custom
	 * properties.
	 * 
	 * @param propertyName
	 * 	the property to retrieve
	 * @return the raw, unparsed property value or null if it is not defined
	 */
	String getRawProperty(String propertyName);
	
	/**
	 * Returns a map of property names mapped to their raw, unparsed values.
	 * 
	 * @return 
	 * 	a map containing the raw, unparsed property values
	 * 	or null if no properties are defined
	 */
	Map<String, String> getRawProperties();
	
	/****************************************************
	 * Helper Types
	 ****************************************************/
	/**
	 * Represents a file.
	 */
	class FileData {
		
		/**
		 * Supported actions.
		 */
		public static enum Action {
			COPY, LINK;
			
			private static final String STR__COPY = "copy"; //$NON-NLS-1$
			private static final String STR__LINK = "link"; //$NON-NLS-1$
			
			/**
			 * Null or blank input gives null. Otherwise the trimmed text is matched against the
			 * lowercase forms, then the constant names, and anything else falls back to COPY. For
			 * example, " link " gives LINK, "COPY" gives COPY and "move" gives COPY.
			 */
			public static Action fromString(String s)
			{
				if((s == null) || ((s = s.trim()).length() == 0))
				{
					return null;
				}
				
				if(s.equals(STR__COPY))
				{
					return COPY;
				}
				if(s.equals(STR__LINK))
				{
					return LINK;
				}
				try
				{
					return valueOf(s);
				}
				catch(IllegalArgumentException x)
				{
				}
				return COPY;
			}
		}
		
		public final IPath bundleRoot;
		public final IPath targetDirectory;
		public final String targetName;
		public final Action action;
		public final boolean excludeFromBuild;
		public final boolean openOnCreation;
		public final Set<String> applicableConfigurations;
		
		//for use by template engine
		public boolean createVirtualFolders;
		public boolean overwriteExisting;
		public boolean preserveExisting;
		public String compilerBuildOptions;
		public String sysConfigBuildOptions;
		public IResource targetResource; //if created
		public File originalFile; //the disk location of the copied file
		
		/**
		 * Held in canonical form, so "${ROOT}/src/a.c" is stored as "ROOT/src/a.c".
		 */
		protected final URI location;
		protected final Map<String, String> properties = new HashMap<String, String>();
		protected URI resolvedLocation; //get-on-demand resolved location
		
		/**
		 * Constructs an instance with the given location and resource action.
		 * The name will be that provided by the location.
		 * 
		 * @param location
		 * 	the file location
		 * @param action
		 * 	the resource action
		 */
		public FileData(URI location, Action action)
		{
			// Target directory, target name, bundle root and applicable configurations stay null,
			// and both flags are false.
			this(location, null, null, action, false, false, null, null);
		}
		
		/**
		 * Constructs an instance of the given location, target directory, target
		 * name, resource action, and applicable configurations. The exclude from
		 * build flag will be set to false.
		 * 
		 * @param location
		 * @param targetDirectory
		 * @param targetName
		 * @param action
		 * @param applicableConfigurations
		 */
		public FileData(URI location, IPath targetDirectory, String targetName, Action action, Set<String> applicableConfigurations)
		{
			this(location, targetDirectory, targetName, action, false, false, null, applicableConfigurations);
		}
		
		/**
		 * Constructs an instance of the given location, target directory, target
		 * name, resource action, and exclude from build flag. The applicable
		 * configurations for this resource will not be set.
		 * 
		 * @param location
		 * @param targetDirectory
		 * @param targetName
		 * @param action
		 * @param excludeFromBuild
		 * @param openOnCreation
         * @param bundleRoot
		 */
		public FileData(URI location, IPath targetDirectory, String targetName, Action action, boolean excludeFromBuild, boolean openOnCreation, IPath bundleRoot)
		{
			this(location, targetDirectory, targetName, action, excludeFromBuild, openOnCreation, bundleRoot, null);
		}
		
		/**
		 * Constructs an instance of the given location, target directory, target
		 * name, resource action, applicable configurations, and exclude from build
		 * flag.
		 * 
		 * @param location
		 * @param targetDirectory
		 * @param targetName
		 * @param action
		 * @param excludeFromBuild
		 * @param openOnCreation
		 * @param bundleRoot
		 * @param applicableConfigurations
		 */
		public FileData(URI location, IPath targetDirectory, String targetName, Action action, boolean excludeFromBuild, boolean openOnCreation, IPath bundleRoot, Set<String> applicableConfigurations)
		{
			// Action is never null after construction. The null that Action.fromString gives for
			// blank text ends up here as COPY.
			if(action == null)
			{
				action = Action.COPY;
			}
			this.location = canonicalizeURI(location);
			this.targetDirectory = targetDirectory;
			this.targetName = targetName;
			this.action = action;
			this.excludeFromBuild = excludeFromBuild;
			this.openOnCreation = openOnCreation;
			this.bundleRoot = bundleRoot;
			this.applicableConfigurations = applicableConfigurations;
		}
		
		/**
		 * Resolves the location for this file data based on the relationship
		 * of the file location to the given project.
		 * 
		 * @param project
		 * 	the target project
		 * @return the resolved file location
		 */
		public URI resolveLocation(IProject project)
		{
			// Computed once and cached. Later calls return the first result, even when given a
			// different project.
			if(resolvedLocation == null)
			{
				// Absolute and empty locations are used as they are. Every later step runs only
				// while resolvedLocation is still null.
				if(location.isAbsolute() || ProjectCoreUtils.isEmpty(location))
				{
					resolvedLocation = location;
				}
				
				IPathVariableManager pathVariableManager = project.getPathVariableManager();
				
				String locationString = location.getPath();
				if(resolvedLocation == null)
				{
					// The string counts as project-relative for this conversion only when it holds
					// no "${" reference.
					IPath locationPath = XTIPath.fromOSString(pathVariableManager.convertToUserEditableFormat(locationString, !locationString.contains("${"))); //$NON-NLS-1$
					// A leading WORKSPACE_LOC, bare or as a macro reference, becomes a
					// CCS_WORKSPACE_DIR reference. Only the working string changes, not the stored
					// location.
					if("WORKSPACE_LOC".equals(locationPath.segment(0)) || ProjectCoreUtils.createMacroRef("WORKSPACE_LOC").equals(locationPath.segment(0))) //$NON-NLS-1$ //$NON-NLS-2$
					{
						locationString = XTIPath.fromOSString(ProjectCoreUtils.createMacroRef("CCS_WORKSPACE_DIR")).append(locationPath.removeFirstSegments(1)).toString(); //$NON-NLS-1$
					}
				}
				
				if((resolvedLocation == null) && (bundleRoot != null))
				{
					// A "./" path always resolves against the bundle root, whether or not the file
					// exists. Any other relative path does so only when that file is found on
					// disk.
					if(locationString.startsWith("./")) //$NON-NLS-1$
					{
						resolvedLocation = bundleRoot.append(locationString).toFile().toURI();
					}
					else
					{
						File testFile = bundleRoot.append(locationString).toFile();
						if(testFile.exists())
						{
							resolvedLocation = testFile.toURI();
						}
					}
				}
				// Paths starting with "../" skip both the link and the copy rules and end at the
				// raw-location fallback.
				if((resolvedLocation == null) && (Action.LINK == action) && !locationString.startsWith("../")) //$NON-NLS-1$
				{
					// Links take the string as a URI without resolving path variables.
					resolvedLocation = ProjectCoreUtils.asURI(locationString);
				}
				if((resolvedLocation == null) && (Action.COPY == action) && !locationString.startsWith("../")) //$NON-NLS-1$
				{
					// Copies have path variables resolved through the project's path variable
					// manager first.
					String convertedLocationString = pathVariableManager.convertFromUserEditableFormat(locationString, true);
					URI testLocation = pathVariableManager.resolveURI(ProjectCoreUtils.asURI(convertedLocationString));
					// If that still leaves a relative URI, the leading segment is expanded by hand
					// below.
					if(!testLocation.isAbsolute())
					{
						String firstSegment = locationString;
						String remainingPath = ""; //$NON-NLS-1$
						int i_separator = locationString.indexOf('/');
						if(i_separator != -1)
						{
							firstSegment = locationString.substring(0, i_separator);
							remainingPath = locationString.substring(i_separator + 1);
						}
						// Each pass looks up the leading segment as a path variable. A non-empty
						// value, with "${" and "}" stripped, replaces the segment: its first
						// segment becomes the next lookup and its rest goes in front of the
						// remaining path. The loop stops at the first segment with no value.
						// Example: "SRC/a/b.c", with SRC's value path "${ROOT}/src" and ROOT
						// undefined, gives "ROOT/src/a/b.c".
						for(String resolvedFirstSegment = firstSegment; resolvedFirstSegment != null; )
						{
							firstSegment = resolvedFirstSegment;
							i_separator = resolvedFirstSegment.indexOf('/');
							if(i_separator != -1)
							{
								firstSegment = resolvedFirstSegment.substring(0, i_separator);
								remainingPath = resolvedFirstSegment.substring(i_separator + 1) + "/" + remainingPath; //$NON-NLS-1$
							}
							// Cleared first, so the loop ends unless this segment resolves to a
							// non-empty value.
							resolvedFirstSegment = null;
							URI resolvedURIValue = pathVariableManager.getURIValue(firstSegment);
							if((resolvedURIValue != null) && !ProjectCoreUtils.isEmpty(resolvedURIValue))
							{
								resolvedFirstSegment = canonicalizePath(resolvedURIValue.getPath());
							}
						}
						String resolvedLocationString = firstSegment;
						// No trailing slash is added when nothing remains after the first segment.
						if(!remainingPath.isEmpty())
						{
							resolvedLocationString = firstSegment + "/" + remainingPath; //$NON-NLS-1$
						}
						resolvedLocation = ProjectCoreUtils.asURI(resolvedLocationString);
					}
					else
					{
						resolvedLocation = testLocation;
					}
				}
				// Nothing matched, for example a "../" path with no bundle file, so the raw
				// location is used. The result is therefore non-null whenever the location is.
				if(resolvedLocation == null)
				{
					resolvedLocation = location;
				}
			}
			return resolvedLocation;
		}
		
		/**
		 * Resolves the location for this file data based on the relationship
		 * of the file location to the given project and service.
		 * 
		 * @param project
		 * 	the target project
		 * @param resolver
		 * 	the service to use for resource resolution
		 * @return the resolved file location
		 */
		public URI resolveLocation(IProject project, AProjectService.IResolver resolver)
		{
			// The resolver is tried with true first, then the project-based resolution, then the
			// resolver with false, the last only when the project-based result is relative. "./"
			// locations never go to the resolver, and a null resolver reduces this to
			// resolveLocation(project).
			String locationString = location.getPath();
			if((resolver != null) && !locationString.startsWith("./")) //$NON-NLS-1$
			{
				URI testLocation = resolver.resolveLocation(this, true);
				if(testLocation != null)
				{
					return testLocation;
				}
			}
			
			URI resolvedLocation = resolveLocation(project);
			if(resolvedLocation.isAbsolute())
			{
				return resolvedLocation;
			}
			
			if((resolver != null) && !locationString.startsWith("./")) //$NON-NLS-1$
			{
				URI testLocation = resolver.resolveLocation(this, false);
				if(testLocation != null)
				{
					return testLocation;
				}
			}
			return resolvedLocation;
		}
		
		/**
		 * Returns the unresolved location value.
		 * 
		 * @return the raw location value as declared by the template
		 */
		public URI getRawLocation()
		{
			return location;
		}
		
		/**
		 * Returns the previously-resolved location value or null if the
		 * location has not been resolved yet.
		 * 
		 * @return the resolved location or null if not yet resolved
		 */
		public URI getResolvedLocation()
		{
			// Stays null when the resolver variant returned the resolver's answer before reaching
			// resolveLocation(project).
			return resolvedLocation;
		}
		
		public void setProperties(Map<String, String> properties)
		{
			// Merges into the existing properties; keys absent from the given map are kept.
			this.properties.putAll(properties);
		}
		
		public void setProperty(String name, String value)
		{
			this.properties.put(name, value);
		}
		
		public String getProperty(String name)
		{
			return properties.get(name);
		}
		
		private static URI canonicalizeURI(URI uri)
		{
			// Only relative, non-empty URIs whose path starts with "${" are rewritten. Others,
			// including null, come back unchanged.
			if((uri != null) && !ProjectCoreUtils.isEmpty(uri) && !uri.isAbsolute())
			{
				String path = uri.getPath();
				if(path.startsWith("${")) //convert ${ROOT} prefix to ROOT/ for consistent comparisons //$NON-NLS-1$
				{
					uri = ProjectCoreUtils.asURI(canonicalizePath(path));
				}
			}
			return uri;
		}
		
		private static String canonicalizePath(String path)
		{
			if((path != null) && !path.isEmpty())
			{
				if(path.startsWith("${")) //convert ${ROOT} prefix to ROOT/ for consistent comparisons //$NON-NLS-1$
				{
					// Strips every '$', '{' and '}' anywhere in the path, not just in the prefix:
					// "${A}/x/${B}" becomes "A/x/B".
					path = path.replaceAll("[\\$\\{\\}]", ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return path;
		}
	}
	
	/**
	 * Represents a build configuration.
	 */
	class ConfigurationData {
		
		/**
		 * Per-configuration counterparts of the template-level options. Only the name is fixed;
		 * the option fields are public, start null and are filled in after construction.
		 */
		public final String name;
		
		public String compilerBuildOptions;
		public String compilerBuildOptions_c;
		public String compilerBuildOptions_cpp;
		public String compilerBuildOptions_asm;
		public String linkerBuildOptions;
		public String archiverBuildOptions;
		public String sysConfigBuildOptions;
		public String sysConfigMultiScriptMode;
		public String optiShareBuildOptions;
		public String optiShareLinkerBuildOptions;
		public String optiShareOptimizedOutputPattern;
		public String optiShareOptimizedLinkInfoPattern;
		public String hexBuildOptions;
		public String objcopyBuildOptions;
		public Boolean enableSysConfigTool;
		public Boolean enableOptiShareTool;
		public Boolean enableHexTool;
		public Boolean enableObjcopyTool;
		public String preBuildStep;
		public String postBuildStep;
		
		/**
		 * Constructs an instance with the given name.
		 * 
		 * @param name
		 * 	the configuration name
		 */
		public ConfigurationData(String name)
		{
			this.name = name;
		}
	}
	
	/**
	 * Represents a path variable.
	 */
	class PathVariableData {
		
		public static final String SCOPE__GLOBAL = "global"; //$NON-NLS-1$
		public static final String SCOPE__PROJECT = "project"; //$NON-NLS-1$
		
		public final String name;
		public final String value;
		public final boolean isProjectScope;
		
		/**
		 * Constructs a new global scoped instance based on the given data.
		 * 
		 * @param name
		 * 	the variable name
		 * @param value
		 * 	the variable value
		 */
		public PathVariableData(String name, String value)
		{
			this(name, value, false);
		}
		
		/**
		 * Constructs a new instance based on the given data. The last parameter
		 * indicates whether the variable should be considered project- or
		 * globally-scoped.
		 * 
		 * @param name
		 * 	the variable name
		 * @param value
		 * 	the variable value
		 * @param isProjectScope
		 * 	if true, the variable is considered project-scoped
		 * 	if false, the variable is considered globally-scoped
		 */
		public PathVariableData(String name, String value, boolean isProjectScope)
		{
			this(name, value, isProjectScope, null);
		}

		/**
		 * Constructs an instance based on the given data.
		 * 
		 * @param name
		 * 	the variable name
		 * @param value
		 * 	the variable value
		 * @param scope
		 * 	the scope of the variable
		 * @param bundleRoot
		 * 	the bundle root or null if not applicable
		 */
		public PathVariableData(String name, String value, String scope, IPath bundleRoot)
		{
			this(name, value, toIsProjectScope(scope), bundleRoot);
		}

		/**
		 * Constructs an instance based on the given data.
		 * 
		 * @param name
		 * 	the variable name
		 * @param value
		 * 	the variable value
		 * @param isProjectScope
		 * 	if true, the variable is considered project-scoped
		 * 	if false, the variable is considered globally-scoped
		 * @param bundleRoot
		 * 	the bundle root or null if not applicable
		 */
		public PathVariableData(String name, String value, boolean isProjectScope, IPath bundleRoot)
		{
			// A relative value starting with "${" is put into the workspace's user-editable form.
			// If that begins with the WORKSPACE_LOC macro reference, the value is rewritten to
			// start with a CCS_WORKSPACE_DIR reference; otherwise the original value is kept, not
			// the converted form.
			if(value != null)
			{
				IPath pathValue = XTIPath.fromOSString(value);
				if(!pathValue.isAbsolute() && value.startsWith("${")) //$NON-NLS-1$
				{
					pathValue = XTIPath.fromOSString(ResourcesPlugin.getWorkspace().getPathVariableManager().convertToUserEditableFormat(value, false));
					// Only the macro form of WORKSPACE_LOC is matched here, not the bare name.
					if(ProjectCoreUtils.createMacroRef("WORKSPACE_LOC").equals(pathValue.segment(0))) //$NON-NLS-1$
					{
						value = XTIPath.fromOSString(ProjectCoreUtils.createMacroRef("CCS_WORKSPACE_DIR")).append(pathValue.removeFirstSegments(1)).toString(); //$NON-NLS-1$
					}
					pathValue = XTIPath.fromOSString(value);
				}
				// Other relative values are taken as relative to the bundle root: "lib/x" with
				// bundle root "/b" becomes "/b/lib/x". Values starting with "${" are never
				// prefixed.
				if((bundleRoot != null) && !pathValue.isAbsolute() && !value.startsWith("${")) //$NON-NLS-1$
				{
					value = bundleRoot.append(pathValue).toString();
				}
			}
			this.name = name;
			this.value = value;
			this.isProjectScope = isProjectScope;
		}
		
		/**
		 * Any scope other than "project", including null and "global", gives a globally-scoped
		 * variable.
		 */
		private static boolean toIsProjectScope(String scope)
		{
			return SCOPE__PROJECT.equals(scope);
		}
	}
	
	/**
	 * Represents a build variable.
	 */
	class BuildVariableData {
		
		public static final String TYPE__STRING = "string"; //$NON-NLS-1$
		public static final String TYPE__FILE = "file"; //$NON-NLS-1$
		public static final String TYPE__DIR = "dir"; //$NON-NLS-1$

		public static final String SCOPE__GLOBAL = "global"; //$NON-NLS-1$
		public static final String SCOPE__PROJECT = "project"; //$NON-NLS-1$
		
		public final String name;
		public final String[] value;
		public final int type;
		public final int contextType;
		public final Set<String> applicableConfigurations;
		
		/**
		 * Constructs a new global scoped instance based on the given data.
		 * 
		 * @param name
		 * 	the variable name
		 * @param value
		 * 	the variable value
		 * @param type
		 * 	the variable type
		 */
		public BuildVariableData(String name, String value, int type)
		{
			// The context type defaults to 5, the same code toContextType gives for any
			// non-project scope.
			this(name, value, type, 5, null, (IPath)null);
		}
		
		/**
		 * Constructs a new global scoped instance based on the given data.
		 * 
		 * @param name
		 * 	the variable name
		 * @param value
		 * 	the variable value
		 * @param type
		 * 	the variable type
		 */
		public BuildVariableData(String name, String[] value, int type)
		{
			this(name, value, type, 5, null, (IPath)null);
		}
		
		/**
		 * Constructs an instance based on the given data.
		 * 
		 * @param name
		 * 	the variable name
		 * @param value
		 * 	the variable value
		 * @param type
		 * 	the variable type
		 * @param scope
		 * 	the scope of the variable
		 * @param bundleRoot
		 * 	the bundle root or null if not applicable
		 */
		public BuildVariableData(String name, String value, String type, String scope, IPath bundleRoot)
		{
			this(name, value, toVariableType(type), toContextType(scope), null, bundleRoot);
		}
		
		/**
		 * Constructs an instance based on the given data.
		 * 
		 * @param name
		 * 	the variable name
		 * @param value
		 * 	the variable value
		 * @param type
		 * 	the variable type
		 * @param contextType
		 * 	the variable context type
		 * @param applicableConfigurations
		 * 	if not null, the set of configurations that the variable is applicable to
		 * 	if null, the variable is considered to be applicable to all configurations
		 */
		public BuildVariableData(String name, String value, int type, int contextType, Set<String> applicableConfigurations)
		{
			this(name, value, type, contextType, applicableConfigurations, (IPath)null);
		}
		
		/**
		 * Constructs an instance based on the given data.
		 * 
		 * @param name
		 * 	the variable name
		 * @param value
		 * 	the variable value
		 * @param type
		 * 	the variable type
		 * @param contextType
		 * 	the variable context type
		 * @param applicableConfigurations
		 * 	if not null, the set of configurations that the variable is applicable to
		 * 	if null, the variable is considered to be applicable to all configurations
		 * @param bundleRoot
		 * 	the bundle root or null if not applicable
		 */
		public BuildVariableData(String name, String value, int type, int contextType, Set<String> applicableConfigurations, IPath bundleRoot)
		{
			if(value != null)
			{
				IPath pathValue = XTIPath.fromOSString(value);
				// A relative value containing "${" anywhere has each obsolete macro reference
				// replaced by its current name, following ImplicitLegacyProjectMigratorDelegate's
				// mapping.
				if(!pathValue.isAbsolute() && value.contains("${")) //$NON-NLS-1$
				{
					for(Map.Entry<String, String> e : ImplicitLegacyProjectMigratorDelegate.OBSOLETE_VAR_NAME_MAPPING.entrySet())
					{
						value = value.replace(ProjectCoreUtils.createMacroRef(e.getKey()), ProjectCoreUtils.createMacroRef(e.getValue()));
					}
					pathValue = XTIPath.fromOSString(value);
				}
				// Only single path types get the bundle-root prefix, and only when relative and
				// not starting with "${".
				if(isPathType(type) && (bundleRoot != null) && !pathValue.isAbsolute() && !value.startsWith("${")) //$NON-NLS-1$
				{
					value = bundleRoot.append(pathValue).toString();
				}
			}
			this.name = name;
			// A single value is stored as a one-element array; null stays null.
			this.value = (value != null ? new String[] { value } : null);
			this.type = type;
			this.contextType = contextType;
			this.applicableConfigurations = applicableConfigurations;
		}
		
		/**
		 * Constructs an instance based on the given data.
		 * 
		 * @param name
		 * 	the variable name
		 * @param value
		 * 	the variable value
		 * @param type
		 * 	the variable type
		 * @param contextType
		 * 	the variable context type
		 * @param applicableConfigurations
		 * 	if not null, the set of configurations that the variable is applicable to
		 * 	if null, the variable is considered to be applicable to all configurations
		 * @param bundleRoot
		 * 	the bundle root or null if not applicable
		 */
		public BuildVariableData(String name, String[] value, int type, int contextType, Set<String> applicableConfigurations, IPath bundleRoot)
		{
			if(value != null)
			{
				// The same rewrites are applied to each entry, but here the bundle-root prefix
				// applies only to path-list types. The caller's array is updated in place and kept
				// as the field, so it is shared with the caller.
				for(int i = 0; i < value.length; i++)
				{
					String entry = value[i];
					IPath pathEntry = XTIPath.fromOSString(entry);
					if(!pathEntry.isAbsolute() && entry.contains("${")) //$NON-NLS-1$
					{
						for(Map.Entry<String, String> e : ImplicitLegacyProjectMigratorDelegate.OBSOLETE_VAR_NAME_MAPPING.entrySet())
						{
							entry = entry.replace(ProjectCoreUtils.createMacroRef(e.getKey()), ProjectCoreUtils.createMacroRef(e.getValue()));
						}
						pathEntry = XTIPath.fromOSString(entry);
					}
					if(isPathListType(type) && (bundleRoot != null) && !pathEntry.isAbsolute() && !entry.startsWith("${")) //$NON-NLS-1$
					{
						entry = bundleRoot.append(pathEntry).toString();
					}
					value[i] = entry;
				}
			}
			this.name = name;
			this.value = value;
			this.type = type;
			this.contextType = contextType;
			this.applicableConfigurations = applicableConfigurations;
		}
		
		public boolean isStringType()
		{
			return isStringType(type);
		}
		
		public boolean isPathType()
		{
			return isPathType(type);
		}
		
		public boolean isPathListType()
		{
			return isPathListType(type);
		}
		
		public boolean isListType()
		{
			return isListType(type);
		}
		
		/**
		 * These codes match toVariableType: 1 is the only string type, 3, 5 and 7 are single path
		 * types, 4, 6 and 8 are path lists, and 2 is a list that is not a path list.
		 */
		public static boolean isStringType(int variableType)
		{
			switch(variableType)
			{
			case 1:
				return true;
			}
			return false;
		}
		
		public static boolean isPathType(int variableType)
		{
			switch(variableType)
			{
			case 3:
			case 5:
			case 7:
				return true;
			}
			return false;
		}
		
		public static boolean isPathListType(int variableType)
		{
			switch(variableType)
			{
			case 4:
			case 6:
			case 8:
				return true;
			}
			return false;
		}
		
		public static boolean isListType(int variableType)
		{
			switch(variableType)
			{
			case 2:
			case 4:
			case 6:
			case 8:
				return true;
			}
			return false;
		}
		
		public PathVariableData toPathVariableData()
		{
			// Non-path types give null. Only the first value is used, and context types 3 and 4
			// map to project scope, covering the 4 that toContextType gives for "project".
			if(!isPathType(type))
			{
				return null;
			}
			return new PathVariableData(name, value[0], contextType == 4 || contextType == 3);
		}
		
		private static int toVariableType(String type)
		{
			// "file" gives 3 and "dir" gives 5, both path types. Anything else, including null and
			// "string", gives 1.
			if(BuildVariableData.TYPE__FILE.equals(type))
			{
				return 3;
			}
			if(BuildVariableData.TYPE__DIR.equals(type))
			{
				return 5;
			}
			return 1;
		}
		
		private static int toContextType(String scope)
		{
			// "project" gives 4; anything else, including null, gives 5.
			if(BuildVariableData.SCOPE__PROJECT.equals(scope))
			{
				return 4;
			}
			return 5;
		}
	}
	
	/**
	 * Represents an environment variable.
	 */
	class EnvVariableData {
		
		public static final String SCOPE__GLOBAL = "global"; //$NON-NLS-1$
		public static final String SCOPE__PROJECT = "project"; //$NON-NLS-1$
		
		public final String name;
		public final String value;
		public final String scope;
		
		/**
		 * Constructs an instance based on the given data.
		 * 
		 * @param name
		 * 	the variable name
		 * @param value
		 * 	the variable value, may be null
		 * @param scope
		 * 	the scope of the variable, either SCOPE__GLOBAL or SCOPE__PROJECT
		 */
		public EnvVariableData(String name, String value, String scope)
		{
			// The scope is stored as given and is not checked against the two constants.
			this.name = name;
			this.value = value;
			this.scope = scope;
		}
	}
	
	/**
	 * Represents custom post-build tool data.
	 */
	class CustomToolData {
		
		public final String name;
		public final String command;
		public final String flags;
		public final Set<String> inputFiles;
		public final Set<String> outputFiles;
		public final Set<String> applicableConfigurations;
		
		/**
		 * Constructs a new instance with the given data.
		 * 
		 * @param name
		 * 	the tool name
		 * @param command
		 * 	the tool command
		 * @param flags
		 * 	the tool flags
		 * @param inputFiles
		 * 	a set containing the tool input file relative paths
		 * @param outputFiles
		 * 	a set containing the tool output file relative paths
		 */
		public CustomToolData(String name, String command, String flags, Set<String> inputFiles, Set<String> outputFiles)
		{
			this(name, command, flags, inputFiles, outputFiles, null);
		}
		
		/**
		 * Constructs a new instance with the given data.
		 * 
		 * @param name
		 * 	the tool name
		 * @param command
		 * 	the tool command
		 * @param flags
		 * 	the tool flags
		 * @param inputFiles
		 * 	a set containing the tool input file relative paths
		 * @param outputFiles
		 * 	a set containing the tool output file relative paths
		 * @param applicableConfigurations
		 * 	if not null, the set of configurations that the tool is applicable to
		 * 	if null, the tool is considered to be applicable to all configurations
		 */
		public CustomToolData(String name, String command, String flags, Set<String> inputFiles, Set<String> outputFiles, Set<String> applicableConfigurations)
		{
			this.name = name;
			this.command = command;
			// Each run of whitespace, newlines included, becomes one space without trimming:
			// "-a\n\t-b " becomes "-a -b ".
			this.flags = (flags != null ? flags.replaceAll("\\s+", " ") : null); //$NON-NLS-1$ //$NON-NLS-2$
			this.inputFiles = inputFiles;
			this.outputFiles = outputFiles;
			this.applicableConfigurations = applicableConfigurations;
		}
	}
}
