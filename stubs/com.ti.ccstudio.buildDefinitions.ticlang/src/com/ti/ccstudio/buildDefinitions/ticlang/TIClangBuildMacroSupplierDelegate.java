/*
 * Stand-in for CCS's build macros of the TI Clang tool chain (TICLANG), contributed on com.ti.ccs.project's
 * configurationBuildMacroSupplierDelegates: CG_TOOL_CLANG and CG_TOOL_OPTISHARE, the compiler driver and the OptiShare
 * utility in the bin folder of a TI Clang configuration's compiler (CG_TOOL_OPTISHARE unset for a compiler without it).
 */
package com.ti.ccstudio.buildDefinitions.ticlang;

import com.ti.ccs.core.CCStudioCoreTypes.ToolChain;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.build.CCSConfigurationBuildMacroSupplier;
import com.ti.ccs.project.build.CCSConfigurationBuildMacroSupplier.LazyResolver;
import com.ti.ccs.project.build.IConfigurationBuildMacroSupplierDelegate;
import com.ti.ccs.project.devices.ISAFamily;
import com.ti.ccs.project.tools.CodegenToolDescriptor;
import com.ti.ccs.project.tools.CodegenToolDiscoveryManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;
import org.eclipse.core.runtime.IPath;

public class TIClangBuildMacroSupplierDelegate extends IConfigurationBuildMacroSupplierDelegate.Impl {

	public static final String MACRO__CG_TOOL_CLANG = "CG_TOOL_CLANG"; //$NON-NLS-1$
	public static final String MACRO__CG_TOOL_OPTISHARE = "CG_TOOL_OPTISHARE"; //$NON-NLS-1$

	@Override
	protected void initializeResolvers() {
		registerResolver(new LazyResolver(MACRO__CG_TOOL_CLANG, MACRO__CG_TOOL_OPTISHARE) {
			@Override
			public Map<String, IBuildMacro> resolveAll(IConfiguration cfg, Object container) {
				Map<String, IBuildMacro> vars = new LinkedHashMap<String, IBuildMacro>();
				ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(cfg);
				if (isaFamily == null || ProjectCoreUtils.getToolChain(cfg) != ToolChain.TICLANG) {
					return vars;
				}
				Version toolVersion = ProjectCoreUtils.getCodegenVersion(cfg);
				CodegenToolDescriptor codegenTool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, toolVersion);
				if (codegenTool != null) {
					IPath bin = codegenTool.getLocation().append("bin"); //$NON-NLS-1$
					CCSConfigurationBuildMacroSupplier.registerFileMacro(vars, MACRO__CG_TOOL_CLANG, bin.append(isaFamily.getBuildToolName("clang", toolVersion))); //$NON-NLS-1$
					IPath optiShare = bin.append(isaFamily.getBuildToolName("optishare", toolVersion)); //$NON-NLS-1$
					if (optiShare.toFile().isFile()) {
						CCSConfigurationBuildMacroSupplier.registerFileMacro(vars, MACRO__CG_TOOL_OPTISHARE, optiShare);
					}
				}
				return vars;
			}
		});
	}
}
