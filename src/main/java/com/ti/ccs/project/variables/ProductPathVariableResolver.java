package com.ti.ccs.project.variables;

import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.IProductType;
import com.ti.ccs.project.products.ProductReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * Resolves path variables defined by the products of a project's active build configuration. These
 * are root macro names and export location names, each in current and deprecated form. Values are
 * returned as URIs of canonical paths.
 */
public class ProductPathVariableResolver extends APathVariableResolver {

    /**
     * These maps pair canonical names with the non-conforming forms they came from. They are
     * filled by canonicalizeVariableName. Being static, they only grow and are shared by all
     * callers.
     */
    private static final Map<String, String> nonConformingToCanonicalizedVariableNames = new HashMap<String, String>();
    private static final Map<String, String> canonicalizedToNonConformingVariableNames = new HashMap<String, String>();
	
    @Override
    protected boolean requiresAccessToProjectModel() {
        return true;
    }

    @Override
    protected String[] doGetVariableNames(
        String variable,
        IResource resource
        ) {
        
    	// Names follow the configuration's product order, and duplicates are kept. Without an
    	// active configuration the result is empty.
    	List<String> variableNames = new LinkedList<String>();
    	IProject project = resource.getProject();
        IConfiguration configuration = ProjectCoreUtils.getActiveBuildConfiguration(project);
        
        if (configuration != null) {
            for (ProductReference productRef : ProjectCoreUtils.getProducts(configuration)) {
                IProduct product = productRef.getProduct();
                if (product != null) {
                    variableNames.add(product.getType().getRootMacroName());
                    for (String deprecatedRootMacroName : product.getType().getDeprecatedRootMacroNames()) {
                        variableNames.add(deprecatedRootMacroName);
                    }
                    for (String exportMacroName : product.getExportLocations().keySet()) {
                        variableNames.add(exportMacroName);
                    }
                    for (String deprecatedExportMacroName : product.getDeprecatedExportLocations().keySet()) {
                        variableNames.add(deprecatedExportMacroName);
                    }
                }
            }
        }
        
        return variableNames.toArray(new String[variableNames.size()]);
    }

    @Override
    protected String doGetValue(
        String variable,
        IResource resource
        ) {
        
    	// The first product in configuration order that defines the name wins. Root names are
    	// checked before export locations, and current names before deprecated ones. The result is
    	// null if no product defines the name.
    	IProject project = resource.getProject();
        IConfiguration configuration = ProjectCoreUtils.getActiveBuildConfiguration(project);
        
        if (configuration != null) {
            for (ProductReference productRef : ProjectCoreUtils.getProducts(configuration)) {
                IProduct product = productRef.getProduct();
                if (product != null) {
                    // A failure on one product, such as an IOException while canonicalizing, moves
                    // on to the next product.
                    try {
                        if (variable.equals(product.getType().getRootMacroName()))
                            return ProjectCoreUtils.asURI(product.getLocation().toFile().getCanonicalPath()).toString();
                        for (String deprecatedRootMacroName : product.getType().getDeprecatedRootMacroNames()) {
                            if (variable.equals(deprecatedRootMacroName))
                                return ProjectCoreUtils.asURI(product.getLocation().toFile().getCanonicalPath()).toString();
                        }
                        IPath exportLocation = product.getExportLocations().get(variable);
                        if (exportLocation != null)
                            return ProjectCoreUtils.asURI(exportLocation.toFile().getCanonicalPath()).toString();
                        IPath deprecatedExportLocation = product.getDeprecatedExportLocations().get(variable);
                        if (deprecatedExportLocation != null)
                            return ProjectCoreUtils.asURI(deprecatedExportLocation.toFile().getCanonicalPath()).toString();
                    }
					catch (Exception e) {
                    }
                }
            }
        }
        
        return null;
	}

    /**
     * Generates the default root macro name for the specified
     * product type ID.  The generated root macro name is canonicalized.
     * 
     * <p>Canonicalization is performed as described by the rules
     * presented in {@link #canonicalizeVariableName(String, IProductType)
     * canonicalizeVariableName}.
     * 
     * @param productTypeId The product type ID.
     * @return The generated root macro name, canonicalized.
     */
    
    public static String generateDefaultRootMacroName(
		String productTypeId
    	) {
    	
        // Generate and return the default root macro name.  Then canonicalize it.
    	return doCanonicalizeVariableName(productTypeId + "_INSTALL_DIR"); //$NON-NLS-1$
	}

    /**
     * Canonicalizes the value specified such that it is a legal variable name.
     * Canonicalized variable names are all upper-case and have every
     * non-word character replaced by an underscore ('_') character.
     * 
     * <p>This implementation should only be used for variable names specified by the
     * caller.  If the value specified by the caller is not a valid variable
     * name, an invalid variable name results.
     * 
     * <p>Specifying a variable name of <code>null</code> yields a return value of <code>null</code>.
     * 
     * @param name The variable name to canonicalize or <code>null</code>.
     * @param product The product.
     * @return The canonical form of the variable name specified or <code>null</code>, if the name specified is <code>null</code>.
     */
    
    public static String canonicalizeVariableName(
        String name,
        IProduct product
        ) {
        
        // product must be non-null even when name is null, because getType is called first.
        return canonicalizeVariableName(name, product.getType());
    }
    
    /**
     * Canonicalizes the value specified such that it is a legal variable name.
     * Canonicalized variable names are all upper-case and have every
     * non-word character replaced by an underscore ('_') character.
     * 
     * <p>This implementation should only be used for variable names specified by the
     * caller.  If the value specified by the caller is not a valid variable
     * name, an invalid variable name results.
     * For example, if the value "RF factory calibration path" is specified for a
     * product type whose root macro name is <code>COM_TI_TIRTOS_INSTALL_DIR</code>, the
     * following example results:<br><code>COM_TI_TIRTOS_RF_FACTORY_CALIBRATION_PATH</code>
     * 
     * <p>Specifying a variable name of <code>null</code> yields a return value of <code>null</code>.
     * 
     * @param name The variable name to canonicalize or <code>null</code>.
     * @param productType The associated product type.
     * @return The canonical form of the variable name specified or <code>null</code>, if the name specified is <code>null</code>.
     */
    
    public static String canonicalizeVariableName(
    	String name,
    	IProductType productType
    	) {
    	// Non-location names join prefix and name with a single underscore.
    	return canonicalizeVariableName(name, productType, false);
    }
    
    public static String canonicalizeVariableName(
    	String name,
    	IProduct product,
    	boolean isLocation
        ){
    	
    	// product must be non-null even when name is null.
    	return canonicalizeVariableName(name, product.getType(), isLocation);
    }
    
    /**
     * Example with root macro COM_TI_TIRTOS_INSTALL_DIR. The prefix is COM_TI_TIRTOS. "RF factory
     * calibration path" canonicalizes to COM_TI_RF_FACTORY_CALIBRATION_PATH, which lacks that
     * prefix. So the name is rebuilt as COM_TI_TIRTOS_RF_FACTORY_CALIBRATION_PATH, or with "__"
     * when isLocation is set.
     */
    public static String canonicalizeVariableName(
    	String name,
    	IProductType productType,
    	boolean isLocation
    	) {
        
        // Fail fast - if the name to canonicalize is null
        if (name == null) {return name;}
        
        // Canonicalize the name specified.
        String canonicalizedName = doCanonicalizeVariableName(name);
        
        // If the name specified begins with "COM_TI_", then it was already formatted as a root macro name
        // and is not a simple relative macro.  In such case, we can directly cache this result
        // for later use and return it to the caller as well.
        if (name.startsWith("COM_TI_")) { //$NON-NLS-1$
            // A pair is recorded only when canonicalizing changed the name. For example,
            // "COM_TI_my.var" becomes COM_TI_MY_VAR.
            if (!canonicalizedName.equals(name)) {
                canonicalizedToNonConformingVariableNames.put(canonicalizedName, name);
            	nonConformingToCanonicalizedVariableNames.put(name, canonicalizedName);
            }
            return canonicalizedName;
        }
        
        // Otherwise, we cache a possible error for later inspection.
        String prefix = composeVariableNamePrefix(productType.getRootMacroName());
        
		// A name that already carries the product prefix is returned without recording anything.
		if (!canonicalizedName.startsWith(prefix)) {
			canonicalizedName = doCanonicalizeVariableName(composeVariableName(prefix, name, isLocation));
			
            // The legacy form is built from the raw root macro name if one was recorded, so it
            // matches the spelling used before canonicalization.
            String rawRootMacroName = canonicalizedToNonConformingVariableNames.get(productType.getRootMacroName());
            if (rawRootMacroName == null) {
                rawRootMacroName = productType.getRootMacroName();
            }
			String legacyPrefix = composeVariableNamePrefix(rawRootMacroName);
			// Unlike doCanonicalizeVariableName, this adds no COM_ or COM_TI_ prefix. It also
			// uppercases before replacing non-word characters.
			String legacyName = composeVariableName(legacyPrefix, name.toUpperCase(Locale.ENGLISH), isLocation).replaceAll("\\W", "_"); //$NON-NLS-1$ //$NON-NLS-2$
			if (!canonicalizedName.equals(legacyName)) {
                canonicalizedToNonConformingVariableNames.put(canonicalizedName, legacyName);
				nonConformingToCanonicalizedVariableNames.put(legacyName, canonicalizedName);
			}
		}
		
        return canonicalizedName;
    }

    /**
     * Canonicalizes the value specified such that it is a legal variable name.
     * Canonicalized variable names are all upper-case and have every
     * non-word character replaced by an underscore ('_') character.
     * 
     * <p>This implementation should only be used for variable names specified by the
     * caller.  If the value specified by the caller is not a valid variable
     * name, an invalid variable name results.
     * 
     * <p>Specifying a variable name of <code>null</code> yields a return value of <code>null</code>.
     * 
     * @param name The variable name to canonicalize or <code>null</code>.
     * @return The canonical form of the variable name specified or <code>null</code>, if the name specified is <code>null</code>.
     */
    
    public static String canonicalizeVariableName(
        String name
        ) {
        
        // Fail fast - if the name to canonicalize is null
        if (name == null) {return name;}
        
        // Canonicalize the name specified.
        String canonicalizedName = doCanonicalizeVariableName(name);
        
        // Cache a possible error for later inspection.
        if (!canonicalizedName.equals(name)) {
            // The raw name is recorded only when it differs from its canonical form.
            canonicalizedToNonConformingVariableNames.put(canonicalizedName, name);
			nonConformingToCanonicalizedVariableNames.put(name, canonicalizedName);
		}
        
        return canonicalizedName;
    }
    
    /**
     * Examples: "ti.drivers" gives COM_TI_DRIVERS, and "foo" gives COM_TI_FOO. The exemptions test
     * the raw name case-sensitively, so "sysconfig_x" is still prefixed.
     */
    private static String doCanonicalizeVariableName(
        String name
        ) {
        
        // If the name to canonicalize is null, then we have nothing to do.
        if (name == null) {return name;}

        // Canonicalize the name specified.
        String canonicalizedName = name.replaceAll("\\W", "_").toUpperCase(Locale.ENGLISH);     //$NON-NLS-1$ //$NON-NLS-2$  
        
        // Ensure that legacy root macro names are not prefixed.
        if(name.startsWith("SYSCONFIG_") //$NON-NLS-1$
           || name.equals("BIOS_CG_ROOT") || name.equals("XDC_CG_ROOT")  //$NON-NLS-1$//$NON-NLS-2$
           || name.equals("XDCROOT"))  //$NON-NLS-1$
        	return canonicalizedName;
        
        // Names starting with "TI_" only get "COM_", so they never become COM_TI_TI_.
        if (canonicalizedName.startsWith("TI_")) //$NON-NLS-1$
            canonicalizedName = "COM_" + canonicalizedName; //$NON-NLS-1$
        else if (!canonicalizedName.startsWith("COM_TI_")) //$NON-NLS-1$
            canonicalizedName = "COM_TI_" + canonicalizedName; //$NON-NLS-1$
     
        return canonicalizedName;
    }
    
    /**
     * Example: COM_TI_TIRTOS_INSTALL_DIR becomes COM_TI_TIRTOS. Every occurrence is removed, not
     * just a suffix. "_CG_ROOT" goes before "_ROOT", so X_CG_ROOT gives X and not X_CG.
     */
    private static String composeVariableNamePrefix(
        String rootMacroName
        ) {
        
        // Compute the prefix
        String prefix = rootMacroName;
        prefix = prefix.replace("_INSTALL_DIR", ""); //$NON-NLS-1$ //$NON-NLS-2$
        prefix = prefix.replace("_CG_ROOT", ""); //$NON-NLS-1$ //$NON-NLS-2$
        prefix = prefix.replace("_ROOT", ""); //$NON-NLS-1$ //$NON-NLS-2$
        
        // All done!
        return prefix;
    }

    private static String composeVariableName(
    	String prefix,
    	String baseName,
    	boolean isLocation
    	) {
    	// The double underscore keeps location names apart from plain ones: P__NAME versus P_NAME.
    	if (isLocation) {
    		return prefix + "__" + baseName; //$NON-NLS-1$
    	}
    	return prefix + "_" + baseName; //$NON-NLS-1$
    }
    
    public static Map<String, String> getNonConformingToCanonicalizedVariableNames() {
    	// This is a read-only view of the live map, so it shows entries added later.
    	return Collections.unmodifiableMap(nonConformingToCanonicalizedVariableNames);
    }
    
}
