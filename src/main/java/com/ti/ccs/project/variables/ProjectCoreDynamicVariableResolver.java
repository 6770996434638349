/*
 * Resolves dynamic variables by name. Two of them return fixed directories from PathManager, and
 * the other three read a project's build state. The eval and build handlers take either an
 * explicit "/project/var" or "/project/config/var" argument, or a bare variable name that is
 * resolved against the project and configuration the makefile generator is currently working on
 * (see getContext). Every handler returns null when it cannot resolve the argument, and any name
 * not matched here also gives null.
 */
package com.ti.ccs.project.variables;

import com.ti.ccs.core.PathManager;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.build.CCSMakefileGenerator;
import com.ti.ccs.project.settings.ConfigurationSettings;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;

/**
 * Resolves the CCS dynamic variables: the CCS install and base roots,
 * evaluated and raw build variables of a project configuration, and
 * references to projects the current configuration depends on.
 */
public class ProjectCoreDynamicVariableResolver implements IDynamicVariableResolver {
	
	public static final String VAR__INSTALL_ROOT = "ccs_install_root"; //$NON-NLS-1$
	public static final String VAR__BASE_ROOT = "ccs_base_root"; //$NON-NLS-1$
	public static final String VAR__EVAL_VAR = "ccs_eval_var"; //$NON-NLS-1$
	public static final String VAR__BUILD_VAR = "build_var"; //$NON-NLS-1$
	public static final String VAR__PROJECT_REF = "project_ref"; //$NON-NLS-1$
	
	/**
	 * Pairs a project with a build configuration; the no-argument form leaves both null, which
	 * each handler rejects through its project check.
	 */
	private class Context {
		private IProject project;
		private IConfiguration configuration;

		private Context(){}
		
		private Context(IProject project, IConfiguration configuration) {
			this.project = project;
			this.configuration = configuration;
		}
	}
	
	@Override
	public String resolveValue(
		IDynamicVariable var,
		String arg
		) throws CoreException {

		if (VAR__INSTALL_ROOT.equals(var.getName()))
			return PathManager.INSTANCE.getProductDir().toOSString();
		else if (VAR__BASE_ROOT.equals(var.getName()))
			return PathManager.INSTANCE.getCCSBaseDir().toOSString();
		else if (VAR__EVAL_VAR.equals(var.getName()))
			return resolveValue__eval_var(arg);
		else if (VAR__BUILD_VAR.equals(var.getName()))
			return resolveValue__build_var(arg);
		else if (VAR__PROJECT_REF.equals(var.getName()))
			return resolveValue__project_ref(arg);

		return null;
	}

	private String resolveValue__eval_var(String arg) throws BuildMacroException {
		Context ctx;
		String var = null;
		
		if(arg == null)
			return null;
		
		ctx = new Context();
		
		if(arg.startsWith("/")){ //$NON-NLS-1$
			String s = arg.substring(1);
			// The split limit of 3 keeps the variable name intact in the last slot even if it
			// contains '/'. For example, "/p/Debug/X/Y" gives [p, Debug, X/Y], and "/p/X" gives
			// [p, X], which uses the active configuration.
			String args[] = s.split("/", 3); //$NON-NLS-1$
			
			if(args.length > 1) {
				ctx.project = ResourcesPlugin.getWorkspace().getRoot().getProject(args[0]);
				
				if(args.length > 2)
					ctx.configuration = ProjectCoreUtils.findBuildConfigurationByName(args[1], ctx.project);
				else
					ctx.configuration = ProjectCoreUtils.getActiveBuildConfiguration(ctx.project);
				
				// The last element is the variable name in both argument forms. An argument like
				// "/X" yields one element, so project and var stay null and the project check
				// below returns null.
				var = args[args.length - 1];
			}
		}
		else {
			ctx = getContext();
			var = arg;
		}
		
		// These checks must run before any macro work, because expandMacros needs a non-null
		// configuration.
		if ((ctx.project == null) || !ctx.project.exists()) {
			return null;
		}
		
		if (ctx.configuration == null) {
			return null;
		}
		
		if (var == null)
			return null;
		
		// prevent infinite recursion
		if(VAR__EVAL_VAR.equals(var))
			return null;
		
		StringBuilder sb = new StringBuilder();
		// The variable is wrapped as a single macro reference and expanded in the chosen
		// configuration. The expansion may yield several entries, joined here with "||".
		List<String> value = ProjectCoreUtils.expandMacros(Collections.singletonList(ProjectCoreUtils.createMacroRef(var)), ctx.configuration);
		
		for(String entry : value)
			sb.append(entry + "||"); //$NON-NLS-1$
			
		// This drops the trailing separator. For example, ["a","b"] first becomes "a||b||" and
		// then "a||b"; an empty expansion gives "".
		if(sb.length() >= 2)
			sb.setLength(sb.length() - 2);
			
		return sb.toString();
	}

	private String resolveValue__build_var(String arg) throws BuildMacroException {
		Context ctx;
		String var = null;
		
		if(arg == null)
			return null;
		
		ctx = new Context();
		
		if(arg.startsWith("/")){ //$NON-NLS-1$
			String s = arg.substring(1);
			// The argument is parsed exactly as in resolveValue__eval_var: a leading '/' selects
			// the explicit project and optional configuration form.
			String args[] = s.split("/", 3); //$NON-NLS-1$
			
			if(args.length > 1) {
				ctx.project = ResourcesPlugin.getWorkspace().getRoot().getProject(args[0]);
				
				if(args.length > 2)
					ctx.configuration = ProjectCoreUtils.findBuildConfigurationByName(args[1], ctx.project);
				else
					ctx.configuration = ProjectCoreUtils.getActiveBuildConfiguration(ctx.project);
				
				var = args[args.length - 1];
			}
		}
		else {
			ctx = getContext();
			var = arg;
		}
		
		if ((ctx.project == null) || !ctx.project.exists()) {
			return null;
		}
		
		if (ctx.configuration == null) {
			return null;
		}
		
		if (var == null)
			return null;
		
		// prevent infinite recursion
		if(VAR__BUILD_VAR.equals(var))
			return null;
		
		IBuildMacro macro = ManagedBuildManager.getBuildMacroProvider().getMacro(
			var, 
			IBuildMacroProvider.CONTEXT_CONFIGURATION, 
			ctx.configuration, 
			true);

		// Unknown macros return null rather than an empty string, so callers can tell "unset" from
		// "empty".
		if(macro == null)
			return null;
		
		String value = null;
		
		// Value types not listed here leave value null.
		switch(macro.getMacroValueType()){
		
		case IBuildMacro.VALUE_TEXT:
			value = macro.getStringValue();
			break;
			
		case IBuildMacro.VALUE_TEXT_LIST:
			value = composeValueString(macro.getStringListValue(), false);
			break;
			
		case IBuildMacro.VALUE_PATH_FILE:
		case IBuildMacro.VALUE_PATH_DIR:
		case IBuildMacro.VALUE_PATH_ANY:
			// Round-tripping through Path rewrites the separators in the native form for the host
			// OS.
			value = Path.fromOSString(macro.getStringValue()).toOSString();
			break;
			
		case IBuildMacro.VALUE_PATH_FILE_LIST:
		case IBuildMacro.VALUE_PATH_DIR_LIST:
		case IBuildMacro.VALUE_PATH_ANY_LIST:
			value = composeValueString(macro.getStringListValue(), true);
			break;
		}

		return value;
	}

	private String resolveValue__project_ref(String arg) throws BuildMacroException {
		Context ctx;

		if(arg == null)
			return null;
		
		ctx = getContext();
		
		if ((ctx.project == null) || !ctx.project.exists()) {
			return null;
		}
		
		if (ctx.configuration == null) {
			return null;
		}
		
		// The leading '/' is stripped so that "/lib" and "lib" name the same project.
		if(arg.startsWith("/")) //$NON-NLS-1$
			arg = arg.substring(1);
		
		Map<IProject, ConfigurationSettings.ConfigurationReference> map = ProjectCoreUtils.getDependencies(ctx.configuration);
		
		if(map == null)
			return null;
		
		// getProject returns a handle even for a name with no project; whether it counts is
		// decided by the dependency map lookup.
		IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(arg);
		
		ConfigurationSettings.ConfigurationReference ref = map.get(proj);
		
		if(ref == null)
			return null;
		
		String value = proj.getName();
		
		// A dependency on the project's active configuration yields just the project name.
		// Otherwise the configuration name is appended, as in "lib/Release".
		if(ref != ConfigurationSettings.ConfigurationReference.ACTIVE) {
			if(ref.reference != null)
				value += "/" + ref.reference.getName(); //$NON-NLS-1$
		}
		
		return value;
	}

	/**
	 * Path lists are joined with the platform path separator (falling back to ";"), and text lists
	 * with ",". For example, text ["a","b"] gives "a,b".
	 */
	private static String composeValueString(String[] values, boolean path) {
		StringBuilder sb = new StringBuilder();
		
		if(path){
			for(String s : values){
				sb.append(org.eclipse.core.runtime.Path.fromOSString(s).toOSString() + 
					System.getProperty("path.separator", ";")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		else {
			for(String s : values){
				sb.append(s + ","); //$NON-NLS-1$
			}
		}
		
		// This removes the one-character trailing separator; an empty array yields "".
		if(sb.length() > 0)
			sb.setLength(sb.length() - 1);
		
		return sb.toString();
	}
	
	/**
	 * Bare names resolve only while CCSMakefileGenerator reports a current state. Otherwise an
	 * empty Context is returned and callers answer null.
	 */
	private Context getContext(){
		CCSMakefileGenerator.MakefileGeneratorState state = CCSMakefileGenerator.currentState();
		
		if(state != null)
			return new Context(state.project, state.configuration);
		
		return new Context();
	}
}
