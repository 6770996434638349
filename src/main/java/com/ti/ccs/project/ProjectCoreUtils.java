/*
 * Static helpers on top of Eclipse CDT managed build. They answer questions about a project's
 * build configurations, tool chain, tools, options, device and build outputs, and they change
 * options, exclusions, dependencies and secondary tools. Most project-level methods find the
 * active configuration through getBuildInfo and getActiveBuildConfiguration, return null, false or
 * Path.EMPTY when there is none, and otherwise hand off to a configuration-level overload. Tools
 * are found by the base superclass id they derive from, and options by a tag appended to the id of
 * a tool's extension superclass, while device, codegen version and products come from
 * ConfigurationSettings. Command lines are assembled from tool flags by the tools' command line
 * generators and then macro-expanded. Option and source-entry changes act on the in-memory
 * configuration, and saveBuildInfo or saveProjectDescription persist them after validating that
 * .cproject is editable.
 */
package com.ti.ccs.project;

import com.ti.ccs.core.CCStudioCorePlugin;
import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.core.CCStudioCoreUtils;
import com.ti.ccs.core.XTIPath;
import com.ti.ccs.core.resources.CCSNature;
import com.ti.ccs.project.build.ACommandLineGenerator;
import com.ti.ccs.project.build.CCSMakefileGenerator;
import com.ti.ccs.project.build.CompilerCommandLineGenerator;
import com.ti.ccs.project.build.LinkerCommandLineGenerator;
import com.ti.ccs.project.build.SysConfigCommandLineGenerator;
import com.ti.ccs.project.build.SysConfigOutputNameProvider;
import com.ti.ccs.project.devices.Device;
import com.ti.ccs.project.devices.ISA;
import com.ti.ccs.project.devices.ISAFamily;
import com.ti.ccs.project.devices.RealDevice;
import com.ti.ccs.project.devices.Target;
import com.ti.ccs.project.initializer.ProjectInitializerCommand;
import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.model.OutputTypeReference;
import com.ti.ccs.project.model.ProjectStateMonitor;
import com.ti.ccs.project.options.IXOptionCommandGenerator;
import com.ti.ccs.project.options.IXOptionCommandPreviewGenerator;
import com.ti.ccs.project.options.ToolArgumentParser;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.IProductType;
import com.ti.ccs.project.products.ProductDiscoveryManager;
import com.ti.ccs.project.products.ProductReference;
import com.ti.ccs.project.services.AServiceCallback;
import com.ti.ccs.project.settings.ConfigurationSettings;
import com.ti.ccs.project.settings.ProjectAttributes;
import com.ti.ccs.project.settings.ProjectSettings;
import com.ti.ccs.project.settings.SystemProjectSettings;
import com.ti.ccs.project.target.TargetConfigurationManager;
import com.ti.ccs.project.tools.CodegenToolDescriptor;
import com.ti.ccs.project.tools.CodegenToolDiscoveryManager;
import com.ti.ccs.targetdb.SystemSetupReader;
import com.ti.ccs.targetdb.SystemSetupWriter;
import com.ti.ccs.tooldefs.generator.ToolDefinitionsGenerator;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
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
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.envvar.IEnvironmentVariableManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.internal.core.cdtvariables.CdtVariableManager;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCommandGenerator;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.Tool;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacroProvider;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildfileMacroSubstitutor;
import org.eclipse.cdt.managedbuilder.internal.macros.FileContextData;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.utils.cdtvariables.CdtVariableResolver;
import org.eclipse.cdt.utils.cdtvariables.IVariableSubstitutor;
import org.eclipse.cdt.utils.cdtvariables.SupplierBasedCdtVariableSubstitutor;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.prefs.BackingStoreException;

public class ProjectCoreUtils extends CCStudioCoreUtils {

	/**
	 * Id prefix of the build definitions: isCCSProject looks for it on the first "<project " line
	 * of .cproject, and getISAFamily parses the family id that follows it in a project type id.
	 */
	public final static String TI_BUILD_DEFINITIONS = "com.ti.ccstudio.buildDefinitions"; //$NON-NLS-1$
	/**
	 * MessageFormat patterns where {0} is a family id or tool chain type tag and {1} a tool tag;
	 * with family ARM and an empty version suffix, FMT__TOOL_ID and tag compilerID give the prefix
	 * followed by ".ARM.compilerID".
	 */
	public final static String FMT__PROJECT_TYPE_ID = TI_BUILD_DEFINITIONS + ".{0}.ProjectType"; //$NON-NLS-1$
	public final static String FMT__TOOL_CHAIN_ID = TI_BUILD_DEFINITIONS + ".{0}.{1}"; //$NON-NLS-1$
	public final static String FMT__TOOL_ID = TI_BUILD_DEFINITIONS + ".{0}.{1}"; //$NON-NLS-1$

	/**
	 * Tool tags used by composeToolId to address a tool definition's compiler, linker or archiver;
	 * getToolTag yields tags of the same form.
	 */
	public final static String TOOLTAG__COMPILER = "compilerID"; //$NON-NLS-1$
	public final static String TOOLTAG__LINKER = "linkerID"; //$NON-NLS-1$
	public final static String TOOLTAG__ARCHIVER = "archiverID"; //$NON-NLS-1$

	/**
	 * isImageCreatorEnabledProject looks for a file with exactly this name directly in the project
	 * root.
	 */
	public final static String IMAGE_CREATOR_SCRIPT_FILENAME = "image.syscfg"; //$NON-NLS-1$

	/**
	 * Keys are regexes and values IStatus severities; the LinkedHashMap keeps insertion order so
	 * the error pattern is tried before the warning pattern, and supportsBuildSettings takes the
	 * severity of the first key that finds a match in the error stream.
	 */
	public static final Map<String, Integer> CANONICALIZE_OPTIONS_COMMAND__ERROR_STREAM_PATTERNS = new LinkedHashMap<String, Integer>();
	static {
		// e.g.: >>>>>>>Error<<<<<<<: Invalid option --canonicalize_options
		CANONICALIZE_OPTIONS_COMMAND__ERROR_STREAM_PATTERNS.put("(?i)^[>\\s]*(?:fatal\\s*)?error[\\s\\:]*(.*)$", IStatus.ERROR); //$NON-NLS-1$
		// A line such as "warning: x" maps to IStatus.WARNING, which supportsBuildSettings does
		// not count as a failure; only an ERROR match makes it return false.
		CANONICALIZE_OPTIONS_COMMAND__ERROR_STREAM_PATTERNS.put("(?i)^[>\\s]*warning[\\s\\:]*(.*)$", IStatus.WARNING); //$NON-NLS-1$
	}

	/**
	 * Thread that reads a character stream to its end. Without a callback it buffers all text for
	 * getResult; with one it hands each line or chunk to the callback as it arrives. Each callback
	 * runs while holding this object's monitor and is followed by notify(), so a thread waiting on
	 * the reader wakes after every delivery. Callers start() the thread and join() it before
	 * reading the result, since the buffer is filled on the reader thread; an IOException ends
	 * reading without a report.
	 */
	public static class StreamReader extends Thread {

		/**
		 * Receiver for streamed output; lineByLine picks readLine with onLine, otherwise 2048-char
		 * chunks go to onText, so a subclass only needs to override the hook matching its mode.
		 * The no-argument constructor selects chunk mode.
		 */
		public static abstract class ACallback {

			private final boolean lineByLine;
			public ACallback() { this(false); }
			public ACallback(boolean lineByLine) { this.lineByLine = lineByLine; }

			public void onLine(String line) {}
			public void onText(String text) {}
		}

		/**
		 * Source of the text; a BufferedReader so line mode can use readLine.
		 */
		private BufferedReader in;
		private CharArrayWriter out;
		private ACallback callback;
		public StreamReader(InputStream is) { this(is, null); }
		public StreamReader(InputStream is, ACallback callback) {
			this(new BufferedReader(new InputStreamReader(is)), callback);
		}
		public StreamReader(BufferedReader r) { this(r, null); }
		public StreamReader(BufferedReader r, ACallback callback) {
			in = r;
			// The buffer exists only when there is no callback, which is why getResult returns
			// null in callback mode.
			out = (callback == null) ? new CharArrayWriter(2048) : null;
			this.callback = callback;
		}
		@Override
		public void run() {
			try {
				if (callback != null) {
					if (callback.lineByLine) {
						// readLine strips the line terminator, so onLine receives bare lines; the
						// loop ends when readLine returns null at end of stream.
						String line = in.readLine();
						while (line != null) {
							// Synchronizing on the StreamReader is required for notify(); waiters
							// on this monitor learn that another piece of output was handled.
							synchronized (StreamReader.this) {
								callback.onLine(line);
								StreamReader.this.notify();
							}
							line = in.readLine();
						}
					} else {
						char[] b = new char[2048];
						// read fills at most 2048 chars and returns how many, or -1 at end of
						// stream; only the first c chars are valid, hence valueOf(b, 0, c).
						int c = in.read(b);
						while (c != -1) {
							synchronized (StreamReader.this) {
								callback.onText(String.valueOf(b, 0, c));
								StreamReader.this.notify();
							}
							c = in.read(b);
						}
					}
				} else {
					// Buffer mode copies every chunk into the CharArrayWriter until the stream
					// ends.
					char[] b = new char[2048];
					int c = in.read(b);
					while (c != -1) {
						out.write(b, 0, c);
						c = in.read(b);
					}
				}
			} catch (IOException ex) {}
		}
		/**
		 * The text is complete only after the thread has finished; calling this before join can
		 * return a partial result.
		 */
		public String getResult() { return (callback == null) ? out.toString() : null; }
	}

	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	private static final String SPACE = " "; //$NON-NLS-1$
	private static final String QUOTE = "\""; //$NON-NLS-1$
	private static final String SLASH = "/"; //$NON-NLS-1$
	private static final String UNDERSCORE = "_"; //$NON-NLS-1$

	/**
	 * The quotes escape the braces for MessageFormat, so formatting with X yields "${X}".
	 */
	private static final String FMT__MACRO_REF = "$'{'{0}'}'"; //$NON-NLS-1$


	/**
	 * Returns whether the platform content type with the given id is associated with the file
	 * name; a null name gives false.
	 */
	public static boolean isFileOfContentType(String fileName, String contentTypeID) {
		if (fileName == null) return false;
		// For the C++ source content type, a file whose extension is exactly "c" or "C" is
		// rejected before the content-type lookup, so "main.c" and "MAIN.C" are not treated as C++
		// even if the content type would accept them.
		if ("com.ti.ccs.project.cxxSource".equals(contentTypeID)) { //$NON-NLS-1$
			String ext = Path.fromOSString(fileName).getFileExtension();
			if ("C".equals(ext)) return false; //$NON-NLS-1$
			if ("c".equals(ext)) return false; //$NON-NLS-1$
		}
		return Platform.getContentTypeManager().getContentType(contentTypeID).isAssociatedWith(fileName);
	}


	public static boolean isManagedBuildProject(IProject project) {
		try {
			return project.hasNature("org.eclipse.cdt.managedbuilder.core.managedBuildNature"); //$NON-NLS-1$
		} catch (CoreException cx) {
			// project does not exist or is not open
			return false;
		}
	}


	public static IManagedBuildInfo getBuildInfo(IProject project) { return getBuildInfo(project, true); }
	/**
	 * Returns null when the project is null or lacks the managed build nature, so callers can
	 * treat a null result as "not a managed build project".
	 */
	public static IManagedBuildInfo getBuildInfo(IProject project, boolean forceLoad) {
		if (project == null) return null;
		if (!isManagedBuildProject(project)) return null;
		return ManagedBuildManager.getBuildInfo(project, forceLoad); // forceLoad=false will return null if build-info has not been loaded yet
	}

	public static IFolder getBuildFolder(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return getBuildFolder(configuration);
	}
	/**
	 * The build folder is the folder named after the configuration directly below the project,
	 * e.g. configuration Debug gives /<project>/Debug; the handle is returned whether or not the
	 * folder exists.
	 */
	public static IFolder getBuildFolder(IConfiguration configuration) {
		IProject project = configuration.getOwner().getProject();
		return project.getFolder(configuration.getName());
	}

	public static IPath getBuildDirectory(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return getBuildDirectory(configuration);
	}
	/**
	 * File-system counterpart of getBuildFolder: the project's location with the configuration
	 * name appended.
	 */
	public static IPath getBuildDirectory(IConfiguration configuration) {
		IProject project = configuration.getOwner().getProject();
		return project.getLocation().append(configuration.getName());
	}

	public static IPath getBuildArtifactLocation(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return Path.EMPTY;
		return getBuildArtifactLocation(configuration);
	}
	/**
	 * Resolves the artifact name from getBuildArtifactName to an absolute file-system path; a
	 * relative name is placed in the build directory, so "app.out" in configuration Debug of a
	 * project at /ws/p becomes /ws/p/Debug/app.out. Path.EMPTY stands for no name or no project
	 * location.
	 */
	public static IPath getBuildArtifactLocation(IConfiguration configuration) {
		String artifactName = getBuildArtifactName(configuration);
		if (artifactName == null) return Path.EMPTY;

		IPath artifactPath = Path.fromOSString(artifactName);
		// An absolute artifact name, possible after macro expansion, is used as is.
		if (!artifactPath.isAbsolute()) {
			IPath projectLocation = configuration.getOwner().getProject().getLocation();
			if (projectLocation == null) return Path.EMPTY;
			artifactPath = projectLocation.append(configuration.getName()).append(artifactPath);
		}
		return artifactPath;
	}

	public static String getBuildArtifactName(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return getBuildArtifactName(configuration);
	}
	/**
	 * Builds the artifact name from the configuration's name and extension plus the output prefix
	 * of the linker, or of the archiver when there is no linker. For name "sub/app", extension " a
	 * " and prefix "lib" the steps give "sub/app.a", then "sub/libapp.a", which is then
	 * macro-expanded in the configuration context and unquoted. The result is null when macro
	 * expansion fails.
	 */
	public static String getBuildArtifactName(IConfiguration configuration) {
		String artifactName = configuration.getArtifactName();
		String artifactExtension = configuration.getArtifactExtension();
		String outputPrefix = null;
		// the output prefix is taken from the linker, or else from the archiver
		ITool targetTool = getLinkerTool(configuration.getToolChain());
		if (targetTool == null) targetTool = getArchiverTool(configuration.getToolChain());
		if (targetTool != null) outputPrefix = targetTool.getOutputPrefix();

		// The extension is trimmed and a blank one is ignored, so no trailing dot is added.
		if (artifactExtension != null && !(artifactExtension = artifactExtension.trim()).isEmpty()) {
			artifactName = artifactName + "." + artifactExtension; //$NON-NLS-1$
		}
		// The prefix is put on the last segment only, leaving any directories of the name
		// unchanged.
		if (outputPrefix != null && !(outputPrefix = outputPrefix.trim()).isEmpty()) {
			IPath artifactPath = XTIPath.fromOSString(artifactName);
			artifactName = artifactPath.removeLastSegments(1).append(outputPrefix + artifactPath.lastSegment()).toString();
		}
		return unquote(expandMacros(artifactName, configuration));
	}

	/**
	 * Returns the output folder of the configuration's sysConfig tool, resolved against the build
	 * directory when relative, or null when the tool chain has no such tool.
	 */
	public static IPath getSysConfigOutputLocation(IConfiguration configuration) {
		ITool sysConfigTool = getSysConfigTool(configuration.getToolChain());
		if (sysConfigTool == null) return null;

		IPath outputFolderPath = SysConfigOutputNameProvider.getOutputFolderPath(sysConfigTool);
		if (!outputFolderPath.isAbsolute()) {
			outputFolderPath = getBuildDirectory(configuration).append(outputFolderPath);
		}
		return outputFolderPath;
	}


	public static IManagedProject getManagedProject(IProject project) {
		IManagedBuildInfo buildInfo = getBuildInfo(project);
		if (buildInfo == null) return null;
		return buildInfo.getManagedProject();
	}

	/**
	 * A file is buildable when the default configuration builds its extension and the file does
	 * not lie inside a configuration's build folder; exclusion from build is not checked here.
	 */
	public static boolean isBuildableFile(IFile file) {
		IManagedBuildInfo buildInfo = getBuildInfo(file.getProject());
		if (buildInfo == null) return false;
		IConfiguration configuration = buildInfo.getDefaultConfiguration();
		if (configuration == null) return false;
		if (!configuration.buildsFileType(file.getFileExtension())) return false;
		return isBuildableResource(file, buildInfo);
	}
	/**
	 * Only the compiler tool's input extensions count here, so files built by other tools, such as
	 * linker inputs, give false.
	 */
	public static boolean isCompileableSourceFile(IFile file) {
		IManagedBuildInfo buildInfo = getBuildInfo(file.getProject());
		if (buildInfo == null) return false;
		IConfiguration configuration = buildInfo.getDefaultConfiguration();
		if (configuration == null) return false;
		ITool compilerTool = getCompilerTool(configuration.getToolChain());
		if (compilerTool == null) return false;
		return compilerTool.buildsFileType(file.getFileExtension());
	}

	public static boolean isBuildableResource(IResource resource) {
		IManagedBuildInfo buildInfo = getBuildInfo(resource.getProject());
		if (buildInfo == null) return false;
		return isBuildableResource(resource, buildInfo);
	}
	/**
	 * Buildable means not generated: any resource outside the build folders passes, whatever its
	 * type.
	 */
	public static boolean isBuildableResource(IResource resource, IManagedBuildInfo buildInfo) {
		return !isGeneratedResource(resource, buildInfo);
	}

	public static boolean isGeneratedResource(IResource resource) { return isGeneratedResource(resource, true, true); }
	public static boolean isGeneratedResource(IResource resource, boolean considerActiveBuildConfiguration, boolean considerOtherBuildConfigurations) {
		IManagedBuildInfo buildInfo = getBuildInfo(resource.getProject());
		if (buildInfo == null) return false;
		return isGeneratedResource(resource, buildInfo, considerActiveBuildConfiguration, considerOtherBuildConfigurations);
	}
	public static boolean isGeneratedResource(IResource resource, IManagedBuildInfo buildInfo) { return isGeneratedResource(resource, buildInfo, true, true); }
	/**
	 * A resource counts as generated when its project-relative path starts with a configuration
	 * name, i.e. it is a build folder or lies inside one. With configurations Debug (active) and
	 * Release, the path Release/main.obj gives true for (true, true), false for (true, false)
	 * since only Debug is checked, and true for (false, true).
	 */
	public static boolean isGeneratedResource(IResource resource, IManagedBuildInfo buildInfo, boolean considerActiveBuildConfiguration, boolean considerOtherBuildConfigurations) {
		IPath path = resource.getProjectRelativePath();
		Set<String> configurationNames_filtered = new LinkedHashSet<String>();
		String activeConfigurationName = buildInfo.getConfigurationName();
		if (considerActiveBuildConfiguration) {
			if (activeConfigurationName != null) configurationNames_filtered.add(activeConfigurationName);
		}
		if (considerOtherBuildConfigurations) {
			String[] configurationNames = buildInfo.getConfigurationNames();
			if (configurationNames != null) configurationNames_filtered.addAll(Arrays.asList(configurationNames));
			// getConfigurationNames also lists the active configuration, so it is removed again
			// when only the other configurations are wanted.
			if (!considerActiveBuildConfiguration) {
				if (activeConfigurationName != null) configurationNames_filtered.remove(activeConfigurationName);
			}
		}
		// The LinkedHashSet checks each configuration name once, even when the active name appears
		// in both sources.
		for (String configurationName : configurationNames_filtered) {
			IPath p = Path.fromOSString(configurationName);
			if (p.isPrefixOf(path)) return true;
		}
		return false;
	}

	public static boolean isExcludedFromBuild(IResource resource) {
		IConfiguration configuration = getActiveBuildConfiguration(resource.getProject());
		if (configuration == null) return false;
		return isExcludedFromBuild(resource, configuration);
	}
	/**
	 * A resource is excluded when any folder between it and the project has a name starting with
	 * "." or when the configuration's source entries exclude its path. For a container the check
	 * starts at the container itself, so both ".settings" and ".settings/x.c" are excluded.
	 */
	public static boolean isExcludedFromBuild(IResource resource, IConfiguration configuration) {
		IContainer parent = (resource instanceof IContainer) ? (IContainer) resource : resource.getParent();
		while (parent.getType() != IResource.PROJECT) {
			if (parent.getName().startsWith(".")) return true; //$NON-NLS-1$
			parent = parent.getParent();
		}

		// The CDT source entries decide for everything not under a dot-folder.
		return CDataUtil.isExcluded(resource.getProjectRelativePath(), configuration.getSourceEntries());
	}

	public static IConfiguration getActiveBuildConfiguration(IProject project) {
		IManagedBuildInfo buildInfo = getBuildInfo(project);
		if (buildInfo == null) return null;
		return getActiveBuildConfiguration(project, buildInfo);
	}
	/**
	 * The build info's default configuration is what this class treats as the active configuration
	 * throughout.
	 */
	public static IConfiguration getActiveBuildConfiguration(IProject project, IManagedBuildInfo buildInfo) {
		return buildInfo.getDefaultConfiguration();
	}

	public static IConfiguration[] getBuildConfigurations(IProject project) {
		IManagedProject mProject = getManagedProject(project);
		if (mProject == null) return null;
		return mProject.getConfigurations();
	}
	/**
	 * The name must match exactly, including case; the first match wins and null means no such
	 * configuration or no managed project.
	 */
	public static IConfiguration findBuildConfigurationByName(String name, IProject project) {
		IManagedProject mProject = getManagedProject(project);
		if (mProject == null) return null;
		for (IConfiguration configuration : mProject.getConfigurations()) {
			if (configuration.getName().equals(name)) return configuration;
		}
		return null;
	}


	/**
	 * A tool's parent is its tool chain for configuration-level tools or a resource configuration
	 * for file-level tools; both lead to the owning configuration, and any other parent gives
	 * null.
	 */
	public static IConfiguration getConfiguration(ITool tool) {
		IBuildObject parent = tool.getParent();
		if (parent instanceof IToolChain) return ((IToolChain) parent).getParent();
		if (parent instanceof IResourceConfiguration) return ((IResourceConfiguration) parent).getParent();
		return null;
	}

	/**
	 * The same constant set is returned for every tool chain.
	 */
	public static Set<String> getSupportedToolBaseIds(IToolChain toolChain) {
		return ProjectCoreConstants.SUPPORTED_TOOL_TYPES;
	}

	/**
	 * Returns the tools deriving from baseId. A suffix after ':' filters them by tool tag, e.g.
	 * baseHexTool:objcopy keeps only hex tools tagged objcopy; split with limit 2 keeps further
	 * colons in the tag.
	 */
	public static ITool[] getToolsByBaseId(IToolChain toolChain, String baseId) {
		if (baseId.contains(":")) { //$NON-NLS-1$
			String[] pair = baseId.split(":", 2); //$NON-NLS-1$
			String toolTag = pair[1];
			baseId = pair[0];
			// On the GNU tool chain the requested objcopy tag is rewritten to hex, the same
			// mapping getObjcopyTool uses.
			if (toolTag.equals("objcopy") //$NON-NLS-1$
					&& getToolChain(toolChain.getParent()) == CCStudioCoreTypes.ToolChain.GNU) {
				toolTag = "hex"; //$NON-NLS-1$
			}
			// The LinkedHashSet keeps the tool chain's order and drops tools returned twice.
			Set<ITool> toolSet = new LinkedHashSet<ITool>();
			for (ITool tool : toolChain.getToolsBySuperClassId(baseId)) {
				if (toolTag.equals(getToolTag(tool))) toolSet.add(tool);
			}
			return toolSet.toArray(new ITool[toolSet.size()]);
		} else {
			return toolChain.getToolsBySuperClassId(baseId);
		}
	}
	public static ITool[] getCompilerTools(IToolChain toolChain) { return getToolsByBaseId(toolChain, "com.ti.ccstudio.buildDefinitions.baseCompilerTool"); } //$NON-NLS-1$
	/**
	 * When a tool chain holds several matching tools only the first in tool-chain order is
	 * returned; the linker, archiver, sysConfig and OptiShare lookups below follow the same
	 * pattern and return null when none exists.
	 */
	public static ITool getCompilerTool(IToolChain toolChain) {
		ITool[] tools = getCompilerTools(toolChain);
		if (tools == null || 0 == tools.length) return null;
		return tools[0];
	}
	public static ITool getLinkerTool(IToolChain toolChain) {
		ITool[] tools = getToolsByBaseId(toolChain, "com.ti.ccstudio.buildDefinitions.baseLinkerTool"); //$NON-NLS-1$
		if (tools == null || 0 == tools.length) return null;
		return tools[0];
	}
	public static ITool getArchiverTool(IToolChain toolChain) {
		ITool[] tools = getToolsByBaseId(toolChain, "com.ti.ccstudio.buildDefinitions.baseArchiverTool"); //$NON-NLS-1$
		if (tools == null || 0 == tools.length) return null;
		return tools[0];
	}
	public static ITool getSysConfigTool(IToolChain toolChain) {
		ITool[] tools = getToolsByBaseId(toolChain, "com.ti.ccstudio.buildDefinitions.baseSysConfigTool"); //$NON-NLS-1$
		if (tools == null || 0 == tools.length) return null;
		return tools[0];
	}
	public static ITool getOptiShareTool(IToolChain toolChain) {
		ITool[] tools = getToolsByBaseId(toolChain, "com.ti.ccstudio.buildDefinitions.baseOptiShareTool"); //$NON-NLS-1$
		if (tools == null || 0 == tools.length) return null;
		return tools[0];
	}

	/**
	 * Never returns null, so the for-each loops of the hex lookups below can iterate the result
	 * directly.
	 */
	public static ITool[] getHexTools(IToolChain toolChain) {
		ITool[] tools = getToolsByBaseId(toolChain, "com.ti.ccstudio.buildDefinitions.baseHexTool"); //$NON-NLS-1$
		if (tools == null) return new ITool[0];
		return tools;
	}
	/**
	 * Returns the first hex-conversion tool that is enabled, or
	 * <code>null</code> if none is.
	 */
	public static ITool getEnabledHexTool(IToolChain toolChain) {
		// Tools without a TOOL_ENABLE option count as enabled, so such a hex tool is returned if
		// it comes first.
		for (ITool tool : getHexTools(toolChain)) {
			if (isToolEnabled(tool)) return tool;
		}
		return null;
	}
	/**
	 * Returns the first hex tool whose tool tag equals toolTag, or null.
	 */
	public static ITool getHexTool(IToolChain toolChain, String toolTag) {
		for (ITool tool : getHexTools(toolChain)) {
			if (getToolTag(tool).equals(toolTag)) return tool;
		}
		return null;
	}
	public static ITool getHexTool(IToolChain toolChain) {
		return getHexTool(toolChain, "hex"); //$NON-NLS-1$
	}
	public static ITool getObjcopyTool(IToolChain toolChain) {
		// the GNU tool chain tags its objcopy tool as 'hex'
		String toolTag = (getToolChain(toolChain.getParent()) == CCStudioCoreTypes.ToolChain.GNU) ? "hex" : "objcopy"; //$NON-NLS-1$ //$NON-NLS-2$
		return getHexTool(toolChain, toolTag);
	}

	/**
	 * Walks each tool's own id and then its superclass chain; the tool from the array is returned,
	 * not the ancestor whose id matched. A null id gives null.
	 */
	public static ITool getFirstToolBySuperClassId(ITool[] tools, String superClassId) {
		if (superClassId == null) return null;

		for (ITool tool : tools) {
			ITool sc = tool;
			while (sc != null) {
				if (superClassId.equals(sc.getId())) return tool;
				sc = sc.getSuperClass();
			}
		}
		return null;
	}

	/**
	 * Searches every configuration in order and returns the first hit, so the tool may belong to a
	 * configuration other than the active one.
	 */
	public static ITool findToolById(IProject project, String toolId) {
		IManagedProject mProject = getManagedProject(project);
		if (mProject == null) return null;
		for (IConfiguration configuration : mProject.getConfigurations()) {
			ITool tool = configuration.getTool(toolId);
			if (tool != null) return tool;
		}
		return null;
	}
	public static ITool findToolByName(IProject project, String toolName) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return findToolByName(configuration, toolName);
	}
	/**
	 * Matches the display name exactly; the first tool with that name wins.
	 */
	public static ITool findToolByName(IConfiguration configuration, String toolName) {
		for (ITool tool : configuration.getToolChain().getTools()) {
			if (tool.getName().equals(toolName)) return tool;
		}
		return null;
	}

	/**
	 * The tool tag is meant to be a short name, like e.g. <code>compilerID</code>.
	 */
	public static String getToolTag(ITool tool) {
		// The tag is the last id segment of the tool that defines its options, after trailing
		// numeric segments are stripped: "a.b.compilerID.12" gives "compilerID". A tool without
		// options gives null.
		return extractTag(getOptionDefiningSuperClass(tool));
	}


	/**
	 * Returns a two-element array of the first tool holding the option and the option itself, or
	 * null; callers cast index 0 to ITool and index 1 to IOption.
	 */
	public static Object[] getOption(IConfiguration configuration, String optionId) {
		for (ITool tool : configuration.getToolChain().getTools()) {
			IOption option = getOptionById(tool, optionId);
			if (option != null) return new Object[] { tool, option };
		}
		return null;
	}
	public static Object[] getOption(IResourceConfiguration configuration, String optionId) {
		for (ITool tool : configuration.getTools()) {
			IOption option = getOptionById(tool, optionId);
			if (option != null) return new Object[] { tool, option };
		}
		return null;
	}

	/**
	 * Tries the tag under the tool and then under each ancestor: each step composes "<extension
	 * superclass id>.<tag>" and looks it up on the original tool, so options declared by an
	 * ancestor definition still resolve. Returns the first hit, or null for a null tag or no
	 * match.
	 */
	public static IOption getOptionByTag(ITool tool, String optionTag) {
		if (optionTag == null) return null;
		for (ITool superClass = tool; superClass != null; superClass = superClass.getSuperClass()) {
			String optionId = composeOptionId(superClass, optionTag);
			IOption option = getOptionById(tool, optionId);
			if (option != null) return option;
		}
		return null;
	}
	/**
	 * Looks up an option by superclass id; an id containing '*' is treated as a wildcard pattern
	 * instead.
	 */
	public static IOption getOptionById(ITool tool, String optionId) {
		if (optionId == null) return null;
		// In wildcard mode each option's own id and its superclass ids are matched in tool order;
		// the first option with any matching id ends the search, and null is returned if that
		// option is not valid, without trying the remaining options.
		if (optionId.contains("*")) { //$NON-NLS-1$
			optionId = convertIntoRegex(optionId);
			for (IOption targetOption : tool.getOptions()) {
				IOption option = targetOption;
				do {
					if (option.getId().matches(optionId)) {
						return targetOption.isValid() ? targetOption : null;
					}
					option = option.getSuperClass();
				} while (option != null);
			}
			return null;
		} else {
			return tool.getOptionBySuperClassId(optionId);
		}
	}

	public static IOption findOptionByAlias(String optionAlias, IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		for (ITool tool : configuration.getToolChain().getTools()) {
			IOption option = findOptionByAlias(optionAlias, tool);
			if (option != null) return option;
		}
		return null;
	}
	/**
	 * Maps a command-line alias to an option tag through ToolArgumentParser and looks that tag up
	 * on the tool; an unknown alias is retried with a '!' prefix before giving up with null.
	 */
	public static IOption findOptionByAlias(String optionAlias, ITool tool) {
		if (optionAlias == null) return null;

		String tag = getOptionTag(optionAlias, tool);
		if (tag == null) {
			tag = getOptionTag('!' + optionAlias, tool);
			if (tag == null) return null;
		}

		IOption option = getOptionByTag(tool, tag);
		if (option != null) return option;

		// here we simply try to chop off the remaining part of the tag (if possible)
		int dotIndex = tag.indexOf('.');
		// A compound tag such as "A.B" is cut at the first dot and retried as "A" when the full
		// tag finds nothing.
		if (dotIndex != -1) {
			tag = tag.substring(0, dotIndex);
			option = getOptionByTag(tool, tag);
			if (option != null) return option;
		}

		return null;
	}

	/**
	 * Same fallback as findOptionByAlias but starting from a tag: the full tag is tried first,
	 * then the part before its first dot.
	 */
	public static IOption findOptionByTag(String optionTag, ITool tool) {
		if (optionTag == null) return null;

		IOption option = getOptionByTag(tool, optionTag);
		if (option != null) return option;

		// here we simply try to chop off the remaining part of the tag (if possible)
		int dotIndex = optionTag.indexOf('.');
		if (dotIndex != -1) {
			optionTag = optionTag.substring(0, dotIndex);
			option = getOptionByTag(tool, optionTag);
			if (option != null) return option;
		}

		return null;
	}

	/**
	 * Returns the first applicable literal id ending with literalTag; since this is a suffix
	 * match, a short tag can match several ids and the first in getApplicableValues order wins. A
	 * BuildException gives null.
	 */
	public static String findEnumeratedLiteralIdByTag(String literalTag, IOption option, ITool tool) {
		try {
			for (String literal : option.getApplicableValues()) {
				String literalId = option.getEnumeratedId(literal);
				if (literalId != null && literalId.endsWith(literalTag)) return literalId;
			}
			return null;
		} catch (BuildException bx) {
			return null;
		}
	}
	/**
	 * The default literal is taken to be the first applicable one whose id ends with "_none"; null
	 * when there is none or on BuildException.
	 */
	public static String findDefaultEnumeratedLiteralId(IOption option, ITool tool) {
		try {
			for (String literal : option.getApplicableValues()) {
				String literalId = option.getEnumeratedId(literal);
				if (literalId != null && literalId.endsWith("_none")) return literalId; //$NON-NLS-1$
			}
			return null;
		} catch (BuildException bx) {
			return null;
		}
	}

	public static String getOptionTag(String optionAlias, ITool tool) { return ToolArgumentParser.getOptionTag(optionAlias, tool); }


	/**
	 * Sets the option on the first tool of the configuration that has it. Returns null when no
	 * tool has it; a type or value mismatch becomes an IllegalStateException, so callers need not
	 * handle the checked BuildException.
	 */
	public static IOption setBuildOption(IConfiguration configuration, String optionId, Object value) {
		Object[] option = getOption(configuration, optionId);
		if (option == null) return null;
		try {
			return setBuildOption((ITool) option[0], (IOption) option[1], value);
		} catch (BuildException bx) {
			throw new IllegalStateException(bx);
		}
	}
	public static IOption setBuildOption(IResourceConfiguration configuration, String optionId, Object value) {
		Object[] option = getOption(configuration, optionId);
		if (option == null) return null;
		try {
			return setBuildOption((ITool) option[0], (IOption) option[1], value);
		} catch (BuildException bx) {
			throw new IllegalStateException(bx);
		}
	}
	public static IOption setBuildOption(ITool tool, IOption option, Object value) throws BuildException {
		return setBuildOption(tool, option, value, false);
	}
	/**
	 * Writes value into a tool option and returns the option now holding it. Booleans and string
	 * arrays or collections replace the value. Strings are converted by option type: boolean text,
	 * enumerated literal names or ids, a scalar string, or, for list options, an edit that
	 * removes, prepends or inserts entries. Any other value type returns null without a change.
	 */
	public static IOption setBuildOption(ITool tool, IOption option, Object value, boolean prepend) throws BuildException {
		if (option == null) return null;

		// An option taken from another holder is replaced by the tool's own option with the same
		// base id when the tool holds one, so the change lands on the tool being edited.
		IOption option_resolved = tool.getOptionBySuperClassId(option.getBaseId());
		if (option_resolved != null && option_resolved != option && option_resolved.getOptionHolder() == tool) option = option_resolved;

		// The configuration and project are needed for the GNU check, the runtime support library
		// and the ignore-default-settings flag used by the list logic below.
		IConfiguration configuration = getConfiguration(tool);
		IProject project = configuration.getOwner().getProject();

		// A String value prefixed with '!' removes entries from a list option
		// (a lone '!' clears the list); a '<' prefix puts the entries first.

		int type = option.getValueType();
		int basicType = option.getBasicValueType();
		// A Boolean needs a BOOLEAN option; the error names the option by its command, or by its
		// name when the command is "@mutex".
		if (value instanceof Boolean) {
			if (type != IOption.BOOLEAN) throw new BuildException(MessageFormat.format("Unexpected value-type ''{0}'' for option ''{1}''!", "boolean", (!"@mutex".equals(option.getCommand())) ? option.getCommand() : option.getName())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return setBuildOption(tool, option, ((Boolean) value).booleanValue());
		} else if (value instanceof String[] || value instanceof Collection<?>) {
			if (basicType != IOption.STRING_LIST) throw new BuildException(MessageFormat.format("Unexpected value-type ''{0}'' for option ''{1}''!", "stringList", (!"@mutex".equals(option.getCommand())) ? option.getCommand() : option.getName())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (value instanceof Collection<?>) value = ((Collection<?>) value).toArray(new String[((Collection<?>) value).size()]);
			return setBuildOption(tool, option, (String[]) value);
		}
		if (value instanceof String) {
			// A string for a boolean option goes through Boolean.valueOf, so "TRUE" or "true" sets
			// true and any other text sets false.
			if (type == IOption.BOOLEAN) return setBuildOption(tool, option, Boolean.valueOf((String) value));

			// For enumerated options the value ends up as a literal id: a literal name is
			// converted, a '*' pattern takes the first applicable id that matches, and any other
			// string must already be an id whose name is applicable.
			if (type == IOption.ENUMERATED) {
				Set<String> applicableNames = new HashSet<String>(Arrays.asList(option.getApplicableValues()));
				if (applicableNames.contains((String) value)) {
					// value is a literal name; convert it to its literal-id
					value = option.getEnumeratedId((String) value);
				} else {
					// applicableNames is a HashSet, so when a '*' pattern matches several ids,
					// which one is taken is not defined by this code.
					boolean valueFound = false;
					if (((String) value).contains("*")) { //$NON-NLS-1$
						String regex = convertIntoRegex((String) value);
						for (String name : applicableNames) {
							String id = option.getEnumeratedId(name);
							if (id.matches(regex)) {
								valueFound = true;
								value = id;
								break;
							}
						}
					} else {
						// getEnumName turns an id back into its name, so an id passes the check
						// only if its name is among the applicable values.
						String resolvedName = option.getEnumName((String) value);
						valueFound = applicableNames.contains(resolvedName);
					}
					if (!valueFound) {
						throw new BuildException(MessageFormat.format("Unexpected value ''{0}'' for option ''{1}''! Applicable values are: {2}.", value, //$NON-NLS-1$
								(!"@mutex".equals(option.getCommand())) ? option.getCommand() : option.getName(), Arrays.toString(option.getApplicableValues()))); //$NON-NLS-1$
					}
				}
			}
			// The prefixes are removed in this order: "!<x" sets both unset and prepend and is
			// treated as a removal of "x", while "<!x" prepends the literal "!x".
			boolean unset = false;
			if (((String) value).startsWith("!")) { //$NON-NLS-1$
				value = ((String) value).substring(1); // remove leading '!'
				unset = true;
			}
			// prepend may also arrive as true from the caller; a '<' prefix only turns it on.
			if (((String) value).startsWith("<")) { //$NON-NLS-1$
				value = ((String) value).substring(1); // remove leading '<'
				prepend = true;
			}
			// List options edit the current list; scalar string options are overwritten by the
			// branch at the end.
			if (basicType == IOption.STRING_LIST) {
				// check if option can be de-serialized
				List<String> parsedListValue = null;
				// An option whose command generator is an IXOptionCommandGenerator can parse one
				// string into several entries; the parsed list then replaces the single string in
				// every add, prepend and remove step below.
				IOptionCommandGenerator commandGenerator = option.getCommandGenerator();
				if (commandGenerator instanceof IXOptionCommandGenerator) {
					Object parsedValue = ((IXOptionCommandGenerator) commandGenerator).parseValue(option, (String) value);
					if (parsedValue instanceof List<?>) parsedListValue = (List<String>) parsedValue;
				}


				// The current list goes into a LinkedHashSet, keeping its order and dropping
				// duplicates, so adding an entry that is already present does not repeat it.
				Set<String> newValue = new LinkedHashSet<String>((List<String>) option.getValue());
				// For directory and file options both the stored entries and the new value are
				// unquoted, so "C:/x" and "\"C:/x\"" count as the same entry; the written list is
				// then unquoted too.
				if (option.getBrowseType() == IOption.BROWSE_DIR
						|| option.getBrowseType() == IOption.BROWSE_FILE) {
					newValue = unquote(newValue);
					value = unquote((String) value);
					if (parsedListValue != null) parsedListValue = unquote(parsedListValue);
				}
				// On the GNU tool chain a library given as ":libfoo.a" is stored as "libfoo.a".
				if (getToolChain(configuration) == CCStudioCoreTypes.ToolChain.GNU
						&& type == IOption.LIBRARIES
						&& ((String) value).startsWith(":")) { //$NON-NLS-1$
					value = ((String) value).substring(1); // remove any leading ':'
				}
				// An empty value after '!' clears the list, a '*' pattern removes every matching
				// entry, a parsed list removes each of its entries, and anything else removes the
				// exact string.
				if (unset) {
					if (((String) value).isEmpty()) {
						newValue.clear();
					} else if (((String) value).contains("*")) { //$NON-NLS-1$
						String regex = convertIntoRegex((String) value);
						for (Iterator<String> i = newValue.iterator(); i.hasNext();) {
							String next = i.next();
							if (next.matches(regex)) i.remove();
						}
					} else if (parsedListValue != null) {
						newValue.removeAll(parsedListValue);
					} else {
						newValue.remove((String) value);
					}
				} else if (prepend) {
					// Prepend puts the new entries first and keeps the remaining old entries in
					// order: old [a, b, c] with "<b" becomes [b, a, c].
					Set<String> newOrderedValue = new LinkedHashSet<String>();
					if (parsedListValue != null) {
						newOrderedValue.addAll(parsedListValue);
					} else {
						newOrderedValue.add((String) value);
					}
					if (parsedListValue != null) {
						newValue.removeAll(parsedListValue);
					} else {
						newValue.remove((String) value);
					}
					newOrderedValue.addAll(newValue);
					newValue = newOrderedValue;
				} else if (newValue.size() > 0
						&& (type == IOption.INCLUDE_PATH
								|| type == IOption.LIBRARY_PATHS
								|| type == IOption.LIBRARIES)) {
					// trailing entries that refer to the code-generation tool's
					// include/search paths or to the runtime support library stay
					// at the end of the list; new entries are inserted ahead of them

					List<String> newValue_list = new LinkedList<String>(newValue);
					// insertionIndex starts past the last entry and steps back over each trailing
					// protected entry, so new entries go in front of them.
					int insertionIndex = newValue_list.size();
					String rtsLibraryEntry = null;
					if (type == IOption.LIBRARIES) {
						IPath rtsLibrary = getRuntimeSupportLibrary(configuration);
						if (rtsLibrary != null) rtsLibraryEntry = rtsLibrary.toString();
					}
					// not done for projects that ignore the default CCS settings
					if (!ProjectSettings.INSTANCE.getIgnoreDefaultCCSSettings(project)) {
						// When the project ignores the default settings, this loop is skipped and
						// insertionIndex stays at the end, so the entries are appended.
						while (insertionIndex > 0) {
							String lastEntry = newValue_list.get(insertionIndex - 1);
							lastEntry = unquote(lastEntry);
							if (type == IOption.INCLUDE_PATH
									|| type == IOption.LIBRARY_PATHS) {
								// For include and library paths, for example, adding "x" to
								// [${PROJECT_ROOT}, ${CG_TOOL_ROOT}/include] gives
								// [${PROJECT_ROOT}, x, ${CG_TOOL_ROOT}/include].
								if (lastEntry.startsWith(createMacroRef("CG_TOOL_ROOT", "include")) //$NON-NLS-1$ //$NON-NLS-2$
										|| lastEntry.startsWith(createMacroRef("CG_TOOL_INCLUDE_PATH")) //$NON-NLS-1$
										|| lastEntry.startsWith(createMacroRef("CG_TOOL_SEARCH_PATH"))) { //$NON-NLS-1$
									--insertionIndex;
								} else {
									break;
								}
							} else if (type == IOption.LIBRARIES) {
								// For libraries the runtime support library of the configuration,
								// "libc.a" and "c" are kept at the end.
								if (lastEntry.equals(rtsLibraryEntry)
										|| lastEntry.equals("libc.a") //$NON-NLS-1$
										|| lastEntry.equals("c")) { //$NON-NLS-1$
									--insertionIndex;
								} else {
									break;
								}
							}
						}
					}
					// Parsed entries are inserted as one block in their own order at the computed
					// index.
					if (parsedListValue != null) {
						newValue_list.addAll(insertionIndex, parsedListValue);
					} else {
						newValue_list.add(insertionIndex, (String) value);
					}
					// Going back to a LinkedHashSet keeps the first occurrence of a duplicate: if
					// "x" was already at index 0 and was inserted again near the end, it stays at
					// index 0.
					newValue = new LinkedHashSet<String>(newValue_list);
				} else {
					// For other list types, new entries are appended, and an entry already present
					// keeps its place.
					if (parsedListValue != null) {
						newValue.addAll(parsedListValue);
					} else {
						newValue.add((String) value);
					}
				}
				// The edited set is written as an array through the private array setter.
				return setBuildOption(tool, option, newValue.toArray(new String[newValue.size()]));
			} else {
				return setBuildOption(tool, option, (String) value);
			}
		}
		// Reached only for value types other than Boolean, arrays, collections and String, e.g. an
		// Integer, which are ignored.
		return null;
	}

	/**
	 * These setters skip the write when the option already holds an equal value and otherwise
	 * return the option that ManagedBuildManager.setOption reports, which is the instance callers
	 * should use from then on.
	 */
	private static IOption setBuildOption(ITool tool, IOption option, boolean value) {
		if (option.getValue().equals(value)) return option;
		return ManagedBuildManager.setOption(tool.getParentResourceInfo(), tool, option, value);
	}
	private static IOption setBuildOption(ITool tool, IOption option, String value) {
		if (option.getValue().equals(value)) return option;
		return ManagedBuildManager.setOption(tool.getParentResourceInfo(), tool, option, value);
	}
	private static IOption setBuildOption(ITool tool, IOption option, String[] value) {
		if (option.getValue().equals(value)) return option;
		return ManagedBuildManager.setOption(tool.getParentResourceInfo(), tool, option, value);
	}



	/**
	 * Resolves macros in workspace context after unquoting; undefined macros become the empty
	 * string and list macros are joined with a space, per the substitutor's arguments. Any failure
	 * returns null.
	 */
	public static String expandMacros(String value) {
		if (value == null) return null;

		value = unquote(value);
		try {
			value = CdtVariableResolver.resolveToString(value,
					CdtVariableManager.getDefault().getMacroSubstitutor(
							CdtVariableManager.getDefault().getMacroContextInfo(
									5, // workspace context
									ResourcesPlugin.getWorkspace()),
							EMPTY_STRING, SPACE));
		} catch (Exception x) {
			return null;
		}
		return value;
	}

	/**
	 * Entry-wise version of the above; the result comes from Arrays.asList and is fixed-size, so
	 * callers cannot add to or remove from it.
	 */
	public static List<String> expandMacros(List<String> value) {
		if (value == null) return null;

		String[] arrayValue = unquote(value.toArray(new String[value.size()]));
		try {
			arrayValue = CdtVariableResolver.resolveStringListValues(arrayValue,
					CdtVariableManager.getDefault().getMacroSubstitutor(
							CdtVariableManager.getDefault().getMacroContextInfo(
									5, // workspace context
									ResourcesPlugin.getWorkspace()),
							EMPTY_STRING, SPACE),
					true);
		} catch (Exception x) {
			return null;
		}
		return Arrays.asList(arrayValue);
	}

	/**
	 * Resolves in configuration context into the form used for generated makefiles; null on
	 * BuildMacroException, which callers such as getBuildArtifactName pass on.
	 */
	public static String expandMacros(String value, IConfiguration configuration) {
		if (value == null) return null;

		value = unquote(value);
		try {
			value = ManagedBuildManager.getBuildMacroProvider().resolveValueToMakefileFormat(
					value,
					EMPTY_STRING,
					SPACE,
					IBuildMacroProvider.CONTEXT_CONFIGURATION,
					configuration);
		} catch (BuildMacroException bmx) {
			return null;
		}
		return value;
	}

	/**
	 * Configuration-context list variant; it also returns a fixed-size list and null on failure.
	 */
	public static List<String> expandMacros(List<String> value, IConfiguration configuration) {
		if (value == null) return null;

		String[] arrayValue = unquote(value.toArray(new String[value.size()]));
		try {
			arrayValue = ManagedBuildManager.getBuildMacroProvider().resolveStringListValuesToMakefileFormat(
					arrayValue,
					EMPTY_STRING,
					SPACE,
					IBuildMacroProvider.CONTEXT_CONFIGURATION,
					configuration);
		} catch (BuildMacroException bmx) {
			return null;
		}
		return Arrays.asList(arrayValue);
	}

	/**
	 * File context: sourceLocation and outputLocation feed the file-specific macros. The result is
	 * unquoted again, so a value that expands to one quoted string comes back without the outer
	 * quotes.
	 */
	public static String expandMacros(String value, IPath sourceLocation, IPath outputLocation, IHoldsOptions holder) {
		if (value == null) return null;

		value = unquote(value);
		try {
			value = ManagedBuildManager.getBuildMacroProvider().resolveValue(
					value,
					EMPTY_STRING,
					SPACE,
					IBuildMacroProvider.CONTEXT_FILE,
					new FileContextData(sourceLocation, outputLocation, null, holder));
		} catch (BuildMacroException bmx) {
			return null;
		}
		return unquote(value);
	}
	/**
	 * Option context: macros resolve as they would for the given option on the given holder.
	 */
	public static String expandMacros(String value, IOption option, IHoldsOptions holder) {
		if (value == null) return null;

		value = unquote(value);
		try {
			value = ManagedBuildManager.getBuildMacroProvider().resolveValue(
					value,
					EMPTY_STRING,
					SPACE,
					IBuildMacroProvider.CONTEXT_OPTION,
					option.getOptionContextData(holder));
		} catch (BuildMacroException bmx) {
			return null;
		}
		return value;
	}

	/**
	 * Option-context list variant; each entry is unquoted before resolution and the result is
	 * fixed-size.
	 */
	public static List<String> expandMacros(List<String> value, IOption option, IHoldsOptions holder) {
		if (value == null) return null;

		String[] arrayValue = unquote(value.toArray(new String[value.size()]));
		try {
			arrayValue = ManagedBuildManager.getBuildMacroProvider().resolveStringListValues(
					arrayValue,
					EMPTY_STRING,
					SPACE,
					IBuildMacroProvider.CONTEXT_OPTION,
					option.getOptionContextData(holder));
		} catch (BuildMacroException bmx) {
			return null;
		}
		return Arrays.asList(arrayValue);
	}



	public static boolean excludeFromBuild(IResource resource, IConfiguration configuration, boolean exclude) { return excludeFromBuild(resource, configuration, exclude, false); }
	/**
	 * Returns true only when the source entries were actually changed.
	 */
	public static boolean excludeFromBuild(IResource resource, IConfiguration configuration, boolean exclude, boolean isTriggeredByAddedMarkerFile) {
		// generally only project files, aka not those of a build configuration, should be excluded from build
		if (isGeneratedResource(resource, getBuildInfo(configuration.getOwner().getProject()))) return false;

		// Nothing to do when the resource is already in the requested state, which also keeps
		// source entries from being rewritten needlessly.
		if (exclude == isExcludedFromBuild(resource, configuration)) return false;

		ICSourceEntry[] currentEntries = configuration.getSourceEntries();
		// setExcludedIfPossible returns the same array when the change cannot be expressed, and
		// the identity check below turns that into false.
		ICSourceEntry[] newEntries = CDataUtil.setExcludedIfPossible(resource.getProjectRelativePath(), (resource.getType() == IResource.FOLDER), exclude, currentEntries);
		if (newEntries == currentEntries) return false;

		// Exclusions triggered by an added marker file use the internal Configuration overload
		// with false as its second argument, which needs the configuration to be that class; all
		// other changes use the public setter.
		if (exclude && isTriggeredByAddedMarkerFile) {
			((Configuration) configuration).setSourceEntries(newEntries, false);
		} else {
			configuration.setSourceEntries(newEntries);
		}
		return true;
	}

	/**
	 * Maps an existing regular file on disk to the workspace file of the given project; a location
	 * reachable through several workspace files, e.g. linked ones, yields the first one in this
	 * project.
	 */
	public static IFile findFileInProject(File file, IProject project) {
		if (file != null && file.isFile()) {
			for (IFile resource : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI())) {
				if (resource.getProject() == project) return resource;
			}
		}
		return null;
	}
	/**
	 * Same as findFileInProject for directories; the container found for the project is cast to
	 * IFolder.
	 */
	public static IFolder findFolderInProject(File file, IProject project) {
		if (file != null && file.isDirectory()) {
			for (IContainer resource : ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(file.toURI())) {
				if (resource.getProject() == project) return (IFolder) resource;
			}
		}
		return null;
	}
	public static void saveProjectDescription(final ICProjectDescription projectDescription) { saveProjectDescription(projectDescription, null); }
	/**
	 * Persists the project description inside a workspace operation holding the project's modify
	 * rule with AVOID_UPDATE, so resource change notifications are batched. Nothing happens if
	 * .cproject cannot be made writable, and errors are logged, not thrown.
	 */
	public static void saveProjectDescription(final ICProjectDescription projectDescription, IProgressMonitor monitor) {
		final IProject project = projectDescription.getProject();
		if (!ensureFilesWritable(project.getFile(".cproject"))) return; //$NON-NLS-1$
		try {
			ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
				@Override
				public void run(IProgressMonitor monitor) throws CoreException {
					CoreModel.getDefault().setProjectDescription(project, projectDescription);
				}
			}, ResourcesPlugin.getWorkspace().getRuleFactory().modifyRule(project), IWorkspace.AVOID_UPDATE, monitor);
		} catch (Exception x) {
			ProjectCorePlugin.log(x);
		}
	}
	public static void saveBuildInfo(IManagedProject project) {
		saveBuildInfo(project.getOwner().getProject());
	}
	public static void saveBuildInfo(IProject project) { saveBuildInfo(project, null); }
	/**
	 * Saves the managed build info and then fires a configuration-modified event for the active
	 * configuration within the same workspace operation, so listeners see the saved state; the
	 * full core model update follows after the operation. It is a silent no-op when .cproject is
	 * read-only and cannot be made editable.
	 */
	public static void saveBuildInfo(final IProject project, IProgressMonitor monitor) {
		if (!ensureFilesWritable(project.getFile(".cproject"))) return; //$NON-NLS-1$
		try {
			ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
				@Override
				public void run(IProgressMonitor monitor) throws CoreException {
					ManagedBuildManager.saveBuildInfo(project, true);
					ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project, false);
					if (projectDescription != null) {
						ICConfigurationDescription configurationDescription = projectDescription.getActiveConfiguration();
						if (configurationDescription != null) {
							ProjectStateMonitor.INSTANCE.fireConfigurationModifiedEvent(projectDescription, configurationDescription);
						}
					}
				}
			}, ResourcesPlugin.getWorkspace().getRuleFactory().modifyRule(project), IWorkspace.AVOID_UPDATE, monitor);
			ProjectStateMonitor.updateProjectCoreModel_fullAndSlow(project);
		} catch (Exception x) {
			ProjectCorePlugin.log(x);
		}
	}
	/**
	 * True when validateFilesWriteable returns an OK status, i.e. no existing file is read-only or
	 * validateEdit made them editable.
	 */
	public static boolean ensureFilesWritable(IFile... files) { return validateFilesWriteable(files).isOK(); }
	public static boolean ensureFilesWritable(Set<IFile> files) { return validateFilesWriteable(files).isOK(); }
	public static IStatus validateFilesWriteable(IFile... files) {
		if (files == null) return Status.OK_STATUS;
		return validateFilesWriteable(new LinkedHashSet<IFile>(Arrays.asList(files)));
	}
	/**
	 * Missing files and a null set are accepted; only files that exist and are read-only are
	 * passed to validateEdit.
	 */
	public static IStatus validateFilesWriteable(Set<IFile> files) {
		if (files == null) return Status.OK_STATUS;
		Set<IFile> readOnlyFiles = new LinkedHashSet<IFile>();
		for (IFile file : files) {
			if (file != null && file.exists() && file.isReadOnly()) readOnlyFiles.add(file);
		}
		if (readOnlyFiles.isEmpty()) return Status.OK_STATUS;
		// VALIDATE_PROMPT lets validateEdit ask the user; in headless mode a null context is
		// passed instead so no UI is requested.
		Object context = IWorkspace.VALIDATE_PROMPT;
		if (CCStudioCorePlugin.inHeadlessMode()) context = null;
		try {
			return ResourcesPlugin.getWorkspace().validateEdit(readOnlyFiles.toArray(new IFile[readOnlyFiles.size()]), context);
		} catch (Exception x) {
			ProjectCorePlugin.log(x);
			// An exception from validateEdit counts as a refusal, so ensureFilesWritable returns
			// false and the save methods skip writing.
			return Status.CANCEL_STATUS;
		}
	}

	/**
	 * Option ids are "<id of the nearest extension tool>.<tag>", e.g. tag DEFINE on a tool derived
	 * from "X.compilerDebug" gives "X.compilerDebug.DEFINE"; null when no ancestor is an extension
	 * element.
	 */
	public static String composeOptionId(ITool tool, String optionTag) {
		tool = getExtensionSuperClass(tool);
		if (tool == null) return null;
		return tool.getId() + "." + optionTag; //$NON-NLS-1$
	}

	/**
	 * A version whose string form is v gives "_" followed by v; a null or blank version gives the
	 * empty string, so a tool chain type tag is then just the family id.
	 */
	public static String composeVersionSuffix(Version version) {
		String versionSuffix = EMPTY_STRING;
		if (version != null && version.toString().trim().length() > 0) {
			versionSuffix = UNDERSCORE + version;
		}
		return versionSuffix;
	}

	/**
	 * Follows getParent up to the topmost configuration; the input is returned when it has no
	 * parent, and null stays null.
	 */
	public static IConfiguration getRootSuperClass(IConfiguration configuration) {
		if (configuration == null) return null;
		IConfiguration superClass = configuration;
		while (configuration.getParent() != null) {
			superClass = configuration.getParent();
			configuration = superClass;
		}
		return superClass;
	}
	/**
	 * Follows getSuperClass to the topmost tool, which getCanonicalizeOptionsCommandLine and
	 * enableSecondaryTool compare with base tool ids.
	 */
	public static ITool getRootSuperClass(ITool tool) {
		if (tool == null) return null;
		ITool superClass = tool;
		while (tool.getSuperClass() != null) {
			superClass = tool.getSuperClass();
			tool = superClass;
		}
		return superClass;
	}

	/**
	 * Returns the first element in the chain, starting with the tool itself, that comes from an
	 * extension definition, or null if none does.
	 */
	public static ITool getExtensionSuperClass(ITool tool) {
		if (tool == null) return null;
		ITool sc = tool;
		do {
			if (sc.isExtensionElement()) return sc;
			sc = sc.getSuperClass();
		} while (sc != null);
		return null;
	}

	/**
	 * The first option's root superclass is the option as first declared, and its holder is the
	 * tool that defined it; getToolTag reads the tag from that tool's id. Null when the tool has
	 * no options.
	 */
	public static ITool getOptionDefiningSuperClass(ITool tool) {
		if (tool == null) return null;
		IOption[] options = tool.getOptions();
		if (options == null || 0 == options.length) return null;
		// Only options[0] is consulted, so the tool holding the first option's root decides for
		// the whole tool.
		IOption baseOptionClass = getRootSuperClass(options[0]);
		return (ITool) baseOptionClass.getOptionHolder();
	}
	public static IOption getRootSuperClass(IOption option) {
		if (option == null) return null;
		IOption superClass = option;
		while (option.getSuperClass() != null) {
			superClass = option.getSuperClass();
			option = superClass;
		}
		return superClass;
	}

	/**
	 * All per-configuration settings used below go through this single accessor.
	 */
	public static ConfigurationSettings getConfigurationSettings(IConfiguration configuration) {
		return ConfigurationSettings.getInstance(configuration);
	}

	public static OutputTypeReference getOutputType(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return getOutputType(configuration);
	}
	public static OutputTypeReference getOutputType(IConfiguration configuration) {
		return getConfigurationSettings(configuration).getOutputType();
	}


	public static CCStudioCoreTypes.Endianness getEndianness(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return getEndianness(configuration);
	}
	public static CCStudioCoreTypes.Endianness getEndianness(IConfiguration configuration) {
		return getConfigurationSettings(configuration).getEndianness();
	}

	public static CCStudioCoreTypes.ToolChain getToolChain(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return getToolChain(configuration);
	}
	/**
	 * The tool chain is read from the codegen version after the supported-version search, so it is
	 * null when no version can be determined.
	 */
	public static CCStudioCoreTypes.ToolChain getToolChain(IConfiguration configuration) {
		Version codegenToolVersion = getCodegenVersion(configuration);
		if (codegenToolVersion == null) return null;
		return codegenToolVersion.toolChain;
	}


	public static CCStudioCoreTypes.OutputFormat getOutputFormat(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return getOutputFormat(configuration);
	}
	public static CCStudioCoreTypes.OutputFormat getOutputFormat(IConfiguration configuration) {
		return getConfigurationSettings(configuration).getOutputFormat();
	}

	public static IPath getLinkerCommandFile(IConfiguration configuration) { return getConfigurationSettings(configuration).getLinkerCommandFile(); }
	public static IPath getRuntimeSupportLibrary(IConfiguration configuration) { return getConfigurationSettings(configuration).getRuntimeSupportLibrary(); }


	public static List<String> getLinkOrder(IConfiguration configuration) {
		return getConfigurationSettings(configuration).getLinkOrder();
	}

	public static void setLinkOrder(List<String> linkOrder, IConfiguration configuration) {
		getConfigurationSettings(configuration).setLinkOrder(linkOrder);
	}


	public static Map<IProject, ConfigurationSettings.ConfigurationReference> getDependencies(IConfiguration configuration) {
		return getConfigurationSettings(configuration).getDependencies();
	}
	/**
	 * Collects the projects the active configuration depends on; the set is empty when there is no
	 * active configuration or no dependency map.
	 */
	public static Set<IProject> getDependencies(IProject project) {
		Set<IProject> dependencies = new LinkedHashSet<IProject>();
		IConfiguration activeConfiguration = getActiveBuildConfiguration(project);
		if (activeConfiguration != null) {
			Map<IProject, ConfigurationSettings.ConfigurationReference> configurationDependencies = getDependencies(activeConfiguration);
			if (configurationDependencies != null) dependencies.addAll(configurationDependencies.keySet());
		}
		return dependencies;
	}


	public static void setDependencies(Map<IProject, ConfigurationSettings.ConfigurationReference> dependencies, IConfiguration configuration) {
		getConfigurationSettings(configuration).setDependencies(dependencies);
	}
	/**
	 * Every configuration of the master project gets the referenced project mapped to
	 * ConfigurationReference.ACTIVE, overwriting any earlier reference, and the map is written
	 * back per configuration.
	 */
	public static void setDependency(IProject masterProject, IProject referencedProject) {
		IManagedProject mProject = getManagedProject(masterProject);
		if (mProject == null) return;
		for (IConfiguration configuration : mProject.getConfigurations()) {
			Map<IProject, ConfigurationSettings.ConfigurationReference> dependencies = getDependencies(configuration);
			dependencies.put(referencedProject, ConfigurationSettings.ConfigurationReference.ACTIVE);
			setDependencies(dependencies, configuration);
		}
	}


	/**
	 * Sets the given products on the given configuration.
	 *
	 * @return {@code true} if successful, {@code false} otherwise
	 */
	public static boolean setProducts(IConfiguration configuration, Set<ProductReference> products) {
		return getConfigurationSettings(configuration).setProducts(products);
	}
	public static void addProduct(IConfiguration configuration, IProduct product) {
		getConfigurationSettings(configuration).addProduct(product);
	}
	public static void addProduct(IConfiguration configuration, IProductType productType, Version productVersion) {
		getConfigurationSettings(configuration).addProduct(productType, productVersion);
	}
	public static void removeProduct(IConfiguration configuration, IProduct product) {
		getConfigurationSettings(configuration).removeProduct(product);
	}
	public static void removeProduct(IConfiguration configuration, IProductType productType) {
		getConfigurationSettings(configuration).removeProduct(productType);
	}
	public static Set<ProductReference> getProducts(IConfiguration configuration) {
		return getConfigurationSettings(configuration).getProducts();
	}
	public static ProductReference getProduct(String typeId, IConfiguration configuration) {
		return getConfigurationSettings(configuration).getProduct(typeId);
	}


	public static Set<IProject> getCompleteProjectSet(Collection<IProject> projects) { return getCompleteProjectSet(projects, false); }
	/**
	 * Returns the given projects plus, transitively, their referenced projects and the child
	 * projects listed by system projects, in depth-first discovery order with each project ahead
	 * of the projects it pulls in.
	 */
	public static Set<IProject> getCompleteProjectSet(Collection<IProject> projects, boolean excludeInaccessible) {
		return collectCompleteProjectSet(projects, new LinkedHashSet<IProject>(), excludeInaccessible);
	}
	private static Set<IProject> collectCompleteProjectSet(Collection<IProject> projects, Set<IProject> out_completeProjectSet, boolean excludeInaccessible) {
		for (IProject project : projects) {
			// Projects already collected are skipped, which stops the recursion on reference
			// cycles.
			if (out_completeProjectSet.contains(project)) continue;
			// With excludeInaccessible an inaccessible project is left out of the result, but the
			// code still tries to follow its references.
			if (!excludeInaccessible || project.isAccessible()) out_completeProjectSet.add(project);
			try {
				// A CoreException from a closed or missing project is swallowed, ending the walk
				// below that project.
				collectCompleteProjectSet(Arrays.asList(project.getReferencedProjects()), out_completeProjectSet, excludeInaccessible);
				if (isSystemProject(project)) {
					// Child project names in the system file are resolved to workspace handles
					// whether or not such projects exist.
					SystemProjectSettings.SystemProjectDescriptor spd = SystemProjectSettings.quickParse(SystemProjectSettings.findSystemFile(project));
					if (spd != null) {
						Set<IProject> childProjects = new LinkedHashSet<IProject>();
						for (String childProjectName : spd.projectNames) {
							childProjects.add(ResourcesPlugin.getWorkspace().getRoot().getProject(childProjectName));
						}
						collectCompleteProjectSet(childProjects, out_completeProjectSet, excludeInaccessible);
					}
				}
			} catch (CoreException cx) {}
		}
		return out_completeProjectSet;
	}

	/**
	 * Scans every workspace project and returns an unmodifiable set of those passing
	 * isSystemProject.
	 */
	public static Set<IProject> findSystemProjects() {
		Set<IProject> systemProjects = new LinkedHashSet<IProject>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (isSystemProject(project)) systemProjects.add(project);
		}
		return Collections.unmodifiableSet(systemProjects);
	}

	/**
	 * A system project references this project when its system file lists the project's name;
	 * system files that cannot be parsed are skipped.
	 */
	public static Set<IProject> findReferencingSystemProjects(IProject project) {
		Set<IProject> referencingSystemProjects = new LinkedHashSet<IProject>();
		for (IProject systemProject : findSystemProjects()) {
			SystemProjectSettings.SystemProjectDescriptor spd = SystemProjectSettings.quickParse(SystemProjectSettings.findSystemFile(systemProject));
			if (spd != null && spd.projectNames.contains(project.getName())) {
				referencingSystemProjects.add(systemProject);
			}
		}
		return referencingSystemProjects;
	}

	/**
	 * Returns the system project plus its listed child projects when the project is itself a
	 * system project or is listed by one; otherwise just the project.
	 */
	public static Set<IProject> findAllCollaboratingProjects(IProject project) {
		IProject systemProject = null;
		if (isSystemProject(project)) {
			systemProject = project;
		} else {
			Set<IProject> referencingSystemProjects = findReferencingSystemProjects(project);
			if (!referencingSystemProjects.isEmpty()) {
				// When several system projects list the project, the first in workspace order is
				// used.
				systemProject = referencingSystemProjects.iterator().next();
			}
		}
		Set<IProject> collaboratingProjects = new LinkedHashSet<IProject>();
		if (systemProject != null) {
			collaboratingProjects.add(systemProject);
			SystemProjectSettings.SystemProjectDescriptor spd = SystemProjectSettings.quickParse(SystemProjectSettings.findSystemFile(systemProject));
			if (spd != null) {
				for (String applicationProjectName : spd.projectNames) {
					collaboratingProjects.add(ResourcesPlugin.getWorkspace().getRoot().getProject(applicationProjectName));
				}
			}
		} else { // no system project found
			collaboratingProjects.add(project);
		}
		return collaboratingProjects;
	}


	/**
	 * Maps configurations to the sysConfig scripts that are processed together with the given
	 * script. Non-script files and scripts in a system project give an empty map. An application
	 * listed by a system project gets every non-excluded script of each configuration named in the
	 * system settings. A stand-alone project in collaborating multi-script mode gets all of its
	 * own non-excluded scripts, and otherwise only the given script for the active configuration.
	 */
	public static Map<IConfiguration, Set<IFile>> findAllCollaboratingSysConfigScripts(IFile contextSysConfigScriptFile) {
		if (!isFileOfContentType(contextSysConfigScriptFile.getName(), "com.ti.ccs.project.sysConfigScript")) return Collections.emptyMap(); //$NON-NLS-1$

		IProject project = contextSysConfigScriptFile.getProject();


		IConfiguration configuration = getActiveBuildConfiguration(project);
		ITool sysConfigTool = getSysConfigTool(configuration.getToolChain());
		// Read before the system-project check because the stand-alone branch decides by this
		// option.
		IOption multiScriptModeOption = getOptionByTag(sysConfigTool, "MULTI_SCRIPT_MODE"); //$NON-NLS-1$


		IProject systemProject = null;
		if (isSystemProject(project)) {
			return Collections.emptyMap();
		} else { // application, i.e. any other type of project
			Set<IProject> referencingSystemProjects = findReferencingSystemProjects(project);
			if (!referencingSystemProjects.isEmpty()) {
				systemProject = referencingSystemProjects.iterator().next();
			}
		}
		boolean isCollaboratingMultiScriptMode = false;
		// The option holds an enumerated literal id, and collaborating mode is recognized by an id
		// ending in ".collaborating".
		if (multiScriptModeOption != null && ((String) multiScriptModeOption.getValue()).endsWith(".collaborating")) { //$NON-NLS-1$
			isCollaboratingMultiScriptMode = true;
		}
		Map<IConfiguration, Set<IFile>> collaboratingScripts = new LinkedHashMap<IConfiguration, Set<IFile>>();
		// When the system settings cannot be loaded, control falls through to the final return
		// with the still-empty map.
		if (systemProject != null) {
			SystemProjectSettings sps = SystemProjectSettings.loadSystemProjectSettings(systemProject);
			if (sps != null) {
				Set<IConfiguration> collaboratingConfigurations = new LinkedHashSet<IConfiguration>();
				for (SystemProjectSettings.ProjectConfiguration pc : sps.getProjectConfigurations()) {
					// resolveBuildConfiguration may give null; nulls are skipped below, and the
					// set drops configurations listed twice.
					collaboratingConfigurations.add(pc.resolveBuildConfiguration());
				}
				for (IConfiguration collaboratingConfiguration : collaboratingConfigurations) {
					if (collaboratingConfiguration == null) continue;

					IProject collaboratingProject = collaboratingConfiguration.getOwner().getProject();
					ITool collaboratingTool = getSysConfigTool(collaboratingConfiguration.getToolChain());
					if (collaboratingTool == null) continue; // no sysConfig tool
					for (IFile collaboratingScriptFile : findAllFilesOfContentType("com.ti.ccs.project.sysConfigScript", collaboratingProject)) { //$NON-NLS-1$
						if (isExcludedFromBuild(collaboratingScriptFile, collaboratingConfiguration)) continue;
						Set<IFile> collaboratingConfigurationScripts = collaboratingScripts.get(collaboratingConfiguration);
						if (collaboratingConfigurationScripts == null) {
							collaboratingScripts.put(collaboratingConfiguration, collaboratingConfigurationScripts = new LinkedHashSet<IFile>());
						}
						collaboratingConfigurationScripts.add(collaboratingScriptFile);
					}
				}
				return collaboratingScripts;
			}
		} else {
			// Scripts excluded from the active configuration are left out.
			if (isCollaboratingMultiScriptMode) {
				for (IFile collaboratingScriptFile : findAllFilesOfContentType("com.ti.ccs.project.sysConfigScript", project)) { //$NON-NLS-1$
					if (isExcludedFromBuild(collaboratingScriptFile, configuration)) continue;
					Set<IFile> collaboratingConfigurationScripts = collaboratingScripts.get(configuration);
					if (collaboratingConfigurationScripts == null) {
						collaboratingScripts.put(configuration, collaboratingConfigurationScripts = new LinkedHashSet<IFile>());
					}
					collaboratingConfigurationScripts.add(collaboratingScriptFile);
				}
				return collaboratingScripts;
			} else {
				// no system project found; only the context script itself
				collaboratingScripts.put(configuration, Collections.singleton(contextSysConfigScriptFile));
			}
		}
		return collaboratingScripts;
	}

	/**
	 * Requires an absolute path and fails an assertion otherwise. Returns the first CCS project
	 * with a configuration whose artifact location equals the path, including non-active
	 * configurations; failing that, the owner of the first workspace file at that location,
	 * team-private members included; else null.
	 */
	public static IProject findBuildArtifactOwner(IPath buildArtifactPath) {
		Assert.isTrue(buildArtifactPath.isAbsolute());

		IWorkspaceRoot ws = ResourcesPlugin.getWorkspace().getRoot();
		for (IProject project : ws.getProjects()) {
			if (!isCCSProject(project)) continue;
			IManagedProject mProject = getManagedProject(project);
			if (mProject == null) continue;
			for (IConfiguration configuration : mProject.getConfigurations()) {
				if (buildArtifactPath.equals(getBuildArtifactLocation(configuration))) return project;
			}
		}
		IFile[] workspaceFiles = ws.findFilesForLocationURI(buildArtifactPath.toFile().toURI(), IContainer.INCLUDE_TEAM_PRIVATE_MEMBERS);
		if (workspaceFiles.length != 0) return workspaceFiles[0].getProject();
		return null;
	}


	/**
	 * Returns the dependency at a 1-based position in the map's order; an ordinal of 1 or less
	 * gives the first entry and one past the end gives null. With dependencies [A, B, C] and
	 * ordinal 2, c is 1 for A (1 >= 2 fails) and 2 for B, so B is returned.
	 */
	public static IProject findReferencedProject(IConfiguration configuration, int ordinal) {
		Map<IProject, ConfigurationSettings.ConfigurationReference> dependencies = getDependencies(configuration);
		if (dependencies != null) {
			int c = 1;
			for (IProject referencedProject : dependencies.keySet()) {
				if (c++ >= ordinal) return referencedProject;
			}
		}
		return null;
	}

	/**
	 * Visits the project tree and returns the first file of the content type, skipping excluded
	 * and generated resources together with their subtrees. With recurse false only the project's
	 * direct members are visited; a CoreException ends the search and returns what was found so
	 * far.
	 */
	public static IFile findFirstFileOfContentType(final String contentTypeId, IProject project, boolean recurse) {
		final IFile[] file = new IFile[] { null };
		try {
			project.accept(new IResourceVisitor() {
				@Override
				public boolean visit(IResource r) throws CoreException {
					if (ProjectCoreUtils.isExcludedFromBuild(r)) return false;
					if (ProjectCoreUtils.isGeneratedResource(r)) return false;
					if (file[0] == null && r.getType() == IResource.FILE
							&& ProjectCoreUtils.isFileOfContentType(r.getName(), contentTypeId)) {
						file[0] = (IFile) r;
					}
					// Returning false stops descent into a resource; once a file has been found
					// nothing further is entered, which ends the search early.
					if (file[0] != null || r.getType() == IResource.FILE) return false;
					return true;
				}
			}, recurse ? IResource.DEPTH_INFINITE : IResource.DEPTH_ONE, 0);
		} catch (CoreException cx) {}
		return file[0];
	}
	/**
	 * Collects every file of the content type in the whole project, skipping excluded and
	 * generated resources and everything below them.
	 */
	public static Set<IFile> findAllFilesOfContentType(final String contentTypeId, IProject project) {
		final Set<IFile> files = new LinkedHashSet<IFile>();
		try {
			project.accept(new IResourceVisitor() {
				@Override
				public boolean visit(IResource r) throws CoreException {
					if (ProjectCoreUtils.isExcludedFromBuild(r)) return false;
					if (ProjectCoreUtils.isGeneratedResource(r)) return false;
					if (r.getType() == IResource.FILE
							&& ProjectCoreUtils.isFileOfContentType(r.getName(), contentTypeId)) {
						files.add((IFile) r);
					}
					// Files have no children, so descent is asked for only on containers.
					if (r.getType() != IResource.FILE) return true;
					return false;
				}
			}, IResource.DEPTH_INFINITE, 0);
		} catch (CoreException cx) {}
		return files;
	}

	/**
	 * Returns the problem markers, including subtypes, anywhere in the project whose SEVERITY
	 * attribute matches severity; a CoreException yields the markers gathered so far.
	 */
	public static List<IMarker> findProblemMarkers(IProject project, int severity) {
		List<IMarker> markers = new LinkedList<IMarker>();
		try {
			for (IMarker m : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
				if (m.getAttribute(IMarker.SEVERITY) == Integer.valueOf(severity)) {
					markers.add(m);
				}
			}
		} catch (CoreException cx) {}
		return markers;
	}


	public static Version getCCSMBSVersionTag(IConfiguration configuration) {
		return ConfigurationSettings.getInstance(configuration).getCCSMBSVersionTag();
	}
	public static void tagWithCurrentCCSMBSVersion(IConfiguration configuration) {
		ConfigurationSettings.getInstance(configuration).tagWithCurrentCCSMBSVersion();
	}


	/**
	 * Checks in order: an accessible project, then the nature id, then CCSNature, then the
	 * .ccsproject file, and finally .cproject, or .cdtbuild when there is no .cproject. Any
	 * exception is logged and reported as false.
	 */
	public static boolean isCCSProject(IProject project) {
		if (project == null || !project.isAccessible()) return false;
		try {
			if (project.hasNature("com.ti.ccstudio.core.ccsNature")) return true; //$NON-NLS-1$
			if (CCSNature.isSetOn(project)) return true;

			// When .ccsproject exists its size alone decides, and the build files below are not
			// read.
			IFile ccsProjectFile = project.getFile(".ccsproject"); //$NON-NLS-1$
			if (ccsProjectFile.exists()) {
				// only a .ccsproject file larger than 150 bytes marks a CCS project
				if (ccsProjectFile.getLocation().toFile().length() > 150) return true;
				return false;
			}

			IFile cProjectFile = project.getFile(".cproject"); //$NON-NLS-1$
			IFile cdtBuildFile = project.getFile(".cdtbuild"); //$NON-NLS-1$
			BufferedReader in = null;
			if (cProjectFile.exists()) {
				in = new BufferedReader(new InputStreamReader(cProjectFile.getContents()));
			} else if (cdtBuildFile.exists()) {
				in = new BufferedReader(new InputStreamReader(cdtBuildFile.getContents()));
			}
			if (in == null) return false;
			try {
				String line = in.readLine();
				while (line != null) {
					// The first line containing "<project " decides; later lines are never
					// examined.
					if (line.contains("<project ")) { //$NON-NLS-1$
						return line.contains(TI_BUILD_DEFINITIONS);
					}
					line = in.readLine();
				}
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					// just close the stream
				}
			}
			return false;
		} catch (Exception x) {
			CCStudioCorePlugin.log(x);
			return false;
		}
	}

	/**
	 * A system project must also have an active output type derived from OutputType.SYSTEM and an
	 * existing system file.
	 */
	public static boolean isSystemProject(IProject project) {
		if (!isCCSProject(project)) return false;
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration != null) {
			if (getOutputType(configuration).isSubTypeOf(OutputType.SYSTEM)
					&& SystemProjectSettings.findSystemFile(project) != null) return true;
		}
		return false;
	}

	/**
	 * Decided by the active configuration's output type, including subtypes of EXECUTABLE.
	 */
	public static boolean isExecutableProject(IProject project) {
		if (!isCCSProject(project)) return false;
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration != null) {
			return getOutputType(configuration).isSubTypeOf(OutputType.EXECUTABLE);
		}
		return false;
	}
	public static boolean isStaticLibraryProject(IProject project) {
		if (!isCCSProject(project)) return false;
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration != null) {
			return getOutputType(configuration).isSubTypeOf(OutputType.STATIC_LIBRARY);
		}
		return false;
	}

	/**
	 * Reads the template property "isAssemblyOnly"; missing properties or values other than
	 * "true", in any case, give false.
	 */
	public static boolean isAssemblyOnlyProject(IProject project) {
		Map<String, String> tps = ProjectSettings.INSTANCE.getTemplateProperties(project);
		if (tps == null) return false;
		return Boolean.parseBoolean(tps.get("isAssemblyOnly")); //$NON-NLS-1$
	}

	/**
	 * Only the presence of a sysConfig tool in the active tool chain counts, not whether it is
	 * enabled, unlike the OptiShare check below.
	 */
	public static boolean isSysConfigEnabledProject(IProject project) {
		if (!isCCSProject(project)) return false;
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration != null) {
			if (getSysConfigTool(configuration.getToolChain()) != null) return true;
		}
		return false;
	}

	/**
	 * Tools without a TOOL_ENABLE option count as enabled, while a missing tool gives false.
	 */
	public static boolean isOptiShareEnabledProject(IProject project) {
		if (!isCCSProject(project)) return false;
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration != null) {
			return isToolEnabled(getOptiShareTool(configuration.getToolChain()));
		}
		return false;
	}

	/**
	 * Requires a sysConfig-enabled project with an accessible image.syscfg file in the project
	 * root.
	 */
	public static boolean isImageCreatorEnabledProject(IProject project) {
		if (!isSysConfigEnabledProject(project)) return false;
		IFile scriptFile = project.getFile(IMAGE_CREATOR_SCRIPT_FILENAME);
		if (scriptFile != null && scriptFile.isAccessible()) return true;
		return false;
	}

	/**
	 * True only when the artifact file exists and the active configuration reports no pending
	 * rebuild, so an artifact left over from before a settings change reads as not built.
	 */
	public static boolean isProjectBuilt(IProject project) {
		// first verify that the build-artifact exists
		File buildArtifactFile = ProjectCoreUtils.getBuildArtifactLocation(project).toFile();
		if (!buildArtifactFile.isFile()) return false;

		// next check if the CDT project needs to be rebuilt (due to changes in the project's config.)
		IConfiguration configuration = ProjectCoreUtils.getActiveBuildConfiguration(project);
		if (configuration == null) return false;

		if (configuration.needsRebuild() || configuration.needsFullRebuild()) return false;

		return true;
	}


	public static boolean isInProgramCompilationMode(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return false;
		return isInProgramCompilationMode(configuration);
	}
	/**
	 * Only the compiler of ToolChain.TI is considered; getTICompilerTool gives null for other tool
	 * chains, which yields false.
	 */
	public static boolean isInProgramCompilationMode(IConfiguration configuration) {
		ITool compilerTool = getTICompilerTool(configuration.getToolChain());
		if (compilerTool == null) return false;
		return isInProgramCompilationMode(compilerTool);
	}
	public static boolean isInProgramCompilationMode(ITool compilerTool) {
		IOption pmOption = getProgramCompilationModeOption(compilerTool);
		if (pmOption == null) return false;
		try {
			return pmOption.getBooleanValue();
		} catch (BuildException bx) {
			return false;
		}
	}

	/**
	 * A file is exempt when it overrides the configuration's build settings or its extension is
	 * "cla" in any case.
	 */
	public static boolean isFileExemptFromProgramCompilationMode(IFile file, IConfiguration configuration) {
		if (file == null) return false;
		if (doesResourceOverrideBuildSettings(file, configuration)
				|| "cla".equalsIgnoreCase(file.getFileExtension())) return true; //$NON-NLS-1$
		return false;
	}

	public static boolean doesResourceOverrideBuildSettings(IResource resource, IConfiguration configuration) {
		// With true only resource info registered for exactly this path is returned, so a file
		// inheriting from its folder gives null and thus false.
		IResourceInfo ri = configuration.getResourceInfo(resource.getProjectRelativePath(), true);
		if (ri == null || ri.isExcluded()) return false;

		// a file-info with an RCBS tool that is not disabled overrides the settings
		if (ri instanceof IFileInfo
				&& ((IFileInfo) ri).getRcbsApplicability() != IResourceConfiguration.KIND_DISABLE_RCBS_TOOL) {
			return true;
		}

		// a tool that holds options of its own (aka option-holder is the
		// iterated tool) overrides the configuration's settings
		for (ITool tool : ri.getTools()) {
			for (IOption option : tool.getOptions()) {
				if (option.getOptionHolder() == tool) {
					return true;
				}
			}
		}
		return false;
	}



	/**
	 * Delegates to the compiler command line generator; null when the tool chain has no compiler
	 * tool.
	 */
	public static List<String> getSourceSpecificFlags(String sourceFileName, IConfiguration configuration) {
		ITool compilerTool = getCompilerTool(configuration.getToolChain());
		if (compilerTool == null) return null;
		return CompilerCommandLineGenerator.getSourceSpecificFlags(sourceFileName, compilerTool);
	}


	/**
	 * A family stored in the project settings wins; otherwise it is parsed from the managed
	 * project type id.
	 */
	public static ISAFamily getISAFamily(IProject project) {
		ISAFamily family = ProjectSettings.getISAFamily(project);
		if (family == null) {
			IManagedProject managedProject = getManagedProject(project);
			if (managedProject != null) family = getISAFamily(managedProject.getProjectType());
		}
		return family;
	}
	public static ISAFamily getISAFamily(IProjectType projectType) {
		if (projectType == null) return null;
		String projectTypeId = projectType.getId();
		// e.g. com.ti.ccstudio.buildDefinitions.ARM.ProjectType.lib
		// e.g. com.ti.ccstudio.buildDefinitions.MSP430_32bit_TI.ProjectType.exe
		if (projectTypeId.startsWith(TI_BUILD_DEFINITIONS)) {
			// start is the dot right after the prefix and end the next dot, so
			// "<prefix>.ARM.ProjectType.lib" yields "ARM"; an id with nothing after the prefix
			// gives -1 and then null.
			int start = projectTypeId.indexOf('.', TI_BUILD_DEFINITIONS.length());
			int end =  projectTypeId.indexOf('.', start + 1);
			if (start != -1 && end != -1) {
				String isaFamilyId = projectTypeId.substring(start + 1, end);
				return ISAFamily.getInstance(isaFamilyId);
			}
		}
		return null;
	}
	public static ISAFamily getISAFamily(IConfiguration configuration) {
		return getISAFamily(configuration.getOwner().getProject());
	}

	public static ISA getISA(IProject project) {
		Device device = getDevice(project);
		if (device != null) return device.getISA();
		return null;
	}
	public static ISA getISA(IConfiguration configuration) {
		Device device = getDevice(configuration);
		if (device != null) return device.getISA();
		return null;
	}


	/**
	 * The overloads default to a non-strict search for a supported version.
	 */
	public static Version getCodegenVersion(IProject project) { return getCodegenVersion(project, true); }
	public static Version getCodegenVersion(IProject project, boolean searchForSupportedVersion) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return getCodegenVersion(configuration, searchForSupportedVersion);
	}
	public static Version getCodegenVersion(IConfiguration configuration) { return getCodegenVersion(configuration, true); }
	public static Version getCodegenVersion(IConfiguration configuration, boolean searchForSupportedVersion) { return getCodegenVersion(configuration, searchForSupportedVersion, false); }
	/**
	 * Starts from the version stored in the settings. When searching, the discovery manager is
	 * asked for a supported version, in strict mode by device when one is known, otherwise by ISA
	 * family.
	 */
	public static Version getCodegenVersion(IConfiguration configuration, boolean searchForSupportedVersion, boolean strictSearch) {
		Version codegenVersion = ConfigurationSettings.getInstance(configuration).getCodegenToolVersion();
		if (searchForSupportedVersion) {
			Version supportedCodegenVersion = null;
			if (strictSearch) {
				Device device = getDevice(configuration);
				if (device != null) {
					supportedCodegenVersion = CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(device, codegenVersion);
				} else {
					ISAFamily isaFamily = getISAFamily(configuration);
					if (isaFamily != null) supportedCodegenVersion = CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(isaFamily, codegenVersion);
				}
			} else {
				ISAFamily isaFamily = getISAFamily(configuration);
				if (isaFamily != null) supportedCodegenVersion = CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(isaFamily, codegenVersion);
			}
			// A non-strict search falls back to the stored version when nothing supported is
			// found, while a strict search returns its result even if that is null.
			if (supportedCodegenVersion != null || strictSearch) codegenVersion = supportedCodegenVersion;
		}
		return codegenVersion;
	}

	public static IPath getCompilerLocation(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return getCompilerLocation(configuration);
	}
	/**
	 * Looks up the installed codegen tool for the family and version and returns its location, or
	 * null when any step finds nothing.
	 */
	public static IPath getCompilerLocation(IConfiguration configuration) {
		ISAFamily isaFamily = getISAFamily(configuration);
		if (isaFamily == null) return null;
		Version compilerVersion = getCodegenVersion(configuration);
		if (compilerVersion == null) return null;
		CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, compilerVersion);
		if (tool == null) return null;
		return tool.getLocation();
	}

	/**
	 * These three checks compare the tool chain of the searched codegen version, so an unresolved
	 * version gives false for all of them.
	 */
	public static boolean isUsingTIToolChain(IConfiguration bc) {
		Version toolVersion = getCodegenVersion(bc);
		if (toolVersion == null) return false;
		if (toolVersion.toolChain == CCStudioCoreTypes.ToolChain.TI) return true;
		return false;
	}

	public static boolean isUsingTIClangToolChain(IConfiguration bc) {
		Version toolVersion = getCodegenVersion(bc);
		if (toolVersion == null) return false;
		if (toolVersion.toolChain == CCStudioCoreTypes.ToolChain.TICLANG) return true;
		return false;
	}

	public static boolean isUsingGNUToolChain(IConfiguration bc) {
		Version toolVersion = getCodegenVersion(bc);
		if (toolVersion == null) return false;
		if (toolVersion.toolChain == CCStudioCoreTypes.ToolChain.GNU) return true;
		return false;
	}


	public static Target getTarget(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return getTarget(configuration);
	}
	/**
	 * Only real devices carry a target; any other device gives null.
	 */
	public static Target getTarget(IConfiguration configuration) {
		Device device = getDevice(configuration);
		if (device != null && device.isReal()) return ((RealDevice) device).getTarget();
		return null;
	}

	public static Device getDevice(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return getDevice(configuration);
	}
	/**
	 * The device is looked up by the device id stored in the configuration settings.
	 */
	public static Device getDevice(IConfiguration configuration) {
		return Device.getInstance(getDeviceId(configuration));
	}
	public static String getDeviceId(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return getDeviceId(configuration);
	}
	public static String getDeviceId(IConfiguration configuration) {
		return ConfigurationSettings.getInstance(configuration).getDeviceId();
	}

	public static String getDevicePartNumber(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return getDevicePartNumber(configuration);
	}
	public static String getDevicePartNumber(IConfiguration configuration) {
		Device device = getDevice(configuration);
		if (device != null && device.isReal()) return ((RealDevice) device).getPartNumber();
		return null;
	}

	public static CCStudioCoreTypes.DeviceVariant getDeviceVariant(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return getDeviceVariant(configuration);
	}
	public static CCStudioCoreTypes.DeviceVariant getDeviceVariant(IConfiguration configuration) {
		Device device = getDevice(configuration);
		if (device == null) return null;
		return device.toCommonType();
	}

	public static CCStudioCoreTypes.DeviceFamily getDeviceFamily(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return getDeviceFamily(configuration);
	}
	public static CCStudioCoreTypes.DeviceFamily getDeviceFamily(IConfiguration configuration) {
		ISAFamily isaFamily = getISAFamily(configuration);
		if (isaFamily == null) return null;
		return isaFamily.toCommonType();
	}

	public static SystemSetupReader.Cpu getDeviceCore(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return null;
		return getDeviceCore(configuration);
	}
	public static SystemSetupReader.Cpu getDeviceCore(IConfiguration configuration) {
		return ConfigurationSettings.getInstance(configuration).getDeviceCore();
	}

	public static boolean isRealDevice(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return false;
		return isRealDevice(configuration);
	}
	public static boolean isRealDevice(IConfiguration configuration) {
		Device device = getDevice(configuration);
		if (device == null) return false;
		return device.isReal();
	}



	/**
	 * Maps absolute artifact paths to the CPU cores they are loaded on. Inside a system project
	 * context only an executable project's first mapping is used. A stand-alone executable maps
	 * its own artifact. A stand-alone system project maps the artifact of each mapping
	 * configuration. When OptiShare is enabled in the system project, the OPTIMIZED_OUTPUT_FILE
	 * path replaces the normal artifact.
	 */
	public static Map<IPath, SystemSetupReader.Cpu> getBuildArtifactLocationsToCores(IProject project, IProject contextSystemProject) {
		Map<IPath, SystemSetupReader.Cpu> locationsToCores = new LinkedHashMap<IPath, SystemSetupReader.Cpu>();
		// The context system project must be an actual system project; otherwise the project is
		// handled as stand-alone.
		if (contextSystemProject != null && isSystemProject(contextSystemProject)) { // project in the context of a system project
			IConfiguration contextSystemConfiguration = getActiveBuildConfiguration(contextSystemProject);
			if (contextSystemConfiguration == null) return Collections.emptyMap();

			Target target = getTarget(contextSystemConfiguration);
			if (target == null || !target.isReal()) return Collections.emptyMap();

			// A non-executable project in a system context yields an empty map.
			if (isExecutableProject(project)) {
				SystemProjectSettings sps = SystemProjectSettings.loadSystemProjectSettings(contextSystemProject);
				if (sps != null) {
					// only the first mapping configuration of the given project is considered
					referencedMappingConfigurationLoop: for (SystemProjectSettings.MappingConfiguration mc : sps.getMappingConfigurations()) {
						SystemProjectSettings.ProjectConfiguration pc = mc.findProjectConfiguration();
						if (pc == null) continue referencedMappingConfigurationLoop;
						// Mappings belonging to other projects are skipped by comparing project
						// references.
						if (pc.project != project) continue referencedMappingConfigurationLoop;

						IConfiguration referencedConfiguration = pc.resolveBuildConfiguration();
						if (referencedConfiguration == null) return Collections.emptyMap();

						// The mapping id names a core: it selects the device on the target and the
						// core within that device.
						RealDevice device = target.findDeviceByCoreId(mc.id);
						if (device == null) return Collections.emptyMap();

						// The optimized output file option is expanded in the referenced
						// configuration's context and resolved against its build directory when
						// relative.
						if (isOptiShareEnabledProject(contextSystemProject)) {
							ITool optiShareTool = getOptiShareTool(contextSystemConfiguration.getToolChain());
							IOption optOptimizedOutputFile = getOptionByTag(optiShareTool, "OPTIMIZED_OUTPUT_FILE"); //$NON-NLS-1$
							IPath bal_optimized = Path.fromOSString(expandMacros((String) optOptimizedOutputFile.getValue(), referencedConfiguration));
							if (!bal_optimized.isAbsolute()) bal_optimized = ProjectCoreUtils.getBuildDirectory(referencedConfiguration).append(bal_optimized);
							if (bal_optimized != null && !bal_optimized.isEmpty()) {
								locationsToCores.put(bal_optimized, device.findCore(mc.id));
							}
							return locationsToCores;
						}

						IPath bal = getBuildArtifactLocation(referencedConfiguration);
						if (bal != null && !bal.isEmpty()) {
							locationsToCores.put(bal, device.findCore(mc.id));
						}
						// Only the first mapping of this project is used, whether or not it
						// produced an entry.
						break referencedMappingConfigurationLoop;
					}
				}
			}
		} else { // stand-alone project
			IConfiguration configuration = getActiveBuildConfiguration(project);
			if (configuration == null) return Collections.emptyMap();

			Target target = getTarget(configuration);
			if (target == null || !target.isReal()) return Collections.emptyMap();

			if (isExecutableProject(project)) {
				IPath bal = getBuildArtifactLocation(configuration);
				if (bal != null && !bal.isEmpty()) {
					SystemSetupReader.Cpu core = getDeviceCore(configuration);
					// When the settings name no core, the device's single compatible core is used;
					// with several or none, the artifact is mapped to null.
					if (core == null) {
						Device device = getDevice(configuration);
						if (device != null && device.isReal()) {
							Set<SystemSetupReader.Cpu> compatibleCores = ((RealDevice) device).getCompatibleCores();
							if (compatibleCores.size() == 1) core = compatibleCores.iterator().next();
						}
					}
					locationsToCores.put(bal, core);
				}
			} else if (isSystemProject(project)) {
				// Unlike the context branch, unresolved mappings are skipped here and every
				// remaining mapping adds an entry.
				SystemProjectSettings sps = SystemProjectSettings.loadSystemProjectSettings(project);
				if (sps != null) {
					referencedMappingConfigurationLoop: for (SystemProjectSettings.MappingConfiguration mc : sps.getMappingConfigurations()) {
						SystemProjectSettings.ProjectConfiguration pc = mc.findProjectConfiguration();
						if (pc == null) continue referencedMappingConfigurationLoop;

						IConfiguration referencedConfiguration = pc.resolveBuildConfiguration();
						if (referencedConfiguration == null) continue referencedMappingConfigurationLoop;

						RealDevice device = target.findDeviceByCoreId(mc.id);
						if (device == null) continue referencedMappingConfigurationLoop;

						if (isOptiShareEnabledProject(project)) {
							ITool optiShareTool = getOptiShareTool(configuration.getToolChain());
							IOption optOptimizedOutputFile = getOptionByTag(optiShareTool, "OPTIMIZED_OUTPUT_FILE"); //$NON-NLS-1$
							IPath bal_optimized = Path.fromOSString(expandMacros((String) optOptimizedOutputFile.getValue(), referencedConfiguration));
							if (!bal_optimized.isAbsolute()) bal_optimized = ProjectCoreUtils.getBuildDirectory(referencedConfiguration).append(bal_optimized);
							if (bal_optimized != null && !bal_optimized.isEmpty()) {
								locationsToCores.put(bal_optimized, device.findCore(mc.id));
							}
							// The optimized output file replaces the normal artifact for this
							// mapping, so the artifact lookup below is skipped.
							continue referencedMappingConfigurationLoop;
						}

						IPath bal = getBuildArtifactLocation(referencedConfiguration);
						if (bal != null && !bal.isEmpty()) {
							locationsToCores.put(bal, device.findCore(mc.id));
						}
					}
				}
			}
		}
		return locationsToCores;
	}


	public static IPath getMapFilePath(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return Path.EMPTY;
		return getMapFilePath(configuration);
	}
	/**
	 * Reads the linker's MAP_FILE option, expands its macros in option context and resolves a
	 * relative result against the build directory; an empty value or a missing linker or option
	 * gives Path.EMPTY.
	 */
	public static IPath getMapFilePath(IConfiguration configuration) {
		ITool linkerTool = getLinkerTool(configuration.getToolChain());
		if (linkerTool == null) return Path.EMPTY;
		IOption mapFileOption = getMapFileOption(linkerTool);
		if (mapFileOption == null) return Path.EMPTY;
		try {
			String value = mapFileOption.getStringValue();
			value = expandMacros(value, mapFileOption, linkerTool);
			IPath path = Path.fromOSString(value);
			if (path.isEmpty()) return Path.EMPTY;
			if (!path.isAbsolute()) path = getBuildDirectory(configuration).append(path);
			return path;
		} catch (BuildException bx) {
			return Path.EMPTY;
		}
	}


	public static IPath getXMLLinkInfoPath(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) return Path.EMPTY;
		return getXMLLinkInfoPath(configuration);
	}
	/**
	 * Same resolution as getMapFilePath, applied to the XML_LINK_INFO option.
	 */
	public static IPath getXMLLinkInfoPath(IConfiguration configuration) {
		ITool linkerTool = getLinkerTool(configuration.getToolChain());
		if (linkerTool == null) return Path.EMPTY;
		IOption xmlLinkInfoOption = getXMLLinkInfoOption(linkerTool);
		if (xmlLinkInfoOption == null) return Path.EMPTY;
		try {
			String value = xmlLinkInfoOption.getStringValue();
			value = expandMacros(value, xmlLinkInfoOption, linkerTool);
			IPath path = Path.fromOSString(value);
			if (path.isEmpty()) return Path.EMPTY;
			if (!path.isAbsolute()) path = ProjectCoreUtils.getBuildDirectory(configuration).append(path);
			return path;
		} catch (BuildException bx) {
			return Path.EMPTY;
		}
	}


	/**
	 * Without an active configuration, only the project location and the project-level lookup
	 * paths are returned.
	 */
	public static Set<IPath> getSourceLookupPath(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration != null) return getSourceLookupPath(configuration);
		Set<IPath> sourceLookupPath = new LinkedHashSet<IPath>();
		sourceLookupPath.add(project.getLocation());
		sourceLookupPath.addAll(ProjectSettings.INSTANCE.getSourceLookupPath(project, true));
		return sourceLookupPath;
	}
	/**
	 * Order of the result: the artifact's folder, the build directory, product paths, the project
	 * location, then project-level paths; the set drops duplicates, so an artifact inside the
	 * build directory yields one entry for both.
	 */
	public static Set<IPath> getSourceLookupPath(IConfiguration configuration) {
		IProject project = configuration.getOwner().getProject();
		Set<IPath> sourceLookupPath = new LinkedHashSet<IPath>();
		// add configuration-specific source-lookup path's
		IPath buildArtifactLocation = getBuildArtifactLocation(configuration);
		if (buildArtifactLocation != null && !buildArtifactLocation.isEmpty()) {
			sourceLookupPath.add(buildArtifactLocation.removeLastSegments(1));
		}
		sourceLookupPath.add(getBuildDirectory(configuration));
		// add product-specific source-lookup path's
		sourceLookupPath.addAll(getConfigurationSettings(configuration).getProductSourceLookupPath());
		// add project-specific (i.e. static, non-configuration specific) source-lookup path's
		sourceLookupPath.add(project.getLocation());
		sourceLookupPath.addAll(ProjectSettings.INSTANCE.getSourceLookupPath(project, true));
		return sourceLookupPath;
	}


	/**
	 * Returns the tool's flags with every macro left as a ${name} reference, followed by the
	 * configuration's stored additional flags as one extra entry.
	 */
	public static List<String> getRawToolFlags(ITool tool) {
		List<String> list = new LinkedList<String>();
		IConfiguration configuration = getConfiguration(tool);
		// The substitutor answers every macro with its own reference, so getToolCommandFlags
		// performs no expansion.
		String[] flags = ((Tool) tool).getToolCommandFlags(null, null, new SupplierBasedCdtVariableSubstitutor(null, null, null) {
			@Override
			public String resolveToString(String macroName) throws CdtVariableException {
				return ProjectCoreUtils.createMacroRef(macroName);
			}
			@Override
			public String[] resolveToStringList(String macroName) throws CdtVariableException {
				return new String[] { ProjectCoreUtils.createMacroRef(macroName) };
			}
		}, BuildMacroProvider.getDefault());
		list.addAll(Arrays.asList(flags));
		// Additional flags are stored per tool in the configuration settings and appended as
		// stored, without splitting.
		String additionalFlags = ConfigurationSettings.getInstance(configuration).get(ConfigurationSettings.LEGACY_STG__ADDITIONAL_FLAGS(tool));
		if (additionalFlags != null && !additionalFlags.isEmpty()) list.add(additionalFlags);
		return list;
	}

	/**
	 * Each flag is followed by a space, the last one included.
	 */
	public static String getRawToolFlagsString(ITool tool) {
		StringBuilder sb = new StringBuilder();
		for (String flag : getRawToolFlags(tool)) {
			sb.append(flag + SPACE);
		}
		return sb.toString();
	}

	/**
	 * Like getRawToolFlags, but macros are resolved through BuildfileMacroSubstitutor; the
	 * additional flags string is still appended as stored.
	 */
	public static List<String> getExpandedToolFlags(ITool tool) {
		List<String> list = new LinkedList<String>();
		IConfiguration configuration = getConfiguration(tool);
		String[] flags = ((Tool) tool).getToolCommandFlags(null, null, new BuildfileMacroSubstitutor(null, EMPTY_STRING, SPACE), BuildMacroProvider.getDefault());
		list.addAll(Arrays.asList(flags));
		String additionalFlags = ConfigurationSettings.getInstance(configuration).get(ConfigurationSettings.LEGACY_STG__ADDITIONAL_FLAGS(tool));
		if (additionalFlags != null && !additionalFlags.isEmpty()) list.add(additionalFlags);
		return list;
	}

	public static String getCompilerToolCommandLine(IFile sourceFile, String[] additionalFlags) {
		return getCompilerToolCommandLine(sourceFile, additionalFlags, true);
	}
	public static String getCompilerToolCommandLine(IFile sourceFile, String[] additionalFlags, boolean expandMacros) {
		IConfiguration configuration = getActiveBuildConfiguration(sourceFile.getProject());
		if (configuration == null) return null;
		return getCompilerToolCommandLine(sourceFile, additionalFlags, configuration, expandMacros);
	}
	/**
	 * Builds the command line that compiles one source file with the given configuration's
	 * compiler, a file-level compiler tool taking precedence. Returns null for files that cannot
	 * be compiled, when there is no compiler, for a linked file without a location, or when
	 * generation throws; the exception is logged.
	 */
	public static String getCompilerToolCommandLine(IFile sourceFile, String[] additionalFlags, IConfiguration configuration, boolean expandMacros) {
		// This check uses the default configuration, not the configuration parameter.
		if (!isCompileableSourceFile(sourceFile)) return null;

		ITool compilerTool = getCompilerTool(configuration.getToolChain());
		if (compilerTool == null) return null;

		// the following may return null if the file is excluded from build
		IResourceInfo resourceInfo = configuration.getResourceInfo(sourceFile.getProjectRelativePath(), false);
		// A file-level tool whose direct superclass is the configuration's compiler carries the
		// file's own option overrides, so it replaces the compiler.
		if (resourceInfo instanceof IFileInfo) {
			IFileInfo fileInfo = (IFileInfo) resourceInfo;
			found_compiler:
				for (ITool fileScopeTool : fileInfo.getTools()) {
					if (fileScopeTool.getSuperClass() == compilerTool) {
						compilerTool = fileScopeTool;
						break found_compiler;
					}
				}
		}

		// The output keeps the input path with the compiler's output extension, e.g. src/main.c
		// becomes src/main.obj when the extension is "obj".
		String outputExtension = compilerTool.getOutputExtension(sourceFile.getFileExtension());
		IPath inputFilePath = sourceFile.getProjectRelativePath();
		IPath outputFilePath = inputFilePath.removeFileExtension().addFileExtension(outputExtension);

		try {
			// tool flags
			List<String> flagList = new LinkedList<String>();
			String[] flags = ((Tool) compilerTool).getToolCommandFlags(inputFilePath, outputFilePath, new BuildfileMacroSubstitutor(null, EMPTY_STRING, SPACE), BuildMacroProvider.getDefault());
			flagList.addAll(Arrays.asList(flags));
			if (additionalFlags != null) flagList.addAll(Arrays.asList(additionalFlags));

			// Non-linked files are addressed relative to the build directory, which sits one
			// folder below the project, hence the "../" prefix; linked files use their absolute
			// location.
			String inputFile = null;
			if (!sourceFile.isLinked()) {
				inputFile = "../" + inputFilePath.toString(); //$NON-NLS-1$
			} else {
				IPath sourceFileLocation = sourceFile.getLocation();
				if (sourceFileLocation == null) return null;
				inputFile = sourceFileLocation.toString();
			}

			// The generator is cast to CompilerCommandLineGenerator, so other generator types end
			// in the catch. The GEN_OPTS reference goes in front of the input file, and
			// EXPAND_GEN_OPTS_FILES is passed as a property to the generator.
			IManagedCommandLineInfo mcli = ((CompilerCommandLineGenerator) compilerTool.getCommandLineGenerator()).generateCommandLineInfo(
					compilerTool,
					compilerTool.getToolCommand(),
					flagList.toArray(new String[flagList.size()]),
					compilerTool.getOutputFlag(),
					compilerTool.getOutputPrefix(),
					outputFilePath.toString(),
					new String[] {
							CCSMakefileGenerator.ref("GEN_OPTS"), //$NON-NLS-1$
							inputFile
					},
					compilerTool.getCommandLinePattern(),
					sourceFile,
					sourceFile.getLocation(),
					isGeneratedResource(sourceFile),
					Collections.singletonMap(
							"EXPAND_GEN_OPTS_FILES", //$NON-NLS-1$
							Boolean.TRUE
					));
			String commandLine = mcli.getCommandLine();
			// File-context expansion resolves macros that depend on the input and output paths.
			if (expandMacros) commandLine = expandMacros(commandLine, inputFilePath, outputFilePath, compilerTool);
			return commandLine;
		} catch (Exception x) {
			ProjectCorePlugin.log(x);
			return null;
		}
	}

	/**
	 * Builds the linker command line from the expanded flags plus additionalFlags, with the
	 * artifact location as output and no inputs; null without a linker or on any exception, which
	 * is logged.
	 */
	public static String getLinkerToolCommandLine(String[] additionalFlags, IConfiguration configuration, boolean expandMacros) {
		ITool linkerTool = getLinkerTool(configuration.getToolChain());
		if (linkerTool == null) return null;

		try {
			List<String> flagList = getExpandedToolFlags(linkerTool);
			if (additionalFlags != null) flagList.addAll(Arrays.asList(additionalFlags));

			IManagedCommandLineInfo mcli = ((LinkerCommandLineGenerator) linkerTool.getCommandLineGenerator()).generateCommandLineInfo(
					linkerTool,
					linkerTool.getToolCommand(),
					flagList.toArray(new String[flagList.size()]),
					linkerTool.getOutputFlag(),
					linkerTool.getOutputPrefix(),
					getBuildArtifactLocation(configuration).toString(),
					null,
					linkerTool.getCommandLinePattern());
			String commandLine = mcli.getCommandLine();
			if (expandMacros) commandLine = expandMacros(commandLine, configuration);
			return commandLine;
		} catch (Exception x) {
			ProjectCorePlugin.log(x);
			return null;
		}
	}

	/**
	 * Only tools whose root superclass is the base compiler or base linker tool get a command
	 * line, and null is returned for all others.
	 */
	public static String getCanonicalizeOptionsCommandLine(ITool tool, boolean omitSystemSettings) {
		String baseToolId = getRootSuperClass(tool).getId();
		if (!"com.ti.ccstudio.buildDefinitions.baseCompilerTool".equals(baseToolId) //$NON-NLS-1$
				&& !"com.ti.ccstudio.buildDefinitions.baseLinkerTool".equals(baseToolId)) return null; //$NON-NLS-1$

		try {
			List<String> flagList = getExpandedToolFlags(tool);
			// The flag is inserted first, ahead of all tool flags.
			flagList.add(0, "--canonicalize_options"); //$NON-NLS-1$
			// In this mode each flag is parsed and directory options, file options and
			// preprocessor symbols are dropped; the other arguments keep their raw text.
			if (omitSystemSettings) {
				List<String> filteredFlagList = new LinkedList<String>();
				ToolArgumentParser tap = new ToolArgumentParser(flagList, tool);
				for (ToolArgumentParser.Arg arg : tap.parseAll()) {
					// skip folder-browser/file-browser options and preprocessor symbols
					IOption opt = arg.getOption();
					if(opt != null
							&& (opt.getBrowseType() == IOption.BROWSE_DIR
							|| opt.getBrowseType() == IOption.BROWSE_FILE
							|| opt.getValueType() == IOption.PREPROCESSOR_SYMBOLS)) {
						continue;
					}
					filteredFlagList.add(arg.getRawFlagString());
				}
				flagList = filteredFlagList;
			}
			IManagedCommandLineInfo mcli = null;
			IManagedCommandLineGenerator clg = tool.getCommandLineGenerator();
			// Generators based on ACommandLineGenerator get the OMIT_SYSTEM_SETTINGS property;
			// others use the plain CDT signature without it.
			if (clg instanceof ACommandLineGenerator) {
				mcli = ((ACommandLineGenerator) clg).generateCommandLineInfo(
						tool,
						tool.getToolCommand(),
						flagList.toArray(new String[flagList.size()]),
						null, null, null, null,
						tool.getCommandLinePattern(),
						null, null, false,
						Collections.singletonMap(
								"OMIT_SYSTEM_SETTINGS", //$NON-NLS-1$
								Boolean.valueOf(omitSystemSettings)
						));
			} else {
				mcli = clg.generateCommandLineInfo(
						tool,
						tool.getToolCommand(),
						flagList.toArray(new String[flagList.size()]),
						null, null, null, null,
						tool.getCommandLinePattern());
			}
			String commandLine = mcli.getCommandLine();
			// The result is always expanded in the tool's configuration context, regardless of
			// omitSystemSettings.
			commandLine = expandMacros(commandLine, getConfiguration(tool));
			return commandLine;
		} catch (Exception x) {
			ProjectCorePlugin.log(x);
			return null;
		}
	}

	/**
	 * Builds the sysConfig command line for one script with the given configuration's tool, a
	 * file-level tool taking precedence; there is no output file and the only input is the script.
	 * Null for non-scripts, a missing tool, a linked file without location, or an exception, which
	 * is logged.
	 */
	public static String getSysConfigToolCommandLine(IFile sourceFile, String[] additionalFlags, IConfiguration configuration, boolean expandMacros) {
		if (!isFileOfContentType(sourceFile.getName(), "com.ti.ccs.project.sysConfigScript")) return null; //$NON-NLS-1$

		ITool sysConfigTool = getSysConfigTool(configuration.getToolChain());
		if (sysConfigTool == null) return null;

		// the following may return null if the file is excluded from build
		IResourceInfo resourceInfo = configuration.getResourceInfo(sourceFile.getProjectRelativePath(), false);
		if (resourceInfo instanceof IFileInfo) {
			IFileInfo fileInfo = (IFileInfo) resourceInfo;
			found_sysConfigTool:
				for (ITool fileScopeTool : fileInfo.getTools()) {
					if (fileScopeTool.getSuperClass() == sysConfigTool) {
						sysConfigTool = fileScopeTool;
						break found_sysConfigTool;
					}
				}
		}

		IPath inputFilePath = sourceFile.getProjectRelativePath();

		try {
			// tool flags
			List<String> flagList = new LinkedList<String>();
			// A null output path is passed because this tool gets no single output file here.
			String[] flags = ((Tool) sysConfigTool).getToolCommandFlags(inputFilePath, null, new BuildfileMacroSubstitutor(null, EMPTY_STRING, SPACE), BuildMacroProvider.getDefault());
			flagList.addAll(Arrays.asList(flags));
			if (additionalFlags != null) flagList.addAll(Arrays.asList(additionalFlags));

			String inputFile = null;
			if (!sourceFile.isLinked()) {
				inputFile = "../" + inputFilePath.toString(); //$NON-NLS-1$
			} else {
				IPath sourceFileLocation = sourceFile.getLocation();
				if (sourceFileLocation == null) return null;
				inputFile = sourceFileLocation.toString();
			}

			IManagedCommandLineInfo mcli = ((SysConfigCommandLineGenerator) sysConfigTool.getCommandLineGenerator()).generateCommandLineInfo(
					sysConfigTool,
					sysConfigTool.getToolCommand(),
					flagList.toArray(new String[flagList.size()]),
					sysConfigTool.getOutputFlag(),
					sysConfigTool.getOutputPrefix(),
					null,
					new String[] { inputFile },
					sysConfigTool.getCommandLinePattern(),
					sourceFile,
					sourceFile.getLocation(),
					isGeneratedResource(sourceFile));
			String commandLine = mcli.getCommandLine();
			if (expandMacros) commandLine = expandMacros(commandLine, inputFilePath, null, sysConfigTool);
			return commandLine;
		} catch (Exception x) {
			ProjectCorePlugin.log(x);
			return null;
		}
	}



	/**
	 * Returns the first compiler tool only when the tool chain's configuration uses ToolChain.TI;
	 * for TICLANG, GNU or an unknown version the result is null.
	 */
	public static ITool getTICompilerTool(IToolChain toolChain) {
		if (!isUsingTIToolChain(toolChain.getParent())) return null;
		ITool[] tools = getCompilerTools(toolChain);
		if (tools == null || 0 == tools.length) return null;
		return tools[0];
	}


	/**
	 * Turns on a secondary tool by adding its primary output type to the tool chain's secondary
	 * outputs and then setting its TOOL_ENABLE option. Tools without that option or without a
	 * primary output type are left unchanged.
	 */
	public static void enableSecondaryTool(IConfiguration configuration, ITool tool) throws BuildException {
		if (tool == null) return;
		IToolChain toolChain = configuration.getToolChain();
		IOption toolEnableOption = getToolEnableOption(tool);
		if (toolEnableOption == null) return;

		IOutputType outputType = tool.getPrimaryOutputType();
		if (outputType == null) return;
		// The cloned output type gets a fresh child id derived from the inherited one, so the tool
		// has an output type it owns.
		if (outputType.getParent() != tool) {
			// the output type is inherited; clone it into the tool
			outputType = tool.createOutputType(outputType, generateChildId(outputType), outputType.getName(), false);
			if ("com.ti.ccstudio.buildDefinitions.baseCustomPostBuildTool".equals(getRootSuperClass(tool).getId())) { //$NON-NLS-1$
				// ensure that all custom-post-build tools have their own CUSTOM_TOOL_OUTPUTS_* variable
				outputType.setBuildVariable("CUSTOM_TOOL_OUTPUTS_" + extractDisambiguationTag(outputType)); //$NON-NLS-1$
			}
		}
		// The secondary outputs are rebuilt as a ';'-separated id list, adding this tool's id only
		// if it is missing.
		String outputTypeId = outputType.getId();
		boolean outputTypeFound = false;
		StringBuilder sbSecondaryOutputs = new StringBuilder();
		for (IOutputType ot : toolChain.getSecondaryOutputs()) {
			if (ot.getId().equals(outputTypeId)) outputTypeFound = true;
			sbSecondaryOutputs.append(ot.getId() + ";"); //$NON-NLS-1$
		}
		// With existing outputs a and b and new id c, the builder holds "a;b;" and becomes
		// "a;b;c"; if c was already present it stays "a;b;c;" until the trailing ';' is trimmed
		// below.
		if (!outputTypeFound) sbSecondaryOutputs.append(outputTypeId);
		// No outputs and no new id cannot both occur here, since the new id is appended when not
		// found, so the buffer is never empty.
		if (sbSecondaryOutputs.charAt(sbSecondaryOutputs.length() - 1) == ';') sbSecondaryOutputs.setLength(sbSecondaryOutputs.length() - 1);
		toolChain.setSecondaryOutputs(sbSecondaryOutputs.toString());

		// the tool-enable option is written after the secondary outputs
		setBuildOption(tool, toolEnableOption, Boolean.TRUE);
	}
	/**
	 * Mirrors enableSecondaryTool: the tool's output id is dropped from the secondary outputs and
	 * the TOOL_ENABLE option is set to false.
	 */
	public static void disableSecondaryTool(IConfiguration configuration, ITool tool) throws BuildException {
		if (tool == null) return;
		IToolChain toolChain = configuration.getToolChain();
		IOption toolEnableOption = getToolEnableOption(tool);
		if (toolEnableOption == null) return;

		IOutputType outputType = tool.getPrimaryOutputType();
		if (outputType == null) return;
		String outputTypeId = outputType.getId();
		StringBuilder sbSecondaryOutputs = new StringBuilder();
		for (IOutputType ot : toolChain.getSecondaryOutputs()) {
			if (ot.getId().equals(outputTypeId)) continue;
			sbSecondaryOutputs.append(ot.getId() + ";"); //$NON-NLS-1$
		}
		// Removes the trailing ';'; when no outputs remain, the secondary outputs are set to the
		// empty string.
		if (sbSecondaryOutputs.length() > 0) sbSecondaryOutputs.setLength(sbSecondaryOutputs.length() - 1);
		toolChain.setSecondaryOutputs(sbSecondaryOutputs.toString());

		// the tool-enable option is written after the secondary outputs
		setBuildOption(tool, toolEnableOption, Boolean.FALSE);
	}
	/**
	 * A secondary tool is any tool that defines a TOOL_ENABLE option.
	 */
	public static boolean isSecondaryTool(ITool tool) {
		if (tool == null) return false;
		IOption toolEnableOption = getToolEnableOption(tool);
		if (toolEnableOption != null) return true;
		return false;
	}
	/**
	 * A null tool is not enabled; a tool without TOOL_ENABLE option is; otherwise only a value
	 * that is Boolean.TRUE counts as enabled.
	 */
	public static boolean isToolEnabled(ITool tool) {
		if (tool == null) return false;
		IOption toolEnableOption = getToolEnableOption(tool);
		if (toolEnableOption != null) {
			if (toolEnableOption.getValue() != Boolean.TRUE) return false;
		}
		return true;
	}


	public static IOption getToolEnableOption(ITool tool) { return getOptionByTag(tool, "TOOL_ENABLE"); } //$NON-NLS-1$


	/**
	 * Each of these lookups resolves the option by its tag through getOptionByTag and returns null
	 * when neither the tool nor its ancestors define it.
	 */
	public static IOption getIncludePathOption(ITool tool) { return getOptionByTag(tool, "INCLUDE_PATH"); } //$NON-NLS-1$
	public static IOption getDefinedSymbolsOption(ITool tool) { return getOptionByTag(tool, "DEFINE"); } //$NON-NLS-1$
	public static IOption getPreprocModeOption(ITool tool) { return getOptionByTag(tool, "PREPROC_MODE"); } //$NON-NLS-1$
	public static IOption getDirectoryModeOption(ITool tool) { return getOptionByTag(tool, "DIRECTORY_MODE"); } //$NON-NLS-1$
	public static IOption getProgramCompilationModeOption(ITool tool) { return getOptionByTag(tool, "PROGRAM_LEVEL_COMPILE"); } //$NON-NLS-1$
	public static IOption getDiagWarningOption(ITool tool) { return getOptionByTag(tool, "DIAG_WARNING"); } //$NON-NLS-1$
	public static IOption getDebuggingModelOption(ITool tool) { return getOptionByTag(tool, "DEBUGGING_MODEL"); } //$NON-NLS-1$

	public static IOption getDisplayErrorNumberOption(ITool tool) { return getOptionByTag(tool, "DISPLAY_ERROR_NUMBER"); } //$NON-NLS-1$
	public static IOption getTempDirectoryOption(ITool tool) { return getOptionByTag(tool, "TEMP_DIRECTORY"); } //$NON-NLS-1$
	public static IOption getObjDirectoryOption(ITool tool) { return getOptionByTag(tool, "OBJ_DIRECTORY"); } //$NON-NLS-1$
	public static IOption getPpDirectoryOption(ITool tool) { return getOptionByTag(tool, "PP_DIRECTORY"); } //$NON-NLS-1$
	/**
	 * Tries the OBJ_EXTENSION tag first and falls back to OBJECT_EXTENSION.
	 */
	public static IOption getObjExtensionOption(ITool tool) { IOption option = getOptionByTag(tool, "OBJ_EXTENSION"); if (option == null) option = getOptionByTag(tool, "OBJECT_EXTENSION"); return option; } //$NON-NLS-1$ //$NON-NLS-2$
	public static IOption getCmdFileOption(ITool tool) { return getOptionByTag(tool, "CMD_FILE"); } //$NON-NLS-1$
	public static IOption getAbiOption(ITool compilerTool) { return getOptionByTag(compilerTool, "ABI"); } //$NON-NLS-1$
	public static IOption getOutputFileOption(ITool tool) { return getOptionByTag(tool, "OUTPUT_FILE"); } //$NON-NLS-1$
	public static IOption getMapFileOption(ITool tool) { return getOptionByTag(tool, "MAP_FILE"); } //$NON-NLS-1$
	public static IOption getXMLLinkInfoOption(ITool tool) { return getOptionByTag(tool, "XML_LINK_INFO"); } //$NON-NLS-1$


	public static IOption getSearchPathOption(ITool tool) { return getOptionByTag(tool, "SEARCH_PATH"); } //$NON-NLS-1$
	public static IOption getLibraryOption(ITool tool) { return getOptionByTag(tool, "LIBRARY"); } //$NON-NLS-1$
	public static IOption getInitializationModelOption(ITool tool) { return getOptionByTag(tool, "INITIALIZATION_MODEL"); } //$NON-NLS-1$
	public static IOption getPowerAdviceOption(ITool tool) { return getOptionByTag(tool, "ADVICE__POWER"); } //$NON-NLS-1$
	public static IOption getDiagnosticWrapOption(ITool tool) { return getOptionByTag(tool, "DIAG_WRAP"); } //$NON-NLS-1$
	public static IOption getScriptsOption(ITool tool) { return getOptionByTag(tool, "SCRIPTS"); } //$NON-NLS-1$


	/**
	 * For ToolChain.TI and TICLANG the command file is passed through the linker's LIBRARY option;
	 * for any other tool chain, including an unknown one, through SCRIPTS.
	 */
	public static IOption getLinkerCommandFileOption(IConfiguration configuration) {
		ITool linkerTool = getLinkerTool(configuration.getToolChain());
		if (linkerTool == null) return null;
		CCStudioCoreTypes.ToolChain toolChain = getToolChain(configuration);
		if (toolChain == CCStudioCoreTypes.ToolChain.TI
				|| toolChain == CCStudioCoreTypes.ToolChain.TICLANG) {
			return getLibraryOption(linkerTool);
		}
		return getScriptsOption(linkerTool);
	}

	public static IOption getSysConfigManifestsOption(ITool tool) { return getOptionByTag(tool, "PRODUCTS"); } //$NON-NLS-1$


	/**
	 * The extension tool id is "<prefix>.<family><version suffix>.exe.compilerDebug", with the
	 * build definition version of the installed codegen tool; for family ARM and an empty suffix,
	 * "<prefix>.ARM.exe.compilerDebug".
	 */
	public static ITool getExtensionCompilerTool(ISAFamily isaFamily, Version codegenToolVersion) {
		CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, codegenToolVersion);
		if (tool == null) return null;
		Version buildDefinitionVersion = tool.getDefinition().getVersion();
		String toolChainTypeTag = isaFamily.getId() + composeVersionSuffix(buildDefinitionVersion);
		String toolId = MessageFormat.format(FMT__TOOL_ID, toolChainTypeTag, "exe.compilerDebug"); //$NON-NLS-1$
		return ManagedBuildManager.getExtensionTool(toolId);
	}
	/**
	 * Same scheme as getExtensionCompilerTool with "exe.linkerDebug" as the tool tag.
	 */
	public static ITool getExtensionLinkerTool(ISAFamily isaFamily, Version codegenToolVersion) {
		CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, codegenToolVersion);
		if (tool == null) return null;
		Version buildDefinitionVersion = tool.getDefinition().getVersion();
		String toolChainTypeTag = isaFamily.getId() + composeVersionSuffix(buildDefinitionVersion);
		String toolId = MessageFormat.format(FMT__TOOL_ID, toolChainTypeTag, "exe.linkerDebug"); //$NON-NLS-1$
		return ManagedBuildManager.getExtensionTool(toolId);
	}

	/**
	 * GNU supports little and big endian only. ToolChain.TI and TICLANG support both, and BE8 or
	 * BE32 only when the extension linker defines ARM_BIG_ENDIAN_MODES. Every other tool chain
	 * gives false.
	 */
	public static boolean supportsEndianness(ISAFamily isaFamily, Version codegenToolVersion, CCStudioCoreTypes.Endianness endianness) {
		if (codegenToolVersion.toolChain == CCStudioCoreTypes.ToolChain.GNU) {
			if (endianness != CCStudioCoreTypes.Endianness.LITTLE && endianness != CCStudioCoreTypes.Endianness.BIG) return false;
			return true;
		} else if (codegenToolVersion.toolChain == CCStudioCoreTypes.ToolChain.TI
				|| codegenToolVersion.toolChain == CCStudioCoreTypes.ToolChain.TICLANG) {
			if (endianness == CCStudioCoreTypes.Endianness.LITTLE || endianness == CCStudioCoreTypes.Endianness.BIG) return true;
			if (endianness == CCStudioCoreTypes.Endianness.BE8 || endianness == CCStudioCoreTypes.Endianness.BE32) {
				ITool linkerTool = getExtensionLinkerTool(isaFamily, codegenToolVersion);
				if (linkerTool == null) return false;
				if (getOptionByTag(linkerTool, "ARM_BIG_ENDIAN_MODES") != null) return true; //$NON-NLS-1$
			}
		}
		return false;
	}

	public static boolean supportsOutputFormat(ISAFamily isaFamily, Version codegenToolVersion, CCStudioCoreTypes.OutputFormat format) {
		return validateOutputFormat(isaFamily, codegenToolVersion, format).isOK();
	}
	/**
	 * Decides whether a family and codegen version can produce the output format; the error status
	 * is built up front so every rejection returns the same message.
	 */
	public static IStatus validateOutputFormat(ISAFamily isaFamily, Version codegenToolVersion, CCStudioCoreTypes.OutputFormat format) {
		IStatus notSupported = ProjectCorePlugin.createStatus(IStatus.ERROR, IStatus.OK,
				NLS.bind(
						ProjectCoreMessages.projectCoreUtils_msg_outputFormatNotSupported,
						format.name(), codegenToolVersion.toDisplayString(true)
				),
				null);
		// Every tool chain other than ToolChain.TI, TICLANG included, supports ELF only.
		if (codegenToolVersion.toolChain != CCStudioCoreTypes.ToolChain.TI) {
			return (format == CCStudioCoreTypes.OutputFormat.ELF) ? Status.OK_STATUS : notSupported;
		}
		Version toolDefinitionVersion = CodegenToolDiscoveryManager.INSTANCE.getBuildDefinitionVersion(isaFamily, codegenToolVersion);
		// Without a build definition version or compiler definition there is no data to reject the
		// format, so it is accepted.
		if (toolDefinitionVersion == null) return Status.OK_STATUS;
		ITool compilerTool = ManagedBuildManager.getExtensionTool(composeToolId(isaFamily.getId(), toolDefinitionVersion, TOOLTAG__COMPILER));
		if (compilerTool == null) return Status.OK_STATUS;
		IOption abiOption = getAbiOption(compilerTool);
		// Without an ABI option the format must be among the family's supported formats, and it
		// passes only if it is the sole format or is COFF.
		if (abiOption == null) {
			if (isaFamily.getSupportedOutputFormats().containsKey(format)) {
				if (isaFamily.getSupportedOutputFormats().size() == 1) return Status.OK_STATUS;
				if (format == CCStudioCoreTypes.OutputFormat.COFF) return Status.OK_STATUS;
			}
			return notSupported;
		}
		// The family maps each format to an ABI literal name; the literal id is that name appended
		// to the root ABI option's id.
		String outputFormatLiteralName = isaFamily.getSupportedOutputFormats().get(format);
		if (outputFormatLiteralName == null) return notSupported;
		String outputFormatLiteralId = getRootSuperClass(abiOption).getId() + "." + outputFormatLiteralName; //$NON-NLS-1$
		ToolDefinitionsGenerator.EnumeratedOptionValueMetadata metadata = ProjectCorePlugin.getDefault().getEnumeratedOptionValueMetadata(abiOption, outputFormatLiteralId);
		// A deprecated literal rejects the format, with its own diagnostic when it has one and the
		// generic message otherwise.
		if (metadata != null && metadata.deprecate != null) {
			return (metadata.deprecate.diagnostic.isEmpty()) ? notSupported : ProjectCorePlugin.createStatus(IStatus.ERROR, IStatus.OK, metadata.deprecate.diagnostic, null);
		}
		// COFF is also rejected when the ABI option's display name contains "coffabi not
		// supported".
		if (format == CCStudioCoreTypes.OutputFormat.COFF && abiOption.getName().matches(".*coffabi not supported.*")) return notSupported; //$NON-NLS-1$
		return Status.OK_STATUS;
	}

	/**
	 * GNU supports automatic runtime library selection; any tool chain other than GNU,
	 * ToolChain.TI and TICLANG does not; for TI and TICLANG the extension linker definition
	 * decides.
	 */
	public static boolean supportsAutoRts(ISAFamily isaFamily, Version codegenToolVersion) {
		if (codegenToolVersion.toolChain == CCStudioCoreTypes.ToolChain.GNU) {
			return true;
		} else if (codegenToolVersion.toolChain != CCStudioCoreTypes.ToolChain.TI
				&& codegenToolVersion.toolChain != CCStudioCoreTypes.ToolChain.TICLANG) {
			return false;
		}
		Version toolDefinitionVersion = CodegenToolDiscoveryManager.INSTANCE.getBuildDefinitionVersion(isaFamily, codegenToolVersion);
		if (toolDefinitionVersion == null) return false;
		ITool linkerTool = ManagedBuildManager.getExtensionTool(composeToolId(isaFamily.getId(), toolDefinitionVersion, TOOLTAG__LINKER));
		if (linkerTool == null) return false;
		return supportsAutoRts(linkerTool);
	}
	/**
	 * Support is judged by whether the linker defines the DISABLE_AUTO_RTS option.
	 */
	public static boolean supportsAutoRts(ITool linkerTool) { return (getOptionByTag(linkerTool, "DISABLE_AUTO_RTS") != null) ? true : false; } //$NON-NLS-1$


	/**
	 * For ToolChain.TI, runs each tool's canonicalize-options command line in the build directory
	 * and returns false when any error stream matches the error pattern. GNU and all other tool
	 * chains give true without running anything. Any exception gives false.
	 */
	public static boolean supportsBuildSettings(ISAFamily isaFamily, Version codegenToolVersion, IConfiguration configuration) {
		if (codegenToolVersion.toolChain == CCStudioCoreTypes.ToolChain.GNU) {
			return true;
		} else if (codegenToolVersion.toolChain == CCStudioCoreTypes.ToolChain.TI) {
			CodegenToolDescriptor toolDescriptor = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, codegenToolVersion);
			if (toolDescriptor == null) return false;
			try {
				IProject project = configuration.getOwner().getProject();
				// The build directory is created if missing and the project refreshed one level
				// deep so the workspace knows the new folder.
				File workingDir = ProjectCoreUtils.getBuildDirectory(configuration).toFile();
				if (!workingDir.exists()) {
					workingDir.mkdirs();
					project.refreshLocal(IResource.DEPTH_ONE, null);
				}
				// Tools other than compiler and linker get no canonicalize command line and are
				// skipped.
				for (ITool tool : configuration.getTools()) {
					String commandLine = ProjectCoreUtils.getCanonicalizeOptionsCommandLine(tool, true);
					if (commandLine != null) {
						String[] command = ToolArgumentParser.tokenizeCommandForJavaExec(commandLine);
						Process proc = Runtime.getRuntime().exec(command, null, workingDir);
						// Both output streams are drained on their own threads so the process
						// cannot block on a full pipe while waitFor is pending.
						StreamReader sr_out = new StreamReader(proc.getInputStream());
						StreamReader sr_err = new StreamReader(proc.getErrorStream());
						try {
							sr_out.start();
							sr_err.start();
							// The readers are joined after the process ends so getResult sees all
							// the text; an interrupt skips the waiting and the possibly partial
							// text is still checked.
							proc.waitFor();
							sr_out.join();
							sr_err.join();
						} catch (InterruptedException ix) {}
						// Both readers have no callback, so getResult returns the buffered text
						// rather than null.
						String errorMessage = sr_err.getResult();
						if (errorMessage.length() > 0) {
							int errorType = IStatus.INFO;
							for (Map.Entry<String, Integer> e : CANONICALIZE_OPTIONS_COMMAND__ERROR_STREAM_PATTERNS.entrySet()) {
								// (?ms) lets ^ and $ match at each line of the stderr text; for
								// example ">>>>>>>Error<<<<<<<: Invalid option" matches the first
								// pattern and yields IStatus.ERROR.
								Pattern pattern = Pattern.compile("(?ms)" + e.getKey()); //$NON-NLS-1$
								int type = e.getValue().intValue();
								Matcher matcher = pattern.matcher(errorMessage);
								if (matcher.find()) {
									errorType = type;
									break;
								}
							}
							// Only an ERROR match rejects; text matching no pattern keeps
							// IStatus.INFO and passes.
							if (errorType == IStatus.ERROR) return false;
						}
					}
				}
				return true;
			} catch (Exception x) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Joins family id and version suffix into the tool chain type tag, e.g. family ARM with a null
	 * version gives "ARM", and formats it with the tool tag through FMT__TOOL_ID.
	 */
	public static String composeToolId(String isaFamilyId, Version buildDefinitionVersion, String toolTag) {
		return composeToolId(isaFamilyId + composeVersionSuffix(buildDefinitionVersion), toolTag);
	}
	public static String composeToolId(String toolChainType, String toolTag) {
		return MessageFormat.format(FMT__TOOL_ID, toolChainType, toolTag);
	}


	/**
	 * Asks the installed codegen tool's type to find an executable named after toolNameSeed in the
	 * tool's location; null when family, version or tool cannot be found.
	 */
	public static File findCodegenUtility(String toolNameSeed, IConfiguration configuration) {
		ISAFamily isaFamily = getISAFamily(configuration);
		if (isaFamily == null) return null;
		Version toolVersion = getCodegenVersion(configuration);
		if (toolVersion == null) return null;
		CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, toolVersion);
		if (tool == null) return null;
		return tool.getDefinition().getType().findToolExecutable(tool.getLocation().toFile(), toolVersion, toolNameSeed);
	}


	/**
	 * Connections come from the ISA of a real device for that device's setup item; any other
	 * device yields an empty array.
	 */
	public static SystemSetupWriter.SetupItem[] getAvailableConnections(IProject project) {
		Device device = getDevice(project);
		if (device != null && device.isReal()) {
			RealDevice realDevice = (RealDevice) device;
			Set<SystemSetupWriter.SetupItem> connections = realDevice.getISA().getSupportedConnections(realDevice.getSetupItem());
			return connections.toArray(new SystemSetupWriter.SetupItem[connections.size()]);
		}
		return new SystemSetupWriter.SetupItem[0];
	}
	public static SystemSetupWriter.SetupItem getConnection(IProject project) {
		return TargetConfigurationManager.getInstance().getConnection(project);
	}
	public static void setConnection(IProject project, SystemSetupWriter.SetupItem connection) {
		TargetConfigurationManager.getInstance().setConnection(project, connection);
	}


	/**
	 * Builds ProjectAttributes from plain string parameters, resolving the device first and
	 * throwing IllegalArgumentException when it cannot be found.
	 */
	public static ProjectAttributes createProjectAttributes(
			String boardId,
			String deviceId,
			String cpuISA,
			String toolChain,
			String endianness,
			String outputFormat,
			String compilerFlags)
					throws IllegalArgumentException {
		// deviceId is first taken as a full device id; only when that fails is it combined with an
		// ISA and optionally the board.
		Device device = Device.getInstance(deviceId);
		if (device == null) {
			// Without cpuISA every ISA and its sub-ISAs are tried in order, first "<isa>.<device>"
			// then "<isa>.<device>.<board>", and the first hit stops both loops.
			if (cpuISA == null) {
				found_it:
					for (ISA baseISA : ISA.getInstances()) {
						for (ISA isa : baseISA.getSelfAndSubISAs()) {
							device = Device.getInstance(isa.getId() + "." + deviceId); //$NON-NLS-1$
							if (device == null && boardId != null) {
								device = Device.getInstance(isa.getId() + "." + deviceId + "." + boardId); //$NON-NLS-1$ //$NON-NLS-2$
							}
							if (device != null) break found_it;
						}
					}
			} else {
				// With cpuISA given only that ISA is tried, in the same two forms.
				device = Device.getInstance(cpuISA + "." + deviceId); //$NON-NLS-1$
				if (device == null && boardId != null) {
					device = Device.getInstance(cpuISA + "." + deviceId + "." + boardId); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		if (device == null) throw new IllegalArgumentException(
				MessageFormat.format(
						"Unknown device parameters: boardId={0}, deviceId={1}, cpuISA={2}",	//$NON-NLS-1$
						boardId,
						deviceId,
						cpuISA
				));

		// A recognized tool chain name becomes the version "<tool chain>_0.0", which carries only
		// the tool chain; an unknown or null name leaves it null.
		Version toolVersion = null;
		if (toolChain != null) {
			CCStudioCoreTypes.ToolChain tc = CCStudioCoreTypes.ToolChain.fromString(toolChain);
			if (tc != null) toolVersion = Version.parse(tc.toString() + "_0.0"); //$NON-NLS-1$
		}
		ProjectAttributes projectAttributes = ProjectAttributes.createFrom(
				ProjectInitializerCommand.createArguments(
						OutputType.DEFAULT.createReference(),
						device.getISAFamily().toCommonType(),
						device.toCommonType(),
						device.getId(),
						device.isReal() ? ((RealDevice) device).getPartNumber() : null,
						Boolean.valueOf(device.isReal()),
						endianness != null
								? CCStudioCoreTypes.Endianness.fromString(endianness)
								: null,
						toolVersion,
						outputFormat != null
								? CCStudioCoreTypes.OutputFormat.fromString(outputFormat)
								: null));
		if (device.isReal()) {
			Map<String, String> deviceProperties = ((RealDevice) device).getRealDeviceProperties();
			// Compiler flags go into a copy under "CompilerBuildOptions", so the device's own
			// property map is not modified.
			if (compilerFlags != null) {
				deviceProperties = new LinkedHashMap<String, String>(deviceProperties);
				deviceProperties.put("CompilerBuildOptions", compilerFlags); //$NON-NLS-1$
			}
			projectAttributes.deviceProperties.putAll(deviceProperties);
		}
		return projectAttributes;
	}




	/**
	 * Turns off the CDT Codan checkers in the editor and on build through project-scoped
	 * preferences; flush persists the change and a failure to store is logged. Non-CCS projects
	 * are left untouched.
	 */
	public static void disableCodan(IProject project) {
		if (!isCCSProject(project)) return;
		try {
			IEclipsePreferences codanPreferences = new ProjectScope(project).getNode("org.eclipse.cdt.codan.core");  //$NON-NLS-1$
			codanPreferences.putBoolean("inEditor", false); //$NON-NLS-1$
			codanPreferences.putBoolean("onBuild", false); //$NON-NLS-1$
			codanPreferences.flush();
		} catch (BackingStoreException x) {
			ProjectCorePlugin.log(x);
		}
	}


	/**
	 * Tries IResource, IProject, IFile, a marker's resource and finally the first project of a
	 * ResourceMapping, in that order; null when none applies.
	 */
	public static IResource adaptToIResource(IAdaptable adaptable) {
		if (adaptable == null) return null;

		IResource resource = (IResource) adaptable.getAdapter(IResource.class);
		if (resource == null) resource = (IProject) adaptable.getAdapter(IProject.class);
		if (resource == null) resource = (IFile) adaptable.getAdapter(IFile.class);
		if (resource == null) {
			IMarker m = (IMarker) adaptable.getAdapter(IMarker.class);
			if (m != null) resource = m.getResource();
		}
		if (resource == null) {
			ResourceMapping rm = (ResourceMapping) adaptable.getAdapter(ResourceMapping.class);
			if (rm != null && rm.getProjects().length > 0) resource = rm.getProjects()[0];
		}
		return resource;
	}


	/**
	 * Returns <project working location for "com.ti.ccs.project">/<configuration name>/<fileName>;
	 * neither the folder nor the file is created here.
	 */
	public static File getWorkingLocationFile(String fileName, IConfiguration configuration) {
		return configuration.getOwner().getProject().getWorkingLocation("com.ti.ccs.project") //$NON-NLS-1$
				.append(configuration.getName()).append(fileName).toFile();
	}


	/**
	 * Strips trailing numeric segments and returns the last remaining segment: "a.b.compilerID.12"
	 * gives "compilerID"; an id without any dot gives null.
	 */
	public static String extractTag(String id) {
		return extractLastSegment(splitDisambiguationTag(id)[0]);
	}
	public static String extractTag(IBuildObject bo) {
		if (bo == null) return null;
		return extractTag(bo.getId());
	}

	/**
	 * Splits off trailing numeric segments: "a.b.tool.12.34" gives ["a.b.tool", "12.34"], and an
	 * id without them gives [id, null].
	 */
	public static String[] splitDisambiguationTag(String id) {
		String tag = extractDisambiguationTag(id);
		if (tag == null) return new String[] { id, null };
		return new String[] { id.substring(0, id.length() - tag.length() - 1), tag };
	}
	/**
	 * Collects trailing all-digit segments from right to left, each inserted in front, so the
	 * original order is kept.
	 */
	public static String extractDisambiguationTag(String id) {
		StringBuilder sb_tag = new StringBuilder();
		String[] splitId = splitLastSegment(id);
		// Stops at the first segment that is not all digits, or when no dot is left.
		while (splitId[1] != null && splitId[1].matches("\\d+") ) { //$NON-NLS-1$
			sb_tag.insert(0, splitId[1] + '.');
			splitId = splitLastSegment(splitId[0]);
		}
		// Drops the '.' added after the last collected segment; an empty result means no tag and
		// yields null.
		if (sb_tag.length() > 0) sb_tag.setLength(sb_tag.length() - 1);
		return (sb_tag.length() > 0) ? sb_tag.toString() : null;
	}
	public static String extractDisambiguationTag(IBuildObject bo) {
		if (bo == null) return null;
		return extractDisambiguationTag(bo.getId());
	}

	/**
	 * Splits at the last dot: "a.b.c" gives ["a.b", "c"]; an id without a dot gives [id, null].
	 */
	public static String[] splitLastSegment(String id) {
		String lastSegment = extractLastSegment(id);
		if (lastSegment == null) return new String[] { id, null };
		// +1 for the '.'
		return new String[] { id.substring(0, id.length() - lastSegment.length() - 1), lastSegment };
	}
	/**
	 * Returns the text after the last dot, which is empty for an id ending in a dot, or null when
	 * there is no dot.
	 */
	public static String extractLastSegment(String id) {
		int i_dot = id.lastIndexOf('.');
		if (i_dot < 0) return null;
		return id.substring(i_dot + 1);
	}


	public static Map<String, String> getEnvironmentAsMap(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration != null) return getEnvironmentAsMap(configuration);
		return null;
	}
	/**
	 * Starts from the CDT build environment of the configuration when its builder appends the
	 * environment, then adds the builder's expanded environment, whose values replace those with
	 * the same names. A null configuration gives an empty map; the HashMap has no defined order.
	 */
	public static Map<String, String> getEnvironmentAsMap(IConfiguration configuration) {
		Map<String, String> envMap = new HashMap<String, String>();
		if (configuration != null) {
			IBuilder builder = configuration.getBuilder();
			if (builder.appendEnvironment()) {
				ICConfigurationDescription cfgDes = ManagedBuildManager.getDescriptionForConfiguration(configuration);
				IEnvironmentVariableManager mngr = CCorePlugin.getDefault().getBuildEnvironmentManager();
				IEnvironmentVariable vars[] = mngr.getVariables(cfgDes, true);
				for (IEnvironmentVariable var : vars) {
					envMap.put(var.getName(), var.getValue());
				}
			}
			// A failure to expand the builder environment is logged and the variables gathered so
			// far are kept.
			try {
				Map<String, String> builderEnv = builder.getExpandedEnvironment();
				if (builderEnv != null) envMap.putAll(builderEnv);
			} catch (CoreException cx) {
				ProjectCorePlugin.log(cx);
			}
		}
		return envMap;
	}

	public static String[] getEnvironmentAsArray(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration != null) return getEnvironmentAsArray(configuration);
		return null;
	}
	/**
	 * Turns each variable into a "NAME=value" entry, the form used for process environments.
	 */
	public static String[] getEnvironmentAsArray(IConfiguration configuration) {
		Map<String, String> envMap = getEnvironmentAsMap(configuration);
		List<String> env = new LinkedList<>();
		for (Map.Entry<String, String> e : envMap.entrySet()) {
			env.add(e.getKey() + '=' + e.getValue());
		}
		return env.toArray(new String[env.size()]);
	}



	public static String createMacroRef(String macroName) { return createMacroRef(macroName, null, false); }
	public static String createMacroRef(String macroName, boolean quote) { return createMacroRef(macroName, null, quote); }
	public static String createMacroRef(String macroName, String suffix) { return createMacroRef(macroName, suffix, false); }
	/**
	 * Builds "${name}", appends suffix with a leading '/' added if missing, and wraps the whole in
	 * quotes on request: ("CG_TOOL_ROOT", "include") gives "${CG_TOOL_ROOT}/include". A null name
	 * returns null.
	 */
	public static String createMacroRef(String macroName, String suffix, boolean quote) {
		if (macroName == null) return null;
		StringBuilder macroRef = new StringBuilder(MessageFormat.format(FMT__MACRO_REF, macroName));
		if (suffix != null) {
			if (!suffix.startsWith(SLASH)) suffix = SLASH + suffix;
			macroRef.append(suffix);
		}
		if (quote) {
			macroRef.insert(0, QUOTE);
			macroRef.append(QUOTE);
		}
		return macroRef.toString();
	}


	/**
	 * The id comes from ManagedBuildManager.calculateChildId applied to the parent's id with no
	 * suggestion.
	 */
	public static String generateChildId(IBuildObject parent) {
		return ManagedBuildManager.calculateChildId(parent.getId(), null);
	}


	/**
	 * Renders the command-line text of the given options that are held by this tool itself;
	 * inherited options and nulls are skipped, and macros stay as ${name} references.
	 */
	public static String generateOptionPreviewString(ITool tool, IOption... options) {
		StringBuilder sb = new StringBuilder();
		try {
			IVariableSubstitutor vs = new IVariableSubstitutor() {
				@Override
				public String[] resolveToStringList(String macroName) throws CdtVariableException {
					return new String[] { ProjectCoreUtils.createMacroRef(macroName) };
				}
				@Override
				public String resolveToString(String macroName) throws CdtVariableException {
					return ProjectCoreUtils.createMacroRef(macroName);
				}
			};
			for (IOption option : options) {
				// Options held by another holder carry no local setting, so they add nothing to
				// the preview.
				if (option != null && option.getOptionHolder() == tool) {
					IOptionCommandGenerator generator = option.getCommandGenerator();
					if (generator != null) {
						if (generator instanceof IXOptionCommandPreviewGenerator) {
							sb.append(((IXOptionCommandPreviewGenerator) generator).generateCommandPreview(option, vs) + SPACE);
						} else {
							sb.append(generator.generateCommand(option, vs) + SPACE);
						}
					} else {
						// Without a command generator the text is built by type: a boolean adds
						// its command when true, an enumerated option its literal's command, a
						// non-empty string command plus value, and a list command plus value once
						// per non-empty entry.
						switch (option.getBasicValueType()) {
						case IOption.BOOLEAN :
							sb.append(option.getBooleanValue() ? option.getCommand() + SPACE : EMPTY_STRING);
							break;
						case IOption.ENUMERATED :
							sb.append(option.getEnumCommand((String) option.getValue()) + SPACE);
							break;
						case IOption.STRING :
							if (!option.getStringValue().isEmpty()) sb.append(option.getCommand() + option.getStringValue() + SPACE);
							break;
						case IOption.STRING_LIST :
							for (String entry : (List<String>) option.getValue()) {
								if (!entry.isEmpty()) sb.append(option.getCommand() + entry + SPACE);
							}
							break;
						}
					}
				}
			}
		} catch (BuildException bx) {
			// A BuildException ends the loop; what was appended so far is still returned.
			ProjectCorePlugin.log(bx);
		}
		return sb.toString().trim();
	}
	/**
	 * Renders one option with an explicit value; null or empty input and unhandled types give the
	 * empty string.
	 */
	public static String generateOptionPreviewString(IOption option, String value) {
		if (option == null || value == null || value.isEmpty()) return EMPTY_STRING;
		try {
			switch (option.getBasicValueType()) {
			case IOption.BOOLEAN :
				return (Boolean.parseBoolean(value)) ? option.getCommand() : EMPTY_STRING;
			case IOption.ENUMERATED :
				return option.getEnumCommand(value);
			case IOption.STRING :
				return option.getCommand() + value;
			case IOption.STRING_LIST :
				return option.getCommand() + value;
			}
		} catch (BuildException bx) {
			ProjectCorePlugin.log(bx);
		}
		return EMPTY_STRING;
	}


	/**
	 * Makes s one quoted token: "abc" becomes "\"abc\"", a string with only a leading or only a
	 * trailing quote gets the missing one, a string already wrapped in exactly two quotes is
	 * returned as is, and other strings get their inner unescaped quotes escaped before being
	 * wrapped. Null and empty strings are returned unchanged.
	 */
	public static String quote(String s) {
		if (s == null || s.length() == 0) return s;
		int numQuotes = countQuotes(s);
		if (numQuotes == 0) return QUOTE + s + QUOTE;
		if (numQuotes == 1) {
			if (s.startsWith(QUOTE)) return s + QUOTE;
			if (s.endsWith(QUOTE)) return QUOTE + s;
		}
		// Exactly two quotes, at both ends, means the string is already quoted.
		if (numQuotes == 2
				&& s.startsWith(QUOTE)
				&& s.endsWith(QUOTE)) return s;
		// The lookbehind leaves quotes already escaped with a backslash alone, so "a\"b" becomes
		// "\"a\\\"b\"" as Java source text.
		return QUOTE + s.replaceAll("(?<!\\\\)\"", "\\\\\"") + QUOTE; //$NON-NLS-1$ //$NON-NLS-2$
	}
	public static Set<String> quote(Set<String> ss) {
		if (ss == null) return null;
		Set<String> new_ss = new LinkedHashSet<String>();
		for (String s : ss) new_ss.add(quote(s));
		return new_ss;
	}
	public static List<String> quote(List<String> ss) {
		if (ss == null) return null;
		List<String> new_ss = new LinkedList<String>();
		for (String s : ss) new_ss.add(quote(s));
		return new_ss;
	}
	public static String[] quote(String[] ss) {
		if (ss == null) return null;
		String[] new_ss = new String[ss.length];
		for (int i = 0; i < ss.length; ++i) new_ss[i] = quote(ss[i]);
		return new_ss;
	}

	/**
	 * Trims s and removes the outer quotes only when it has exactly two unescaped quotes, one at
	 * each end, then unescapes inner \" sequences; " \"a b\" " becomes "a b", while "\"a\" \"b\""
	 * is left as is.
	 */
	public static String unquote(String s) {
		if (s == null || s.length() == 0) return s;
		s = s.trim();
		if (countQuotes(s) == 2
				&& s.startsWith(QUOTE)
				&& s.endsWith(QUOTE)) {
			s = s.substring(1, s.length() - 1);
			s = s.replace("\\\"", "\""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return s;
	}
	public static Set<String> unquote(Set<String> ss) {
		if (ss == null) return null;
		Set<String> new_ss = new LinkedHashSet<String>();
		for (String s : ss) new_ss.add(unquote(s));
		return new_ss;
	}
	public static List<String> unquote(List<String> ss) {
		if (ss == null) return null;
		List<String> new_ss = new LinkedList<String>();
		for (String s : ss) new_ss.add(unquote(s));
		return new_ss;
	}
	public static String[] unquote(String[] ss) {
		if (ss == null) return null;
		String[] new_ss = new String[ss.length];
		for (int i = 0; i < ss.length; ++i) new_ss[i] = unquote(ss[i]);
		return new_ss;
	}

	/**
	 * Counts quotes not preceded by a backslash.
	 */
	public static int countQuotes(String s) {
		return countOccurrences("(?<!\\\\)\"", s); //$NON-NLS-1$
	}
	/**
	 * Split with limit -1 keeps trailing empty pieces, so pieces minus one is the number of regex
	 * matches: "a\"b\"" splits into ["a", "b", ""], giving 2.
	 */
	public static int countOccurrences(String pattern, String s) {
		return s.split(pattern, -1).length - 1;
	}
	public static int countOccurrences(char c, String s) {
		int count = 0;
		int i = s.indexOf(c);
		while (i != -1) {
			++count;
			i = s.indexOf(c, i + 1);
		}
		return count;
	}
	/**
	 * Puts separator between the entries, removing it after the last one; an empty collection
	 * gives the empty string and null gives null.
	 */
	public static String join(Collection<String> ss, String separator) {
		if (ss == null) return null;
		StringBuilder sb = new StringBuilder();
		for (String s : ss) sb.append(s + separator);
		if (sb.length() > 0) sb.setLength(sb.length() - separator.length());
		return sb.toString();
	}
	public static String join(String[] ss, String separator) {
		if (ss == null) return null;
		StringBuilder sb = new StringBuilder();
		for (String s : ss) sb.append(s + separator);
		if (sb.length() > 0) sb.setLength(sb.length() - separator.length());
		return sb.toString();
	}


	public static IPath asPath(String arg) { return asPath(arg, false, false, null, null, null); }
	/**
	 * Parses arg as a path and, when asked, resolves it to an absolute and optionally existing
	 * path. A leading ${...} segment is resolved through products, a relative path against the
	 * working directory and then the owner product, and an absolute path is kept. The result is
	 * null when resolution fails; the callback receives product reference errors and warnings.
	 */
	public static IPath asPath(String arg, boolean resolveToAbsolute, boolean resolveToExisting, IPath workingDir, IProduct ownerProduct, AServiceCallback callback) {
		if (arg == null) return null;
		// A null callback is replaced by a no-op callback so later calls need no null checks.
		if (callback == null) callback = new AServiceCallback.Null();
		// Checking existence only makes sense for absolute paths, so it forces resolution.
		if (resolveToExisting) resolveToAbsolute = true;
		// Strings containing a macro reference are parsed with XTIPath, all others with Path.
		IPath path = (arg.contains("${") ) ? XTIPath.fromOSString(arg) : Path.fromOSString(arg); //$NON-NLS-1$
		// An empty path cannot be resolved and returns null.
		if (path.isEmpty() && resolveToAbsolute) return null;
		if (resolveToAbsolute) {
			// e.g. ${EtherCAT_Slave_1:1.0.0.01}/Source/DCL
			IPath firstSegmentPath = path.uptoSegment(1);
			IPath remainingPath = path.makeRelativeTo(firstSegmentPath);
			String firstSegment = firstSegmentPath.toString();
			IPath path_resolved = null;
			// Only a first segment that is entirely a macro reference, such as "${X}" in
			// "${X}/src", is resolved through products.
			if (firstSegment != null && firstSegment.matches("\\$\\{.+\\}")) { //$NON-NLS-1$
				String rootMacroName = firstSegment.substring(2, firstSegment.length() - 1);
				int i_colon = rootMacroName.indexOf(':');
				if (i_colon != -1) { // product-id + version specific
					String referencedProductTypeId = rootMacroName.substring(0, i_colon);
					// "${id:1.0}" names a product type and version directly; a reference error is
					// reported and returns null, a warning is reported and resolution continues.
					Version referencedProductVersion = Version.parse(rootMacroName.substring(i_colon + 1));
					ProductReference productReference = new ProductReference(referencedProductTypeId, referencedProductVersion);
					String error = productReference.getError();
					if (error != null) {
						callback.handleError(error, 0);
						return null;
					} else {
						String warning = productReference.getWarning();
						if (warning != null) callback.handleWarning(warning, 0);

						path_resolved = productReference.getProduct().getLocation().append(remainingPath);
						if (resolveToExisting && !path_resolved.toFile().exists()) path_resolved = null;
					}
				} else { // product type specific
					// Set once a product type matching the root macro is found, even when no path
					// results; it stops the later steps from trying further types.
					boolean productTypeResolved = false;

					// 1. try owner-product's type's root-macro
					if (ownerProduct != null) {
						IProductType productType = ownerProduct.getType();
						// A type matches the macro by its root macro name, a deprecated root macro
						// name, its id or a legacy id; the same test is used in steps 2 and 3.
						if (productType.getRootMacroName().equals(rootMacroName)
								|| productType.getDeprecatedRootMacroNames().contains(rootMacroName)
								|| productType.getId().equals(rootMacroName)
								|| productType.getLegacyIds().contains(rootMacroName)) {
							productTypeResolved = true;
							path_resolved = ownerProduct.getLocation().append(remainingPath); // referencedProduct == ownerProduct
							if (resolveToExisting && !path_resolved.toFile().exists()) path_resolved = null;
						}

						// 2. try explicit dependencies of owner-product's
						if (path_resolved == null && !productTypeResolved) {
							foundIt:
								for (ProductReference productReference : ownerProduct.getDependencies()) {
									IProductType referencedProductType = productReference.getType();
									if (referencedProductType == null) continue foundIt; // product-type may be null if the product-id/type points to a product that is not imported/available
									if (referencedProductType.getRootMacroName().equals(rootMacroName)
											|| referencedProductType.getDeprecatedRootMacroNames().contains(rootMacroName)
											|| referencedProductType.getId().equals(rootMacroName)
											|| referencedProductType.getLegacyIds().contains(rootMacroName)) {
										productTypeResolved = true;
										String error = productReference.getError();
										if (error != null) {
											callback.handleError(error, 0);
											return null;
										} else {
											String warning = productReference.getWarning();
											if (warning != null) callback.handleWarning(warning, 0);

											path_resolved = productReference.getProduct().getLocation().append(remainingPath);
											// A resolved path that does not exist moves on to the
											// next dependency with a matching type.
											if (resolveToExisting && !path_resolved.toFile().exists()) {
												path_resolved = null;
												continue foundIt;
											}
											break foundIt;
										}
									}
								}
						}
					}

					// 3. try any product's type's root-macro, using the highest preferred version
					if (path_resolved == null && !productTypeResolved) {
						// Reached only when steps 1 and 2 matched no type; a type whose preferred
						// product is not available leaves the search going.
						foundIt:
							for (IProductType productType : ProductDiscoveryManager.INSTANCE.getProductTypes()) {
								if (productType.getRootMacroName().equals(rootMacroName)
										|| productType.getDeprecatedRootMacroNames().contains(rootMacroName)
										|| productType.getId().equals(rootMacroName)
										|| productType.getLegacyIds().contains(rootMacroName)) {
									productTypeResolved = true;

									// Only the highest preferred version of a matching type is
									// considered.
									Version highestAvailableVersion = ProductDiscoveryManager.INSTANCE.getHighestPreferredVersion(productType);
									IProduct product = ProductDiscoveryManager.INSTANCE.getProduct(productType, highestAvailableVersion);
									if (product != null) {
										path_resolved = product.getLocation().append(remainingPath);
										if (resolveToExisting && !path_resolved.toFile().exists()) {
											path_resolved = null;
											continue foundIt;
										}
										break foundIt;
									}
								}
							}
					}
				}
			} else if (!path.isAbsolute()) {
				// 1. try to resolve relative to the working directory
				if (workingDir == null) {
					// Without an explicit working directory the JVM's user.dir property is used.
					String userDir = System.getProperty("user.dir"); //$NON-NLS-1$
					if (userDir != null) workingDir = Path.fromOSString(userDir);
				}
				// A path not found under the working directory is tried under the owner product's
				// location when resolveToExisting is set.
				if (workingDir != null) {
					path_resolved = workingDir.append(path);
					if (resolveToExisting && !path_resolved.toFile().exists()) path_resolved = null;
				}

				// 2. try to resolve relative to the owner-product
				if (path_resolved == null && ownerProduct != null) {
					// Reached when the working-directory candidate was rejected or no working
					// directory was known.
					path_resolved = ownerProduct.getLocation().append(path);
					if (resolveToExisting && !path_resolved.toFile().exists()) path_resolved = null;
				}
			} else {
				// An absolute path is kept as is, subject only to the existence check.
				path_resolved = path;
				if (resolveToExisting && !path_resolved.toFile().exists()) path_resolved = null;
			}

			// path becomes null when no step produced a result; without resolveToAbsolute the
			// parsed, possibly relative path is returned.
			path = path_resolved;
		}
		return path;
	}
	/**
	 * Converts each entry with the plain asPath, so no resolution happens; the set drops entries
	 * that parse to equal paths.
	 */
	public static Set<IPath> asPaths(Set<String> arg) {
		if (arg == null) return null;
		Set<IPath> paths = new LinkedHashSet<IPath>();
		for (String entry : arg) paths.add(asPath(entry));
		return paths;
	}
	public static IPath asPath(URI arg) {
		if (arg == null) return null;
		return asPath(arg.getPath());
	}
	/**
	 * Converts a string to a URI: "file:" strings are parsed directly, absolute paths go through
	 * the file-system URIUtil, and other strings are made URI-friendly first; a syntax error is
	 * logged and returns null.
	 */
	public static URI asURI(String arg) {
		if (arg == null) return null;

		try {
			if (arg.startsWith("file:")) return URIUtil.fromString(arg); //$NON-NLS-1$

			IPath test = Path.fromOSString(arg);
			if (test.isAbsolute()) return org.eclipse.core.filesystem.URIUtil.toURI(test);

			// A string ending in ':' gets a trailing '/', and backslashes become '/', before
			// parsing.
			if (arg.endsWith(":")) arg = arg + SLASH; //$NON-NLS-1$
			arg = arg.replace('\\', '/');
			return URIUtil.fromString(arg);
		} catch (URISyntaxException e) {
			ProjectCorePlugin.log(e);
			return null;
		}
	}
	public static URI asURI(IPath arg) {
		if (arg == null) return null;
		return asURI(arg.toString());
	}
	public static Set<String> asStrings(Set<IPath> arg) {
		if (arg == null) return null;
		Set<String> strings = new LinkedHashSet<String>();
		for (IPath entry : arg) strings.add(entry.toString());
		return strings;
	}


	/**
	 * A URI counts as empty when it has no path or an empty one.
	 */
	public static boolean isEmpty(URI uri) { return uri.getPath() == null || uri.getPath().length() == 0; }
	/**
	 * Null-safe equality: two nulls are equal, a null and a non-null are not.
	 */
	public static boolean areEqual(String s1, String s2) { return (s1 == null) ? s2 == null : s1.equals(s2); }
	/**
	 * Returns the hex digits of a random non-negative long, so the length of the string varies.
	 */
	public static String randomString() { return Long.toHexString(Math.round(Math.random() * Long.MAX_VALUE)); }

	/**
	 * Turns a '*' pattern into a regex with dots escaped and each '*' as ".*"; other regex
	 * characters pass through. Callers use matches, so the whole string must fit: "com.x.*"
	 * becomes "com\.x\..*", which matches "com.x.debug".
	 */
	private static String convertIntoRegex(String s) {
		s = s.replaceAll("\\.", "\\\\.");
		s = s.replaceAll("\\*", ".*");
		return s;
	}
}
