/* Stand-in for Eclipse CDT's Builder (org.eclipse.cdt.managedbuilder.internal.core): the builder of a tool-chain. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.CommandLauncher;
import org.eclipse.cdt.managedbuilder.core.AbstractBuildRunner;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.makegen.IManagedBuilderMakefileGenerator;
import org.w3c.dom.Element;

public class Builder extends HoldsOptions implements IBuilder {
	private final IToolChain parent;
	/* the buildDefinitions element of an extension builder, for its class attributes */
	private IManagedConfigElement element;
	private IBuilder superClass;
	private String buildPath;
	private Boolean managedBuildOn;
	private Boolean appendEnvironment;
	private Boolean parallelBuildOn;
	private Boolean useDefaultBuildCmd;
	private String command;
	private String arguments;
	private String incrementalBuildTarget;
	private String cleanBuildTarget;
	private String parallelBuildCmd;
	private final Map<String, String> environment = new LinkedHashMap<>();

	public Builder(IToolChain parent, IManagedConfigElement element, String managedBuildRevision) {
		this.parent = parent;
		this.element = element;
		load(element);
		buildPath = element.getAttribute("buildPath"); //$NON-NLS-1$
		command = element.getAttribute("command"); //$NON-NLS-1$
		arguments = element.getAttribute("arguments"); //$NON-NLS-1$
		incrementalBuildTarget = element.getAttribute("incrementalBuildTarget"); //$NON-NLS-1$
		cleanBuildTarget = element.getAttribute("cleanBuildTarget"); //$NON-NLS-1$
		parallelBuildCmd = element.getAttribute("parallelBuildCmd"); //$NON-NLS-1$
		String managed = element.getAttribute("managedBuildOn"); //$NON-NLS-1$
		if (managed != null)
			managedBuildOn = Boolean.valueOf(managed);
		String append = element.getAttribute("appendEnvironment"); //$NON-NLS-1$
		if (append != null)
			appendEnvironment = Boolean.valueOf(append);
		String parallel = element.getAttribute("parallelBuildOn"); //$NON-NLS-1$
		if (parallel != null)
			parallelBuildOn = Boolean.valueOf(parallel);
		loadOptions(element);
		if (isExtensionElement)
			ManagedBuildManager.addExtensionBuilder(this);
	}

	public Builder(IToolChain parent, IBuilder superClass, String id, String name, boolean isExtensionElement) {
		this.parent = parent;
		this.superClass = superClass;
		init(id, name, isExtensionElement);
	}

	public void resolveReferences() {
		if (superClassId != null && superClass == null)
			superClass = findSuperClass(superClassId, IBuilder.class, ManagedBuildManager::getExtensionBuilder);
		resolveOptions();
	}

	void serialize(Element parent) {
		Element storage = serialize(parent, "builder", superClass); //$NON-NLS-1$
		set(storage, "buildPath", buildPath); //$NON-NLS-1$
		set(storage, "command", command); //$NON-NLS-1$
		set(storage, "arguments", arguments); //$NON-NLS-1$
		set(storage, "incrementalBuildTarget", incrementalBuildTarget); //$NON-NLS-1$
		set(storage, "cleanBuildTarget", cleanBuildTarget); //$NON-NLS-1$
		set(storage, "parallelBuildCmd", parallelBuildCmd); //$NON-NLS-1$
		set(storage, "managedBuildOn", managedBuildOn); //$NON-NLS-1$
		set(storage, "appendEnvironment", appendEnvironment); //$NON-NLS-1$
		set(storage, "parallelBuildOn", parallelBuildOn); //$NON-NLS-1$
		serializeOptions(storage);
	}

	@Override
	protected IHoldsOptions getSuperHolder() {
		return superClass;
	}

	/* copies the settings of the other builder to this one */
	public void copySettings(Builder other, boolean allBuildSettings) {
		// The allBuildSettings flag is ignored in this stub, unlike CDT's Builder, where it
		// decides how much of the other builder's settings is copied.
		buildPath = other.buildPath;
		managedBuildOn = other.managedBuildOn;
		appendEnvironment = other.appendEnvironment;
		parallelBuildOn = other.parallelBuildOn;
		useDefaultBuildCmd = other.useDefaultBuildCmd;
		command = other.command;
		arguments = other.arguments;
		incrementalBuildTarget = other.incrementalBuildTarget;
		cleanBuildTarget = other.cleanBuildTarget;
		environment.clear();
		environment.putAll(other.environment);
	}

	public String getBuildPathAttribute() {
		return buildPath != null || !(superClass instanceof Builder) ? buildPath : ((Builder) superClass).getBuildPathAttribute();
	}

	@Override
	public String getBuildPath() {
		return getBuildPathAttribute();
	}

	@Override
	public void setBuildPath(String path) {
		buildPath = path;
	}

	@Override
	public void setParallelBuildOn(boolean on) {
		parallelBuildOn = on;
	}

	private Builder sup() {
		return superClass instanceof Builder ? (Builder) superClass : null;
	}

	/* a new instance of the generator class of this builder or its super-classes */
	@Override
	public IManagedBuilderMakefileGenerator getBuildFileGenerator() {
		if (element != null && element.getAttribute("buildfileGenerator") != null) //$NON-NLS-1$
			return (IManagedBuilderMakefileGenerator) createClass(element, "buildfileGenerator"); //$NON-NLS-1$
		return superClass != null ? superClass.getBuildFileGenerator() : null;
	}

	/* a new instance of the build runner class of this builder or its super-classes */
	@Override
	public AbstractBuildRunner getBuildRunner() {
		if (element != null && element.getAttribute("buildRunner") != null) //$NON-NLS-1$
			return (AbstractBuildRunner) createClass(element, "buildRunner"); //$NON-NLS-1$
		// When neither this builder nor any super-class names a runner class, this stub gives
		// null, where CDT's Builder falls back to an external make build runner.
		return superClass != null ? superClass.getBuildRunner() : null;
	}

	/* a new instance of the launcher class of this builder or its super-classes, else a plain launcher */
	@Override
	public CommandLauncher getCommandLauncher() {
		if (element != null && element.getAttribute("commandLauncher") != null) //$NON-NLS-1$
			return (CommandLauncher) createClass(element, "commandLauncher"); //$NON-NLS-1$
		return superClass != null ? superClass.getCommandLauncher() : new CommandLauncher();
	}

	/* the error parsers of the tool-chain; null (all parsers) when it names none */
	@Override
	public String[] getErrorParsers() {
		String ids = parent instanceof ToolChain ? ((ToolChain) parent).getErrorParserIds() : null;
		return ids != null ? ids.split(";") : null; //$NON-NLS-1$
	}

	@Override
	public String getCommand() {
		if (command != null)
			return command;
		return superClass != null ? superClass.getCommand() : "make"; //$NON-NLS-1$
	}

	/* the arguments, followed by the parallel-build flag ("*" standing for the number of processors) when parallel build is on */
	@Override
	public String getBuildArguments() {
		String args = getArgumentsAttribute();
		String parallel = getParallelBuildCmd();
		if (parallel != null && isParallelBuildOn())
			args = (args == null ? "" : args + " ") //$NON-NLS-1$ //$NON-NLS-2$
					+ parallel.replace("*", Integer.toString(Runtime.getRuntime().availableProcessors())); //$NON-NLS-1$
		return args;
	}

	private String getArgumentsAttribute() {
		return arguments != null || sup() == null ? arguments : sup().getArgumentsAttribute();
	}

	private String getParallelBuildCmd() {
		return parallelBuildCmd != null || sup() == null ? parallelBuildCmd : sup().getParallelBuildCmd();
	}

	private boolean isParallelBuildOn() {
		return parallelBuildOn != null ? parallelBuildOn : sup() != null && sup().isParallelBuildOn();
	}

	@Override
	public String getIncrementalBuildTarget() {
		if (incrementalBuildTarget != null)
			return incrementalBuildTarget;
		return superClass != null ? superClass.getIncrementalBuildTarget() : "all"; //$NON-NLS-1$
	}

	@Override
	public String getCleanBuildTarget() {
		if (cleanBuildTarget != null)
			return cleanBuildTarget;
		return superClass != null ? superClass.getCleanBuildTarget() : "clean"; //$NON-NLS-1$
	}

	@Override
	public void setUseDefaultBuildCmd(boolean on) {
		useDefaultBuildCmd = on;
	}

	@Override
	public void setCommand(String command) {
		this.command = command;
	}

	@Override
	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	@Override
	public void setIncrementalBuildTarget(String target) {
		incrementalBuildTarget = target;
	}

	@Override
	public void setCleanBuildTarget(String target) {
		cleanBuildTarget = target;
	}

	public void setManagedBuildOn(boolean on) {
		managedBuildOn = on;
	}

	@Override
	public boolean isManagedBuildOn() {
		if (managedBuildOn != null)
			return managedBuildOn;
		return superClass == null || superClass.isManagedBuildOn();
	}

	@Override
	public boolean appendEnvironment() {
		if (appendEnvironment != null)
			return appendEnvironment;
		return superClass == null || superClass.appendEnvironment();
	}

	@Override
	public Map<String, String> getExpandedEnvironment() {
		// The stored variables are returned as they are, with no build macros expanded, unlike
		// CDT's Builder, which expands them.
		return new LinkedHashMap<>(environment);
	}
}
