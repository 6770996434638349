/*
 * Holds everything one project template defines: identity, per-tool build options, tool on/off
 * flags, build steps, configurations, files, variable definitions, product references, parent
 * groups and raw key/value properties. A loader fills it through the setters and the add/define
 * methods, and project creation reads it back through the getters. Most getters hand out the live
 * internal object, so changes made by a caller are seen by the template. setProperty records every
 * name/value pair as given. For the "type" and "products" keys it also sets the output type or
 * rebuilds the product references.
 */
package com.ti.ccs.project.templates;

import com.ti.ccs.project.Version;
import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.IProductType;
import com.ti.ccs.project.products.ProductDiscoveryManager;
import com.ti.ccs.project.products.ProductReference;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;

public class ProjectTemplate implements IProjectTemplate
{
    /**
     * Fixed at construction, and also stored as the "id" property; a later setProperty("id", ...)
     * changes only the property map, not this field.
     */
    protected final String id;
    protected final String name;
    /**
     * The String, Bundle, OutputType, Set and Map fields below stay null until their setter runs,
     * so readers must treat null as "not specified by this template".
     */
    protected String description;
    protected Bundle contributingBundle;
    protected boolean isFragment;
    protected OutputType outputType;
    protected Set<String> configurationNames;
    protected Set<String> requiredVariables;
    protected FileData linkerCommandFile;
    protected IProjectTemplate.FileData runtimeSupportLibrary;
    protected String compilerBuildOptions, compilerBuildOptions_c, compilerBuildOptions_cpp, compilerBuildOptions_asm;
    protected String linkerBuildOptions;
    protected String archiverBuildOptions;
    protected String sysConfigBuildOptions;
    protected String sysConfigMultiScriptMode;
    protected String optiShareBuildOptions, optiShareLinkerBuildOptions, optiShareOptimizedOutputPattern, optiShareOptimizedLinkInfoPattern;
    protected String hexBuildOptions;
    protected String objcopyBuildOptions;
    /**
     * Boxed flags have three states: null (the template says nothing), TRUE or FALSE.
     */
    protected Boolean enableSysConfigTool;
    protected Boolean enableOptiShareTool;
    protected Boolean enableHexTool;
    protected Boolean enableObjcopyTool;
    protected String preBuildStep;
    protected String postBuildStep;
    protected Set<String> declaredImports;
    protected Map<String, String> definedExports;
    /**
     * Insertion-ordered sets keep configurations, products, files and post-build tools in the
     * order the template declared them.
     */
    protected final Set<ConfigurationData> configurations = new LinkedHashSet<ConfigurationData>();
    protected final Set<ProductReference> products = new LinkedHashSet<ProductReference>();
    protected final Set<FileData> files = new LinkedHashSet<FileData>();
    /**
     * The variable sets and parent groups use plain hash sets, so their iteration order is not
     * defined.
     */
    protected final Set<PathVariableData> pathVariables = new HashSet<PathVariableData>();
    protected final Set<BuildVariableData> buildVariables = new HashSet<BuildVariableData>();
    protected final Set<EnvVariableData> envVariables = new HashSet<EnvVariableData>();
    protected final Set<CustomToolData> customPostBuildTools = new LinkedHashSet<CustomToolData>();
    protected final Set<String> parentGroups = new HashSet<String>();
    /**
     * Insertion-ordered raw properties; the constructor always seeds the "id" entry first.
     */
    protected final Map<String, String> properties = new LinkedHashMap<String, String>();

    /**
     * A null name falls back to the id, so getName never returns null unless the id itself is
     * null.
     */
    public ProjectTemplate(String id, String name)
    {
        this.id = id;
        this.name = (name != null) ? name : id;

        properties.put("id", id);
    }

    public String getId()
    {
        return this.id;
    }

    public String getName()
    {
        return this.name;
    }

    public String toString()
    {
        return getId();
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return this.description;
    }

    public void setContributingBundle(Bundle bundle)
    {
        this.contributingBundle = bundle;
    }

    public Bundle getContributingBundle()
    {
        return this.contributingBundle;
    }

    public void setIsFragment(boolean is)
    {
        this.isFragment = is;
    }

    public boolean isFragment()
    {
        return this.isFragment;
    }

    /**
     * Abstract output types are stored as null, so passing one also clears any type set earlier.
     */
    public void setOutputType(OutputType outputType)
    {
        if (outputType != null && outputType.isAbstract())
        {
            outputType = null;
        }
        this.outputType = outputType;
    }

    public OutputType getOutputType()
    {
        return this.outputType;
    }

    public void setConfigurationNames(Set<String> configurationNames)
    {
        this.configurationNames = configurationNames;
    }

    public Set<String> getConfigurationNames()
    {
        return this.configurationNames;
    }

    public Set<ConfigurationData> getConfigurations()
    {
        return this.configurations;
    }

    public void setRequiredVariables(Set<String> requiredVariables)
    {
        this.requiredVariables = requiredVariables;
    }

    public Set<String> getRequiredVariables()
    {
        return this.requiredVariables;
    }

    public void setProducts(String encodedProductReferences)
    {
        setProducts(encodedProductReferences, null);
    }

    /**
     * Replaces the product references with those parsed from "type[:version]" items separated by
     * ';'. The version comes from the first of these that applies: the owner product (same type
     * id), the owner's dependency on that type, the discovery manager's highest preferred version,
     * or an explicit version after the colon. Example: "a;b:1.2" gives "a" with a looked-up
     * version, and "b" with Version.parse("1.2").
     */
    public void setProducts(String encodedValue, IProduct ownerProduct)
    {
        // Cleared before validation, so null or blank input leaves the template with no products.
        products.clear();
        if (encodedValue == null || encodedValue.trim().length() == 0)
        {
            return;
        }
        // String.split drops trailing empty items, so "a;b;" yields two references. Items are not
        // trimmed, so " a" keeps its leading space in the type id.
        String[] toupleTokens = encodedValue.split(";");
        for (String toupleToken : toupleTokens)
        {
            // Limit 2 keeps any further ':' characters inside the version text for Version.parse.
            String tokens[] = toupleToken.split(":", 2);
            String productTypeId = tokens[0];
            Version productVersion = Version.ZERO;

            // First use the project version if they have the same type, else the
            // version it was depending.
            if (ownerProduct != null)
            {
                if (ownerProduct.getType().getId().equals(productTypeId))
                {
                    productVersion = ownerProduct.getVersion();
                }
                else
                {
                    for (ProductReference productReference : ownerProduct.getDependencies())
                    {
                        // The first matching dependency wins; later dependencies on the same type
                        // are ignored.
                        if (productReference.typeId.equals(productTypeId))
                        {
                            productVersion = productReference.version;
                            break;
                        }
                    }
                }
            }

            // Use the preferred version by default
            if (productVersion == Version.ZERO)
            {
                IProductType productType = ProductDiscoveryManager.INSTANCE.getProductType(productTypeId);
                if (productType != null)
                {
                    productVersion = ProductDiscoveryManager.INSTANCE.getHighestPreferredVersion(productType);
                }
            }

            // An explicit version always overrides the looked-up one. The lookups above still run
            // first, even though their result is discarded.
            if (tokens.length == 2)
            {
                productVersion = Version.parse(tokens[1]);
            }

            products.add(new ProductReference(productTypeId, productVersion));
        }
    }

    /**
     * Returns the live set, which the next setProducts call clears and refills.
     */
    public Set<ProductReference> getProducts()
    {
        return this.products;
    }

    public void setLinkerCommandFile(FileData file)
    {
        this.linkerCommandFile = file;
    }

    public FileData getLinkerCommandFile()
    {
        return this.linkerCommandFile;
    }

    public void setRuntimeSupportLibrary(FileData file)
    {
        this.runtimeSupportLibrary = file;
    }

    public FileData getRuntimeSupportLibrary()
    {
        return this.runtimeSupportLibrary;
    }

    public void setCompilerBuildOptions(String options)
    {
        this.compilerBuildOptions = options;
    }

    public String getCompilerBuildOptions()
    {
        return this.compilerBuildOptions;
    }

    public void setCompilerBuildOptions_c(String options)
    {
        this.compilerBuildOptions_c = options;
    }

    public String getCompilerBuildOptions_c()
    {
        return this.compilerBuildOptions_c;
    }

    public void setCompilerBuildOptions_cpp(String options)
    {
        this.compilerBuildOptions_cpp = options;
    }

    public String getCompilerBuildOptions_cpp()
    {
        return this.compilerBuildOptions_cpp;
    }

    public void setCompilerBuildOptions_asm(String options)
    {
        this.compilerBuildOptions_asm = options;
    }

    public String getCompilerBuildOptions_asm()
    {
        return this.compilerBuildOptions_asm;
    }

    public void setLinkerBuildOptions(String options)
    {
        this.linkerBuildOptions = options;
    }

    public String getLinkerBuildOptions()
    {
        return this.linkerBuildOptions;
    }

    public void setArchiverBuildOptions(String options)
    {
        this.archiverBuildOptions = options;
    }

    public String getArchiverBuildOptions()
    {
        return this.archiverBuildOptions;
    }

    public void setSysConfigBuildOptions(String options)
    {
        this.sysConfigBuildOptions = options;
    }

    public String getSysConfigBuildOptions()
    {
        return this.sysConfigBuildOptions;
    }

    public void setSysConfigMultiScriptMode(String mode)
    {
        this.sysConfigMultiScriptMode = mode;
    }

    public String getSysConfigMultiScriptMode()
    {
        return this.sysConfigMultiScriptMode;
    }

    public void setOptiShareBuildOptions(String options)
    {
        this.optiShareBuildOptions = options;
    }

    public String getOptiShareBuildOptions()
    {
        return this.optiShareBuildOptions;
    }

    public void setOptiShareLinkerBuildOptions(String options)
    {
        this.optiShareLinkerBuildOptions = options;
    }

    public String getOptiShareLinkerBuildOptions()
    {
        return this.optiShareLinkerBuildOptions;
    }

    public void setOptiShareOptimizedOutputPattern(String pattern)
    {
        this.optiShareOptimizedOutputPattern = pattern;
    }

    public String getOptiShareOptimizedOutputPattern()
    {
        return this.optiShareOptimizedOutputPattern;
    }

    public void setOptiShareOptimizedLinkInfoPattern(String pattern)
    {
        this.optiShareOptimizedLinkInfoPattern = pattern;
    }

    public String getOptiShareOptimizedLinkInfoPattern()
    {
        return this.optiShareOptimizedLinkInfoPattern;
    }

    public void setHexBuildOptions(String options)
    {
        this.hexBuildOptions = options;
    }

    public String getHexBuildOptions()
    {
        return this.hexBuildOptions;
    }

    public void setObjcopyBuildOptions(String options)
    {
        this.objcopyBuildOptions = options;
    }

    public String getObjcopyBuildOptions()
    {
        return this.objcopyBuildOptions;
    }

    public void setEnableSysConfigTool(Boolean enable)
    {
        this.enableSysConfigTool = enable;
    }

    public Boolean getEnableSysConfigTool()
    {
        return this.enableSysConfigTool;
    }

    public void setEnableOptiShareTool(Boolean enable)
    {
        this.enableOptiShareTool = enable;
    }

    public Boolean getEnableOptiShareTool()
    {
        return this.enableOptiShareTool;
    }

    public void setEnableHexTool(Boolean enable)
    {
        this.enableHexTool = enable;
    }

    public Boolean getEnableHexTool()
    {
        return this.enableHexTool;
    }

    public void setEnableObjcopyTool(Boolean enable)
    {
        this.enableObjcopyTool = enable;
    }

    public Boolean getEnableObjcopyTool()
    {
        return this.enableObjcopyTool;
    }

    public void setPreBuildStep(String step)
    {
        this.preBuildStep = step;
    }

    public String getPreBuildStep()
    {
        return this.preBuildStep;
    }

    public void setPostBuildStep(String step)
    {
        this.postBuildStep = step;
    }

    public String getPostBuildStep()
    {
        return this.postBuildStep;
    }

    public void setDeclaredImports(Set<String> imports)
    {
        this.declaredImports = imports;
    }

    public Set<String> getDeclaredImports()
    {
        return this.declaredImports;
    }

    public void setDefinedExports(Map<String, String> exports)
    {
        this.definedExports = exports;
    }

    public Map<String, String> getDefinedExports()
    {
        return this.definedExports;
    }

    /**
     * A null set is ignored. Each element goes through addConfiguration, so null elements are
     * skipped and names are recorded.
     */
    public void addConfigurations(Set<ConfigurationData> configurations)
    {
        if (configurations == null)
        {
            return;
        }

        for (ConfigurationData configuration : configurations)
        {
            addConfiguration(configuration);
        }
    }

    /**
     * Keeps configurationNames covering every added configuration. The names set is created
     * lazily, insertion-ordered. If setConfigurationNames installed a caller's set, names are
     * added to that same set.
     */
    public void addConfiguration(ConfigurationData configuration)
    {
        if (configuration == null)
        {
            return;
        }

        if (configurationNames == null)
        {
            configurationNames = new LinkedHashSet<String>();
        }
        configurationNames.add(configuration.name);
        configurations.add(configuration);
    }

    /**
     * A null set is ignored. Each element goes through addFile, which skips null entries.
     */
    public void addFiles(Set<FileData> files)
    {
        if (files == null)
        {
            return;
        }

        for (FileData file : files)
        {
            addFile(file);
        }
    }

    public void addFile(FileData file)
    {
        if (file == null)
        {
            return;
        }

        files.add(file);
    }

    public Set<FileData> getFiles()
    {
        return this.files;
    }

    /**
     * A null set is ignored. Unlike addFiles, this uses addAll, so null elements inside the set
     * are not filtered out. defineBuildVariables and defineEnvVariables behave the same way.
     */
    public void definePathVariables(Set<PathVariableData> variables)
    {
        if (variables == null)
        {
            return;
        }

        pathVariables.addAll(variables);
    }

    /**
     * Whether two definitions of one variable both remain depends on PathVariableData equality,
     * because the backing set is a HashSet.
     */
    public void definePathVariable(PathVariableData variable)
    {
        if (variable == null)
        {
            return;
        }

        pathVariables.add(variable);
    }

    public Set<PathVariableData> getPathVariables()
    {
        return this.pathVariables;
    }

    public void defineBuildVariables(Set<BuildVariableData> variables)
    {
        if (variables == null)
        {
            return;
        }

        buildVariables.addAll(variables);
    }

    public void defineBuildVariable(BuildVariableData variable)
    {
        if (variable == null)
        {
            return;
        }

        buildVariables.add(variable);
    }

    public Set<BuildVariableData> getBuildVariables()
    {
        return this.buildVariables;
    }

    public void defineEnvVariables(Set<EnvVariableData> variables)
    {
        if (variables == null)
        {
            return;
        }

        envVariables.addAll(variables);
    }

    public void defineEnvVariable(EnvVariableData variable)
    {
        if (variable == null)
        {
            return;
        }

        envVariables.add(variable);
    }

    public Set<EnvVariableData> getEnvVariables()
    {
        return this.envVariables;
    }

    /**
     * Tools run in the order they were added, because the backing set keeps insertion order; a
     * null tool is ignored.
     */
    public void addCustomPostBuildTool(CustomToolData tool)
    {
        if (tool == null)
        {
            return;
        }

        customPostBuildTools.add(tool);
    }

    public Set<CustomToolData> getCustomPostBuildTools()
    {
        return this.customPostBuildTools;
    }

    public void setProperty(String name, String value)
    {
        setProperty(name, value, null);
    }

    /**
     * Always stores the raw value, after any side effects. For "type", the values bios5, rtsc and
     * rtscConfiguration map to their output types; any other value leaves the current output type
     * unchanged. Example: ("type", "rtsc") sets the output type from "rtscApplication" and stores
     * "rtsc" under "type".
     */
    public void setProperty(String name, String value, IProduct ownerProduct)
    {
        if ("type".equals(name))
        {
            if ("bios5".equals(value))
            {
                // Goes through setOutputType, so an abstract result is stored as null.
                setOutputType(OutputType.fromString("bios5Application"));
            }
            else if ("rtsc".equals(value))
            {
                setOutputType(OutputType.fromString("rtscApplication"));
            }
            else if ("rtscConfiguration".equals(value))
            {
                setOutputType(OutputType.fromString("rtscConfiguration"));
            }
        }

        if ("products".equals(name))
        {
            // Re-parses the whole product list each time, so the last "products" property wins.
            // The owner product drives version resolution as described in setProducts.
            setProducts(value, ownerProduct);
        }

        properties.put(name, value);
    }

    /**
     * Same lookup as getRawProperty; both return exactly the stored value, or null when the name
     * was never set.
     */
    public String getProperty(String name)
    {
        return properties.get(name);
    }

    public String getRawProperty(String name)
    {
        return properties.get(name);
    }

    /**
     * Read-only view backed by the live map, so later setProperty calls show through it.
     */
    public Map<String, String> getRawProperties()
    {
        return Collections.unmodifiableMap(properties);
    }

    /**
     * Duplicate group ids collapse into one entry.
     */
    public void addToGroup(String id)
    {
        parentGroups.add(id);
    }

    public Set<String> getParentGroups()
    {
        return parentGroups;
    }
}
