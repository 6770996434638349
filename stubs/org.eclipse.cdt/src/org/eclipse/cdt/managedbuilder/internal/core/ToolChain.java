/* Stand-in for Eclipse CDT's ToolChain (org.eclipse.cdt.managedbuilder.internal.core): a tool-chain of the build model, its tools and options inherited along the super-class chain. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.envvar.IConfigurationEnvironmentVariableSupplier;
import org.eclipse.cdt.managedbuilder.macros.IConfigurationBuildMacroSupplier;
import org.w3c.dom.Element;

public class ToolChain extends HoldsOptions implements IToolChain {
	private final IFolderInfo folderInfo;
	private IToolChain superClass;
	private String targetToolIds;
	private String secondaryOutputIds;
	private Builder builder;
	private final List<Tool> tools = new ArrayList<>();
	/* the buildDefinitions element of an extension tool-chain, for its class attributes */
	private IManagedConfigElement element;
	private IConfigurationBuildMacroSupplier macroSupplier;
	private IConfigurationEnvironmentVariableSupplier environmentSupplier;

	public ToolChain(IFolderInfo folderInfo, IManagedConfigElement element, String managedBuildRevision) {
		this.folderInfo = folderInfo;
		this.element = element;
		load(element);
		targetToolIds = element.getAttribute("targetTool"); //$NON-NLS-1$
		secondaryOutputIds = element.getAttribute("secondaryOutputs"); //$NON-NLS-1$
		loadOptions(element);
		for (IManagedConfigElement child : element.getChildren("tool")) //$NON-NLS-1$
			tools.add(new Tool(this, child, managedBuildRevision));
		for (IManagedConfigElement child : element.getChildren("builder")) //$NON-NLS-1$
			builder = new Builder(this, child, managedBuildRevision);
		if (isExtensionElement)
			ManagedBuildManager.addExtensionToolChain(this);
	}

	public ToolChain(IFolderInfo folderInfo, IToolChain superClass, String id, String name, boolean isExtensionElement) {
		this.folderInfo = folderInfo;
		this.superClass = superClass;
		init(id, name, isExtensionElement);
	}

	public void resolveReferences() {
		if (superClassId != null && superClass == null)
			superClass = findSuperClass(superClassId, IToolChain.class, ManagedBuildManager::getExtensionToolChain);
		resolveOptions();
		tools.forEach(Tool::resolveReferences);
		if (builder != null)
			builder.resolveReferences();
	}

	void serialize(Element parent) {
		Element element = serialize(parent, "toolChain", superClass); //$NON-NLS-1$
		set(element, "targetTool", targetToolIds); //$NON-NLS-1$
		set(element, "secondaryOutputs", secondaryOutputIds); //$NON-NLS-1$
		serializeOptions(element);
		if (builder != null)
			builder.serialize(element);
		tools.forEach(tool -> tool.serialize(element));
	}

	@Override
	protected IHoldsOptions getSuperHolder() {
		return superClass;
	}

	public IFolderInfo getParentFolderInfo() {
		return folderInfo;
	}

	@Override
	public IConfiguration getParent() {
		return folderInfo != null ? folderInfo.getParent() : null;
	}

	/* the instance of the configurationMacroSupplier class of this tool-chain or its super-classes */
	public synchronized IConfigurationBuildMacroSupplier getBuildMacroSupplier() {
		if (element != null && element.getAttribute("configurationMacroSupplier") != null) { //$NON-NLS-1$
			if (macroSupplier == null)
				macroSupplier = (IConfigurationBuildMacroSupplier) createClass(element, "configurationMacroSupplier"); //$NON-NLS-1$
			return macroSupplier;
		}
		return superClass instanceof ToolChain ? ((ToolChain) superClass).getBuildMacroSupplier() : null;
	}

	/* the instance of the configurationEnvironmentSupplier class of this tool-chain or its super-classes */
	public synchronized IConfigurationEnvironmentVariableSupplier getEnvironmentVariableSupplier() {
		if (element != null && element.getAttribute("configurationEnvironmentSupplier") != null) { //$NON-NLS-1$
			if (environmentSupplier == null)
				environmentSupplier = (IConfigurationEnvironmentVariableSupplier) createClass(element, "configurationEnvironmentSupplier"); //$NON-NLS-1$
			return environmentSupplier;
		}
		return superClass instanceof ToolChain ? ((ToolChain) superClass).getEnvironmentVariableSupplier() : null;
	}

	/* the ids of the error parsers this tool-chain or its super-classes name, separated by ';' */
	public String getErrorParserIds() {
		if (element != null && element.getAttribute("errorParsers") != null) //$NON-NLS-1$
			return element.getAttribute("errorParsers"); //$NON-NLS-1$
		// When no tool-chain in the chain names error parsers this gives null, while CDT's
		// ToolChain then gathers the error parser ids of its builder and tools.
		return superClass instanceof ToolChain ? ((ToolChain) superClass).getErrorParserIds() : null;
	}

	public Builder getBuilder() {
		return builder != null || !(superClass instanceof ToolChain) ? builder : ((ToolChain) superClass).getBuilder();
	}

	/* the builder of this tool-chain, a child of the inherited one if it has none of its own */
	public Builder getEditableBuilder() {
		if (builder == null) {
			Builder superBuilder = getBuilder();
			builder = new Builder(this, superBuilder, ManagedBuildManager.calculateChildId(superBuilder.getId(), null),
					superBuilder.getName(), false);
		}
		return builder;
	}

	@Override
	public ITool createTool(ITool superClass, String toolId, String toolName, boolean isExtensionElement) {
		Tool tool = new Tool(this, superClass, toolId, toolName, isExtensionElement);
		tools.add(tool);
		return tool;
	}

	@Override
	public ITool[] getTools() {
		ITool[] inherited = superClass != null ? superClass.getTools() : new ITool[0];
		return inherit(inherited, tools, ITool::getSuperClass).toArray(new ITool[0]);
	}

	@Override
	public ITool getTool(String toolId) {
		for (ITool tool : getTools())
			if (tool.getId().equals(toolId))
				return tool;
		return null;
	}

	@Override
	public ITool[] getToolsBySuperClassId(String toolId) {
		List<ITool> result = new ArrayList<>();
		for (ITool tool : getTools())
			for (ITool t = tool; t != null; t = t.getSuperClass())
				if (t.getId().equals(toolId)) {
					result.add(tool);
					break;
				}
		return result.toArray(new ITool[0]);
	}

	@Override
	public String getTargetToolIds() {
		return targetToolIds != null || superClass == null ? targetToolIds : superClass.getTargetToolIds();
	}

	@Override
	public void setTargetToolIds(String ids) {
		targetToolIds = ids;
	}

	@Override
	public IOutputType[] getSecondaryOutputs() {
		String ids = secondaryOutputIds;
		for (IToolChain tc = superClass; ids == null && tc instanceof ToolChain; tc = ((ToolChain) tc).superClass)
			ids = ((ToolChain) tc).secondaryOutputIds;
		List<IOutputType> result = new ArrayList<>();
		if (ids != null) {
			List<String> idList = Arrays.asList(ids.split(";")); //$NON-NLS-1$
			for (ITool tool : getTools())
				for (IOutputType type : tool.getOutputTypes())
					if (idList.contains(type.getId()))
						result.add(type);
		}
		return result.toArray(new IOutputType[0]);
	}

	@Override
	public void setSecondaryOutputs(String ids) {
		secondaryOutputIds = ids;
	}
}
