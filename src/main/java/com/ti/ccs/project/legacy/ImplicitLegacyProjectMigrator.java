/*
 * Migrates CCS projects when they are loaded, created or imported. On load, the base class's run
 * calls the project-level and per-configuration hooks, and each hook fans out to the delegates
 * registered on an extension point. Each delegate is given the stored version tag so it can decide
 * what to change. On creation, absolute paths in path variables and build macros are rewritten
 * against product locations or server path variables. On import, legacy dependency settings are
 * first converted into configuration reference info, and then the same path rewriting runs. A
 * description is saved only when something changed.
 */
package com.ti.ccs.project.legacy;

import com.ti.ccs.core.XTIPath;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.model.AManagedBuildProjectModelVisitor;
import com.ti.ccs.project.model.ProjectChangeOperation;
import com.ti.ccs.project.products.IProductType;
import com.ti.ccs.project.products.ProductDiscoveryManager;
import com.ti.ccs.project.products.ProductReference;
import com.ti.ccs.project.settings.ConfigurationSettings;
import com.ti.ccs.project.settings.ProjectSettings;
import com.ti.ccs.project.variables.CCSPathVariableResolver__TI_PRODUCTS_DIR;
import com.ti.ccs.project.variables.ProjectPathVariableResolver;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

/**
 * <p>
 * One-shot migration of legacy CCS projects based on implicit analysis.<br/>
 * Performed in a transparent basis upon project opening and project import.<br/>
 * Augmented by {@link IDelegate} implementations contributed through an extension point.
 * </p>
 */
public class ImplicitLegacyProjectMigrator extends AImplicitLegacyProjectMigrator {
	
	/**
	 * Contract for contributed migration steps. Impl gives no-op defaults that apply to every
	 * project, so a contributor overrides only the steps it needs.
	 */
	public static interface IDelegate {
		
		public abstract class Impl implements IDelegate {
			
			public boolean isApplicableTo(IProject project) {
				return true;
			};
			
			public boolean migrate(IManagedProject mProject, Version ccsVersionTag) throws CoreException {
				return false;
			}
			
			public boolean migrate(IConfiguration configuration, IManagedProject project, Version ccsMBSVersionTag) throws CoreException {
				return false;
			}
			
			public boolean migrate(IResourceConfiguration resConfiguration, IManagedProject project, Version ccsMBSVersionTag) throws CoreException {
				return false;
			}
			
		}
		
		public boolean isApplicableTo(IProject project);
		
		public boolean migrate(IManagedProject mProject, Version ccsVersionTag) throws CoreException;
		
		public boolean migrate(IConfiguration configuration, IManagedProject project, Version ccsMBSVersionTag) throws CoreException;
		
		public boolean migrate(IResourceConfiguration resConfiguration, IManagedProject project, Version ccsMBSVersionTag) throws CoreException;
		
	}
	
	/**
	 * Stays null until getDelegates first loads the contributions. After that the same set is
	 * reused for every project.
	 */
	private Set<IDelegate> delegates;
	
	@Override
	protected boolean isApplicableTo(IProject project) {
		return ProjectCoreUtils.isCCSProject(project);
	}
	
	@Override
	protected AManagedBuildProjectModelVisitor createProjectModelVisitor() {
		// Unlike the base visitor, this one also tags each configuration the visitor reports as
		// changed with the current MBS version.
		return new AManagedBuildProjectModelVisitor() {
			@Override
			protected boolean visit(IConfiguration configuration, IManagedProject project) throws CoreException {
				return ImplicitLegacyProjectMigrator.this.migrate(configuration, project);
			}
			
			@Override
			protected boolean visit(IResourceConfiguration resConfiguration, IManagedProject project) throws CoreException {
				return ImplicitLegacyProjectMigrator.this.migrate(resConfiguration, project);
			}
			
			@Override
			protected void handleConfigurationChanged(IConfiguration configuration) throws CoreException {
				ProjectCoreUtils.tagWithCurrentCCSMBSVersion(configuration);
			}
		};
	}
	
	@Override
	protected boolean migrate(IManagedProject mProject) throws CoreException {
		IProject project = mProject.getOwner().getProject();
		// The tag is read once before any delegate runs, so every delegate sees the project's
		// pre-migration version.
		Version ccsVersionTag = ProjectSettings.INSTANCE.getCCSVersionTag(project);
		boolean changesMade = false;
		for (IDelegate delegate : getDelegates()) {
			if (delegate.isApplicableTo(project)) {
				// The delegate is called on the left of the ||, so every applicable delegate runs,
				// in registration order.
				changesMade = delegate.migrate(mProject, ccsVersionTag) || changesMade;
			}
		}
		// The project is re-tagged with the current CCS version only when a delegate changed
		// something.
		if (changesMade) {
			ProjectSettings.tagWithCurrentCCSVersion(project, true);
		}
		return changesMade;
	}
	
	@Override
	protected boolean migrate(IConfiguration configuration, IManagedProject project) throws CoreException {
		Version ccsMBSVersionTag = ProjectCoreUtils.getCCSMBSVersionTag(configuration);
		boolean changesMade = false;
		for (IDelegate delegate : getDelegates()) {
			if (delegate.isApplicableTo(project.getOwner().getProject())) {
				changesMade = delegate.migrate(configuration, project, ccsMBSVersionTag) || changesMade;
			}
		}
		return changesMade;
	}
	
	@Override
	protected boolean migrate(IResourceConfiguration resConfiguration, IManagedProject project) throws CoreException {
		// A resource configuration has no tag of its own, so its parent configuration's MBS
		// version tag is passed to the delegates.
		Version ccsMBSVersionTag = ProjectCoreUtils.getCCSMBSVersionTag(resConfiguration.getParent());
		boolean changesMade = false;
		for (IDelegate delegate : getDelegates()) {
			if (delegate.isApplicableTo(project.getOwner().getProject())) {
				changesMade = delegate.migrate(resConfiguration, project, ccsMBSVersionTag) || changesMade;
			}
		}
		return changesMade;
	}
	
	/**
	 * Makes the absolute path references of a newly created project portable.<br/>
	 */
	@Override
	public void onProjectCreated(ICProjectDescription pd) throws CoreException {
		IProject project = pd.getProject();
		// Quietly skips projects that are missing, closed or not CCS projects.
		if (project == null || !project.isAccessible() || !this.isApplicableTo(project)) {
			return;
		}
		// The change operation is held across the edits and released in finally, even if
		// makePortable or the save throws.
		ProjectChangeOperation projectChangeOperation = ProjectChangeOperation.getInstance(project);
		try {
			boolean changesMade = false;
			
			// Detect IPathVariable & Macro absolute CCS path references and replace them with symbolic macro/path variable ones
			changesMade = makePortable(pd) || changesMade;
			
			if (changesMade) {
				ProjectCoreUtils.saveProjectDescription(pd);
			}
		} finally {
			projectChangeOperation.release();
		}
	}
	
	/**
	 * Migrates recently imported projects.<br/>
	 */
	@Override
	public void onProjectImported(ICProjectDescription pd) throws CoreException {
		IProject project = pd.getProject();
		if (project == null || !project.isAccessible() || !this.isApplicableTo(project)) {
			return;
		}
		ProjectChangeOperation projectChangeOperation = ProjectChangeOperation.getInstance(project);
		try {
			boolean changesMade = false;
			
			// Reconcile ICConfigurationDescription references (IProject/IConfiguration vs IProject/ICConfiguration) on import
			changesMade = ImplicitLegacyProjectMigrator.migrateConfigurationReferences(pd) || changesMade;
			
			// Detect IPathVariable & Macro absolute CCS path references and replace them with symbolic macro/path variable ones
			changesMade = makePortable(pd) || changesMade;
			
			if (changesMade) {
				ProjectCoreUtils.saveProjectDescription(pd);
			}
		} finally {
			projectChangeOperation.release();
		}
	}
	
	/**
	 * Works in two passes. The first pass parses the legacy DEPENDENCIES setting, written as
	 * project:config pairs separated by semicolons, into the reference info. For example,
	 * "libA:Debug;libB:*;libC:$" in configuration Release gives libA→Debug, libB→empty and
	 * libC→Release. The second pass turns any reference value that is a configuration name rather
	 * than an id into the id of the configuration with that name.
	 */
	private static boolean migrateConfigurationReferences(ICProjectDescription pd) throws CoreException {
		boolean changesMade = false;
		
		for (ICConfigurationDescription cd : pd.getConfigurations()) {
			IConfiguration configuration = ManagedBuildManager.getConfigurationForDescription(cd);
			if (configuration != null) {
				ConfigurationSettings settings = ProjectCoreUtils.getConfigurationSettings(configuration);
				String legacySetting = settings.get("DEPENDENCIES");
				if (legacySetting != null) {
					// The setting is cleared so this conversion runs only once per configuration.
					settings.set("DEPENDENCIES", null);
					Map<String, String> dependencies = cd.getReferenceInfo();
					Map<String, String> reconciledDependencies = new LinkedHashMap<String, String>(dependencies);
					for (String omap : legacySetting.split(";")) {
						// The split limit of 2 keeps everything after the first colon as the
						// configuration part. Entries without a colon yield one element and are
						// skipped.
						String[] dep = omap.split(":", 2);
						if (dep.length == 2) {
							String referencedProjectName = dep[0];
							String referencedConfigurationName = dep[1];
							if ("*".equals(referencedConfigurationName)) {
								referencedConfigurationName = new String();
							} else if ("$".equals(referencedConfigurationName)) {
								referencedConfigurationName = configuration.getName();
							}
							reconciledDependencies.put(referencedProjectName, referencedConfigurationName);
							cd.setReferenceInfo(reconciledDependencies);
						}
					}
					// Reports a change even when no pair was parsed, because removing the setting
					// is itself a change.
					changesMade = true;
				}
			}
		}

		// Also picks up the names written by the first pass, such as Debug, and replaces them with
		// configuration ids.
		for (ICConfigurationDescription cd : pd.getConfigurations()) {
			Map<String, String> dependencies = cd.getReferenceInfo();
			Map<String, String> reconciledDependencies = new LinkedHashMap<String, String>(dependencies);
			for (Map.Entry<String, String> e : dependencies.entrySet()) {
				String referencedProjectName = e.getKey();
				String referencedConfigurationId = e.getValue();
				IProject referencedProject = ResourcesPlugin.getWorkspace().getRoot().getProject(referencedProjectName);
				// References to closed or missing projects, and to projects without a managed
				// model, are left as they are.
				if (referencedProject.isAccessible()) {
					IManagedProject mReferencedProject = ProjectCoreUtils.getManagedProject(referencedProject);
					if (mReferencedProject != null &&
						mReferencedProject.getConfiguration(referencedConfigurationId) == null)
					{
						IConfiguration referencedConfiguration = ProjectCoreUtils.findBuildConfigurationByName(
								referencedConfigurationId, referencedProject);
						if (referencedConfiguration != null) {
							reconciledDependencies.put(referencedProjectName, referencedConfiguration.getId());
							cd.setReferenceInfo(reconciledDependencies);
							changesMade = true;
						}
					}
				}
			}
		}
		
		return changesMade;
	}
	
	/**
	 * Rewrites project path variables against the active configuration's products, then rewrites
	 * each configuration's text and path build macros against that configuration's products.
	 */
	private static boolean makePortable(ICProjectDescription pd) throws CoreException {
		IProject project = pd.getProject();
		IConfiguration activeConfiguration = ProjectCoreUtils.getActiveBuildConfiguration(project);
		boolean changesMade = false;
		
		IPathVariableManager pathVars = project.getPathVariableManager();
		IPathVariableManager workspacePathVars = ResourcesPlugin.getWorkspace().getPathVariableManager();
		for (String varName : pathVars.getPathVariableNames()) {
			if (pathVars.isUserDefined(varName)) {
				URI uriVarValue = pathVars.getURIValue(varName);
				// Only variables defined by the user for this project are changed. A variable
				// whose value equals the workspace variable of the same name is left alone.
				if (uriVarValue != null && !uriVarValue.equals(workspacePathVars.getURIValue(varName))) {
					IPath varValue = ProjectCoreUtils.asPath(uriVarValue);
					Set<ProductReference> out_missingRequiredProducts = new LinkedHashSet<ProductReference>();
					IPath portableVarValue = makePortable(varValue, activeConfiguration, out_missingRequiredProducts, false);
					if (!portableVarValue.equals(varValue)) {
						pathVars.setURIValue(varName, ProjectCoreUtils.asURI(portableVarValue));
						
						// A product that covered the path but is not yet referenced is added to
						// every managed configuration of the project.
						if (!out_missingRequiredProducts.isEmpty()) {
							for (ICConfigurationDescription cd : pd.getConfigurations()) {
								IConfiguration configuration = ManagedBuildManager.getConfigurationForDescription(cd);
								if (configuration != null) {
									for (ProductReference productRef : out_missingRequiredProducts) {
										// The product set is read again for each product, so each
										// setProducts call builds on the previous addition.
										Set<ProductReference> products = ProjectCoreUtils.getProducts(configuration);
										products.add(productRef);
										ProjectCoreUtils.setProducts(configuration, products);
									}
								}
							}
							changesMade = true;
						}
					}
				}
			}
		}
		
		IUserVarSupplier buildVarSupplier = CCorePlugin.getUserVarSupplier();
		for (ICConfigurationDescription cd : pd.getConfigurations()) {
			IConfiguration configuration = ManagedBuildManager.getConfigurationForDescription(cd);
			if (configuration != null) {
				for (ICdtVariable var : buildVarSupplier.getMacros(cd)) {
					// Only text and path-valued macros are rewritten. List-valued and other macro
					// types fall through untouched.
					switch (var.getValueType()) {
					case ICdtVariable.VALUE_TEXT:
					case ICdtVariable.VALUE_PATH_FILE:
					case ICdtVariable.VALUE_PATH_DIR:
					case ICdtVariable.VALUE_PATH_ANY:
						String varName = var.getName();
						IPath varValue = ProjectCoreUtils.asPath(var.getStringValue());
						Set<ProductReference> out_missingRequiredProducts = new LinkedHashSet<ProductReference>();
						IPath portableVarValue = makePortable(varValue, configuration, out_missingRequiredProducts, false);
						if (!portableVarValue.equals(varValue)) {
							// Redefines the macro in this configuration description with the
							// portable value, keeping its original value type.
							buildVarSupplier.createMacro(varName, var.getValueType(),
									portableVarValue.toString(), cd);
							
							if (!out_missingRequiredProducts.isEmpty()) {
								for (ProductReference productRef : out_missingRequiredProducts) {
									Set<ProductReference> products = ProjectCoreUtils.getProducts(configuration);
									products.add(productRef);
									ProjectCoreUtils.setProducts(configuration, products);
								}
							}
							
							changesMade = true;
						}
						break;
					}
				}
			}
		}
		
		return changesMade;
	}
	
	/**
	 * Rewrites an absolute path as relative to a product macro or a path variable, if one covers it.
	 * Products found outside of the configuration are added to out_missingRequiredProducts.
	 * Returns null when acceptOnlyStrictProductMatch is set and no product matches.
	 */
	private static IPath makePortable(IPath path,
			IConfiguration configuration,
			Set<ProductReference> out_missingRequiredProducts,
			boolean acceptOnlyStrictProductMatch)
	{
		// The configuration's own products are tried first. For each product, its export locations
		// are checked before its root location. For example, a product at /opt/ti/foo whose type
		// has root macro FOO turns /opt/ti/foo/include/x.h into the macro reference for FOO
		// followed by include/x.h.
		if (configuration != null) {
			for (ProductReference productRef : ProjectCoreUtils.getProducts(configuration)) {
				com.ti.ccs.project.products.IProduct product = productRef.getProduct();
				if (product != null) {
					for (Map.Entry<String, IPath> e : product.getExportLocations().entrySet()) {
						// The first export location that is a prefix of the path wins, so among
						// overlapping locations the map's iteration order decides.
						if (e.getValue().isPrefixOf(path)) {
							return XTIPath.fromOSString(ProjectCoreUtils.createMacroRef(e.getKey())).append(path.makeRelativeTo(e.getValue()));
						}
					}
					if (product.getLocation().isPrefixOf(path)) {
						return XTIPath.fromOSString(ProjectCoreUtils.createMacroRef(product.getType().getRootMacroName())).append(path.makeRelativeTo(product.getLocation()));
					}
				}
			}
			// Reached only when none of the configuration's products covers the path. Here every
			// discovered product is searched, and a match is recorded as a product the
			// configuration is missing.
			for (IProductType productType : ProductDiscoveryManager.INSTANCE.getProductTypes()) {
				for (com.ti.ccs.project.products.IProduct product : ProductDiscoveryManager.INSTANCE.getProducts(productType)) {
					for (Map.Entry<String, IPath> e : product.getExportLocations().entrySet()) {
						if (e.getValue().isPrefixOf(path)) {
							out_missingRequiredProducts.add(new ProductReference(product));
							return XTIPath.fromOSString(ProjectCoreUtils.createMacroRef(e.getKey())).append(path.makeRelativeTo(e.getValue()));
						}
					}
					if (product.getLocation().isPrefixOf(path)) {
						out_missingRequiredProducts.add(new ProductReference(product));
						return XTIPath.fromOSString(ProjectCoreUtils.createMacroRef(productType.getRootMacroName())).append(path.makeRelativeTo(product.getLocation()));
					}
				}
			}
		}
		
		// Strict mode is used by the recursive retry below, so that the retry does not fall back
		// to server path variables.
		if (acceptOnlyStrictProductMatch) {
			return null;
		}
		
		// Only the first prefixing entry mapped to the TI_PRODUCTS_DIR__TIREX variable is retried.
		// The loop breaks after it whether or not the retry finds a product.
		for (IPath serverPath : ProjectPathVariableResolver.transientVariableIndex.keySet()) {
			if (serverPath.isPrefixOf(path)) {
				// Paths under the TI_PRODUCTS_DIR__TIREX location are retried against the default products location, strict product matches only
				String variable = ProjectPathVariableResolver.transientVariableIndex.get(serverPath);
				if (variable.equals(ProjectCoreUtils.createMacroRef("TI_PRODUCTS_DIR__TIREX"))) {
					IPath defaultProductsLocation = CCSPathVariableResolver__TI_PRODUCTS_DIR.getProductsDirPath();
					if (defaultProductsLocation != null) {
						// For example, with serverPath /srv/tirex, path /srv/tirex/sdk/a.c and a
						// default location of /home/ti, the retry tests /home/ti/sdk/a.c.
						IPath alternativePath = defaultProductsLocation.append(path.makeRelativeTo(serverPath));
						IPath portablePath = makePortable(alternativePath, configuration, out_missingRequiredProducts, true);
						if (portablePath != null) {
							return portablePath;
						}
					}
					break;
				}
			}
		}
		
		// This is the general fallback: the first index entry that is a prefix of the path, in the
		// index's iteration order, becomes the variable reference plus the relative remainder.
		for (IPath serverPath : ProjectPathVariableResolver.transientVariableIndex.keySet()) {
			if (serverPath.isPrefixOf(path)) {
				return XTIPath.fromOSString(ProjectPathVariableResolver.transientVariableIndex.get(serverPath)).append(path.makeRelativeTo(serverPath));
			}
		}
		
		// Returns the same path when nothing covers it. Callers detect a change by comparing the
		// result with equals.
		return path;
	}
	
	/**
	 * Synchronized so that concurrent first calls load the contributions only once. Each
	 * configuration element's "class" attribute is instantiated, and an element that fails is
	 * logged and skipped. The LinkedHashSet keeps the registry order. The extension registry is
	 * read only once, so contributions added later are not seen.
	 */
	private synchronized Set<IDelegate> getDelegates() {
		if (delegates == null) {
			delegates = new LinkedHashSet<IDelegate>();
			IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ti.ccs.project.implicitLegacyProjectMigratorDelegates");
			for (IExtension e : ep.getExtensions()) {
				for (IConfigurationElement element : e.getConfigurationElements()) {
					try {
						delegates.add((IDelegate) element.createExecutableExtension("class"));
					} catch (CoreException cx) {
						ProjectCorePlugin.log(cx);
					}
				}
			}
		}
		return delegates;
	}
	
}
