/*
 * Describes one product with an id, version, location and descriptor style fixed at construction,
 * plus a public mutable name and many optional settings filled in later through setters. Identity
 * rests on id and version alone, so two descriptors of the same product version at different
 * locations or with different names are equal and collapse into one entry in a hash set. Ordering
 * goes by name, then id, then newest version first, using the id and name of the product type that
 * ProductDiscoveryManager reports when it knows one. Each setter keeps the caller's object by
 * reference, and each getter returns it as stored, null until set.
 */
package com.ti.ccs.project.products.reader;

import com.ti.ccs.core.XTIPath;
import com.ti.ccs.core.XTIStatus;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.IProductType;
import com.ti.ccs.project.products.ProductDiscoveryManager;
import com.ti.ccs.project.products.ProductReference;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProductDescriptor implements Serializable, Comparable<ProductDescriptor> {

    /**
     * Java serialization rejects a stream whose serialVersionUID differs from this value, so it
     * governs whether saved descriptors can still be read after the fields change.
     */
    private static final long serialVersionUID = 2L;

    public final String id;
    public final Version version;
    public final XTIPath location;
    public final Style style;
    /**
     * Unlike the other constructor values, name can be reassigned after construction; it plays no
     * part in equals or hashCode, but it does affect compareTo, so changing it reorders later
     * sorts.
     */
    public String name;
    private String rootMacroName;
    /**
     * All optional settings below stay null until their setter runs, so callers must check for
     * null rather than expect empty collections.
     */
    private Set<XTIPath> toolLocations;
    private Set<XTIPath> resourceLocations;
    private Set<XTIPath> sourceLookupPath;
    private Set<XTIPath> rovSearchPath;
    private Set<String> compilerSymbols;
    private Set<String> compilerIncludePath;
    private Set<String> linkerLibraries;
    private Set<String> linkerLibraryPath;
    private XTIPath sysConfigManifest;
    private Map<String, XTIPath> exportLocations;
    private Set<ProductReference> dependencies;
    private Set<IProduct.MigrationSpec> migrationSpecs;
    private Map<String, IProduct.ExecutableAction> executableActions;
    private List<IProduct.HelpTocFileDescriptor> helpTocFiles;
    private List<XTIPath> docsLocations;
    private Map<String, String> properties;
    private Set<String> legacyIds;
    private Set<String> deprecatedRootMacroNames;
    private Map<String, XTIPath> deprecatedExportLocations;
    private XTIStatus validationStatus;

    public static enum Style {
        JSON, OTHER, LEGACY;
    }

    /**
     * One-way flag: setIsSecondary only ever sets it to true, and no method resets it.
     */
    private boolean isSecondary = false;

    /**
     * Copies the set into a list, sorts it with compareTo, and wraps the result in a
     * LinkedHashSet, whose iteration order keeps that sorted sequence; an empty set yields an
     * empty set.
     */
    public static Set<ProductDescriptor> sort(Set<ProductDescriptor> set) {
        List<ProductDescriptor> list = new LinkedList<ProductDescriptor>(set);
        Collections.sort(list);
        return new LinkedHashSet<ProductDescriptor>(list);
    }

    public ProductDescriptor(String id, String name, Version version, XTIPath location, Style style) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.location = location;
        this.style = style;
    }

    @Override
    public int hashCode() {
        // XOR of the two hashes agrees with equals, which also compares only id and version; a
        // null id or version throws NullPointerException here.
        return id.hashCode() ^ version.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (!(obj instanceof ProductDescriptor))
            return false;

        final ProductDescriptor other = (ProductDescriptor)obj;

        // Location, name, style and every optional setting are ignored, so descriptors that differ
        // only in those count as the same product.
        if (id.equals(other.id) && version.equals(other.version))
            return true;

        return false;
    }

    @Override
    public int compareTo(ProductDescriptor other) {
        String this_id = id;
        String this_name = name;
        // When a type is registered for this id, its id and name replace the descriptor's own, so
        // descriptors resolving to the same type sort together regardless of their own ids or
        // names.
        IProductType this_type = ProductDiscoveryManager.INSTANCE.getProductType(id);
        if (this_type != null) {
            this_id = this_type.getId();
            this_name = this_type.getName();
        }

        String other_id = other.id;
        String other_name = other.name;
        IProductType other_type = ProductDiscoveryManager.INSTANCE.getProductType(other.id);
        if (other_type != null) {
            other_id = other_type.getId();
            other_name = other_type.getName();
        }

        // Example: names "Foo" and "foo" tie because case is ignored, ids "a" and "b" then put "a"
        // first, and equal ids fall through to versions, where 2.0 sorts before 1.0. A null name
        // with no registered type makes this call throw NullPointerException.
        int result = this_name.compareToIgnoreCase(other_name);
        if (result == 0) {
            result = this_id.compareTo(other_id);
            if (result == 0) {
                result = other.version.compareTo(version); // invert version comparison to get newest first
            }
        }

        return result;
    }

    /**
     * Always reports false for this class.
     */
    public boolean isStale() { return false; }

    public void setIsSecondary() { isSecondary = true; }

    public boolean isSecondary() { return isSecondary; }

    public void setRootMacroName(String rootMacroName) { this.rootMacroName = rootMacroName; }

    public String getRootMacroName() { return rootMacroName; }

    /**
     * The given set is stored without copying, so later changes the caller makes to it show
     * through getToolLocations; the same holds for every setter below.
     */
    public void setToolLocations(Set<XTIPath> locations) { toolLocations = locations; }

    public Set<XTIPath> getToolLocations() { return toolLocations; }

    public void setResourceLocations(Set<XTIPath> locations) { resourceLocations = locations; }

    public Set<XTIPath> getResourceLocations() { return resourceLocations; }

    public void setSourceLookupPath(Set<XTIPath> locations) {
        sourceLookupPath = locations;
    }

    public Set<XTIPath> getSourceLookupPath() { return sourceLookupPath; }

    public void setRovSearchPath(Set<XTIPath> locations) {
        rovSearchPath = locations;
    }

    public Set<XTIPath> getRovSearchPath() { return rovSearchPath; }

    public void setCompilerSymbols(Set<String> symbols) { compilerSymbols = symbols; }

    public Set<String> getCompilerSymbols() { return compilerSymbols; }

    public void setCompilerIncludePath(Set<String> path) { compilerIncludePath = path; }

    public Set<String> getCompilerIncludePath() { return compilerIncludePath; }

    public void setLinkerLibraries(Set<String> libraries) { linkerLibraries = libraries; }

    public Set<String> getLinkerLibraries() { return linkerLibraries; }

    public void setLinkerLibraryPath(Set<String> path) { linkerLibraryPath = path; }

    public Set<String> getLinkerLibraryPath() { return linkerLibraryPath; }

    public void setSysConfigManifest(XTIPath path) { sysConfigManifest = path; }

    public XTIPath getSysConfigManifest() { return sysConfigManifest; }

    public void setExportLocations(Map<String, XTIPath> locations) { exportLocations = locations; }

    public Map<String, XTIPath> getExportLocations() { return exportLocations; }

    public void setDependencies(Set<ProductReference> dependencies) { this.dependencies = dependencies; }

    public Set<ProductReference> getDependencies() { return dependencies; }

    public void setMigrationSpecs(Set<IProduct.MigrationSpec> migrationSpecs) { this.migrationSpecs = migrationSpecs; }

    public Set<IProduct.MigrationSpec> getMigrationSpecs() { return migrationSpecs; }

    public void setExecutableActions(Map<String, IProduct.ExecutableAction> executableActions) { this.executableActions = executableActions; }

    public Map<String, IProduct.ExecutableAction> getExecutableActions() { return executableActions; }

    public void setHelpTocFiles(List<IProduct.HelpTocFileDescriptor> tocFiles) { helpTocFiles = tocFiles; }

    public List<IProduct.HelpTocFileDescriptor> getHelpTocFiles() { return helpTocFiles; }

    public void setDocsLocations(List<XTIPath> docsLocations) { this.docsLocations = docsLocations; }

    public List<XTIPath> getDocsLocations() { return docsLocations; }

    public void setProperties(Map<String, String> properties) { this.properties = properties; }

    public Map<String, String> getProperties() { return properties; }

    /**
     * Holds whatever status a caller records; nothing in this class sets or reads it except this
     * pair of accessors.
     */
    public void setValidationStatus(XTIStatus status) { validationStatus = status; }

    public XTIStatus getValidationStatus() { return validationStatus; }

    public void setDeprecatedRootMacroNames(Set<String> names) { deprecatedRootMacroNames = names; }

    public Set<String> getDeprecatedRootMacroNames() { return deprecatedRootMacroNames; }

    public void setDeprecatedExportLocations(Map<String, XTIPath> locations) { deprecatedExportLocations = locations; }

    public Map<String, XTIPath> getDeprecatedExportLocations() { return deprecatedExportLocations; }

    /**
     * Legacy ids are stored only for callers; they take no part in equals, hashCode or compareTo.
     */
    public void setLegacyIds(Set<String> ids) { legacyIds = ids; }

    public Set<String> getLegacyIds() { return legacyIds; }
}
