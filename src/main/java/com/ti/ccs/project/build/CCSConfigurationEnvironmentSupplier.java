package com.ti.ccs.project.build;

import com.ti.ccs.core.CCStudioCorePlugin;
import com.ti.ccs.core.PathManager;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.ProductReference;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.envvar.EnvironmentVariable;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.envvar.IBuildEnvironmentVariable;
import org.eclipse.cdt.managedbuilder.envvar.IConfigurationEnvironmentVariableSupplier;
import org.eclipse.cdt.managedbuilder.envvar.IEnvironmentVariableProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

/**
 * This supplies the environment variables to the ManagedBuilder.
 */
public class CCSConfigurationEnvironmentSupplier implements IConfigurationEnvironmentVariableSupplier {
	/**
	 * An environment variable which is specific to CCS
	 */
	public static class CCSEnvironmentVariable extends EnvironmentVariable implements IBuildEnvironmentVariable {
		/**
		 * A null File or IPath gives a variable whose value is null.
		 */
		public CCSEnvironmentVariable(String name, File value) {
			super(name, value != null? value.getAbsolutePath() : null);
		}

		public CCSEnvironmentVariable(String name, IPath value) {
			super(name, value != null? value.toOSString() : null);
		}

		public CCSEnvironmentVariable(String name, String value) {
			super(name, value);
		}

		public CCSEnvironmentVariable(String name, String value, int variableOp, String delimiter) {
			super(name, value, variableOp, delimiter);
		}
	}

	/**
	 * These names are visible to build files and delegates, so renaming one breaks anything that
	 * references it.
	 */
	public static final String VAR__CCS_JAVA_HOME = "CCS_JAVA_HOME"; //$NON-NLS-1$
	public static final String VAR__CCS_UTILS_DIR = "CCS_UTILS_DIR"; //$NON-NLS-1$
	public static final String VAR__CCS_INSTALL_DIR = "CCS_INSTALL_DIR"; //$NON-NLS-1$
	public static final String VAR__CCS_PROJECT_DIR = "CCS_PROJECT_DIR"; //$NON-NLS-1$
	public static final String VAR__CCS_PROJECT_TEMP_DIR = "CCS_PROJECT_TEMP_DIR"; //$NON-NLS-1$
	public static final String VAR__CCS_WORKSPACE_DIR = "CCS_WORKSPACE_DIR"; //$NON-NLS-1$
	public static final String VAR__CCS_WORKSPACE_TEMP_DIR = "CCS_WORKSPACE_TEMP_DIR"; //$NON-NLS-1$
	public static final String VAR__CCS_IDE_MODE = "CCS_IDE_MODE"; //$NON-NLS-1$
	public static final String VAR__CCS_HOST_OS = "CCS_HOST_OS"; //$NON-NLS-1$

	// --------------------------------------------------------------------------------------------
	// Static Variables
	// --------------------------------------------------------------------------------------------
	private static final Map<String,IBuildEnvironmentVariable> STATIC_VARS;
	static {
		// Filled once when the class loads, so these values stay fixed for the session. The
		// workspace temp directory is created at that point.
		STATIC_VARS = new HashMap<String,IBuildEnvironmentVariable>();

		registerVar(STATIC_VARS, VAR__CCS_JAVA_HOME, System.getProperty("java.home"));
		registerVar(STATIC_VARS, VAR__CCS_UTILS_DIR, PathManager.INSTANCE.getUtilsDir());
		registerVar(STATIC_VARS, VAR__CCS_INSTALL_DIR, PathManager.INSTANCE.getProductDir());
		registerVar(STATIC_VARS, VAR__CCS_WORKSPACE_DIR, PathManager.INSTANCE.getWorkspaceDir());
		// The ".temp" folder beside the platform log file. For example, a log at
		// <ws>/.metadata/.log gives <ws>/.metadata/.temp.
		registerVar(STATIC_VARS, VAR__CCS_WORKSPACE_TEMP_DIR, Platform.getLogFileLocation().removeLastSegments(1).append(".temp").toFile(), true);
		registerVar(STATIC_VARS, VAR__CCS_IDE_MODE, CCStudioCorePlugin.inCloudMode()? "cloud" : "desktop");
		registerVar(STATIC_VARS, VAR__CCS_HOST_OS, Platform.getOS());
	}

	// --------------------------------------------------------------------------------------------
	// API Implementation
	// --------------------------------------------------------------------------------------------
	@Override
	public final IBuildEnvironmentVariable[] getVariables(IConfiguration cfg, IEnvironmentVariableProvider provider) {
		// The map is rebuilt on every call, so this reflects current configuration and delegate
		// state.
		Collection<IBuildEnvironmentVariable> vars = internalGetAllVariables(cfg).values();
		return vars.toArray(new IBuildEnvironmentVariable[vars.size()]);
	}

	@Override
	public final IBuildEnvironmentVariable getVariable(String variableName, IConfiguration cfg, IEnvironmentVariableProvider provider) {
		return internalGetAllVariables(cfg).get(variableName);
	}

	// --------------------------------------------------------------------------------------------
	// Registry
	// --------------------------------------------------------------------------------------------
	/**
	 * Returns a HashMap of the environment variables of this supplier and of all the configuration
	 * environment supplier delegates, keyed by variable name.
	 */
	private Map<String,IBuildEnvironmentVariable> internalGetAllVariables(IConfiguration configuration) {
		Map<String,IBuildEnvironmentVariable> allMacros = new HashMap<String,IBuildEnvironmentVariable>();

		//Get all the variables of this supplier (or subclass)
		Map<String,IBuildEnvironmentVariable> overriddenMacros = getAllVariables(configuration);
		if (overriddenMacros != null) {
			allMacros.putAll(overriddenMacros);
		}

		//Get the environment variables from all the delegates
		Set<IConfigurationEnvironmentSupplierDelegate> delegates = ProjectCorePlugin.getDefault().getConfigurationEnvironmentSupplierDelegates(configuration);
		for(IConfigurationEnvironmentSupplierDelegate delegate : delegates) {
			Map<String, IBuildEnvironmentVariable> macros = delegate.getVariables(configuration);
			if (macros != null) {
				// Later entries replace earlier ones of the same name. Delegates therefore
				// override this supplier's variables, and among delegates the Set's iteration
				// order decides which one wins.
				allMacros.putAll(macros);
			}
		}

		return allMacros;
	}

	/**
	 * Returns a HashMap with the static variables plus the project, compiler and product variables
	 * of the given configuration, keyed by variable name.
	 */
	protected Map<String,IBuildEnvironmentVariable> getAllVariables(IConfiguration configuration) {
		// Copying keeps per-configuration entries out of the shared STATIC_VARS. Project, compiler
		// and product entries replace static ones of the same name.
		Map<String,IBuildEnvironmentVariable> allMacros = new HashMap<String,IBuildEnvironmentVariable>(STATIC_VARS);

		//Register the common variables
		IProject project = configuration.getOwner().getProject();
		registerVar(allMacros, VAR__CCS_PROJECT_DIR, project.getLocation());
		registerVar(allMacros, VAR__CCS_PROJECT_TEMP_DIR, project.getWorkingLocation(".temp"));

		//Register compiler specific variables
		registerVar(allMacros, "CG_TOOL_ROOT", ProjectCoreUtils.getCompilerLocation(configuration));
		for(ProductReference ref : ProjectCoreUtils.getProducts(configuration)) {
			IProduct product = ref.getProduct();
			if (product != null) {
				// References without a resolved product are skipped. If two products share a root
				// macro name, the one listed later wins.
				registerVar(allMacros, product.getType().getRootMacroName(), product.getLocation());
			}
		}

		return allMacros;
	}

	/**
	 * Registers a File environment variable. If the variable specified is a File which does not
	 * exist, then it will create the directory.
	 */
	public static void registerVar(Map<String,IBuildEnvironmentVariable> registry, String varName, File varValue, boolean createIfNecessary) {
		if (varValue != null) {
			// A missing directory is created before registering. The variable is registered even
			// if mkdirs fails, and a null value registers a variable with a null value.
			if (!varValue.exists()) {
				varValue.mkdirs();
			}
		}

		// Replaces any existing entry with the same name.
		registry.put(varName, new CCSEnvironmentVariable(varName, varValue));
	}

	/**
	 * Registers a IPath environment variable.
	 */
	public static void registerVar(Map<String,IBuildEnvironmentVariable> registry, String varName, IPath varValue) {
		registry.put(varName, new CCSEnvironmentVariable(varName, varValue));
	}

	/**
	 * Registers a String environment variable.
	 */
	public static void registerVar(Map<String,IBuildEnvironmentVariable> registry, String varName, String varValue) {
		registry.put(varName, new CCSEnvironmentVariable(varName, varValue));
	}

	/**
	 * Registers a String environment variable with an operation and delimiter.
	 */
	public static void registerVar(Map<String,IBuildEnvironmentVariable> registry, String varName, String varValue, int op, String delimiter) {
		registry.put(varName, new CCSEnvironmentVariable(varName, varValue, op, delimiter));
	}
}
