/* Stand-in for Eclipse CDT's BuildMacroProvider (org.eclipse.cdt.managedbuilder.internal.macros): resolves build macros through the suppliers of a macro context. */
package org.eclipse.cdt.managedbuilder.internal.macros;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.internal.core.cdtvariables.CdtVariableManager;
import org.eclipse.cdt.internal.core.cdtvariables.ICoreVariableContextInfo;
import org.eclipse.cdt.internal.core.cdtvariables.UserDefinedVariableSupplier;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.managedbuilder.macros.IConfigurationBuildMacroSupplier;
import org.eclipse.cdt.managedbuilder.macros.IOptionContextData;
import org.eclipse.cdt.utils.cdtvariables.CdtVariableResolver;
import org.eclipse.cdt.utils.cdtvariables.ICdtVariableSupplier;
import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;
import org.eclipse.cdt.utils.cdtvariables.SupplierBasedCdtVariableSubstitutor;
import org.eclipse.core.resources.ResourcesPlugin;

public class BuildMacroProvider implements IBuildMacroProvider {
	private static final BuildMacroProvider DEFAULT = new BuildMacroProvider();

	public static BuildMacroProvider getDefault() {
		return DEFAULT;
	}

	/* the suppliers of the context, chained to those of the wider contexts: file and option (through their holder), configuration
	 * (its user variables, its tool-chain's macro supplier, the MBS macros), project, then the workspace's of CdtVariableManager */
	public IVariableContextInfo getMacroContextInfo(int contextType, Object contextData) {
		switch (contextType) {
		case CONTEXT_FILE:
			// The file context supplies no macros of its own in this stub and resolves as the
			// configuration of its option's holder, while CDT's provider also supplies file macros
			// such as InputFileName from the tool's input and output paths.
			return getMacroContextInfo(CONTEXT_OPTION, contextData != null ? ((FileContextData) contextData).getOptionContextData() : null);
		case CONTEXT_OPTION:
			return getMacroContextInfo(CONTEXT_CONFIGURATION, contextData != null ? configurationOf(((IOptionContextData) contextData).getParent()) : null);
		case CONTEXT_CONFIGURATION:
			IConfiguration cfg = (IConfiguration) contextData;
			if (cfg == null)
				break;
			ICConfigurationDescription des = cfg.getOwner() != null ? ManagedBuildManager.getDescriptionForConfiguration(cfg) : null;
			List<ICdtVariableSupplier> suppliers = new ArrayList<ICdtVariableSupplier>();
			if (des != null)
				suppliers.add(UserDefinedVariableSupplier.getInstance());
			IConfigurationBuildMacroSupplier toolChainSupplier = cfg.getToolChain() instanceof ToolChain ? ((ToolChain) cfg.getToolChain()).getBuildMacroSupplier() : null;
			if (toolChainSupplier != null)
				suppliers.add(new ConfigurationSupplier(toolChainSupplier, cfg));
			suppliers.add(new MbsSupplier(contextType, cfg));
			return new ContextInfo(ICoreVariableContextInfo.CONTEXT_CONFIGURATION, des, suppliers,
					getMacroContextInfo(CONTEXT_PROJECT, cfg.getManagedProject()));
		case CONTEXT_PROJECT:
			if (contextData == null)
				break;
			return new ContextInfo(contextType, contextData, Collections.<ICdtVariableSupplier>singletonList(new MbsSupplier(contextType, contextData)),
					getMacroContextInfo(CONTEXT_WORKSPACE, null));
		default:
			break;
		}
		return CdtVariableManager.getDefault().getMacroContextInfo(ICoreVariableContextInfo.CONTEXT_WORKSPACE, ResourcesPlugin.getWorkspace());
	}

	private static IConfiguration configurationOf(IBuildObject holder) {
		if (holder instanceof ITool)
			holder = ((ITool) holder).getParent();
		if (holder instanceof IToolChain)
			return ((IToolChain) holder).getParent();
		if (holder instanceof IResourceInfo)
			return ((IResourceInfo) holder).getParent();
		return holder instanceof IConfiguration ? (IConfiguration) holder : null;
	}

	private static class ContextInfo implements ICoreVariableContextInfo {
		private final int type;
		private final Object data;
		private final List<ICdtVariableSupplier> suppliers;
		private final IVariableContextInfo next;

		ContextInfo(int type, Object data, List<ICdtVariableSupplier> suppliers, IVariableContextInfo next) {
			this.type = type;
			this.data = data;
			this.suppliers = suppliers;
			this.next = next;
		}

		@Override
		public ICdtVariableSupplier[] getSuppliers() {
			return suppliers.toArray(new ICdtVariableSupplier[suppliers.size()]);
		}

		@Override
		public IVariableContextInfo getNext() {
			return next;
		}

		@Override
		public int getContextType() {
			return type;
		}

		@Override
		public Object getContextData() {
			return data;
		}
	}

	/* the macros of a tool-chain's configurationMacroSupplier for a configuration */
	private class ConfigurationSupplier implements ICdtVariableSupplier {
		private final IConfigurationBuildMacroSupplier supplier;
		private final IConfiguration cfg;

		ConfigurationSupplier(IConfigurationBuildMacroSupplier supplier, IConfiguration cfg) {
			this.supplier = supplier;
			this.cfg = cfg;
		}

		@Override
		public ICdtVariable getVariable(String macroName, IVariableContextInfo context) {
			return supplier.getMacro(macroName, cfg, BuildMacroProvider.this);
		}

		@Override
		public ICdtVariable[] getVariables(IVariableContextInfo context) {
			IBuildMacro[] macros = supplier.getMacros(cfg, BuildMacroProvider.this);
			return macros != null ? macros : new ICdtVariable[0];
		}
	}

	/* the macros the managed build system defines for a configuration or a project */
	private static class MbsSupplier implements ICdtVariableSupplier {
		private final int contextType;
		private final Object contextData;

		MbsSupplier(int contextType, Object contextData) {
			this.contextType = contextType;
			this.contextData = contextData;
		}

		@Override
		public ICdtVariable getVariable(String macroName, IVariableContextInfo context) {
			String value = MbsMacroSupplier.getInstance().getMacroValue(macroName, contextType, contextData);
			return value != null ? new CdtVariable(macroName, ICdtVariable.VALUE_TEXT, value) : null;
		}

		@Override
		public ICdtVariable[] getVariables(IVariableContextInfo context) {
			List<ICdtVariable> variables = new ArrayList<ICdtVariable>();
			for (String name : MbsMacroSupplier.getInstance().getMacroNames(contextType)) {
				ICdtVariable variable = getVariable(name, context);
				if (variable != null)
					variables.add(variable);
			}
			return variables.toArray(new ICdtVariable[variables.size()]);
		}
	}

	@Override
	public IBuildMacro getMacro(String macroName, int contextType, Object contextData, boolean includeParentContexts) {
		for (IVariableContextInfo info = getMacroContextInfo(contextType, contextData); info != null; info = includeParentContexts ? info.getNext() : null)
			for (ICdtVariableSupplier supplier : info.getSuppliers()) {
				ICdtVariable macro = supplier.getVariable(macroName, info);
				if (macro != null)
					return macro instanceof IBuildMacro ? (IBuildMacro) macro : new VariableMacro(macro);
			}
		return null;
	}

	/* a variable of another supplier (user build variables, the platform's string variables) as a build macro */
	private static class VariableMacro implements IBuildMacro {
		private final ICdtVariable fVariable;

		VariableMacro(ICdtVariable variable) {
			fVariable = variable;
		}

		@Override
		public String getName() {
			return fVariable.getName();
		}

		@Override
		public int getValueType() {
			return fVariable.getValueType();
		}

		@Override
		public int getMacroValueType() {
			return fVariable.getValueType();
		}

		@Override
		public String getStringValue() throws BuildMacroException {
			try {
				return fVariable.getStringValue();
			} catch (CdtVariableException e) {
				throw new BuildMacroException(e);
			}
		}

		@Override
		public String[] getStringListValue() throws BuildMacroException {
			try {
				return fVariable.getStringListValue();
			} catch (CdtVariableException e) {
				throw new BuildMacroException(e);
			}
		}
	}

	@Override
	public String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, int contextType,
			Object contextData) throws BuildMacroException {
		try {
			return CdtVariableResolver.resolveToString(value, new SupplierBasedCdtVariableSubstitutor(
					getMacroContextInfo(contextType, contextData), nonexistentMacrosValue, listDelimiter));
		} catch (CdtVariableException e) {
			throw new BuildMacroException(e);
		}
	}

	@Override
	public String[] resolveStringListValues(String[] value, String nonexistentMacrosValue, String listDelimiter,
			int contextType, Object contextData) throws BuildMacroException {
		try {
			return CdtVariableResolver.resolveStringListValues(value, new SupplierBasedCdtVariableSubstitutor(
					getMacroContextInfo(contextType, contextData), nonexistentMacrosValue, listDelimiter), false);
		} catch (CdtVariableException e) {
			throw new BuildMacroException(e);
		}
	}

	@Override
	public String resolveValueToMakefileFormat(String value, String nonexistentMacrosValue, String listDelimiter,
			int contextType, Object contextData) throws BuildMacroException {
		try {
			// Because the stub BuildfileMacroSubstitutor is a plain supplier-based substitutor,
			// this resolves exactly as resolveValue does for the same context.
			return CdtVariableResolver.resolveToString(value,
					new BuildfileMacroSubstitutor(contextType, contextData, nonexistentMacrosValue, listDelimiter));
		} catch (CdtVariableException e) {
			throw new BuildMacroException(e);
		}
	}

	@Override
	public String[] resolveStringListValuesToMakefileFormat(String[] value, String nonexistentMacrosValue,
			String listDelimiter, int contextType, Object contextData) throws BuildMacroException {
		try {
			return CdtVariableResolver.resolveStringListValues(value,
					new BuildfileMacroSubstitutor(contextType, contextData, nonexistentMacrosValue, listDelimiter), false);
		} catch (CdtVariableException e) {
			throw new BuildMacroException(e);
		}
	}
}
