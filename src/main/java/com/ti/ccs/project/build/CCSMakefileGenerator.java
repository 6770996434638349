/*
 * Generates make files for a CDT managed-build configuration by extending GnuMakefileGenerator and
 * hooking its callbacks. As fragment makefiles are built, each file added to a make variable is
 * sorted into linked objects, linked libraries, generated command or option files and, in program
 * compilation mode, compiler input names. generateMakefiles and regenerateMakefiles create a fresh
 * MakefileGeneratorState, store it per configuration id and as the static current state, run
 * validation and the base generation, then clear it in a finally block. addTopHeader uses the
 * collected lists to emit the tool root, the generated-flag variables and ORDERED_OBJS sorted by
 * the configured link order, and writes ccsObjs.opt in the top build directory. Participants from
 * delegate factories contribute extra prebuild targets and generated option or command files.
 */
package com.ti.ccs.project.build;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.IProjectCoreDelegateFactory;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.build.temp.BuildDescriptionManager;
import com.ti.ccs.project.build.temp.GnuMakefileGenerator;
import com.ti.ccs.project.build.temp.ManagedBuildGnuToolInfo;
import com.ti.ccs.project.devices.ISAFamily;
import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.settings.SystemProjectSettings;
import com.ti.ccs.project.tools.CodegenToolDescriptor;
import com.ti.ccs.project.tools.CodegenToolDiscoveryManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.cdt.managedbuilder.buildmodel.IBuildDescription;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * project and configuration are set by doInitialize, so one of the initialize overloads must run
 * before generation or any callback. The accumulator lists belong to each instance, while the
 * state map and currentState are static and shared by all instances.
 */
@SuppressWarnings("restriction")
public class CCSMakefileGenerator extends GnuMakefileGenerator
{
	/*
	 * Build variables
	 */

	public static final String LIBS = "LIBS";
	/**
	 * Make variable names; addMacroAdditionFile compares the incoming macro name against these to
	 * treat a file as a linked object (OBJS, OBJ_SRCS, O_SRCS), a library (LIB_SRCS) or a linker
	 * script (the CMD, LD and LDS variants).
	 */
	public static final String OBJS = "OBJS";
	public static final String OBJ_SRCS = "OBJ_SRCS";
	public static final String O_SRCS = "O_SRCS";
	public static final String LIB_SRCS = "LIB_SRCS";
	public static final String CMD_SRCS = "CMD_SRCS";
	public static final String CMD_UPPER_SRCS = "CMD_UPPER_SRCS";
	public static final String LD_SRCS = "LD_SRCS";
	public static final String LDS_SRCS = "LDS_SRCS";
	public static final String CFG_SRCS = "CFG_SRCS";
	public static final String TCF_SRCS = "TCF_SRCS";
	/**
	 * Files added to GEN_FILES are redirected to GEN_CMDS or GEN_OPTS by content type; the __FLAG
	 * variants are written by addTopHeader and hold the option-prefixed paths of generated files.
	 */
	public static final String GEN_FILES = "GEN_FILES";
	public static final String GEN_CMDS = "GEN_CMDS";
	public static final String GEN_CMDS__FLAG = "GEN_CMDS__FLAG";
	public static final String GEN_OPTS = "GEN_OPTS";
	public static final String GEN_OPTS__FLAG = "GEN_OPTS__FLAG";
	/**
	 * Generated entries that no tool builds; a location with a trailing separator counts as a
	 * directory.
	 */
	public static final String GEN_MISC_FILES = "GEN_MISC_FILES";
	public static final String GEN_MISC_DIRS = "GEN_MISC_DIRS";
	/**
	 * Literal variable names containing question marks; SQQ_OBJS__QUOTED is created on first use
	 * when a generated file name ends in .s??.
	 */
	public static final String SQQ_SRCS__QUOTED = "S??_SRCS__QUOTED";
	public static final String SQQ_OBJS__QUOTED = "S??_OBJS__QUOTED";
	/**
	 * Written by addTopHeader as a continued list of objects, libraries and scripts, sorted by
	 * link order.
	 */
	public static final String ORDERED_OBJS = "ORDERED_OBJS";
	/**
	 * Output variables that addMacroAdditionFiles mirrors into a __QUOTED twin.
	 */
	public static final String EXE_OUTPUTS = "EXE_OUTPUTS";
	public static final String EXE_OUTPUTS__QUOTED = "EXE_OUTPUTS__QUOTED";
	public static final String LIB_OUTPUTS = "LIB_OUTPUTS";
	public static final String BIN_OUTPUTS = "BIN_OUTPUTS";

	/*
	 * Option files
	 */

	public static final String RGX__SRCS = "(\\$\\(.*_SRCS\\))|(.*_SRCS)";
	/**
	 * ccsSrcs.opt is written by populateTopMakefile and ccsObjs.opt by addTopHeader, both resolved
	 * against the top build directory.
	 */
	public static final IPath OPTFILE_SRCS = Path.fromOSString("ccsSrcs.opt");
	public static final IPath OPTFILE_OBJS = Path.fromOSString("ccsObjs.opt");
	public static final IPath OPTFILE_INCLUDES = Path.fromOSString("ccsIncludes.opt");
	public static final IPath OPTFILE_COMPILER = Path.fromOSString("ccsCompiler.opt");
	public static final IPath OPTFILE_LINKER = Path.fromOSString("ccsLinker.opt");
	public static final IPath OPTFILE_ARCHIVER = Path.fromOSString("ccsArchiver.opt");

	/*
	 * Special targets
	 */

	public static final String TGT__SYSTEM_PREBUILD = "system-pre-build";
	/**
	 * Target names emitted by addTopHeader for system projects that have pre-build or post-build
	 * steps.
	 */
	public static final String TGT__SYSTEM_POSTBUILD = "system-post-build";

	/*
	 * Per-configuration generator state
	 */

	private static final Map<String, MakefileGeneratorState> state = new HashMap<String, MakefileGeneratorState>();
	/**
	 * Set together with the entry in the static state map, keyed by configuration id, at the start
	 * of each generation and reset to null in its finally block.
	 */
	private static MakefileGeneratorState currentState;
	/**
	 * Set by doInitialize from whichever initialize overload ran; state() looks up the map by this
	 * configuration's id.
	 */
	private IProject project;
	private IConfiguration configuration;

	/*
	 * State
	 */

	private List<String> linkedObjects;
	/**
	 * Per-instance accumulators read by addTopHeader. linkedObjects and linkedLibraries hold
	 * quoted paths, or a script option plus a quoted path, in the order the callbacks add them.
	 * generatedCMDFiles holds the linker command-file flags built in addTopHeader, and
	 * generatedSQQOBJFiles the quoted .obj names derived from .s?? files. doInitialize replaces
	 * all of them.
	 */
	private List<String> linkedLibraries;
	private List<String> generatedCMDFiles;
	private List<String> generatedSQQOBJFiles;
	/**
	 * Maps each enumerated output of a source rule to the resource that produced it; a later rule
	 * with the same output overwrites the earlier entry.
	 */
	private Map<Object, IResource> generatedOutputsToSource;

	/**
	 * The purpose of this API is to allow other parties to contribute to the generation
	 * of makefile steps: generated compiler option files, generated linker command files
	 * and additional pre-build targets.
	 */
	public interface IParticipant
	{
		/**
		 * Targets returned here are merged by getAdditionalPrebuildTargets; null means none.
		 */
		String[] getAdditionalPrebuildTargets(IConfiguration configuration);
		/**
		 * A non-null path is added once to GEN_OPTS__FLAG behind the compiler's command-file
		 * option.
		 */
		IPath getGeneratedCompilerOptionsFilePath(IConfiguration configuration);
		/**
		 * A non-null path is added to GEN_CMDS__FLAG, and how it is written depends on whether the
		 * project is an executable or a static library.
		 */
		IPath getGeneratedLinkerCommandFilePath(IConfiguration configuration);

		/**
		 * Base class whose methods all return null, so a participant overrides only what it
		 * contributes; callers treat null as nothing contributed.
		 */
		public static abstract class Impl implements IParticipant {
			public IPath getGeneratedCompilerOptionsFilePath(IConfiguration configuration) { return null; }
			public IPath getGeneratedLinkerCommandFilePath(IConfiguration configuration) { return null; }
			public String[] getAdditionalPrebuildTargets(IConfiguration configuration) { return null; }
		}
	}

	/**
	 * Buffers text in memory and writes it to optFile in one step; callers invoke flushAndClose
	 * after the last buffer call, in finally blocks.
	 */
	public static class OptFileWriter
	{
		private final File optFile;
		private final StringBuilder sb = new StringBuilder();

		public OptFileWriter(File optFile) {
			this.optFile = optFile;
		}
		public void buffer(String s) {
			sb.append(s);
		}
		/**
		 * An empty buffer writes nothing, so the file is neither created nor truncated.
		 */
		public void flushAndClose() {
			if (sb.length() == 0) // nothing buffered, don't create file
				return;
			PrintWriter w = null;
			try {
				// Creates missing parent directories so the PrintWriter constructor can open a
				// file in a build directory that does not exist yet.
				if (!optFile.getParentFile().exists())
					optFile.getParentFile().mkdirs();
				// PrintWriter(File) replaces any existing content and encodes with the platform
				// default charset.
				w = new PrintWriter(optFile);
				w.print(sb.toString());
			} catch (Exception x) {
				// Write errors are logged, not thrown, so an option-file problem does not abort
				// makefile generation.
				ProjectCorePlugin.log(x);
			} finally {
				if (w != null)
					w.close();
			}
		}
	}

	/**
	 * Scratch data for one generation of one configuration, created fresh by generateMakefiles or
	 * regenerateMakefiles(boolean). It is an inner class so it can read the generator's buildable
	 * file count and tool infos. The current-resource fields are set around each source's fragment
	 * entries, input names are appended as compiler sources are seen, and the two path sets are
	 * replaced through their setters.
	 */
	public class MakefileGeneratorState
	{
		public final IProject project;
		public final IConfiguration configuration;

		/**
		 * Starts false with each new state, so it resets on every generation.
		 */
		public boolean hasCompilerIncludesOptFileBeenGenerated;

		/**
		 * Current-resource context, saved, overwritten and restored by
		 * addFragmentMakefileEntriesForSource; null outside any source, and a nested call leaves
		 * the outer values in place when it returns.
		 */
		private IResource currentResource;
		private IPath currentResourceLocation;
		private boolean isCurrentResourceGenerated;
		/**
		 * Cached by getFirstInputFileName; once set it is kept for the life of this state, so
		 * names added later do not change the pick.
		 */
		private String firstInputFileName;
		/**
		 * Compiler source names in the order addMacroAdditionFile records them; duplicates are
		 * kept here and dropped by getInputFileNames.
		 */
		private final List<String> inputFileNames = new LinkedList<String>();
		/**
		 * Insertion-ordered sets: secondary outputs are appended to the objects to link, and
		 * referenced paths answer isReferencedFile and keep generated referenced files out of the
		 * GEN_FILES variables.
		 */
		private final Set<IPath> secondaryOutputFilePaths = new LinkedHashSet<IPath>();
		private final Set<IPath> referencedFilePaths = new LinkedHashSet<IPath>();

		private MakefileGeneratorState(IProject project, IConfiguration configuration) {
			this.project = project;
			this.configuration = configuration;
		}

		/**
		 * Reads the enclosing generator's buildableFileCount field at call time, not a value
		 * captured when the state was created.
		 */
		public int getBuildableFileCount() {
			return buildableFileCount;
		}

		public IResource getCurrentResource() {
			return currentResource;
		}

		public IPath getCurrentResourceLocation() {
			return currentResourceLocation;
		}

		public boolean isCurrentResourceGenerated() {
			return isCurrentResourceGenerated;
		}

		/**
		 * Builds a new ordered set with the first input name at the front and the rest in
		 * collection order; the set drops the repeat of the first name and any other duplicates.
		 * With names [b.c, a.asm] and a.asm picked first, the result is [a.asm, b.c].
		 */
		public Set<String> getInputFileNames() {
			Set<String> inputFileNames = new LinkedHashSet<String>();
			String firstInputFileName = getFirstInputFileName();
			if (firstInputFileName != null)
				inputFileNames.add(firstInputFileName);
			inputFileNames.addAll(this.inputFileNames);
			return inputFileNames;
		}

		/**
		 * Determines the input file passed to the compiler first: the first
		 * collected input file whose source macro matches the earliest command
		 * input of the compiler tool, otherwise the first collected input file.
		 *
		 * @return the first input file name, or null if there are no input files.
		 */
		public String getFirstInputFileName() {
			// Computes only when nothing is cached and at least one name exists; with no names it
			// returns null.
			if (firstInputFileName == null && !inputFileNames.isEmpty()) {
				// buildTools and gnuToolInfos are read as parallel arrays: index i of one
				// describes index i of the other.
				ToolInfoHolder holder = toolInfos.getValue();
				ITool[] buildTools = holder.buildTools;
				ManagedBuildGnuToolInfo[] gnuToolInfos = holder.gnuToolInfos;
				ManagedBuildGnuToolInfo toolInfo = null;
				// Looks for the tool whose root superclass has the base compiler tool id; the
				// first match wins.
				for (int i = 0; i < buildTools.length; ++i) {
					if (ProjectCoreUtils.getRootSuperClass(buildTools[i]).getId()
							.equals("com.ti.ccstudio.buildDefinitions.baseCompilerTool")) {
						toolInfo = gnuToolInfos[i];
						break;
					}
				}
				if (toolInfo != null) {
					// Iterate over all macros referenced in the compiler's command inputs
					for (String inputMacro : toolInfo.getCommandInputs()) {
						// The outer loop follows the order of command inputs and the inner loop
						// the order of collection, so the earliest command macro with any matching
						// file decides. With command inputs [$(X_SRCS), $(Y_SRCS)] and a y-type
						// file listed before an x-type file, the x-type file is picked.
						for (String inputFileName : inputFileNames) {
							IPath inputFilePath = new Path(inputFileName);
							// Wraps the source macro name as $(NAME) so it compares directly with
							// the command input strings.
							String fileMacro = "$(" + getSourceMacroName(inputFilePath.getFileExtension()).toString() + ")";
							if (fileMacro.equals(inputMacro)) {
								firstInputFileName = inputFileName;
								break;
							}
						}
						if (firstInputFileName != null)
							break;
					}
				}
				// Fallback when no compiler tool was found or no command input matched.
				if (firstInputFileName == null) // just pick one
					firstInputFileName = inputFileNames.get(0);
			}
			return firstInputFileName;
		}

		/**
		 * Copies into the existing set rather than keeping the caller's set, so later changes to
		 * the argument do not affect this state.
		 */
		public void setSecondaryOutputFilePaths(Set<IPath> secondaryOutputFilePaths) {
			this.secondaryOutputFilePaths.clear();
			this.secondaryOutputFilePaths.addAll(secondaryOutputFilePaths);
		}

		public void setReferencedFilePaths(Set<IPath> referencedFilePaths) {
			this.referencedFilePaths.clear();
			this.referencedFilePaths.addAll(referencedFilePaths);
		}
	}

	/**
	 * Returns null when no generation of that configuration id is running, since the finally
	 * blocks store null, and also before any generation.
	 */
	public static MakefileGeneratorState state(IConfiguration configuration) {
		return state.get(configuration.getId());
	}

	/**
	 * Non-null only between the start and the end of generateMakefiles or
	 * regenerateMakefiles(boolean) on any instance.
	 */
	public static MakefileGeneratorState currentState() {
		return currentState;
	}

	/**
	 * Requires initialize to have set configuration; the callbacks that use it run during
	 * generation, so the lookup finds the live state.
	 */
	public MakefileGeneratorState state() {
		return state(configuration);
	}

	/*
	 * Overrides
	 */

	@Override
	public void initialize(int buildKind, IConfiguration configuration,
			IBuilder builder, IProgressMonitor monitor) {
		// Base initialization runs first; doInitialize then records the project owning the
		// configuration.
		super.initialize(buildKind, configuration, builder, monitor);
		doInitialize(configuration.getOwner().getProject(), configuration);
	}

	@Override
	public void initialize(IProject project, IManagedBuildInfo buildInfo,
			IProgressMonitor monitor) {
		// This overload uses the build info's default configuration.
		super.initialize(project, buildInfo, monitor);
		doInitialize(project, buildInfo.getDefaultConfiguration());
	}

	/**
	 * Replaces the per-instance accumulators and, when the tool chain has a compiler tool, aligns
	 * its input types with program compilation mode.
	 */
	private void doInitialize(IProject project, IConfiguration configuration) {
		this.project = project;
		this.configuration = configuration;
		linkedObjects = new LinkedList<String>();
		linkedLibraries = new LinkedList<String>();
		generatedCMDFiles = new LinkedList<String>();
		generatedSQQOBJFiles = new LinkedList<String>();
		generatedOutputsToSource = new HashMap<Object, IResource>();
		// Without a compiler tool the accumulators are still reset; only the input-type adjustment
		// is skipped.
		ITool compilerTool = ProjectCoreUtils.getTICompilerTool(this.configuration.getToolChain());
		if (compilerTool == null)
			return; // no TI compiler tool in this tool chain
		boolean isInProgramCompilationMode = ProjectCoreUtils.isInProgramCompilationMode(this.configuration);
		// Input types with no build variable get multipleOfType equal to the mode, so in program
		// compilation mode they accept several inputs per invocation; types with a build variable
		// are left alone, and the setter runs only when the value differs.
		for (IInputType inputType : compilerTool.getInputTypes()) {
			String buildVariable = inputType.getBuildVariable();
			if ((buildVariable == null || buildVariable.length() <= 0) &&
					inputType.getMultipleOfType() != isInProgramCompilationMode) {
				inputType.setMultipleOfType(isInProgramCompilationMode);
			}
		}
	}

	/**
	 * Exposes the base class's top build directory, where the option files are written.
	 */
	public IPath getBuildDirectory() {
		return super.getTopBuildDir();
	}

	/**
	 * Refreshes the build description before generating; a failure in that step is logged and
	 * generation still continues.
	 */
	@Override
	public MultiStatus generateMakefiles(IResourceDelta delta) throws CoreException {
		try {
			// Base flag value 6, with bit 1 added when a delta is supplied, so incremental and
			// full requests pass different flags.
			int flags = 6;
			if(null != delta) {
				flags |= 1;
			}
			IBuildDescription des = BuildDescriptionManager.createBuildDescription(this.configuration, delta, flags);
			BuildDescriptionManager.cleanGeneratedRebuildResources(des);
			ACommandLineGenerator.resetMaxCommandLengthProperty(this.project);
		} catch(Exception x) {
			ProjectCorePlugin.log(x);
		}

		// The state is registered before validation and base generation because the base-class
		// callbacks reach it through state().
		state.put(configuration.getId(), currentState = new MakefileGeneratorState(project, configuration));
		try {
			// Starts at severity 0; each merge adds children and raises the severity to the worst
			// one seen.
			MultiStatus status = new MultiStatus("com.ti.ccs.project", 0, null, null);
			status.merge(ProjectValidator.validate(configuration));
			status.merge(super.generateMakefiles(delta));
			IStatus worstProblem = status;
			// Picks the first child whose severity equals the overall severity, the first of the
			// worst problems; if none matches, the status itself supplies the top-level message.
			for (IStatus child : status.getChildren()) {
				if (child.getSeverity() == status.getSeverity()) {
					worstProblem = child;
					break;
				}
			}
			// Highlight the first problem with a top level message.
			return new MultiStatus("com.ti.ccs.project", status.getSeverity(),
					status.getChildren(), worstProblem.getMessage(), worstProblem.getException());
		} finally {
			// Clears both the map entry and currentState even when validation or generation
			// throws.
			state.put(configuration.getId(), currentState = null);
		}
	}

	/**
	 * Same preparation as generateMakefiles but with no delta and flag value 2, followed by a full
	 * regeneration with validation.
	 */
	@Override
	public MultiStatus regenerateMakefiles() throws CoreException {
		try {
			int flags = 2;
			IBuildDescription des = BuildDescriptionManager.createBuildDescription(this.configuration, null, flags);
			BuildDescriptionManager.cleanGeneratedRebuildResources(des);
			ACommandLineGenerator.resetMaxCommandLengthProperty(this.project);
		} catch(Exception x) {
			ProjectCorePlugin.log(x);
		}

		return regenerateMakefiles(true);
	}

	/**
	 * With performValidation false only the base regeneration problems are reported; otherwise the
	 * result is built the same way as in generateMakefiles.
	 */
	public MultiStatus regenerateMakefiles(boolean performValidation) throws CoreException {
		state.put(configuration.getId(), currentState = new MakefileGeneratorState(project, configuration));
		try {
			MultiStatus status = new MultiStatus("com.ti.ccs.project", 0, null, null);
			if (performValidation) {
				status.merge(ProjectValidator.validate(configuration));
			}
			status.merge(super.regenerateMakefiles());
			IStatus worstProblem = status;
			for (IStatus child : status.getChildren()) {
				if (child.getSeverity() == status.getSeverity()) {
					worstProblem = child;
					break;
				}
			}
			// Highlight the first problem with a top level message.
			return new MultiStatus("com.ti.ccs.project", status.getSeverity(),
					status.getChildren(), worstProblem.getMessage(), worstProblem.getException());
		} finally {
			state.put(configuration.getId(), currentState = null);
		}
	}

	/**
	 * Compares by IPath equality against the paths given to setReferencedFilePaths; it needs a
	 * live state.
	 */
	@Override
	protected boolean isReferencedFile(IPath filePath) {
		return state().referencedFilePaths.contains(filePath);
	}

	/**
	 * Collects targets from every delegate's participant in delegate order, dropping duplicates;
	 * returns null rather than an empty set when nothing was contributed.
	 */
	@Override
	protected Set<String> getAdditionalPrebuildTargets() {
		Set<String> additionalPrebuildTargets = new LinkedHashSet<String>();
		for (IProjectCoreDelegateFactory delegate : ProjectCorePlugin.getDefault().getDelegateFactories()) {
			IParticipant participant = delegate.getMakefileGenerationParticipant();
			if (participant != null) {
				String[] targets = participant.getAdditionalPrebuildTargets(configuration);
				if (targets != null) {
					additionalPrebuildTargets.addAll(Arrays.asList(targets));
				}
			}
		}
		if (!additionalPrebuildTargets.isEmpty()) {
			return additionalPrebuildTargets;
		}
		return null;
	}

	/*
	 * Templates
	 */

	@Override
	protected void populateTopMakefile(boolean rebuild) throws CoreException {
		// addMacroAdditionFile(...) has populated an input files list we can now use to create the ccsSrcs.opt file.
		if (ProjectCoreUtils.isInProgramCompilationMode(configuration)) {
			// In program compilation mode, writes each collected input name quoted and
			// space-separated into ccsSrcs.opt, first input first, before the base class writes
			// the top makefile.
			File srcsOptfileDir = getTopBuildDir().toFile();
			if (!srcsOptfileDir.exists())
				srcsOptfileDir.mkdirs();
			// flushAndClose runs in finally so names buffered before an exception are still
			// written; with no input names no file is created.
			OptFileWriter srcsOptFileWriter = null;
			try {
				srcsOptFileWriter = new OptFileWriter(new File(srcsOptfileDir, OPTFILE_SRCS.toString()));
				for (String filename : state().getInputFileNames()) {
					srcsOptFileWriter.buffer(ProjectCoreUtils.quote(filename) + " ");
				}
			} finally {
				if (srcsOptFileWriter != null)
					srcsOptFileWriter.flushAndClose();
			}
		}
		super.populateTopMakefile(rebuild);
	}

	/**
	 * Extends the base header with shell selection, CG_TOOL_ROOT, the generated-flag variables and
	 * ORDERED_OBJS, writes ccsObjs.opt and appends system build-step targets. It relies on the
	 * lists the fragment callbacks filled beforehand.
	 */
	@Override
	protected StringBuffer addTopHeader() {
		StringBuffer buf = super.addTopHeader();
		// On Windows the makefile runs its recipes through cmd.exe.
		if ("win32".equals(Platform.getOS())) {
			buf.append("SHELL = cmd.exe" + NEWLINE);
			buf.append(NEWLINE);
		}

		// Set CG_TOOL_ROOT variables if codegen tools available
		ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(configuration);
		// toolChain later selects GNU library grouping and TICLANG option-file formatting.
		CCStudioCoreTypes.ToolChain toolChain = ProjectCoreUtils.getToolChain(configuration);
		Version codegenToolVersion = ProjectCoreUtils.getCodegenVersion(configuration, true, true);
		// CG_TOOL_ROOT is omitted when no discovered tool matches the ISA family and version.
		CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, codegenToolVersion);
		if (tool != null) {
			buf.append("CG_TOOL_ROOT := " + tool.getLocation() + NEWLINE);
			buf.append(NEWLINE);
		}

		ITool sysconfigTool;
		Set<IPath> generatedCompilerOptsFilePaths = new LinkedHashSet<IPath>();
		Set<IPath> generatedLinkerCmdFilePaths = new LinkedHashSet<IPath>();

		// Collect the compiler option and linker command files generated from SysConfig scripts
		if ((sysconfigTool = ProjectCoreUtils.getSysConfigTool(configuration.getToolChain())) != null) {
			// Each sysConfigScript file is passed alone to the output name provider to get the
			// option and command files it produces; the name provider must be a
			// SysConfigOutputNameProvider, otherwise the cast throws ClassCastException.
			SysConfigOutputNameProvider onp = (SysConfigOutputNameProvider) sysconfigTool.getPrimaryOutputType().getNameProvider();
			for (IFile syscfgFile : ProjectCoreUtils.findAllFilesOfContentType("com.ti.ccs.project.sysConfigScript", this.project)) {
				generatedCompilerOptsFilePaths.addAll(onp.getCompilerOptionsFiles(sysconfigTool, new IPath[] {syscfgFile.getLocation()}));
				generatedLinkerCmdFilePaths.addAll(onp.getLinkerCommandFiles(sysconfigTool, new IPath[] {syscfgFile.getLocation()}));
			}
		}

		// Have to loop over participants
		for (IProjectCoreDelegateFactory delegate : ProjectCorePlugin.getDefault().getDelegateFactories()) {
			// Duplicates are fine, the sets keep each path once.
			IParticipant participant = delegate.getMakefileGenerationParticipant();
			if (participant != null) {
				IPath compilerOptsFilePath = participant.getGeneratedCompilerOptionsFilePath(configuration);
				if (compilerOptsFilePath != null) {
					generatedCompilerOptsFilePaths.add(compilerOptsFilePath);
				}
				IPath linkerCmdFilePath = participant.getGeneratedLinkerCommandFilePath(configuration);
				if (linkerCmdFilePath != null) {
					generatedLinkerCmdFilePaths.add(linkerCmdFilePath);
				}
			}
		}

		IOption compilerOptsFileOption, linkerCmdFileOption;
		StringBuilder sb_generatedCompilerOptsFileFlags = new StringBuilder();
		StringBuilder sb_generatedLinkerCmdFileFlags = new StringBuilder();
		// The command-file option is looked up for each path; if the compiler has none, the path
		// is dropped and GEN_OPTS__FLAG stays empty. With option command C and paths a.opt and
		// b.opt, the value is C, the quoted a.opt, a space, C, the quoted b.opt and a space.
		for (IPath compilerOptsFilePath : generatedCompilerOptsFilePaths) {
			compilerOptsFileOption = ProjectCoreUtils.getCmdFileOption(ProjectCoreUtils.getCompilerTool(configuration.getToolChain()));
			if (compilerOptsFileOption != null) {
				sb_generatedCompilerOptsFileFlags.append(compilerOptsFileOption.getCommand() + ProjectCoreUtils.quote(compilerOptsFilePath.toString()) + " ");
			}
		}
		buf.append("GEN_OPTS__FLAG := ");
		buf.append(sb_generatedCompilerOptsFileFlags.toString());
		buf.append(NEWLINE);
		// Executables put the linker command-file option before the path, static libraries use the
		// quoted path alone, and other project kinds skip it; each flag is also kept in
		// generatedCMDFiles for the objects option file.
		for (IPath linkerCmdFilePath : generatedLinkerCmdFilePaths) {
			if (ProjectCoreUtils.isExecutableProject(this.project)) {
				linkerCmdFileOption = ProjectCoreUtils.getLinkerCommandFileOption(this.configuration);
				if (linkerCmdFileOption != null) {
					String linkerCmdFileFlag = linkerCmdFileOption.getCommand() + ProjectCoreUtils.quote(linkerCmdFilePath.toString());
					sb_generatedLinkerCmdFileFlags.append(linkerCmdFileFlag + " ");
					generatedCMDFiles.add(linkerCmdFileFlag);
				}
			} else if (ProjectCoreUtils.isStaticLibraryProject(this.project)) {
				String linkerCmdFileFlag = ProjectCoreUtils.quote(linkerCmdFilePath.toString());
				sb_generatedLinkerCmdFileFlags.append(linkerCmdFileFlag + " ");
				generatedCMDFiles.add(linkerCmdFileFlag);
			}
		}
		buf.append("GEN_CMDS__FLAG := ");
		buf.append(sb_generatedLinkerCmdFileFlags.toString());
		buf.append(NEWLINE + NEWLINE);

		// Link-order entries are canonicalized with path resolution so they can be compared with
		// the canonicalized objects below; a $(GEN_CMDS_QUOTED) entry is treated as
		// $(GEN_CMDS__FLAG).
		List<String> linkOrder = ProjectCoreUtils.getLinkOrder(configuration);
		List<String> canonicalizedLinkOrder = new LinkedList<String>();
		for (String linkOrderItem : linkOrder) {
			if (ref("GEN_CMDS_QUOTED").equals(ProjectCoreUtils.unquote(linkOrderItem)))
				linkOrderItem = ref("GEN_CMDS__FLAG");
			canonicalizedLinkOrder.add(canonicalizeLinkOrderItem(linkOrderItem, true));
		}

		// Candidates in addition order: objects, then libraries and linker scripts, then secondary
		// outputs, each secondary output quoted.
		LinkedList<String> objectsToLink = new LinkedList<String>();
		objectsToLink.addAll(linkedObjects);
		objectsToLink.addAll(linkedLibraries);
		for (IPath secondaryOutputFilePath : state().secondaryOutputFilePaths) {
			objectsToLink.add(ProjectCoreUtils.quote(secondaryOutputFilePath.toString()));
		}

		List<String> libList = new LinkedList<String>();
		String[] libs = getLibs(configuration, configuration.getArtifactExtension());
		if (libs != null) {
			libList.addAll(Arrays.asList(libs));
			// For GNU, a GROUP_LIBS option set to true wraps the library list in --start-group and
			// --end-group, which lets the GNU linker resolve references between the grouped
			// libraries in any order.
			if (toolChain == CCStudioCoreTypes.ToolChain.GNU) {
				// Wrap the libraries in a linker group if requested
				if (libs.length > 0) {
					if (Boolean.TRUE.equals(ProjectCoreUtils.getOptionByTag(ProjectCoreUtils.getLinkerTool(configuration.getToolChain()), "GROUP_LIBS").getValue())) {
						libList.add(0, "-Wl,--start-group");
						libList.add("-Wl,--end-group");
					}
				}
			}
		}

		// Executables link the generated command files, ahead of the libraries,
		// unless the library list already references them
		if (ProjectCoreUtils.getOutputType(configuration).isSubTypeOf(OutputType.EXECUTABLE) && !libList.contains(ref("GEN_CMDS__FLAG"))) {
			objectsToLink.add(ref("GEN_CMDS__FLAG"));
		}
		objectsToLink.addAll(libList);

		// Group the objects by their position in the link order
		Map<Integer, List<String>> orderedObjects = new LinkedHashMap<Integer, List<String>>();
		// Each object is put in a bucket by the index of its canonical form in the link order;
		// unmatched objects go to bucket linkOrder.size(), after all ordered ones, and keep their
		// order within a bucket. With link order [main.c, x.lib] and an obj output extension, a
		// quoted ./main.obj lands in bucket 0 and an object matching nothing lands in bucket 2.
		for (String objectToLink : objectsToLink) {
			if (ref("GEN_CMDS_QUOTED").equals(ProjectCoreUtils.unquote(objectToLink))) {
				objectToLink = ref("GEN_CMDS__FLAG");
			}
			boolean isGenCmdsVariable = ref("GEN_CMDS__FLAG").equals(ProjectCoreUtils.unquote(objectToLink));
			// The flag variable is kept unquoted so it matches the unquoted link-order entry and
			// is written as a plain make reference.
			if (isGenCmdsVariable) objectToLink = ProjectCoreUtils.unquote(objectToLink);
			// Find the default position of the object in the order
			int order = canonicalizedLinkOrder.indexOf(canonicalizeLinkOrderItem(objectToLink, false));
			if (order == -1) { // -1 means link order item not found
				if (isGenCmdsVariable)
					order = linkOrder.size(); // last
				else
					order = linkOrder.size(); // last
			}
			// This defines a map of objects in a given order number
			List<String> orderObjs = orderedObjects.get(order);
			if (orderObjs == null)
				orderedObjects.put(order, orderObjs = new LinkedList<String>());
			orderObjs.add(objectToLink);
		}
		// Just get them in ascending order now, only need to get them in proper sequence
		List<Integer> sortedKeys = new LinkedList<Integer>(orderedObjects.keySet());
		// Integer keys are sorted ascending, since the LinkedHashMap alone keeps first-seen order.
		Collections.sort(sortedKeys);

		// Write out each ordered object. In the objects option file, the generated command
		// file and .s?? object variables are replaced by the files they stand for.

		OptFileWriter objsOptFileWriter = null;
		try {
			// Each object is written twice: as a continued line of ORDERED_OBJS, and after
			// resolution as one entry per line in ccsObjs.opt.
			objsOptFileWriter = new OptFileWriter(getTopBuildDir().append(OPTFILE_OBJS).toFile());
			buf.append(ORDERED_OBJS + " += \\\n");
			for (Integer key : sortedKeys) {
				List<String> orderObjs = orderedObjects.get(key);
				List<String> orderObjs_resolved = new LinkedList<String>();
				for (String obj : orderObjs) {
					buf.append(obj + " \\\n");
					if (ref("GEN_CMDS__FLAG").equals(ProjectCoreUtils.unquote(obj))) {
						for (String generatedCMDFile : generatedCMDFiles) {
							orderObjs_resolved.add(generatedCMDFile);
						}
					} else if (ref(SQQ_OBJS__QUOTED).equals(ProjectCoreUtils.unquote(obj))) {
						for (String generatedSQQOBJFile : generatedSQQOBJFiles) {
							orderObjs_resolved.add(generatedSQQOBJFile);
						}
					} else {
						orderObjs_resolved.add(obj);
					}
				}
				// For TICLANG every -Wl, is removed from option-file entries, so -Wl,--start-group
				// becomes --start-group; String.replace removes all occurrences, not only a
				// leading one.
				if (toolChain == CCStudioCoreTypes.ToolChain.TICLANG) {
					for (String obj_resolved : orderObjs_resolved) {
						objsOptFileWriter.buffer(obj_resolved.replace("-Wl,", "") + "\n");
					}
				} else { // Other tool chains: write out all in the list as is
					for (String obj_resolved : orderObjs_resolved) {
						objsOptFileWriter.buffer(obj_resolved + "\n");
					}
				}
			}
		} finally {
			if (objsOptFileWriter != null)
				objsOptFileWriter.flushAndClose();
		}
		buf.append(NEWLINE);

		// System projects get one target for each non-empty step list. Each step is macro-expanded
		// and prefixed with a dash so make ignores its failure, and the list ends with the
		// ECHO_BLANK_LINE command, run silently with errors ignored.
		if (ProjectCoreUtils.isSystemProject(this.project)) {
			SystemProjectSettings sps = SystemProjectSettings.loadSystemProjectSettings(this.project);
			if (!sps.getPreBuildSteps().isEmpty()) {
				buf.append(TGT__SYSTEM_PREBUILD + ":" + NEWLINE);
				for (String step : sps.getPreBuildSteps()) {
					buf.append("\t-" + ProjectCoreUtils.expandMacros(step, configuration) + NEWLINE);
				}
				buf.append("\t-@" + ECHO_BLANK_LINE + NEWLINE);
			}
			if (!sps.getPostBuildSteps().isEmpty()) {
				buf.append(TGT__SYSTEM_POSTBUILD + ":" + NEWLINE);
				for (String step : sps.getPostBuildSteps()) {
					buf.append("\t-" + ProjectCoreUtils.expandMacros(step, configuration) + NEWLINE);
				}
				buf.append("\t-@" + ECHO_BLANK_LINE + NEWLINE);
			}
		}
		return buf;
	}

	@Override
	protected StringBuffer addFragmentMakefileHeader() {
		StringBuffer buf = super.addFragmentMakefileHeader();
		// Same shell selection as the top header, so fragment makefiles also use cmd.exe on
		// Windows.
		if ("win32".equals(Platform.getOS())) {
			buf.append("SHELL = cmd.exe" + NEWLINE);
			buf.append(NEWLINE);
		}
		return buf;
	}

	/*
	 * Helpers
	 */


	private String canonicalizeLinkOrderItem(String linkOrderItem, boolean resolvePaths) {
		// Library and script flags are stripped and the rest quoted, so -lm and a quoted m compare
		// equal; this happens before any path resolution, so flagged items are never resolved.
		for (String flag : new String[] {"-l", "--library", "-T", "-Wl,-T"}) {
			if (linkOrderItem.startsWith(flag)) {
				return ProjectCoreUtils.quote(linkOrderItem.substring(flag.length()));
			}
		}
		// The generated command flag variable comes back unquoted and unresolved in both modes.
		if (ref("GEN_CMDS__FLAG").equals(ProjectCoreUtils.unquote(linkOrderItem))) {
			return ProjectCoreUtils.unquote(linkOrderItem);
		}
		// With resolvePaths, used for link-order entries, relative items are rewritten to their
		// form in the makefile; without it, used for objects, the item is compared as it is.
		if (resolvePaths) {
			IPath itemPath = Path.fromOSString(linkOrderItem);
			// Absolute paths are only quoted.
			if (!itemPath.isAbsolute()) {
				String ext = itemPath.getFileExtension();
				boolean isCompiledFile = false;
				CCStudioCoreTypes.ToolChain toolChain = ProjectCoreUtils.getToolChain(configuration);
				for (ITool compilerTool : ProjectCoreUtils.getCompilerTools(configuration.getToolChain())) {
					// A source file that a compiler builds maps to its object relative to the
					// build directory: with an output extension of obj, src/main.c becomes
					// ./src/main.obj.
					if (compilerTool.buildsFileType(ext)) {
						itemPath = itemPath.removeFileExtension().addFileExtension(CompilerOutputNameProvider.getOutputExtension(compilerTool, toolChain));
						linkOrderItem = "./" + itemPath.toString();
						isCompiledFile = true;
						break;
					}
				}
				if (!isCompiledFile) { // Not a source file
					// Any other relative item is a project file. A linked file resolves to its
					// canonical filesystem location, or keeps its plain location if
					// canonicalization throws; anything else is prefixed with ../.
					IFile objFile = project.getFile(itemPath);
					if (objFile.isLinked()) {
						IPath objFilePath = objFile.getLocation();
						try {
							objFilePath = Path.fromOSString(objFilePath.toFile().getCanonicalPath());
						} catch (IOException e) { }
						linkOrderItem = objFilePath.toString();
					} else {
						linkOrderItem = "../" + itemPath.toString();
					}
				}
			}
			return ProjectCoreUtils.quote(linkOrderItem);
		} else {
			return linkOrderItem;
		}
	}

	/*
	 * Hidden source file system support
	 */

	@Override
	protected void appendBuildSubdirectory(IResource resource) {
		// Walks the ancestors up to the project. A folder whose whole name is a dot followed by no
		// further dots, such as .hidden, suppresses the subdirectory, while .a.b does not match.
		IContainer parent = resource.getParent();
		while (parent != null && parent.getType() != IResource.PROJECT) {
			if (parent.getName().matches("\\.[^\\.]*")) // dot folder pattern
				return; // resources inside dot folders get no build subdirectory
			parent = parent.getParent();
		}
		super.appendBuildSubdirectory(resource);
	}

	@Override
	protected void addFragmentMakefileEntriesForSource(
			@SuppressWarnings("rawtypes") LinkedHashMap buildVarToRuleStringMap,
			StringBuffer ruleBuffer,
			IFolder folder, String relativePath,
			IResource resource, IPath sourceLocation,
			IResourceInfo rcInfo, String varName, boolean generatedSource) {
		// Set/handle the current resource context variables
		IResource prev_currentResource = state().currentResource;
		// The previous values are saved so that the finally block can put the caller's context
		// back after a nested call.
		IPath prev_currentResourceLocation = state().currentResourceLocation;
		boolean prev_isCurrentResourceGenerated = state().isCurrentResourceGenerated;
		state().currentResource = resource;
		state().currentResourceLocation = sourceLocation;
		state().isCurrentResourceGenerated = generatedSource;
		try {
			// Outputs of a file's custom build step that are compiled object files are added to OBJS.
			if (rcInfo instanceof IFileInfo) { // File specific
				IFileInfo fi = (IFileInfo) rcInfo;
				// Only for file-specific settings with a custom build step applicability of 1: the
				// first custom-build-step tool's output names are macro-expanded against the
				// source, and those with the compiled object content type are added to OBJS.
				if (fi.getRcbsApplicability() == 1) {
					ITool rcbsTool = null;
					for (ITool tool : fi.getToolsToInvoke()) {
						if (tool.getCustomBuildStep()) {
							rcbsTool = tool;
							break;
						}
					}
					if (rcbsTool != null && rcbsTool.getOutputTypes().length != 0) {
						IOutputType outputType = rcbsTool.getOutputTypes()[0]; // only the first output type is considered
						String[] outputNames = outputType.getOutputNames();
						if (outputNames != null) {
							for (String outputName : outputNames) {
								outputName = ProjectCoreUtils.expandMacros(outputName, sourceLocation, null, rcbsTool);
								if (ProjectCoreUtils.isFileOfContentType(outputName, "com.ti.ccs.project.compiledObjectFile")) {
									// Goes through this class's addMacroAdditionFile, so the
									// output also ends up in linkedObjects.
									addMacroAdditionFile(buildVarToRuleStringMap, OBJS, outputName);
								}
							}
						}
					}
				}
			}
			// Generated files that no tool builds go to the miscellaneous generated files/directories variables.
			if (generatedSource && !configuration.buildsFileType(sourceLocation.getFileExtension())) {
				// A trailing separator marks a generated directory, which goes to GEN_MISC_DIRS
				// with the separator removed; the base class's source handling is skipped for both
				// variables.
				String macroName = GEN_MISC_FILES;
				if (sourceLocation.hasTrailingSeparator()) {
					macroName = GEN_MISC_DIRS;
					sourceLocation = sourceLocation.removeTrailingSeparator();
				}
				addMacroAdditionFile(buildVarToRuleStringMap, macroName, relativePath, sourceLocation, generatedSource);
			} else {
				super.addFragmentMakefileEntriesForSource(buildVarToRuleStringMap, ruleBuffer, folder,
						relativePath, resource, sourceLocation, rcInfo, varName, generatedSource);
			}
		} finally {
			// Restore the previous context
			state().currentResource = prev_currentResource;
			state().currentResourceLocation = prev_currentResourceLocation;
			state().isCurrentResourceGenerated = prev_isCurrentResourceGenerated;
		}
	}

	/**
	 * Routes each file by macro name before the base class records it. Generated files are
	 * redirected by content type; objects, libraries and linker scripts are collected for
	 * ORDERED_OBJS; compiler sources get a quoted twin variable and join the input name list. The
	 * recursive calls re-enter this method, so a redirected file is routed again under its new
	 * macro name.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected void addMacroAdditionFile(HashMap map, String macroName, String fileName) {
		IPath filePath = new Path(fileName);
		// Determine the source macro name for the file's extension
		String srcsMacroName = null;
		// A file without an extension gets no source macro, so it never reaches the
		// compiler-source branch.
		if (filePath.getFileExtension() != null) {
			srcsMacroName = getSourceMacroName(filePath.getFileExtension()).toString();
		}

		if (GEN_FILES.equals(macroName)) {
			if (ProjectCoreUtils.isFileOfContentType(fileName, "com.ti.ccs.project.linkerCommandFile")) {
				// Generated linker command file
				addMacroAdditionFile(map, GEN_CMDS, fileName);
			} else if (ProjectCoreUtils.isFileOfContentType(fileName, "com.ti.ccs.project.commandOptionFile")) {
				// Generated compiler option file
				addMacroAdditionFile(map, GEN_OPTS, fileName);
			} else {
				// Other generated files go to their source macro
				if (srcsMacroName != null)
					addMacroAdditionFile(map, srcsMacroName, fileName);
				// The literal suffix s?? is replaced by obj, so gen/x.s?? becomes gen/x.obj; the
				// name is added to S??_OBJS__QUOTED and kept quoted for the objects option file.
				if (fileName.endsWith(".s??")) {
					String sObjFilename = fileName.substring(0, fileName.length() - 3) + "obj";
					// Seeds the variable with its header line on first use so that later additions
					// append to it.
					if (!map.containsKey(SQQ_OBJS__QUOTED)) {
						map.put(SQQ_OBJS__QUOTED, SQQ_OBJS__QUOTED + " += \\\n");
					}
					addMacroAdditionFile(map, SQQ_OBJS__QUOTED, sObjFilename);
					generatedSQQOBJFiles.add(ProjectCoreUtils.quote(sObjFilename));
				}
			}
		} else if (OBJS.equals(macroName) || OBJ_SRCS.equals(macroName) || O_SRCS.equals(macroName)) {
			// Quoted and appended in call order, which ORDERED_OBJS keeps within a link-order
			// bucket.
			linkedObjects.add(ProjectCoreUtils.quote(fileName));
		} else if (LIB_SRCS.equals(macroName)) {
			linkedLibraries.add(ProjectCoreUtils.quote(fileName));
		} else if (CMD_SRCS.equals(macroName) || CMD_UPPER_SRCS.equals(macroName) || LD_SRCS.equals(macroName) || LDS_SRCS.equals(macroName)) {
			// Linker scripts: TI and TICLANG pass them as plain inputs, GNU puts the scripts
			// option command in front of them and drops them when the linker has no such option,
			// and other tool chains add nothing.
			CCStudioCoreTypes.ToolChain toolChain = ProjectCoreUtils.getToolChain(configuration);
			if (toolChain == CCStudioCoreTypes.ToolChain.TI || toolChain == CCStudioCoreTypes.ToolChain.TICLANG) {
				linkedLibraries.add(ProjectCoreUtils.quote(fileName));
			} else if (toolChain == CCStudioCoreTypes.ToolChain.GNU) { 
				IOption scriptsOption = ProjectCoreUtils.getScriptsOption(ProjectCoreUtils.getLinkerTool(configuration.getToolChain()));
				if (scriptsOption != null)
					linkedLibraries.add(scriptsOption.getCommand() + ProjectCoreUtils.quote(fileName));
			}
		} else if (macroName.equals(srcsMacroName) &&
				!TCF_SRCS.equals(macroName) &&
				!CFG_SRCS.equals(macroName) &&
				!ProjectCoreUtils.isFileExemptFromProgramCompilationMode((IFile) state().currentResource, configuration)) {
			// Only compiler sources get here: the macro must be the file's own source macro, TCF
			// and CFG sources are excluded, and exempt files are skipped. The cast requires the
			// current resource set by addFragmentMakefileEntriesForSource to be an IFile.
			addCorrespondingQuotedVariable(map, macroName, srcsMacroName + "__QUOTED", fileName, null);
			// Collected for the sources option file of program compilation mode
			state().inputFileNames.add(fileName);
		}

		// Generated files that are referenced files are not added to the makefile variables
		if (!(macroName.equals(GEN_FILES) || macroName.equals(GEN_FILES + "__QUOTED")) ||
				!state().referencedFilePaths.contains(Path.fromOSString(fileName))) {
			// Every file, including redirected ones, is still recorded by the base class under its
			// original macro name; only GEN_FILES entries whose path is in referencedFilePaths are
			// dropped.
			super.addMacroAdditionFile(map, macroName, fileName);
		}
	}

	/**
	 * After the base class records the list, some variables get a __QUOTED twin through a
	 * recursive call. The twin name matches none of the branches, so the recursion stops after one
	 * level.
	 */
	@Override
	public void addMacroAdditionFiles(@SuppressWarnings("rawtypes") Map map, String macroName, Vector filenames) {
		super.addMacroAdditionFiles(map, macroName, filenames);

		// In program compilation mode the OBJS files also become linked objects, followed by a
		// reference to S??_OBJS__QUOTED so generated .s?? objects join the link.
		if (macroName.equals(OBJS) && ProjectCoreUtils.isInProgramCompilationMode(configuration)) {
			for (Object filename : filenames) {
				linkedObjects.add(ProjectCoreUtils.quote((String) filename));
			}
			linkedObjects.add(ref(SQQ_OBJS__QUOTED)); // appears empty if no '.s??' files
			addMacroAdditionFiles(map, macroName + "__QUOTED", filenames);
		} else if (macroName.startsWith("CUSTOM_TOOL_OUTPUTS") && !macroName.endsWith("__QUOTED")) {
			// For custom tools outputs
			addMacroAdditionFiles(map, macroName + "__QUOTED", filenames);
		} else if (macroName.equals(EXE_OUTPUTS) || macroName.equals(LIB_OUTPUTS) || macroName.equals(BIN_OUTPUTS) || macroName.equals(GEN_FILES)) {
			// For build outputs
			addMacroAdditionFiles(map, macroName + "__QUOTED", filenames);
		}
	}

	/**
	 * Command option files get no rule at all; for other sources, each output the base class puts
	 * in enumeratedOutputs is mapped back to its resource.
	 */
	@Override
	protected void addRuleForSource(String relativePath, StringBuffer buffer,
			IResource resource, IPath sourceLocation,
			IResourceInfo rcInfo, boolean generatedSource, Vector generatedDepFiles, Vector enumeratedOutputs) {
		if (ProjectCoreUtils.isFileOfContentType(sourceLocation.lastSegment(), "com.ti.ccs.project.commandOptionFile")) {
			return;
		}
		super.addRuleForSource(relativePath, buffer, resource, sourceLocation, rcInfo, generatedSource, generatedDepFiles, enumeratedOutputs);
		for (Object generatedOutput : enumeratedOutputs) {
			generatedOutputsToSource.put(generatedOutput, resource);
		}
	}

	/**
	 * Appends one quoted file, optionally behind an option, as a continued line of the quoted
	 * variable, and creates the variable header first if needed. With assignToOption --opt the
	 * entry is --opt= followed by the quoted file; with -I it is -I followed by the quoted file.
	 * The caller in this class passes null, so only the quoted name is added.
	 */
	private void addCorrespondingQuotedVariable(Map<String, String> map,
			String macroName, String quotedVariableName, String filename, String assignToOption) {
		if (!map.containsKey(quotedVariableName)) {
			addMacroAdditionPrefix(map, quotedVariableName, null, false);
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(map.get(quotedVariableName));
		filename = ProjectCoreUtils.quote(filename);
		if (assignToOption != null) {
			if (assignToOption.startsWith("--")) {
				filename = assignToOption + "=" + filename;
			} else {
				filename = assignToOption + filename;
			}
		}
		buffer.append(filename + " " + "\\\n");
		map.put(quotedVariableName, buffer.toString());
	}

	/**
	 * Convenience utility to build a "make reference" to a build variable
	 * @param buildVariableName variable name like "SRCS"
	 * @return the "make reference" like "$(SRCS)"
	 */
	public static String ref(String buildVariableName)
	{
		// The char '$' is concatenated rather than added numerically because the right operand is
		// a String.
		return '$' + "(" + buildVariableName + ")";
	}


	/**
	 * Convenience utility to get a string build variable from a "make reference"
	 * @param buildVariableRef a "make reference" like "$(SRCS)"
	 * @return string build variable name like "SRCS"
	 */
	public static String unref(String buildVariableRef)
	{
		// Takes the text between the first '(' and the last ')', so $(A(B)) gives A(B); input
		// without either parenthesis is returned unchanged, and if ')' comes before '(' the
		// substring call throws StringIndexOutOfBoundsException.
		int start = buildVariableRef.indexOf('(');
		if (start == -1)
			return buildVariableRef;
		int end = buildVariableRef.lastIndexOf(')');
		if (end == -1)
			return buildVariableRef;
		return buildVariableRef.substring(start+1, end);
	}
}
