package com.ti.ccs.project.build.temp;

import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.settings.ConfigurationSettings.ConfigurationReference;
import com.ti.ccs.project.settings.SystemProjectSettings;
import com.ti.ccs.project.build.ACommandLineGenerator;
import com.ti.ccs.project.build.BuildVerbosityPolicy;
import com.ti.ccs.project.build.IXManagedOutputNameProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IAdditionalInput;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.macros.FileContextData;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.managedbuilder.makegen.IManagedBuilderMakefileGenerator2;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyCalculator;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyCommands;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyGenerator2;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyGeneratorType;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyInfo;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;

/**
 * Generates the GNU makefiles of a managed-build configuration into its build folder:
 * <ul>
 * <li>for each folder with sources, subdir_vars.mk, which adds its files to build variables
 * (C_SRCS, OBJS, C_DEPS, ...), and subdir_rules.mk, the rules that build its files one by one;</li>
 * <li>makefile: the invocations of the tools that take all their inputs at once (the linker, the
 * archiver, the tools that process their outputs), the all, clean, pre-build and post-build targets;</li>
 * <li>sources.mk, which starts every build variable empty, and objects.mk (the libraries).</li>
 * </ul>
 * Derived from CDT's generator; its subclass adds the CCS variables through the hooks.
 */
@SuppressWarnings("restriction")
public class GnuMakefileGenerator implements IManagedBuilderMakefileGenerator2 {

	protected static final String NEWLINE = "\n"; //$NON-NLS-1$
	protected static final String ECHO_BLANK_LINE = "echo ' '"; //$NON-NLS-1$

	private static final String HEADER = "################################################################################" + NEWLINE //$NON-NLS-1$
			+ "# Automatically-generated file. Do not edit!" + NEWLINE //$NON-NLS-1$
			+ "################################################################################" + NEWLINE + NEWLINE; //$NON-NLS-1$
	private static final String MACRO_ADDITION_SUFFIX = " += \\" + NEWLINE; //$NON-NLS-1$
	private static final String LINEBREAK = " \\" + NEWLINE; //$NON-NLS-1$
	private static final String QUOTED_SUFFIX = "__QUOTED"; //$NON-NLS-1$
	private static final String MAKE_GOAL = "\t@$(MAKE) --no-print-directory "; //$NON-NLS-1$
	private static final String SUBDIR_VARS = "subdir_vars.mk"; //$NON-NLS-1$
	private static final String SUBDIR_RULES = "subdir_rules.mk"; //$NON-NLS-1$
	// Generated files: the rules of the other tools wait for them (e.g. for generated headers)
	private static final String GEN_FILES = "GEN_FILES"; //$NON-NLS-1$
	private static final String WAIT_FOR_GENERATED_FILES = " | $(GEN_FILES) $(GEN_MISC_FILES)"; //$NON-NLS-1$
	private static final Pattern SPECIAL_CHARACTERS = Pattern.compile("[\\s{}()$@%=;]"); //$NON-NLS-1$

	/** The tools of the configuration, and what the generator works out for them. */
	protected static class ToolInfoHolder {
		public final ITool[] buildTools;
		public final ManagedBuildGnuToolInfo[] gnuToolInfos;

		ToolInfoHolder(ITool[] buildTools, ManagedBuildGnuToolInfo[] gnuToolInfos) {
			this.buildTools = buildTools;
			this.gnuToolInfos = gnuToolInfos;
		}
	}

	/** The number of source files in the build; the larger, the more concise the build output. */
	protected int buildableFileCount;
	/** The tool information by build folder: one for all folders, at the root path. */
	protected Map.Entry<IPath, ToolInfoHolder> toolInfos;

	private IProject project;
	private IConfiguration configuration;
	private int buildKind;
	private IPath buildWorkingDir; // project relative
	private IPath topBuildDir;
	private final Set<IContainer> subdirs = new LinkedHashSet<IContainer>();
	private final Set<String> ruleList = new HashSet<String>();
	private final Set<String> macroNames = new LinkedHashSet<String>(); // the build variables written
	private final Map<String, List<String>> variables = new HashMap<String, List<String>>(); // build variable -> files
	private final Set<String> generatedVariables = new LinkedHashSet<String>(); // the variables that clean removes
	private final Set<String> sourceOutputVariables = new LinkedHashSet<String>(); // the outputs of the rules for sources
	private final Set<String> sourceExtensions = new LinkedHashSet<String>();
	private final Map<IManagedDependencyGenerator2, ITool> dependencyGenerators = new LinkedHashMap<IManagedDependencyGenerator2, ITool>();
	private final Set<IPath> madeOutputs = new LinkedHashSet<IPath>(); // the locations of the outputs that the rules make
	// The tools the top makefile invokes, the one among them that builds the artifact, and their output variables
	private final List<ManagedBuildGnuToolInfo> invoked = new ArrayList<ManagedBuildGnuToolInfo>();
	private ManagedBuildGnuToolInfo targetInfo;
	private final LinkedHashMap<String, String> outputMacros = new LinkedHashMap<String, String>();

	/*
	 * Initialization and entry points
	 */

	@Override
	public void initialize(int buildKind, IConfiguration configuration, IBuilder builder, IProgressMonitor monitor) {
		init(buildKind, configuration);
	}

	@Override
	public void initialize(IProject project, IManagedBuildInfo buildInfo, IProgressMonitor monitor) {
		init(IncrementalProjectBuilder.FULL_BUILD, buildInfo.getDefaultConfiguration());
	}

	private void init(int buildKind, IConfiguration configuration) {
		this.buildKind = buildKind;
		this.configuration = configuration;
		this.project = configuration.getOwner().getProject();
		this.buildWorkingDir = new Path(configuration.getName());
		this.topBuildDir = project.getLocation().append(configuration.getName());
	}

	public IPath getTopBuildDir() {
		return topBuildDir;
	}

	/** Generates all the makefiles; what changed does not matter. */
	@Override
	public MultiStatus generateMakefiles(IResourceDelta delta) throws CoreException {
		return generate();
	}

	@Override
	public MultiStatus regenerateMakefiles() throws CoreException {
		return generate();
	}

	private MultiStatus generate() throws CoreException {
		subdirs.clear();
		ruleList.clear();
		macroNames.clear();
		variables.clear();
		generatedVariables.clear();
		sourceOutputVariables.clear();
		sourceExtensions.clear();
		dependencyGenerators.clear();
		madeOutputs.clear();
		invoked.clear();
		outputMacros.clear();

		List<ITool> tools = new ArrayList<ITool>();
		for (ITool tool : configuration.getToolChain().getTools()) {
			if (ProjectCoreUtils.isToolEnabled(tool)) {
				tools.add(tool);
			}
		}
		ManagedBuildGnuToolInfo[] gnuToolInfos = new ManagedBuildGnuToolInfo[tools.size()];
		for (int i = 0; i < gnuToolInfos.length; ++i) {
			gnuToolInfos[i] = new ManagedBuildGnuToolInfo(tools.get(i));
		}
		toolInfos = new AbstractMap.SimpleImmutableEntry<IPath, ToolInfoHolder>(Path.ROOT,
				new ToolInfoHolder(tools.toArray(new ITool[tools.size()]), gnuToolInfos));

		// The source files by folder: the files a tool takes, outside the build folders and excluded resources
		final Map<IContainer, List<IFile>> sources = new HashMap<IContainer, List<IFile>>();
		project.accept(new IResourceVisitor() {
			@Override
			public boolean visit(IResource resource) {
				if (resource.getType() == IResource.PROJECT) {
					return true;
				}
				if (ProjectCoreUtils.isGeneratedResource(resource) || ProjectCoreUtils.isExcludedFromBuild(resource, configuration)) {
					return false;
				}
				if (resource.getType() == IResource.FILE && resource.getLocation() != null
						&& getToolForSource(getResourceInfo(resource), resource.getFileExtension()) != null) {
					List<IFile> files = sources.get(resource.getParent());
					if (files == null) {
						sources.put(resource.getParent(), files = new ArrayList<IFile>());
					}
					files.add((IFile) resource);
					appendBuildSubdirectory(resource);
				}
				return true;
			}
		});
		buildableFileCount = 0;
		for (IContainer subdir : subdirs) {
			buildableFileCount += sources.get(subdir).size();
		}

		for (IContainer subdir : subdirs) {
			populateFragmentMakefile(subdir, sources.get(subdir));
		}
		calculateToolInputsOutputs();
		populateTopMakefile(buildKind == IncrementalProjectBuilder.FULL_BUILD);
		populateSourcesAndObjectsMakefiles();
		BuildDescriptionManager.cleanGeneratedRebuildResources(configuration, madeOutputs);
		return new MultiStatus(ProjectCorePlugin.PLUGIN_ID, IStatus.OK, "", null); //$NON-NLS-1$
	}

	/** Post-processes the dependency files that the tools wrote in the last build. */
	@Override
	public void generateDependencies() throws CoreException {
		if (!topBuildDir.toFile().isDirectory()) {
			return;
		}
		for (Map.Entry<IManagedDependencyGenerator2, ITool> e : dependencyGenerators.entrySet()) {
			String extension = e.getKey().getDependencyFileExtension(configuration, e.getValue());
			if (extension == null) {
				continue;
			}
			try (Stream<java.nio.file.Path> files = Files.walk(topBuildDir.toFile().toPath())) {
				for (Object file : files.filter(f -> f.toString().endsWith('.' + extension)).toArray()) {
					e.getKey().postProcessDependencyFile(Path.fromOSString(file.toString()), configuration, e.getValue(), topBuildDir);
				}
			} catch (IOException x) {
				ProjectCorePlugin.log(x);
			}
		}
	}

	@Override
	public String getMakefileName() {
		return "makefile"; //$NON-NLS-1$
	}

	/*
	 * Hooks
	 */

	/** Whether the file is referenced by a tool's inputs rather than generated by it. */
	protected boolean isReferencedFile(IPath filePath) {
		return false;
	}

	/** Make targets to build before the main build, or null. */
	protected Set<String> getAdditionalPrebuildTargets() {
		return null;
	}

	protected StringBuffer addTopHeader() {
		return new StringBuffer(HEADER);
	}

	protected StringBuffer addFragmentMakefileHeader() {
		return new StringBuffer(HEADER);
	}

	/** Adds the folder of a source file to the folders that get fragment makefiles. */
	protected void appendBuildSubdirectory(IResource resource) {
		subdirs.add(resource.getParent());
	}

	/** The libraries of the tool that builds the artifact, as its library flags. */
	protected String[] getLibs(IConfiguration configuration, String ext) {
		List<String> libs = new ArrayList<String>();
		ITool tool = getTargetTool();
		if (tool != null) {
			for (IOption option : tool.getOptions()) {
				try {
					if (option.getValueType() == IOption.LIBRARIES) {
						@SuppressWarnings("unchecked")
						List<String> values = ProjectCoreUtils.expandMacros((List<String>) option.getValue(), option, tool);
						for (String value : values == null ? new ArrayList<String>() : values) {
							libs.add(option.getCommand() + value);
						}
					}
				} catch (BuildException x) {
					ProjectCorePlugin.log(x);
				}
			}
		}
		return libs.toArray(new String[libs.size()]);
	}

	/*
	 * Build variables
	 */

	public StringBuffer getSourceMacroName(String extensionName) {
		return macroName(extensionName, "_SRCS"); //$NON-NLS-1$
	}

	private static StringBuffer macroName(String extensionName, String suffix) {
		// C and c are different extensions
		StringBuffer macroName = new StringBuffer(extensionName.toUpperCase());
		if (extensionName.equals(extensionName.toUpperCase())) {
			macroName.append("_UPPER"); //$NON-NLS-1$
		}
		return macroName.append(suffix);
	}

	protected void addMacroAdditionPrefix(Map<String, String> map, String macroName, String relativePath, boolean addPrefix) {
		map.put(macroName, macroName + MACRO_ADDITION_SUFFIX);
	}

	protected void addMacroAdditionFile(HashMap<String, String> map, String macroName, String fileName) {
		appendToMacro(map, macroName, fileName);
	}

	/** Adds a source or generated file, as the build directory sees it, to a build variable. */
	protected void addMacroAdditionFile(HashMap<String, String> map, String macroName, String relativePath, IPath sourceLocation, boolean generatedSource) {
		if (generatedSource) {
			generatedVariables.add(macroName);
		}
		addMacroAdditionFile(map, macroName, makefilePath(sourceLocation));
	}

	protected void addMacroAdditionFiles(Map<String, String> map, String macroName, Vector<String> filenames) {
		for (String filename : filenames) {
			appendToMacro(map, macroName, filename);
		}
	}

	private void appendToMacro(Map<String, String> map, String macroName, String fileName) {
		if (!map.containsKey(macroName)) {
			addMacroAdditionPrefix(map, macroName, null, false);
		}
		String value = macroName.endsWith(QUOTED_SUFFIX) ? ProjectCoreUtils.quote(fileName) : escapeWhitespaces(fileName);
		map.put(macroName, map.get(macroName) + value + LINEBREAK);
		List<String> files = variables.get(macroName);
		if (files == null) {
			variables.put(macroName, files = new ArrayList<String>());
		}
		files.add(fileName);
	}

	/** Writes the build variables that got files. */
	private void appendMacros(StringBuffer buffer, Map<String, String> map) {
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (!entry.getValue().equals(entry.getKey() + MACRO_ADDITION_SUFFIX)) {
				buffer.append(entry.getValue()).append(NEWLINE);
				macroNames.add(entry.getKey());
			}
		}
	}

	/** A file as the build directory sees it: ./ in the build folder, ../ in the project, else absolute. */
	private String makefilePath(IPath location) {
		if (topBuildDir.isPrefixOf(location)) {
			return "./" + location.makeRelativeTo(topBuildDir); //$NON-NLS-1$
		}
		if (project.getLocation().isPrefixOf(location)) {
			return "../" + location.makeRelativeTo(project.getLocation()); //$NON-NLS-1$
		}
		return location.toString();
	}

	public static String escapeWhitespaces(String path) {
		return path.replaceAll("\\s", "\\\\ "); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Whether a path cannot appear in a pattern rule. */
	public static boolean containsSpecialCharacters(String path) {
		return SPECIAL_CHARACTERS.matcher(path).find();
	}

	/*
	 * Fragment makefiles: the sources of a folder
	 */

	private void populateFragmentMakefile(IContainer subdir, List<IFile> files) throws CoreException {
		IPath subdirPath = subdir.getProjectRelativePath();
		String relativePath = subdirPath.isEmpty() ? "" : subdirPath.toString() + '/'; //$NON-NLS-1$
		IFolder outputFolder = project.getFolder(buildWorkingDir.append(subdirPath));
		LinkedHashMap<String, String> buildVarToRuleStringMap = new LinkedHashMap<String, String>();
		StringBuffer ruleBuffer = new StringBuffer();
		for (IFile file : files) {
			addFragmentMakefileEntriesForSource(buildVarToRuleStringMap, ruleBuffer, outputFolder, relativePath, file,
					file.getLocation(), getResourceInfo(file), null, false);
		}
		StringBuffer vars = addFragmentMakefileHeader();
		appendMacros(vars, buildVarToRuleStringMap);
		save(vars, subdirPath.append(SUBDIR_VARS));
		StringBuffer rules = addFragmentMakefileHeader();
		rules.append("# Each subdirectory must supply rules for building sources it contributes").append(NEWLINE); //$NON-NLS-1$
		save(rules.append(ruleBuffer), subdirPath.append(SUBDIR_RULES));
	}

	/**
	 * Adds a source to its build variable and, if a tool builds it on its own, the rule that does;
	 * the outputs of the rule are added in turn, as generated sources, to the output variable.
	 */
	protected void addFragmentMakefileEntriesForSource(LinkedHashMap<String, String> buildVarToRuleStringMap, StringBuffer ruleBuffer,
			IFolder folder, String relativePath, IResource resource, IPath sourceLocation, IResourceInfo rcInfo, String varName, boolean generatedSource) {
		String ext = sourceLocation.getFileExtension();
		if (ext == null) {
			return;
		}
		sourceExtensions.add(ext);
		addMacroAdditionFile(buildVarToRuleStringMap, varName != null ? varName : getSourceMacroName(ext).toString(), relativePath, sourceLocation, generatedSource);

		ITool tool = getToolForSource(rcInfo, ext);
		IInputType inputType = tool == null ? null : getInputType(tool, ext);
		if (inputType == null || inputType.getMultipleOfType()) {
			return; // no tool, or one that the top makefile invokes on all its inputs
		}
		Vector<IPath> generatedDepFiles = new Vector<IPath>();
		Vector<IPath> generatedOutputs = new Vector<IPath>();
		addRuleForSource(relativePath, ruleBuffer, resource, sourceLocation, rcInfo, generatedSource, generatedDepFiles, generatedOutputs);
		String depMacroName = macroName(ext, "_DEPS").toString(); //$NON-NLS-1$
		for (IPath depFile : generatedDepFiles) {
			generatedVariables.add(depMacroName);
			addMacroAdditionFile(buildVarToRuleStringMap, depMacroName, "./" + depFile); //$NON-NLS-1$
		}

		String outputVariable = getOutputVariable(tool);
		if (outputVariable != null && !generatedOutputs.isEmpty()) {
			sourceOutputVariables.add(outputVariable);
		}
		IResourceInfo outputRcInfo = (rcInfo instanceof IFileInfo) ? configuration.getResourceInfo(rcInfo.getPath().removeLastSegments(1), false) : rcInfo;
		for (IPath output : generatedOutputs) {
			IPath location = output.isAbsolute() ? output : topBuildDir.append(output);
			IPath path = project.getLocation().isPrefixOf(location) ? location.makeRelativeTo(project.getLocation()) : new Path(location.lastSegment());
			addFragmentMakefileEntriesForSource(buildVarToRuleStringMap, ruleBuffer, folder, relativePath, project.getFile(path.removeTrailingSeparator()),
					location, outputRcInfo, outputVariable, !isReferencedFile(output));
		}
	}

	/**
	 * Writes the rule that builds a source: a pattern rule where it serves all the sources of the
	 * folder with the extension, else an explicit one. Returns the dependency files and outputs
	 * (and the files the tool refers to) of the source.
	 */
	protected void addRuleForSource(String relativePath, StringBuffer buffer, IResource resource, IPath sourceLocation,
			IResourceInfo rcInfo, boolean generatedSource, Vector<IPath> generatedDepFiles, Vector<IPath> enumeratedOutputs) {
		String ext = sourceLocation.getFileExtension();
		String baseName = sourceLocation.removeFileExtension().lastSegment();
		ITool tool = getToolForSource(rcInfo, ext);
		if (tool == null) {
			return;
		}
		String source = makefilePath(sourceLocation);
		boolean inBuildTree = source.startsWith("."); // in the project or the build folder //$NON-NLS-1$
		String home = inBuildTree ? source.substring(0, source.indexOf('/') + 1) : ""; //$NON-NLS-1$
		IPath dir = inBuildTree ? new Path(source.substring(home.length())).removeLastSegments(1) : resource.getProjectRelativePath().removeLastSegments(1);

		// Outputs, as patterns (%) for the rule and as files
		IPath[] inputs = { inBuildTree ? new Path(source) : sourceLocation };
		IOutputType outputType = tool.getPrimaryOutputType();
		IManagedOutputNameProvider nameProvider = outputType == null ? null : outputType.getNameProvider();
		IPath[] names = null;
		IPath[] referencedNames = null;
		if (nameProvider instanceof IXManagedOutputNameProvider) {
			names = ((IXManagedOutputNameProvider) nameProvider).getAllOutputNames(tool, inputs, buildKind);
			referencedNames = ((IXManagedOutputNameProvider) nameProvider).getReferencedNames(tool, inputs);
		} else if (nameProvider != null) {
			names = nameProvider.getOutputNames(tool, inputs);
		}
		if (names == null || names.length == 0) {
			String outputExtension = tool.getOutputExtension(ext);
			names = new IPath[] { new Path((outputExtension == null || outputExtension.isEmpty()) ? "%" : "%." + outputExtension) }; //$NON-NLS-1$ //$NON-NLS-2$
		}
		List<IPath> ruleOutputs = new ArrayList<IPath>();
		List<IPath> outputs = new ArrayList<IPath>();
		for (IPath name : names) {
			IPath ruleOutput = (!name.isAbsolute() && name.segmentCount() == 1) ? dir.append(name) : name;
			IPath output = Path.fromOSString(ruleOutput.toString().replace("%", baseName)); //$NON-NLS-1$
			if (!isReferencedFile(output)) {
				ruleOutputs.add(ruleOutput);
				outputs.add(output);
			}
		}

		// Dependencies: files that a dependency generator writes, or that a calculator lists
		IManagedDependencyCommands depCommands = null;
		IPath[] calculatedDependencies = null;
		IManagedDependencyGeneratorType depType = tool.getDependencyGeneratorForExtension(ext);
		if (depType instanceof IManagedDependencyGenerator2) {
			IManagedDependencyGenerator2 depGen = (IManagedDependencyGenerator2) depType;
			IManagedDependencyInfo depInfo = depGen.getDependencySourceInfo(resource.getProjectRelativePath(), resource, rcInfo, tool, buildWorkingDir);
			if (depInfo instanceof IManagedDependencyCommands) {
				depCommands = (IManagedDependencyCommands) depInfo;
				generatedDepFiles.addAll(Arrays.asList(depCommands.getDependencyFiles()));
				dependencyGenerators.put(depGen, tool);
			} else if (depInfo instanceof IManagedDependencyCalculator) {
				IManagedDependencyCalculator calculator = (IManagedDependencyCalculator) depInfo;
				calculatedDependencies = calculator.getDependencies();
				if (calculator.getAdditionalTargets() != null) {
					outputs.addAll(Arrays.asList(calculator.getAdditionalTargets()));
				}
			}
		}
		enumeratedOutputs.addAll(outputs);
		if (referencedNames != null) {
			enumeratedOutputs.addAll(Arrays.asList(referencedNames));
		}
		if (outputs.isEmpty() || isSuppressed(tool)) {
			return; // nothing to build, or a tool left out: its outputs are those of the build before (OptiShare's second link pass)
		}
		for (IPath output : outputs) {
			madeOutputs.add(output.isAbsolute() ? output : topBuildDir.append(output));
		}

		boolean patternRule = inBuildTree && !(rcInfo instanceof IFileInfo) && !containsSpecialCharacters(source)
				&& (depCommands == null || depCommands.areCommandsGeneric()) && calculatedDependencies == null;
		List<String> patterns = new ArrayList<String>();
		for (IPath ruleOutput : ruleOutputs) {
			if (ruleOutput.toString().contains("%")) { //$NON-NLS-1$
				patterns.add(ruleOutput.toString());
			}
		}
		if (patternRule && !patterns.isEmpty()) {
			String prerequisite = home + (dir.isEmpty() ? "" : dir.toString() + '/') + "%." + ext; //$NON-NLS-1$ //$NON-NLS-2$
			writeRuleForSource(resource, sourceLocation, tool, generatedSource, buffer, String.join(" ", patterns), prerequisite, outputs, depCommands, null); //$NON-NLS-1$
		} else {
			addExplicitRuleForSource(resource, sourceLocation, tool, generatedSource, buffer, escapeWhitespaces(source), outputs, depCommands, calculatedDependencies);
		}
	}

	/** An explicit rule: the first output is the target, the others depend on it. */
	private void addExplicitRuleForSource(IResource resource, IPath sourceLocation, ITool tool, boolean generatedSource,
			StringBuffer buffer, String prerequisite, List<IPath> outputs, IManagedDependencyCommands depCommands, IPath[] calculatedDependencies) {
		String target = escapeWhitespaces(outputs.get(0).toString());
		if (writeRuleForSource(resource, sourceLocation, tool, generatedSource, buffer, target, prerequisite, outputs, depCommands, calculatedDependencies)
				&& outputs.size() > 1) {
			for (IPath output : outputs.subList(1, outputs.size())) {
				buffer.append(escapeWhitespaces(output.toString())).append(' ');
			}
			buffer.append(": ").append(target).append(NEWLINE).append(NEWLINE); //$NON-NLS-1$
		}
	}

	/** Writes a rule and its recipe, unless the rule is written already; returns whether it was written. */
	private boolean writeRuleForSource(IResource resource, IPath sourceLocation, ITool tool, boolean generatedSource,
			StringBuffer buffer, String targets, String prerequisite, List<IPath> outputs, IManagedDependencyCommands depCommands, IPath[] calculatedDependencies) {
		StringBuilder rule = new StringBuilder(targets).append(": ").append(prerequisite); //$NON-NLS-1$
		for (String dependency : getAdditionalInputs(tool, false)) {
			rule.append(' ').append(dependency);
		}
		if (calculatedDependencies != null) {
			for (IPath dependency : calculatedDependencies) {
				rule.append(' ').append(escapeWhitespaces(makefilePath(dependency.isAbsolute() ? dependency : project.getLocation().append(dependency))));
			}
		}
		if (!GEN_FILES.equals(getOutputVariable(tool))) {
			rule.append(WAIT_FOR_GENERATED_FILES);
		}
		if (!ruleList.add(rule.toString())) {
			return false;
		}

		IPath outputLocation = topBuildDir.append(outputs.get(0));
		List<String> flags = new ArrayList<String>();
		try {
			flags.addAll(Arrays.asList(tool.getToolCommandFlags(sourceLocation, outputLocation)));
		} catch (BuildException x) {
			ProjectCorePlugin.log(x);
		}
		String[] dependencyOptions = depCommands == null ? null : depCommands.getDependencyCommandOptions();
		if (dependencyOptions != null) {
			flags.addAll(Arrays.asList(dependencyOptions));
		}
		List<String> inputs = new ArrayList<String>();
		inputs.add("$<"); //$NON-NLS-1$
		inputs.addAll(getAdditionalInputs(tool, true));
		String commandLine = generateCommandLine(tool, flags, "$@", inputs, (IFile) resource, sourceLocation, generatedSource, outputLocation); //$NON-NLS-1$

		buffer.append(rule).append(NEWLINE);
		appendRecipe(buffer, tool, commandLine, "Building file: \"$<\"", "Finished building: \"$<\""); //$NON-NLS-1$ //$NON-NLS-2$
		buffer.append(NEWLINE);
		return true;
	}

	private void appendRecipe(StringBuffer buffer, ITool tool, String commandLine, String startMessage, String finishMessage) {
		boolean announce = BuildVerbosityPolicy.INSTANCE.announceToolLaunchAndCompletion(buildableFileCount);
		if (announce) {
			buffer.append("\t@echo '").append(startMessage).append('\'').append(NEWLINE); //$NON-NLS-1$
			buffer.append("\t@echo 'Invoking: ").append(tool.getName()).append('\'').append(NEWLINE); //$NON-NLS-1$
		}
		buffer.append('\t').append(BuildVerbosityPolicy.INSTANCE.echoToolCommand(buildableFileCount) ? "" : "@").append(commandLine).append(NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
		if (announce) {
			buffer.append("\t@echo '").append(finishMessage).append('\'').append(NEWLINE); //$NON-NLS-1$
			buffer.append("\t@").append(ECHO_BLANK_LINE).append(NEWLINE); //$NON-NLS-1$
		}
	}

	/** The tool's command line from its command-line generator, with the build macros resolved. */
	private String generateCommandLine(ITool tool, List<String> flags, String outputName, List<String> inputs,
			IFile inputFile, IPath inputLocation, boolean isInputGenerated, IPath outputLocation) {
		String[] flagArray = flags.toArray(new String[flags.size()]);
		String[] inputArray = inputs.toArray(new String[inputs.size()]);
		IManagedCommandLineGenerator generator = tool.getCommandLineGenerator();
		String commandLine;
		if (generator instanceof ACommandLineGenerator) {
			commandLine = ((ACommandLineGenerator) generator).generateCommandLineInfo(tool, tool.getToolCommand(), flagArray,
					tool.getOutputFlag(), tool.getOutputPrefix(), outputName, inputArray, tool.getCommandLinePattern(),
					inputFile, inputLocation, isInputGenerated).getCommandLine();
		} else {
			commandLine = generator.generateCommandLineInfo(tool, tool.getToolCommand(), flagArray, tool.getOutputFlag(),
					tool.getOutputPrefix(), outputName, inputArray, tool.getCommandLinePattern()).getCommandLine();
		}
		return resolve(commandLine, IBuildMacroProvider.CONTEXT_FILE, new FileContextData(inputLocation, outputLocation, null, tool));
	}

	private static String resolve(String value, int contextType, Object contextData) {
		if (value == null) {
			return null;
		}
		try {
			return ManagedBuildManager.getBuildMacroProvider().resolveValueToMakefileFormat(value, "", " ", contextType, contextData); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (BuildMacroException x) {
			return value;
		}
	}

	/*
	 * Top makefile: tools invoked on all their inputs, and the main targets
	 */

	/** The tools that the top makefile invokes, with their inputs and outputs, worked out before it is written. */
	private void calculateToolInputsOutputs() {
		// The tools that build the artifact, the tools that feed them and the tools fed by them
		ToolInfoHolder holder = toolInfos.getValue();
		ITool targetTool = getTargetTool();
		targetInfo = null;
		for (int i = 0; i < holder.buildTools.length; ++i) {
			if (targetTool != null && holder.buildTools[i].getId().equals(targetTool.getId())) {
				invoked.add(targetInfo = holder.gnuToolInfos[i]);
			}
		}
		List<ManagedBuildGnuToolInfo> upstream = new ArrayList<ManagedBuildGnuToolInfo>(invoked);
		List<ManagedBuildGnuToolInfo> downstream = new ArrayList<ManagedBuildGnuToolInfo>(invoked);
		for (boolean added = !invoked.isEmpty(); added;) {
			added = false;
			for (ManagedBuildGnuToolInfo info : holder.gnuToolInfos) {
				if (invoked.contains(info) || !takesAllInputsAtOnce(info.tool)) {
					continue;
				}
				if (shareVariables(getInputVariables(info.tool), downstream, false)) {
					downstream.add(info);
				} else if (shareVariables(getOutputVariables(info.tool), upstream, true)) {
					upstream.add(info);
				} else {
					continue;
				}
				invoked.add(info);
				added = true;
			}
		}

		// Their inputs, outputs and output variables
		for (ManagedBuildGnuToolInfo info : invoked) {
			calculateInputs(info);
			calculateOutputs(info, info == targetInfo);
			IPath[] dependencies = info == targetInfo ? SystemProjectSettings.getAdditionalBuildArtifactDependencies(project) : null;
			for (IPath dependency : dependencies == null ? new IPath[0] : dependencies) { // OptiShare's inputs, or its shared object
				info.commandDependencies.add(escapeWhitespaces(dependency.toString()));
			}
			if (info == targetInfo) {
				info.commandDependencies.addAll(getReferencedArtifacts());
			}
			String outputVariable = getOutputVariable(info.tool);
			if (outputVariable != null && !info.commandOutputs.isEmpty()) {
				generatedVariables.add(outputVariable);
				addMacroAdditionFiles(outputMacros, outputVariable, info.commandOutputs);
			}
		}
	}

	protected void populateTopMakefile(boolean rebuild) throws CoreException {
		// The header comes once the variables are known, the rules after it
		StringBuffer buffer = addTopHeader();
		StringBuffer rules = new StringBuffer();
		String postBuildStep = SystemProjectSettings.shouldSuppressPostBuildSteps(project) ? null
				: resolve(configuration.getPostbuildStep(), IBuildMacroProvider.CONTEXT_CONFIGURATION, configuration);
		boolean hasPostBuild = postBuildStep != null && !postBuildStep.trim().isEmpty();
		List<String> mainTargets = new ArrayList<String>();
		for (ManagedBuildGnuToolInfo info : invoked) {
			if (!info.commandOutputs.isEmpty()) {
				mainTargets.add(escapeWhitespaces(info.commandOutputs.get(0)));
				addRuleForTool(rules, info, info == targetInfo && hasPostBuild, info == targetInfo);
			}
		}
		if (mainTargets.isEmpty()) { // nothing to link: the outputs of the sources
			for (String variable : sourceOutputVariables) {
				mainTargets.add("$(" + variable + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		buffer.append("-include ../makefile.init").append(NEWLINE).append(NEWLINE); //$NON-NLS-1$
		String clean = configuration.getCleanCommand();
		clean = (clean == null || clean.isEmpty()) ? "rm -rf" : resolve(clean, IBuildMacroProvider.CONTEXT_CONFIGURATION, configuration); //$NON-NLS-1$
		buffer.append("RM := ").append(clean).append(NEWLINE).append(NEWLINE); //$NON-NLS-1$
		buffer.append("# All of the sources participating in the build are defined here").append(NEWLINE); //$NON-NLS-1$
		buffer.append("-include sources.mk").append(NEWLINE); //$NON-NLS-1$
		for (String fragment : new String[] { SUBDIR_VARS, SUBDIR_RULES }) {
			for (IContainer subdir : subdirs) {
				buffer.append("-include ").append(escapeWhitespaces(subdir.getProjectRelativePath().append(fragment).toString())).append(NEWLINE); //$NON-NLS-1$
			}
		}
		buffer.append("-include objects.mk").append(NEWLINE).append(NEWLINE); //$NON-NLS-1$
		buffer.append("ifneq ($(MAKECMDGOALS),clean)").append(NEWLINE); //$NON-NLS-1$
		for (String variable : generatedVariables) {
			if (variable.endsWith("_DEPS")) { //$NON-NLS-1$
				buffer.append("-include $(").append(variable).append(')').append(NEWLINE); //$NON-NLS-1$
			}
		}
		buffer.append("endif").append(NEWLINE).append(NEWLINE); //$NON-NLS-1$
		buffer.append("-include ../makefile.defs").append(NEWLINE).append(NEWLINE); //$NON-NLS-1$
		buffer.append("# Add inputs and outputs from these tool invocations to the build variables").append(NEWLINE); //$NON-NLS-1$
		appendMacros(buffer, outputMacros);

		// All, with the pre-build steps first
		String preBuildStep = SystemProjectSettings.shouldSuppressPreBuildSteps(project) ? null
				: resolve(configuration.getPrebuildStep(), IBuildMacroProvider.CONTEXT_CONFIGURATION, configuration);
		Set<String> preBuildTargets = getAdditionalPrebuildTargets();
		boolean hasPreBuild = (preBuildStep != null && !preBuildStep.trim().isEmpty()) || preBuildTargets != null;
		buffer.append("# All Target").append(NEWLINE); //$NON-NLS-1$
		if (hasPreBuild) {
			buffer.append("all:").append(NEWLINE).append(MAKE_GOAL).append("pre-build").append(NEWLINE) //$NON-NLS-1$ //$NON-NLS-2$
					.append(MAKE_GOAL).append("main-build").append(NEWLINE).append(NEWLINE); //$NON-NLS-1$
			buffer.append("# Main-build Target").append(NEWLINE).append("main-build:"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			buffer.append("all:"); //$NON-NLS-1$
		}
		for (String target : mainTargets) {
			buffer.append(' ').append(target);
		}
		buffer.append(NEWLINE).append(NEWLINE);
		buffer.append("# Tool invocations").append(NEWLINE).append(rules); //$NON-NLS-1$

		// Other targets
		buffer.append("# Other Targets").append(NEWLINE).append("clean:").append(NEWLINE).append("\t-$(RM)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (String variable : generatedVariables) {
			buffer.append(" $(").append(macroNames.contains(variable + QUOTED_SUFFIX) ? variable + QUOTED_SUFFIX : variable).append(')'); //$NON-NLS-1$
		}
		buffer.append(NEWLINE).append("\t-@echo 'Finished clean'").append(NEWLINE).append("\t-@").append(ECHO_BLANK_LINE).append(NEWLINE).append(NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
		if (hasPreBuild) {
			buffer.append("pre-build:"); //$NON-NLS-1$
			for (String target : preBuildTargets == null ? new LinkedHashSet<String>() : preBuildTargets) {
				buffer.append(' ').append(target);
			}
			appendSteps(buffer.append(NEWLINE), preBuildStep);
		}
		if (hasPostBuild) {
			appendSteps(buffer.append("post-build:").append(NEWLINE), postBuildStep); //$NON-NLS-1$
		}
		buffer.append(".PHONY: all clean main-build pre-build post-build").append(NEWLINE).append(NEWLINE); //$NON-NLS-1$
		buffer.append("-include ../makefile.targets").append(NEWLINE); //$NON-NLS-1$
		save(buffer, new Path(getMakefileName()));
	}

	private static void appendSteps(StringBuffer buffer, String steps) {
		if (steps != null) {
			for (String step : steps.split("\\r?\\n")) { //$NON-NLS-1$
				if (!step.trim().isEmpty()) {
					buffer.append("\t-").append(step.trim()).append(NEWLINE); //$NON-NLS-1$
				}
			}
		}
		buffer.append("\t-@").append(ECHO_BLANK_LINE).append(NEWLINE).append(NEWLINE); //$NON-NLS-1$
	}

	private void calculateInputs(ManagedBuildGnuToolInfo info) {
		for (IInputType inputType : info.tool.getInputTypes()) {
			String variable = inputType.getBuildVariable();
			if (variable != null && !variable.isEmpty()) {
				addInput(info, "$(" + variable + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			for (String ext : sourceExtensions) {
				if (inputType.isSourceExtension(info.tool, ext)) {
					addInput(info, "$(" + getSourceMacroName(ext) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		for (String input : getAdditionalInputs(info.tool, true)) {
			addInput(info, input);
		}
		for (String dependency : getAdditionalInputs(info.tool, false)) {
			if (!info.commandDependencies.contains(dependency)) {
				info.commandDependencies.add(dependency);
			}
		}
	}

	private static void addInput(ManagedBuildGnuToolInfo info, String input) {
		if (!info.commandInputs.contains(input)) {
			info.commandInputs.add(input);
			info.commandDependencies.add(input);
		}
	}

	/** The artifact for the tool that builds it, else the names its name provider gives for the inputs. */
	private void calculateOutputs(ManagedBuildGnuToolInfo info, boolean isTargetTool) {
		if (isTargetTool && !ProjectCoreUtils.isSystemProject(project)) {
			String override = SystemProjectSettings.getBuildArtifactOverride(project); // OptiShare's second link pass
			String artifactName = override != null ? resolve(override, IBuildMacroProvider.CONTEXT_CONFIGURATION, configuration)
					: ProjectCoreUtils.getBuildArtifactName(configuration);
			if (artifactName != null) {
				info.commandOutputs.add(artifactName);
			}
			return;
		}
		IOutputType outputType = info.tool.getPrimaryOutputType();
		IManagedOutputNameProvider nameProvider = outputType == null ? null : outputType.getNameProvider();
		if (nameProvider == null) {
			return;
		}
		List<IPath> inputs = new ArrayList<IPath>();
		for (String input : info.commandInputs) {
			List<String> files = input.startsWith("$(") ? variables.get(input.substring(2, input.length() - 1)) : null; //$NON-NLS-1$
			if (files != null) {
				for (String file : files) {
					inputs.add(new Path(file));
				}
			}
		}
		IPath[] inputArray = inputs.toArray(new IPath[inputs.size()]);
		IPath[] names = (nameProvider instanceof IXManagedOutputNameProvider)
				? ((IXManagedOutputNameProvider) nameProvider).getAllOutputNames(info.tool, inputArray, buildKind)
				: nameProvider.getOutputNames(info.tool, inputArray);
		for (IPath name : names == null ? new IPath[0] : names) {
			info.commandOutputs.add(name.toString());
		}
	}

	private void addRuleForTool(StringBuffer buffer, ManagedBuildGnuToolInfo info, boolean runPostBuild, boolean isTargetTool) {
		String output = info.commandOutputs.get(0);
		String target = escapeWhitespaces(output);
		for (String made : info.commandOutputs) {
			madeOutputs.add(topBuildDir.append(made));
		}
		buffer.append(target).append(':');
		for (String dependency : info.commandDependencies) {
			buffer.append(' ').append(dependency);
		}
		buffer.append(NEWLINE);
		IPath outputLocation = topBuildDir.append(output);
		List<String> flags = new ArrayList<String>();
		try {
			flags.addAll(Arrays.asList(info.tool.getToolCommandFlags(null, outputLocation)));
		} catch (BuildException x) {
			ProjectCorePlugin.log(x);
		}
		String commandLine = generateCommandLine(info.tool, flags, output, info.commandInputs, null, null, false, outputLocation);
		String secondaryCommand = isTargetTool ? SystemProjectSettings.getSecondaryTargetToolCommand(project) : null;
		if (secondaryCommand != null) { // the link of the shared object OptiShare made
			commandLine += NEWLINE + '\t' + resolve(secondaryCommand, IBuildMacroProvider.CONTEXT_CONFIGURATION, configuration);
		}
		appendRecipe(buffer, info.tool, commandLine, "Building target: \"$@\"", "Finished building target: \"$@\""); //$NON-NLS-1$ //$NON-NLS-2$
		if (runPostBuild) {
			buffer.append(MAKE_GOAL).append("post-build").append(NEWLINE); //$NON-NLS-1$
		}
		buffer.append(NEWLINE);
		if (info.commandOutputs.size() > 1) {
			for (String other : info.commandOutputs.subList(1, info.commandOutputs.size())) {
				buffer.append(escapeWhitespaces(other)).append(' ');
			}
			buffer.append(": ").append(target).append(NEWLINE).append(NEWLINE); //$NON-NLS-1$
		}
	}

	/** The artifacts of the managed configurations that the configuration references: the target is built again after them, unless it is a library (as CDT). */
	private List<String> getReferencedArtifacts() {
		List<String> artifacts = new ArrayList<String>();
		Map<IProject, ConfigurationReference> references = ProjectCoreUtils.getDependencies(configuration);
		if (references == null || ProjectCoreUtils.isStaticLibraryProject(project)) {
			return artifacts;
		}
		for (Map.Entry<IProject, ConfigurationReference> reference : references.entrySet()) {
			IConfiguration referenced = (reference.getValue() == ConfigurationReference.ACTIVE) ? ProjectCoreUtils.getActiveBuildConfiguration(reference.getKey())
					: reference.getValue().reference;
			if (referenced != null && referenced.isManagedBuildOn()) {
				artifacts.add(escapeWhitespaces(ProjectCoreUtils.getBuildArtifactLocation(referenced).toString()));
			}
		}
		return artifacts;
	}

	private void populateSourcesAndObjectsMakefiles() throws CoreException {
		StringBuffer sources = new StringBuffer(HEADER); // the top makefile's own header (CCSMakefileGenerator) is not for the fragments
		for (String macroName : macroNames) {
			sources.append(macroName).append(" := ").append(NEWLINE); //$NON-NLS-1$
		}
		save(sources, new Path("sources.mk")); //$NON-NLS-1$
		StringBuffer objects = new StringBuffer(HEADER).append("USER_OBJS :=").append(NEWLINE).append(NEWLINE).append("LIBS :="); //$NON-NLS-1$ //$NON-NLS-2$
		for (String lib : getLibs(configuration, configuration.getArtifactExtension())) {
			objects.append(' ').append(lib);
		}
		save(objects.append(NEWLINE), new Path("objects.mk")); //$NON-NLS-1$
	}

	/*
	 * Tools
	 */

	private IResourceInfo getResourceInfo(IResource resource) {
		return configuration.getResourceInfo(resource.getProjectRelativePath(), false);
	}

	/** The tool that builds the artifact: the archiver of a library, OptiShare of a system project (when enabled and not suppressed), else the linker. */
	private ITool getTargetTool() {
		IToolChain toolChain = configuration.getToolChain();
		if (ProjectCoreUtils.isSystemProject(project)) {
			ITool optiShareTool = ProjectCoreUtils.getOptiShareTool(toolChain);
			return optiShareTool != null && ProjectCoreUtils.isToolEnabled(optiShareTool) && !isSuppressed(optiShareTool) ? optiShareTool : null;
		}
		return ProjectCoreUtils.isStaticLibraryProject(project) ? ProjectCoreUtils.getArchiverTool(toolChain) : ProjectCoreUtils.getLinkerTool(toolChain);
	}

	/** Whether a build of a system project leaves the tool out (SystemProjectSettings), as OptiShare's passes do. */
	private boolean isSuppressed(ITool tool) {
		ITool[] suppressedTools = SystemProjectSettings.getSuppressedTools(project);
		for (ITool suppressedTool : suppressedTools == null ? new ITool[0] : suppressedTools) {
			if (suppressedTool.getId().equals(tool.getId())) {
				return true;
			}
		}
		return false;
	}

	private static ITool getToolForSource(IResourceInfo rcInfo, String ext) {
		if (rcInfo == null || ext == null) {
			return null;
		}
		ITool[] tools = (rcInfo instanceof IFileInfo) ? ((IFileInfo) rcInfo).getToolsToInvoke() : rcInfo.getTools();
		for (ITool tool : tools) {
			if (ProjectCoreUtils.isToolEnabled(tool) && getInputType(tool, ext) != null) {
				return tool;
			}
		}
		return null;
	}

	private static IInputType getInputType(ITool tool, String ext) {
		for (IInputType inputType : tool.getInputTypes()) {
			if (inputType.isSourceExtension(tool, ext)) {
				return inputType;
			}
		}
		return null;
	}

	private static boolean takesAllInputsAtOnce(ITool tool) {
		for (IInputType inputType : tool.getInputTypes()) {
			if (inputType.getMultipleOfType()) {
				return true;
			}
		}
		return false;
	}

	private static String getOutputVariable(ITool tool) {
		IOutputType outputType = tool.getPrimaryOutputType();
		String variable = outputType == null ? null : outputType.getBuildVariable();
		return (variable == null || variable.isEmpty()) ? null : variable;
	}

	private static Set<String> getInputVariables(ITool tool) {
		Set<String> result = new HashSet<String>();
		for (IInputType inputType : tool.getInputTypes()) {
			if (inputType.getBuildVariable() != null && !inputType.getBuildVariable().isEmpty()) {
				result.add(inputType.getBuildVariable());
			}
		}
		return result;
	}

	private static Set<String> getOutputVariables(ITool tool) {
		Set<String> result = new HashSet<String>();
		for (IOutputType outputType : tool.getOutputTypes()) {
			if (outputType.getBuildVariable() != null && !outputType.getBuildVariable().isEmpty()) {
				result.add(outputType.getBuildVariable());
			}
		}
		return result;
	}

	/** Whether the variables meet the output (or, with inputs, the input) variables of the tools. */
	private static boolean shareVariables(Set<String> variables, List<ManagedBuildGnuToolInfo> infos, boolean inputs) {
		for (ManagedBuildGnuToolInfo info : infos) {
			for (String variable : inputs ? getInputVariables(info.tool) : getOutputVariables(info.tool)) {
				if (variables.contains(variable)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The paths of the tool's additional inputs: those on its command line, or those it depends on. */
	private static List<String> getAdditionalInputs(ITool tool, boolean commandInputs) {
		List<String> result = new ArrayList<String>();
		for (IInputType inputType : tool.getInputTypes()) {
			for (IAdditionalInput additionalInput : inputType.getAdditionalInputs()) {
				int kind = additionalInput.getKind();
				if (commandInputs ? kind != IAdditionalInput.KIND_ADDITIONAL_DEPENDENCY : kind != IAdditionalInput.KIND_ADDITIONAL_INPUT) {
					result.addAll(Arrays.asList(additionalInput.getPaths()));
				}
			}
		}
		return result;
	}

	/*
	 * Files
	 */

	private void save(StringBuffer buffer, IPath path) throws CoreException {
		IFile file = project.getFolder(buildWorkingDir).getFile(path);
		createFolder(file.getParent());
		if (!file.exists()) {
			file.create(new ByteArrayInputStream(new byte[0]), true, null);
		}
		Util.save(buffer, file);
	}

	private static void createFolder(IContainer container) throws CoreException {
		if (container instanceof IFolder && !container.exists()) {
			createFolder(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}
}
