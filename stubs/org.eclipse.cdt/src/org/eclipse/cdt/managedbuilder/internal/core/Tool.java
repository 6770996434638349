/* Stand-in for Eclipse CDT's Tool (org.eclipse.cdt.managedbuilder.internal.core): a tool of the build model, its attributes inherited along the super-class chain. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.IOptionCommandGenerator;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacroProvider;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildfileMacroSubstitutor;
import org.eclipse.cdt.managedbuilder.internal.macros.FileContextData;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyGeneratorType;
import org.eclipse.cdt.utils.cdtvariables.CdtVariableResolver;
import org.eclipse.cdt.utils.cdtvariables.IVariableSubstitutor;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Element;

public class Tool extends HoldsOptions implements ITool {
	private static final Pattern VALUE_REF = Pattern.compile("\\$\\{\\s*value\\s*\\}", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	private final IBuildObject parent;
	private ITool superClass;
	private String command;
	private String commandLinePattern;
	private String outputFlag;
	private String outputPrefix;
	private Boolean customBuildStep;
	private boolean rebuildState;
	private IManagedCommandLineGenerator commandLineGenerator;
	private final List<InputType> inputTypes = new ArrayList<>();
	private final List<OutputType> outputTypes = new ArrayList<>();

	public Tool(IBuildObject parent, IManagedConfigElement element, String managedBuildRevision) {
		this.parent = parent;
		load(element);
		command = element.getAttribute("command"); //$NON-NLS-1$
		commandLinePattern = element.getAttribute("commandLinePattern"); //$NON-NLS-1$
		outputFlag = element.getAttribute("outputFlag"); //$NON-NLS-1$
		outputPrefix = element.getAttribute("outputPrefix"); //$NON-NLS-1$
		String custom = element.getAttribute("customBuildStep"); //$NON-NLS-1$
		if (custom != null)
			customBuildStep = Boolean.valueOf(custom);
		commandLineGenerator = (IManagedCommandLineGenerator) createClass(element, "commandLineGenerator"); //$NON-NLS-1$
		loadOptions(element);
		for (IManagedConfigElement child : element.getChildren("inputType")) //$NON-NLS-1$
			inputTypes.add(new InputType(this, child));
		for (IManagedConfigElement child : element.getChildren("outputType")) //$NON-NLS-1$
			outputTypes.add(new OutputType(this, child));
		if (isExtensionElement)
			ManagedBuildManager.addExtensionTool(this);
	}

	public Tool(IBuildObject parent, ITool superClass, String id, String name, boolean isExtensionElement) {
		this.parent = parent;
		this.superClass = superClass;
		init(id, name, isExtensionElement);
	}

	/* resolves the super-class first: the input and output types find theirs among its types */
	public void resolveReferences() {
		if (superClassId != null && superClass == null) {
			superClass = findSuperClass(superClassId, ITool.class, ManagedBuildManager::getExtensionTool);
			if (superClass instanceof Tool)
				((Tool) superClass).resolveReferences();
		}
		resolveOptions();
		inputTypes.forEach(InputType::resolveReferences);
		outputTypes.forEach(OutputType::resolveReferences);
	}

	void serialize(Element parent) {
		Element element = serialize(parent, "tool", superClass); //$NON-NLS-1$
		set(element, "command", command); //$NON-NLS-1$
		set(element, "commandLinePattern", commandLinePattern); //$NON-NLS-1$
		set(element, "outputFlag", outputFlag); //$NON-NLS-1$
		set(element, "outputPrefix", outputPrefix); //$NON-NLS-1$
		set(element, "customBuildStep", customBuildStep); //$NON-NLS-1$
		serializeOptions(element);
		inputTypes.forEach(type -> type.serialize(element));
		outputTypes.forEach(type -> type.serialize(element));
	}

	@Override
	protected IHoldsOptions getSuperHolder() {
		return superClass;
	}

	@Override
	public IBuildObject getParent() {
		return parent;
	}

	@Override
	public IResourceInfo getParentResourceInfo() {
		if (parent instanceof ToolChain)
			return ((ToolChain) parent).getParentFolderInfo();
		return parent instanceof IResourceInfo ? (IResourceInfo) parent : null;
	}

	@Override
	public ITool getSuperClass() {
		return superClass;
	}

	@Override
	public String getName() {
		return name != null || superClass == null ? name : superClass.getName();
	}

	@Override
	public IInputType[] getInputTypes() {
		IInputType[] inherited = superClass != null ? superClass.getInputTypes() : new IInputType[0];
		return inherit(inherited, inputTypes, t -> t instanceof InputType ? ((InputType) t).getSuperClass() : null)
				.toArray(new IInputType[0]);
	}

	@Override
	public IOutputType[] getOutputTypes() {
		IOutputType[] inherited = superClass != null ? superClass.getOutputTypes() : new IOutputType[0];
		return inherit(inherited, outputTypes, t -> t instanceof OutputType ? ((OutputType) t).getSuperClass() : null)
				.toArray(new IOutputType[0]);
	}

	@Override
	public IInputType createInputType(IInputType superClass, String typeId, String typeName, boolean isExtensionElement) {
		InputType type = new InputType(this, superClass, typeId, typeName, isExtensionElement);
		inputTypes.add(type);
		return type;
	}

	@Override
	public IOutputType createOutputType(IOutputType superClass, String typeId, String typeName,
			boolean isExtensionElement) {
		OutputType type = new OutputType(this, superClass, typeId, typeName, isExtensionElement);
		outputTypes.add(type);
		return type;
	}

	@Override
	public IOutputType getPrimaryOutputType() {
		IOutputType[] types = getOutputTypes();
		for (IOutputType type : types)
			if (((OutputType) type).isPrimaryOutput())
				return type;
		return types.length > 0 ? types[0] : null;
	}

	@Override
	public boolean buildsFileType(String extension) {
		for (IInputType type : getInputTypes())
			if (type.isSourceExtension(this, extension))
				return true;
		return false;
	}

	@Override
	public IManagedDependencyGeneratorType getDependencyGeneratorForExtension(String sourceExt) {
		for (IInputType type : getInputTypes())
			if (type.isSourceExtension(this, sourceExt))
				return ((InputType) type).getDependencyGenerator();
		return null;
	}

	@Override
	public String getOutputExtension(String inputExtension) {
		for (IOutputType type : getOutputTypes()) {
			IInputType input = type.getPrimaryInputType();
			String[] extensions = ((OutputType) type).getOutputExtensions();
			if (input != null && input.isSourceExtension(this, inputExtension) && extensions.length > 0)
				return extensions[0];
		}
		IOutputType primary = getPrimaryOutputType();
		if (primary != null && ((OutputType) primary).getOutputExtensions().length > 0)
			return ((OutputType) primary).getOutputExtensions()[0];
		return null;
	}

	@Override
	public String getOutputFlag() {
		return outputFlag != null || superClass == null ? outputFlag : superClass.getOutputFlag();
	}

	@Override
	public String getOutputPrefix() {
		if (outputPrefix != null)
			return outputPrefix;
		IOutputType primary = getPrimaryOutputType();
		if (primary != null && ((OutputType) primary).getOutputPrefix() != null)
			return ((OutputType) primary).getOutputPrefix();
		return superClass != null ? superClass.getOutputPrefix() : ""; //$NON-NLS-1$
	}

	@Override
	public void setOutputPrefix(String prefix) {
		outputPrefix = prefix;
	}

	@Override
	public void setOutputPrefixForPrimaryOutput(String prefix) {
		// This stub stores the prefix on the tool itself, exactly as setOutputPrefix does, while
		// CDT's Tool puts it on the primary output type when the tool has one.
		outputPrefix = prefix;
	}

	@Override
	public String getToolCommand() {
		return command != null || superClass == null ? command : superClass.getToolCommand();
	}

	@Override
	public boolean setToolCommand(String command) {
		if (command == null ? getToolCommand() == null : command.equals(getToolCommand()))
			return false;
		// A new command here leaves the dirty and rebuild state untouched, while CDT's Tool also
		// marks itself dirty and in need of a rebuild when its command changes.
		this.command = command;
		return true;
	}

	@Override
	public String getCommandLinePattern() {
		if (commandLinePattern != null)
			return commandLinePattern;
		return superClass != null ? superClass.getCommandLinePattern() : "${COMMAND} ${FLAGS} ${OUTPUT_FLAG}${OUTPUT_PREFIX}${OUTPUT} ${INPUTS}"; //$NON-NLS-1$
	}

	@Override
	public void setCommandLinePattern(String pattern) {
		commandLinePattern = pattern;
	}

	@Override
	public IManagedCommandLineGenerator getCommandLineGenerator() {
		return commandLineGenerator != null || superClass == null ? commandLineGenerator
				: superClass.getCommandLineGenerator();
	}

	@Override
	public String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation) throws BuildException {
		return getFlags(new BuildfileMacroSubstitutor(IBuildMacroProvider.CONTEXT_FILE,
				new FileContextData(inputFileLocation, outputFileLocation, null, this), "", " ")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation,
			IVariableSubstitutor macroSubstitutor, IBuildMacroProvider provider) {
		try {
			return getFlags(macroSubstitutor);
		} catch (BuildException e) {
			throw new IllegalStateException(e);
		}
	}

	/* the command-line flags of the options used in the command line, macros resolved through the substitutor */
	private String[] getFlags(IVariableSubstitutor macroSubstitutor) throws BuildException {
		IResourceInfo info = getParentResourceInfo();
		IBuildObject configuration = info != null ? info.getParent() : null;
		List<String> flags = new ArrayList<>();
		for (IOption option : getOptions()) {
			IOptionApplicability applicability = option.getApplicabilityCalculator();
			if (applicability != null && !applicability.isOptionUsedInCommandLine(configuration, this, option))
				continue;
			IOptionCommandGenerator generator = option.getCommandGenerator();
			String generated = generator != null ? generator.generateCommand(option, macroSubstitutor) : null;
			if (generated != null) {
				if (!generated.isEmpty())
					flags.add(generated);
				continue;
			}
			List<String> optionFlags = new ArrayList<>();
			switch (option.getValueType()) {
			case IOption.BOOLEAN:
				optionFlags.add(option.getBooleanValue() ? option.getCommand() : option.getCommandFalse());
				break;
			case IOption.ENUMERATED:
				optionFlags.add(option.getEnumCommand(option.getStringValue()));
				break;
			case IOption.STRING:
				if (!option.getStringValue().isEmpty())
					optionFlags.add(evaluateCommand(option.getCommand(), option.getStringValue()));
				break;
			case IOption.LIBRARIES:
				break; // the makefile lists the libraries with the objects
			default:
				// a value that resolves to nothing (an empty ${INHERITED_...}) gives no flag
				for (String item : option.getBasicStringListValue())
					if (!resolve(item, macroSubstitutor).isEmpty())
						optionFlags.add(evaluateCommand(option.getCommand(), item));
			}
			for (String flag : optionFlags)
				if (flag != null && !flag.isEmpty())
					flags.add(resolve(flag, macroSubstitutor));
		}
		return flags.toArray(new String[0]);
	}

	private static String resolve(String value, IVariableSubstitutor macroSubstitutor) {
		if (macroSubstitutor == null)
			return value;
		try {
			return CdtVariableResolver.resolveToString(value, macroSubstitutor);
		} catch (CdtVariableException e) {
			return value;
		}
	}

	/* the command with ${value} replaced by the value, or followed by the value if it has no ${value} */
	public String evaluateCommand(String command, String value) {
		if (command == null)
			return value.trim();
		Matcher m = VALUE_REF.matcher(command);
		return m.find() ? m.replaceAll(Matcher.quoteReplacement(value)) : (command + value).trim();
	}

	@Override
	public boolean getCustomBuildStep() {
		if (customBuildStep != null)
			return customBuildStep;
		return superClass != null && superClass.getCustomBuildStep();
	}

	@Override
	public void setCustomBuildStep(boolean customBuildStep) {
		this.customBuildStep = customBuildStep;
	}

	@Override
	public boolean needsRebuild() {
		// Only the tool's own flag is read here, while CDT's Tool also reports a rebuild when one
		// of its options, input types or output types needs one.
		return rebuildState;
	}

	@Override
	public void setRebuildState(boolean rebuild) {
		rebuildState = rebuild;
	}
}
