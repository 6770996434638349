/*
 * Runs the code-generation advice-tool for projects that use the TI toolchain and produce
 * executables, and turns the XML advice file it writes into optimization-advice markers on the
 * project. Project-state listener callbacks funnel into handleAdviceChangingEvent, which writes
 * the linker flags to a per-configuration metadata folder, runs the tool, and passes the resulting
 * file to processAdvice for SAX parsing. Each advice element's text goes through the TI compiler
 * error parser, whose marker generator creates the markers. runBenchmarkingSequence clones an
 * option's configuration once per option value, builds it and reports start, append and end events
 * to the tool. While that sequence runs, benchmarkingIterationState holds shared state that
 * suppresses listener-driven runs and adds benchmark arguments to the command.
 */
package com.ti.ccs.project.build;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreTracing;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.ISAFamily;
import com.ti.ccs.project.initializer.ConfigurationInitializer;
import com.ti.ccs.project.initializer.ProjectInitializerCommand;
import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.model.OutputTypeReference;
import com.ti.ccs.project.model.ProjectStateMonitor;
import com.ti.ccs.project.options.ToolArgumentParser;
import com.ti.ccs.project.tools.CodegenToolDescriptor;
import com.ti.ccs.project.tools.CodegenToolDiscoveryManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.IErrorParser;
import org.eclipse.cdt.core.IMarkerGenerator;
import org.eclipse.cdt.core.ProblemMarkerInfo;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The ProjectAdviceManager invokes the code-generation advice-tool for TI executable
 * projects and turns the resulting advice-file into optimization advice markers. It also
 * runs benchmarking sequences which build a project once for each value of a tool option.
 */
public final class ProjectAdviceManager extends ProjectStateMonitor.IListener.Impl
{
	/**
	 * These names are resolved inside the metadata folder of one configuration; all three paths
	 * are passed to the advice-tool, and the advice file is the one parsed afterwards.
	 */
	public static final String ADVICE_FILE_NAME = "advice.xml";
	public static final String BENCHMARKS_FILE_NAME = "benchmarks.xml";
	public static final String LINKER_FLAG_FILE_NAME = "linkerFlags.txt";
	/**
	 * Marker attribute that holds the action attribute of the advice element that produced the
	 * marker.
	 */
	public static final String MARKER_ATTR__ACTION = "CCS.ACTION";

	/**
	 * Assigned by the constructor, so getDefault returns whichever instance was constructed last.
	 */
	private static ProjectAdviceManager instance;

	/**
	 * Sentinel lines fed to the error parser when the body element of the advice file opens and
	 * closes.
	 */
	public static final String ADVICE_PHASE_START = ProjectAdviceManager.class.getName() + ".start";
	public static final String ADVICE_PHASE_END = ProjectAdviceManager.class.getName() + ".end";

	/**
	 * Values sent as --benchmark:event: start for the call made before any build, append after
	 * each build but the last, and end after the last build.
	 */
	private static final String EVENT__START = "start";
	private static final String EVENT__APPEND = "append";
	private static final String EVENT__END = "end";

	/**
	 * Provides access to the most recently created ProjectAdviceManager instance.
	 *
	 * @return the ProjectAdviceManager instance, or null if none has been created yet.
	 */
	public static ProjectAdviceManager getDefault()
	{
		return instance;
	}

	/**
	 * Represents a set of direct references to a tool option and its parent tool together
	 * with its command-line switch.
	 *
	 */
	public static class OptionData
	{
		public final String command;
		public final IOption option;
		public final ITool tool;

		public OptionData(String command, IOption option, ITool tool)
		{
			this.command = command;
			this.option = option;
			this.tool = tool;
		}
	}

	/**
	 * Pairs the value stored in the CCS option (ccsLiteral) with the string passed to the
	 * advice-tool (toolLiteral); displayString names the clone configuration and the benchmark
	 * output folder.
	 */
	public static class OptionValueData
	{
		public static final String TOOL_VALUE__DEFAULT = "@default";
		public static final String TOOL_VALUE__ENABLED = "@enabled";
		public static final String TOOL_VALUE__DISABLED = "@disabled";

		public final Object ccsLiteral;
		public final String toolLiteral;
		public final String displayString;

		public OptionValueData(Object ccsValue, String toolValue)
		{
			this.ccsLiteral = ccsValue;
			this.toolLiteral = toolValue;

			// Only the three @ markers get localized display strings; any other tool value, such
			// as "2", is shown unchanged.
			if (TOOL_VALUE__DEFAULT.equals(toolValue))
				this.displayString = ProjectCoreMessages.projectAdviceManager_optionValue_default;
			else if (TOOL_VALUE__ENABLED.equals(toolValue))
				this.displayString = ProjectCoreMessages.projectAdviceManager_optionValue_enabled;
			else if (TOOL_VALUE__DISABLED.equals(toolValue))
				this.displayString = ProjectCoreMessages.projectAdviceManager_optionValue_disabled;
			else
				this.displayString = toolValue;
		}
	}

	/**
	 * SAX handler that gathers the text of each advice element and feeds it to the error parser as
	 * one line; the marker generator reads ctx_action from this handler while that line is being
	 * processed.
	 */
	private class AdviceContentHandler extends DefaultHandler
	{
		private final ErrorParserManager epm;
		private final IErrorParser ep;
		/**
		 * ctx_sb is non-null only between the start and end of an advice element, so text outside
		 * advice elements is ignored.
		 */
		StringBuffer ctx_sb;
		String ctx_action;

		public AdviceContentHandler(IProject project)
		{
			this.epm = new ErrorParserManager(project, new AdviceMarkerGenerator(this, project));
			this.ep = ErrorParserManager.getErrorParserExtensionCopy("com.ti.ccs.errorparser.CompilerErrorParser_TI");
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			if ("body".equals(qName))
			{
				ep.processLine(ADVICE_PHASE_START, epm);
			}
			else if ("advice".equals(qName))
			{
				this.ctx_sb = new StringBuffer();
				// SAX returns null when the attribute is absent, in which case markers get no
				// action attribute.
				this.ctx_action = attributes.getValue("action");
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			if ("body".equals(qName))
			{
				ep.processLine(ADVICE_PHASE_END, epm);
			}
			else if ("advice".equals(qName))
			{
				// An end tag with no matching start leaves ctx_sb null and is ignored.
				if (this.ctx_sb == null)
					return;

				// ctx_action is still set during this call, so any marker the parser creates for
				// this line gets the action; both fields are cleared only afterwards.
				ep.processLine(this.ctx_sb.toString(), epm);

				this.ctx_sb = null;
				this.ctx_action = null;
			}
		}

		@Override
		public void characters(char ch[], int start, int length) throws SAXException
		{
			// A parser may deliver one element's text in several chunks, so chunks are appended
			// rather than replaced.
			if (this.ctx_sb != null)
				this.ctx_sb.append(ch, start, length);
		}
	}

	/**
	 * Receives the markers reported by the error parser and recreates them as advice markers on
	 * the project itself.
	 */
	private class AdviceMarkerGenerator implements IMarkerGenerator
	{
		private final AdviceContentHandler content;
		private final IProject project;

		public AdviceMarkerGenerator(AdviceContentHandler content, IProject project)
		{
			this.content = content;
			this.project = project;
		}

		@Override
		public void addMarker(IResource file, int lineNumber, String errorDesc, int severity, String errorVar)
		{
			// The file and line given here are passed on, but the other overload never uses them.
			this.addMarker(new ProblemMarkerInfo(file, lineNumber, errorDesc, severity, errorVar, null));
		}

		@Override
		public void addMarker(ProblemMarkerInfo problemMarkerInfo)
		{
			try
			{
				// Severity is always info and the marker sits on the project, whatever severity
				// and resource the parser reported; only the description is kept.
				IMarker m = this.project.createMarker("com.ti.ccs.project.optimizationAdviceMarker");

				m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
				m.setAttribute(IMarker.LOCATION, ProjectCoreMessages.makefileGenerator_location_properties);

				m.setAttribute(IMarker.MESSAGE, problemMarkerInfo.description);

				if (this.content.ctx_action != null)
					m.setAttribute(ProjectAdviceManager.MARKER_ATTR__ACTION, this.content.ctx_action);
			}
			catch (CoreException x)
			{
				ProjectCorePlugin.log(x);
			}
		}
	}

	/**
	 * State for one benchmarking sequence; cloneConfiguration stays null until the first clone is
	 * built, so the initial start call uses the active configuration's link info.
	 */
	private class BenchmarkingIterationState
	{
		private final IProject project;
		private final String optionCommand;
		private final IBenchmarkResultCallback callback;

		private IConfiguration cloneConfiguration;
		private String nextEvent;
		private Object nextValue;

		public BenchmarkingIterationState(IProject project, String optionCommand, IBenchmarkResultCallback callback)
		{
			this.project = project;
			this.optionCommand = optionCommand;
			this.callback = callback;
			this.nextEvent = EVENT__START;
		}
	}

	/**
	 * The parser is created once under a lock and reused; after each run, currentAdviceFile and
	 * its timestamp identify the last file parsed.
	 */
	private SAXParserFactory saxParserFactory;
	private SAXParser saxParser;
	private File currentAdviceFile;
	private long currentAdviceFileTimestamp;

	/**
	 * Non-null only while runBenchmarkingSequence is executing; it is set and cleared there.
	 */
	private BenchmarkingIterationState benchmarkingIterationState;

	public ProjectAdviceManager()
	{
		instance = this;
	}

	/**
	 * True only when a sequence is running for this very project.
	 */
	public boolean isBenchmarkingSequenceRunning(IProject project)
	{
		if (this.benchmarkingIterationState != null)
		{
			if (this.benchmarkingIterationState.project.equals(project))
				return true;
		}

		return false;
	}

	/**
	 * Executes a series of builds, one for each applicable value of the option being
	 * benchmarked, using a temporary clone of the option's configuration, and feeds the
	 * results to the advice-tool.
	 *
	 * @param project
	 * @param od
	 * @param callback
	 * @param monitor
	 */
	public synchronized void runBenchmarkingSequence(IProject project, OptionData od, IBenchmarkResultCallback callback,
			IProgressMonitor monitor) throws CoreException, BuildException
	{
		if (monitor == null)
			monitor = new NullProgressMonitor();

		// With no applicable values, the method returns before any state is set, so no callback is
		// invoked.
		List<OptionValueData> applicableValues = getApplicableValues(od);
		if (applicableValues.isEmpty())
			return;

		ProjectStateMonitor.updateProjectCoreModel_fullAndSlow(project);
		monitor.beginTask("", applicableValues.size());
		try
		{
			// overall iteration state
			this.benchmarkingIterationState = new BenchmarkingIterationState(project, od.command, callback);

			// invoke the advice-tool immediately with the start event
			handleAdviceChangingEvent(project, true);

			// One project description is obtained here and then changed and committed repeatedly
			// for each clone.
			ICProjectDescriptionManager projectDescriptionManager = CoreModel.getDefault().getProjectDescriptionManager();
			ICProjectDescription projectDescription = projectDescriptionManager.getProjectDescription(project);

			// The configuration that owns the option's tool is reached through its toolchain; it
			// is not necessarily the active one.
			IConfiguration originalConfiguration = ((IToolChain) od.tool.getParent()).getParent();

			int count = 0;
			for (OptionValueData nextValue : applicableValues)
			{
				if (monitor.isCanceled())
					return;

				this.benchmarkingIterationState.nextValue = nextValue.toolLiteral;

				count++;
				// With three values, the events sent after the builds are append, append, end;
				// with one value they are start, then end.
				if (count == applicableValues.size())
					this.benchmarkingIterationState.nextEvent = EVENT__END;
				else
					this.benchmarkingIterationState.nextEvent = EVENT__APPEND;

				// For command "--opt_level", display "2" and configuration "Debug", the clone is
				// named "Debug__opt_level__2" and its id gets the same suffix.
				String cloneConfigurationSuffix = composeCloneConfigurationSuffix(od, nextValue);
				String cloneConfigurationName = originalConfiguration.getName() + "__" + cloneConfigurationSuffix;
				String cloneConfigurationId = originalConfiguration.getId() + "__" + cloneConfigurationSuffix;

				// A clone is created and initialized only when no configuration with that id
				// already exists.
				ICConfigurationDescription cloneConfigurationDescription = projectDescription.getConfigurationById(cloneConfigurationId);
				if (cloneConfigurationDescription == null)
				{
					// copy the original configuration via the appropriate initializer
					ICConfigurationDescription originalConfigurationDescription = projectDescription.getConfigurationById(originalConfiguration.getId());
					cloneConfigurationDescription = projectDescription.createConfiguration(cloneConfigurationId, cloneConfigurationName,
							originalConfigurationDescription);
					// The new description is committed before the initializer copies the
					// original's settings into it, with append-settings enabled.
					projectDescriptionManager.setProjectDescription(project, projectDescription, 2, null);

					Map<String, Object> args = new HashMap<String, Object>();
					ProjectInitializerCommand.setAppendSettings(true, args);

					new ConfigurationInitializer(cloneConfigurationDescription).initializeFromExisting(originalConfiguration, true, args);
				}

				try
				{
					// get access to the cloned configuration
					IConfiguration cloneConfiguration = ManagedBuildManager.getConfigurationForDescription(cloneConfigurationDescription);
					// Keeps only the file-name segment of the original artifact, e.g.
					// "out/app.out" becomes "app.out".
					cloneConfiguration.setArtifactName(Path.fromOSString(originalConfiguration.getArtifactName()).lastSegment());
					this.benchmarkingIterationState.cloneConfiguration = cloneConfiguration;

					// get access to the cloned option
					ITool cloneTool = cloneConfiguration.getToolsBySuperClassId(od.tool.getBaseId())[0];
					IOption cloneOption = cloneTool.getOptionBySuperClassId(od.option.getBaseId());

					// set the benchmarked value for the cloned option
					ProjectCoreUtils.setBuildOption(cloneTool, cloneOption, nextValue.ccsLiteral);
					// The model is refreshed and the description committed so that the build sees
					// the new option value.
					ProjectStateMonitor.updateProjectCoreModel_fullAndSlow(project);
					projectDescriptionManager.setProjectDescription(project, projectDescription, 2, null);

					// invoke the build process
					ManagedBuildManager.buildConfigurations(new IConfiguration[]
					{ cloneConfiguration }, new SubProgressMonitor(monitor, 1));
					// pass the build result of this iteration to the advice-tool
					handleAdviceChangingEvent(project, true);

					// post-build clean-up
					IFolder tempBuildDirFolder = (IFolder) project.findMember(cloneConfiguration.getName());
					// The clone builds into a folder named after itself; that folder replaces any
					// earlier result, e.g. at "Debug/optimizerAssistant/opt_level__2".
					if (tempBuildDirFolder != null)
					{
						IFolder destinationFolder = getBenchmarkBuildDirectory(project, originalConfiguration, od, nextValue);

						if (destinationFolder.exists())
							destinationFolder.delete(true, null);

						// Missing parent folders are created first, because the move needs an
						// existing parent.
						createFolder(destinationFolder.getParent());
						tempBuildDirFolder.move(destinationFolder.getFullPath(), true, null);
					}
				}
				finally
				{
					// delete the clone configuration (regardless of build status)
					projectDescription.removeConfiguration(cloneConfigurationDescription);
					// The clone is removed and the removal committed after every iteration,
					// whether the build or the move succeeded or threw.
					projectDescriptionManager.setProjectDescription(project, projectDescription, 2, null);
				}
			}
		}
		finally
		{
			// notify end of sequence
			if (this.benchmarkingIterationState != null && this.benchmarkingIterationState.callback != null)
				this.benchmarkingIterationState.callback.onIterationEnd();

			// Cleared after the final callback so that listener events resume normal advice
			// processing.
			this.benchmarkingIterationState = null;

			// clean-up
			monitor.done();
		}
	}

	public static List<OptionValueData> getApplicableValues(OptionData od)
	{
		List<OptionValueData> applicableValues = new LinkedList<OptionValueData>();

		try
		{
			if ("@mutex".equals(od.option.getCommand()))
			{
				applicableValues.add(new OptionValueData(od.option.getDefaultValue(), OptionValueData.TOOL_VALUE__DISABLED));

				for (String literalName : od.option.getApplicableValues())
				{
					if (literalName.contains(od.command))
					{
						applicableValues.add(new OptionValueData(od.option.getEnumeratedId(literalName),
								OptionValueData.TOOL_VALUE__ENABLED));
						break;
					}
				}
			}
			else if (od.option.getValueType() == IOption.ENUMERATED)
			{
				for (String literalName : od.option.getApplicableValues())
				{
					String literalId = od.option.getEnumeratedId(literalName);
					String literalCommand = od.option.getEnumCommand(literalId);
					String toolValue = null;
					// Literals with an empty command are skipped; otherwise, for switch
					// "--opt_level" and command "--opt_level=2", the switch is removed and the
					// leading "=" dropped, giving "2".
					if (!literalCommand.isEmpty())
					{
						toolValue = literalCommand.replace(od.option.getCommand(), "");
						if (toolValue.startsWith("="))
							toolValue = toolValue.substring(1);

						applicableValues.add(new OptionValueData(literalId, toolValue));
					}
				}
			}
			else if (od.option.getValueType() == IOption.BOOLEAN)
			{
				applicableValues.add(new OptionValueData(Boolean.FALSE, OptionValueData.TOOL_VALUE__DISABLED));
				applicableValues.add(new OptionValueData(Boolean.TRUE, OptionValueData.TOOL_VALUE__ENABLED));
			}
		}
		catch (BuildException x)
		{
		}

		return applicableValues;
	}

	/**
	 * Every listener callback ends in handleAdviceChangingEvent without the explicit flag, so it
	 * is ignored while a benchmarking sequence runs.
	 */
	@Override
	public void onProjectCreated(ICProjectDescription pd) throws CoreException
	{
		handleAdviceChangingEvent(pd.getProject());
	}

	@Override
	public void onProjectImported(ICProjectDescription pd) throws CoreException
	{
		handleAdviceChangingEvent(pd.getProject());
	}

	@Override
	public void onConfigurationModified(ICProjectDescription pd, ICConfigurationDescription configuration) throws CoreException
	{
		handleAdviceChangingEvent(pd.getProject());
	}

	@Override
	public void onActiveConfigurationChanged(ICProjectDescription pd, ICConfigurationDescription newActiveConfiguration,
			ICConfigurationDescription previousActiveConfiguration) throws CoreException
	{
		handleAdviceChangingEvent(pd.getProject());
	}

	@Override
	public void onProjectBuild_Post(ICProjectDescription pd, int buildKind) throws CoreException
	{
		// do not communicate with the advice-tool after a clean,
		// nor after an auto-build while automatic building is disabled
		if (buildKind == IncrementalProjectBuilder.CLEAN_BUILD)
			return;

		// An auto-build counts only while workspace auto-building is switched on.
		if (buildKind == IncrementalProjectBuilder.AUTO_BUILD && !ResourcesPlugin.getWorkspace().isAutoBuilding())
			return;

		handleAdviceChangingEvent(pd.getProject());
	}

	private void handleAdviceChangingEvent(IProject project)
	{
		handleAdviceChangingEvent(project, false);
	}

	/**
	 * For a project without the TI toolchain, existing advice is cleared and the cache reset;
	 * non-executable projects keep their markers. Non-explicit requests are skipped while a
	 * sequence for any project runs, because the check does not compare projects.
	 */
	private void handleAdviceChangingEvent(IProject project, boolean isExplicitRequest)
	{
		// check project toolchain
		CCStudioCoreTypes.ToolChain toolChain = ProjectCoreUtils.getToolChain(project);
		if (toolChain != CCStudioCoreTypes.ToolChain.TI)
		{
			processAdvice(null, project);
			return;
		}

		// check project output type
		OutputTypeReference outputType = ProjectCoreUtils.getOutputType(project);
		if (!outputType.isSubTypeOf(OutputType.EXECUTABLE))
			return;

		// do not process advice while there is a benchmarking sequence currently running
		if (this.benchmarkingIterationState != null && !isExplicitRequest)
			return;

		// invoke the advice-tool and process the resulting advice-file
		File adviceFile = invokeAdviceTool(project);
		processAdvice(adviceFile, project);

		// During a sequence, the callback fires after every advice run, including the initial
		// start call.
		if (this.benchmarkingIterationState != null)
		{
			if (this.benchmarkingIterationState.callback != null)
				this.benchmarkingIterationState.callback.onIterationEnd();
		}
	}

	/**
	 * Parsing is skipped when the same file has the same modification time as last time; the cache
	 * holds one file across all projects. A missing file clears the markers and resets the cache.
	 */
	private void processAdvice(File adviceFile, IProject project)
	{
		// detect unchanged input and do not process advice unless it has changed
		if (adviceFile != null && adviceFile.isFile())
		{
			long adviceFileTimestamp = adviceFile.lastModified();

			if (adviceFile.equals(this.currentAdviceFile) && adviceFileTimestamp == this.currentAdviceFileTimestamp)
				return;

			this.currentAdviceFile = adviceFile;
			this.currentAdviceFileTimestamp = adviceFileTimestamp;
		}
		else
		{
			// advice-file missing or not a regular file - clear existing advice
			clearAdvice(project);

			this.currentAdviceFile = null;
			this.currentAdviceFileTimestamp = 0;
			return;
		}

		try
		{
			synchronized (this)
			{
				if (this.saxParserFactory == null)
				{
					this.saxParserFactory = SAXParserFactory.newInstance();
					// External general and parameter entities are turned off before the parser is
					// built.
					this.saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					this.saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					this.saxParser = this.saxParserFactory.newSAXParser();
				}
			}

			if (this.saxParser == null)
				return;

			// Markers are cleared just before parsing and new ones are added while parsing runs.
			// The timestamp is already recorded, so a file that fails to parse is not parsed again
			// until it changes.
			clearAdvice(project);
			this.saxParser.reset();
			this.saxParser.parse(adviceFile, new AdviceContentHandler(project));
		}
		catch (Exception x)
		{
			ProjectCorePlugin.log(x);
		}
	}

	private static void clearAdvice(IProject project)
	{
		try
		{
			// Deletes only markers of exactly this type on the project resource itself (no
			// subtypes, depth zero).
			project.deleteMarkers("com.ti.ccs.project.optimizationAdviceMarker", false, 0);
		}
		catch (CoreException e)
		{
			ProjectCorePlugin.log(e);
		}
	}

	/**
	 * Returns null when no tool or active configuration is found. Otherwise it returns the advice
	 * file path even if the tool failed, and processAdvice then checks whether that file exists.
	 */
	private File invokeAdviceTool(IProject project)
	{
		File adviceTool = findAdviceTool(project);
		if (adviceTool == null)
			return null;

		IConfiguration configuration = ProjectCoreUtils.getActiveBuildConfiguration(project);
		if (configuration == null)
			return null;
		ProjectStateMonitor.INSTANCE.updateProjectCoreModel(project, configuration);

		// Per-configuration folder under the project's working location for the plugin id, created
		// on demand.
		File metadataDir = project.getWorkingLocation("com.ti.ccs.project").append(configuration.getName()).toFile();

		if (!metadataDir.exists())
			metadataDir.mkdirs();

		File adviceFile = new File(metadataDir, ADVICE_FILE_NAME);
		File benchmarksFile = new File(metadataDir, BENCHMARKS_FILE_NAME);
		File linkerFlagsFile = new File(metadataDir, LINKER_FLAG_FILE_NAME);

		try
		{
			String linkerFlags = ProjectCoreUtils.getLinkerToolCommandLine(null, configuration, true);
			if (linkerFlags == null)
				linkerFlags = "";

			// drop everything up to and including the first quoted token
			int start = linkerFlags.indexOf('"');
			// For the line "tool" -z -m"a.map" -o "app.out" x.obj, the first quoted token is
			// dropped, then -o "app.out" is removed. The result is -z -m"a.map" x.obj.
			int end = linkerFlags.indexOf('"', start + 1);
			if (start >= 0 && end > start)
				linkerFlags = linkerFlags.substring(end + 1).trim();

			// remove a quoted -o output argument
			start = linkerFlags.indexOf("-o \"");
			// When "-o \"" is absent, start is -1 and the condition below leaves the flags
			// unchanged.
			end = linkerFlags.indexOf('"', start + 4);

			if (start >= 0 && end > start)
				linkerFlags = linkerFlags.substring(0, start) + linkerFlags.substring(end + 1).trim();

			// The writer is closed in the finally block even if the write throws.
			BufferedWriter w = null;
			try
			{
				w = new BufferedWriter(new FileWriter(linkerFlagsFile));
				w.write(linkerFlags);
			}
			finally
			{
				if (w != null)
					w.close();
			}

			StringBuilder command = new StringBuilder();
			command.append(adviceTool.getAbsolutePath());
			command.append(" --advice_file=\"" + adviceFile.getAbsolutePath() + "\"");
			command.append(" --benchmarks_file=\"" + benchmarksFile.getAbsolutePath() + "\"");
			command.append(" --linker_options_file=\"" + linkerFlagsFile.getAbsolutePath() + "\"");

			// Benchmark arguments are added only for the sequence's own project; after the first
			// clone exists, link info comes from the clone.
			if (this.benchmarkingIterationState != null && project.equals(this.benchmarkingIterationState.project))
			{
				if (this.benchmarkingIterationState.cloneConfiguration != null)
					command.append(" --xml_link_info=\""
							+ ProjectCoreUtils.getXMLLinkInfoPath(this.benchmarkingIterationState.cloneConfiguration).toOSString() + "\"");
				else
					command.append(" --xml_link_info=\"" + ProjectCoreUtils.getXMLLinkInfoPath(configuration).toOSString() + "\"");

				command.append(" --benchmark:event=\"" + this.benchmarkingIterationState.nextEvent + "\"");
				command.append(" --benchmark:option=\"" + this.benchmarkingIterationState.optionCommand + "\"");

				// nextValue is null for the start call, so no option value is passed then.
				if (this.benchmarkingIterationState.nextValue != null)
					command.append(" --benchmark:option_value=\"" + this.benchmarkingIterationState.nextValue + "\"");
			}
			else
			{
				command.append(" --xml_link_info=\"" + ProjectCoreUtils.getXMLLinkInfoPath(configuration).toOSString() + "\"");
			}

			if (ProjectCoreTracing.TRACE__ADVICE_TOOL_CALLS)
				ProjectCoreTracing.trace("Invoking advice-tool: {0}", command);

			String[] javaCommand = ToolArgumentParser.tokenizeCommandForJavaExec(command.toString());

			Process proc = Runtime.getRuntime().exec(javaCommand);

			// block until the process completes with output drained by reader threads.
			ProjectCoreUtils.StreamReader sr_out = new ProjectCoreUtils.StreamReader(proc.getInputStream());
			// Both streams are drained on their own threads so that the child process does not
			// block on a full pipe; the exit code is not examined.
			ProjectCoreUtils.StreamReader sr_err = new ProjectCoreUtils.StreamReader(proc.getErrorStream());

			try
			{
				sr_out.start();
				sr_err.start();

				proc.waitFor();

				sr_out.join();
				sr_err.join();
			}
			catch (InterruptedException e)
			{
			}

			// Any stderr text is traced and logged, but it does not prevent the advice file from
			// being returned.
			String errorMessage = sr_err.getResult();
			if (errorMessage.length() > 0)
			{
				if (ProjectCoreTracing.TRACE__ADVICE_TOOL_CALLS)
					ProjectCoreTracing.trace("Advice-tool - error: {0}", errorMessage);

				ProjectCorePlugin.log("ProjectAdviceManager: error invoking advice-tool for project '" + project.getName() + "': " + errorMessage,
						null);
			}
		}
		catch (Exception x)
		{
			ProjectCorePlugin.log(x);
		}

		return adviceFile;
	}

	/**
	 * Builds the same path that invokeAdviceTool uses; returns null without an active
	 * configuration or when no regular file exists there.
	 */
	public static File getBenchmarksFile(IProject project)
	{
		IConfiguration configuration = ProjectCoreUtils.getActiveBuildConfiguration(project);
		if (configuration == null)
			return null;

		File metadataDir = project.getWorkingLocation("com.ti.ccs.project").append(configuration.getName()).toFile();

		File benchmarksFile = new File(metadataDir, BENCHMARKS_FILE_NAME);
		if (benchmarksFile.isFile())
			return benchmarksFile;

		return null;
	}

	/**
	 * Looks up the codegen tool registered for the project's ISA family and codegen version and
	 * asks its type for the "adv" executable in that location; returns null when no tool matches.
	 */
	public static File findAdviceTool(IProject project)
	{
		ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(project);
		Version toolVersion = ProjectCoreUtils.getCodegenVersion(project);
		CodegenToolDescriptor toolDescriptor = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, toolVersion);
		if (toolDescriptor == null)
			return null;

		IPath toolLocation = toolDescriptor.getLocation();
		return toolDescriptor.getDefinition().getType().findToolExecutable(toolLocation.toFile(), toolVersion, "adv");
	}

	public static IFolder getBenchmarkBuildDirectory(IProject project, IConfiguration configuration, OptionData od, OptionValueData ovd)
	{
		return project.getFolder(configuration.getName() + "/optimizerAssistant/" + composeCloneConfigurationSuffix(od, ovd));
	}

	/**
	 * ':' becomes '_' and leading dashes are stripped, e.g. "--opt_level" with display "2" gives
	 * "opt_level__2".
	 */
	private static String composeCloneConfigurationSuffix(OptionData od, OptionValueData ovd)
	{
		String flag = od.command;

		flag = flag.replace(':', '_');

		while (flag.startsWith("-"))
			flag = flag.substring(1);

		return flag + "__" + ovd.displayString;
	}

	/**
	 * Creates folders from the top down through recursion; it stops at an existing folder or at
	 * any container that is not a folder, such as the project.
	 */
	private static void createFolder(IContainer c) throws CoreException
	{
		if (c instanceof IFolder && !c.exists())
		{
			IFolder f = (IFolder) c;
			createFolder(f.getParent());
			f.create(true, true, null);
		}
	}

	/**
	 * During a sequence, called after each advice-tool run and once more when the sequence
	 * finishes or is cancelled.
	 */
	public interface IBenchmarkResultCallback
	{
		void onIterationEnd();
	}
}
