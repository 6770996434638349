/*
 * Stores per-configuration project settings as NAME=value entries inside one string-list option on
 * the configuration's tool chain, and builds typed accessors for device, core, output type and
 * format, linker files, link order, products and clang-tidy on top of the generic get and set.
 * Project references are kept in the CDT configuration description. Changing the references or the
 * product list rewrites the macro references that products import into the compiler include path
 * and symbols, the linker search path and libraries, and the manifests option, with a JSON record
 * in PRODUCT_MACRO_IMPORTS saying which macros belong to which product. Adding products with
 * applicable migration specs queues deferred work on a ProjectChangeOperation, which edits each
 * configuration and then copies, links or deletes files once per product. Contributors from
 * delegate factories supply extra paths, flags, a products source and legacy product lists, and
 * are notified after every set and product change.
 */
package com.ti.ccs.project.settings;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.IProjectCoreDelegateFactory;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.Device;
import com.ti.ccs.project.devices.RealDevice;
import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.model.OutputTypeReference;
import com.ti.ccs.project.model.ProjectChangeOperation;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.IProductType;
import com.ti.ccs.project.products.ProductDiscoveryManager;
import com.ti.ccs.project.products.ProductReference;
import com.ti.ccs.project.products.SysConfigProduct;
import com.ti.ccs.project.services.CommonServiceCallback;
import com.ti.ccs.project.services.ProjectModifier;
import com.ti.ccs.targetdb.SystemSetupReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.BuildSettingsUtil;
import org.eclipse.cdt.utils.cdtvariables.CdtVariableResolver;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses restriction warnings for the internal CDT class BuildSettingsUtil, which the
 * migration code calls to apply a configuration to the project description.
 */
@SuppressWarnings("restriction")
public class ConfigurationSettings {

    /**
     * Clang-tidy mode, stored by enum name under CLANG_TIDY__MODE; getClangTidyMode falls back to
     * WORKSPACE when the setting is absent or is not one of these names.
     */
    public enum Mode {WORKSPACE, LOCAL, DISABLED}

    //! Version assigned to the current "providers/settings" conventions.
    public static final Version CCS_MBS_VERSION =
        Version.parse(String.format("%d.%d.%d", 70, 0, 0));

    /**
     * Superclass id of the tool-chain option whose string-list value holds every NAME=value entry
     * that get reads and set rewrites; when the tool chain lacks this option, get returns null and
     * set stores nothing.
     */
    private static final String OPT_ID__TAGS =
        "com.ti.ccstudio.buildDefinitions.core.OPT_TAGS"; //$NON-NLS-1$;

    /**
     * Superclass id of the tool-chain option that holds the code generation tool version as a
     * plain string, read and written directly instead of through the NAME=value list.
     */
    private static final String OPT_ID__CODEGEN_VERSION =
        "com.ti.ccstudio.buildDefinitions.core.OPT_CODEGEN_VERSION"; //$NON-NLS-1$;

    /**
     * Name of the conventions version tag written by tagWithCurrentCCSMBSVersion and read by
     * getCCSMBSVersionTag.
     */
    private static final String STG__CCS_MBS_VERSION = "CCS_MBS_VERSION"; //$NON-NLS-1$;

    /**
     * Setting names used as the NAME part of entries in the settings option; each typed accessor
     * below reads and writes exactly one of them.
     */
    private static final String STG__DEVICE_ID = "DEVICE_CONFIGURATION_ID"; //$NON-NLS-1$
    private static final String STG__DEVICE_CORE_ID = "DEVICE_CORE_ID"; //$NON-NLS-1$
    private static final String STG__OUTPUT_TYPE = "OUTPUT_TYPE"; //$NON-NLS-1$
    private static final String STG__ENDIANNESS = "DEVICE_ENDIANNESS"; //$NON-NLS-1$
    private static final String STG__OUTPUT_FORMAT = "OUTPUT_FORMAT"; //$NON-NLS-1$
    private static final String STG__LINKER_COMMAND_FILE = "LINKER_COMMAND_FILE"; //$NON-NLS-1$
    private static final String STG__RUNTIME_SUPPORT_LIBRARY = "RUNTIME_SUPPORT_LIBRARY"; //$NON-NLS-1$
    private static final String STG__LINK_ORDER = "LINK_ORDER"; //$NON-NLS-1$
    /**
     * Holds product references as typeId:version pairs, each ended by a semicolon, in the order
     * setProducts received them; getProducts relies on that order to place inherited products.
     */
    private static final String STG__PRODUCTS = "PRODUCTS"; //$NON-NLS-1$
    /**
     * Holds a JSON object mapping product type ids to arrays of the macro references each product
     * inserted into tool options, so they can be found and removed later.
     */
    private static final String STG__PRODUCT_MACRO_IMPORTS = "PRODUCT_MACRO_IMPORTS"; //$NON-NLS-1$
    /**
     * Holds variable names, each followed by a semicolon.
     */
    private static final String STG__REQUIRED_VARIABLES = "REQUIRED_VARIABLES";  //$NON-NLS-1$
    /**
     * Clang-tidy settings: the mode name, a comma-separated check list and a free-form flags
     * string.
     */
    private static final String STG__CLANG_TIDY__MODE = "CLANG_TIDY__MODE"; //$NON-NLS-1$
    private static final String STG__CLANG_TIDY__CHECKS = "CLANG_TIDY__CHECKS"; //$NON-NLS-1$
    private static final String STG__CLANG_TIDY__ADDITIONAL_FLAGS =
        "CLANG_TIDY__ADDITIONAL_FLAGS"; //$NON-NLS-1$

    /**
     * Builds a per-tool setting name from the tool's root superclass name, upper-cased with the
     * English locale so the key does not depend on the default locale; a root tool named Compiler
     * gives ADDITIONAL_FLAGS__COMPILER.
     */
    public static String LEGACY_STG__ADDITIONAL_FLAGS(ITool tool) {
        return "ADDITIONAL_FLAGS__" + //$NON-NLS-1$
            ProjectCoreUtils.getRootSuperClass(tool).getName().toUpperCase(Locale.ENGLISH);
    }

    /**
     * Hook through which delegate factories feed data into a configuration's settings and observe
     * its changes; query methods may return null to contribute nothing.
     */
    public interface IContributor {

        /**
         * Paths placed ahead of every product path in getProductSourceLookupPath.
         */
        Set<IPath> getProductSourceLookupPath();

        /**
         * Flags merged, in contributor order, into getImplicitCompilerFlags.
         */
        Set<String> getImplicitCompilerFlags();

        /**
         * Configuration to inherit products from; the first contributor returning non-null
         * decides, and returning this settings' own configuration turns inheritance off without
         * consulting dependencies.
         */
        IConfiguration getProductsSettingSource();

        /**
         * @return List of products setting read from build option settings
         */
        Set<ProductReference> getLegacyProductsSetting();

        /**
         * Called by set after the option is written, with the value get returned before the
         * change; it fires even when the value did not change.
         */
        void onSettingChanged(String name, String newValue, String oldValue);

        /**
         * Called by setProducts after the PRODUCTS setting and the macro imports have been
         * updated, with the previous raw product list.
         */
        void onProductsSettingChanged(Set<ProductReference> newValue, Set<ProductReference> oldValue);

        /**
         * Base contributor whose queries all return null and whose callbacks do nothing, so a
         * subclass overrides only what it needs.
         */
        public static class Impl implements IContributor {
            final protected IProject project;
            final protected IConfiguration configuration;
            final protected ConfigurationSettings settings;

            /**
             * Reads project and configuration from the settings instance; getConfiguration() must
             * already be assigned and owned by a project, which the ConfigurationSettings
             * constructor ensures before asking factories for contributors.
             */
            protected Impl(ConfigurationSettings settings) {
                this.project = settings.getConfiguration().getOwner().getProject();
                this.configuration = settings.getConfiguration();
                this.settings = settings;
            }

            public Set<IPath> getProductSourceLookupPath() {
                return null;
            }

            public Set<String> getImplicitCompilerFlags() {
                return null;
            }

            public IConfiguration getProductsSettingSource() {
                return null;
            }

            public Set<ProductReference> getLegacyProductsSetting() {
                return null;
            }

            public void onSettingChanged(String name, String newValue, String oldValue) {
            }

            @Override
            public void onProductsSettingChanged(Set<ProductReference> newValue, Set<ProductReference> oldValue) {
            }
        }
    }

    /**
     * Snapshot of what one product contributes to a build: include paths, library paths,
     * libraries, symbols and a manifest path; only getOwnProductExports fills it, and callers see
     * read-only views.
     */
    public static final class ProductExports {

        public final String productTypeId;
        /**
         * Insertion-ordered sets keep the product's order while dropping duplicate entries.
         */
        private final Set<String> includePath = new LinkedHashSet<String>();
        private final Set<String> libraryPath = new LinkedHashSet<String>();
        private final Set<String> libraries = new LinkedHashSet<String>();
        private final Set<String> symbols = new LinkedHashSet<String>();

        private IPath sysConfigManifest;

        /**
         * Private so that only the enclosing class can create and fill an export.
         */
        private ProductExports(String productTypeId) {
            this.productTypeId = productTypeId;
        }

        /**
         * Returns an unmodifiable view rather than a copy, so callers cannot change it but see any
         * later additions made by the enclosing class.
         */
        public Set<String> getIncludePath() {
            return Collections.unmodifiableSet(includePath);
        }

        public Set<String> getLibraryPath() {
            return Collections.unmodifiableSet(libraryPath);
        }

        public Set<String> getLibraries() {
            return Collections.unmodifiableSet(libraries);
        }

        public Set<String> getSymbols() {
            return Collections.unmodifiableSet(symbols);
        }

        public IPath getSysConfigManifest() {
            return sysConfigManifest;
        }
    }

    /**
     * Refers to a configuration of a referenced project in one of three forms: the ACTIVE
     * sentinel, a resolved IConfiguration, or an id that could not be resolved when the references
     * were read.
     */
    public static final class ConfigurationReference {

        /**
         * Sentinel compared by identity, with both fields null, which is why toString and resolve
         * test it before looking at the fields; setDependencies stores it as an empty
         * configuration id.
         */
        public static final ConfigurationReference ACTIVE = new ConfigurationReference(null, null);

        public final IConfiguration reference;
        public final String unresolvedReference;

        /**
         * The non-null check runs only when assertions are enabled.
         */
        public ConfigurationReference(IConfiguration configuration) {
            assert configuration != null;
            reference = configuration;
            unresolvedReference = null;
        }

        public ConfigurationReference(String unresolvedConfigurationId) {
            assert unresolvedConfigurationId != null;
            reference = null;
            unresolvedReference = unresolvedConfigurationId;
        }

        /**
         * Used only to build ACTIVE, where both fields stay null.
         */
        private ConfigurationReference(IConfiguration configuration, String unresolvedConfigurationId) {
            reference = configuration;
            unresolvedReference = unresolvedConfigurationId;
        }

        /**
         * ACTIVE and unresolved forms come from localized messages, the unresolved one showing the
         * stored id; a resolved reference shows the configuration's name.
         */
        public String toString() {
            if (this == ACTIVE) {
                return ProjectCoreMessages.configurationReference_active;
            }
            else if (unresolvedReference != null) {
                return NLS.bind(ProjectCoreMessages.configurationReference_unresolved,
                    unresolvedReference);
            }
            else {
                return reference.getName();
            }
        }

        /**
         * Returns null for a null or nonexistent project. ACTIVE resolves to the project's active
         * configuration at call time; a resolved reference is returned as is without checking it
         * belongs to referencedProject; an id is matched by exact equality against the project's
         * configurations, giving null when none matches.
         */
        public IConfiguration resolve(IProject referencedProject) {
            if (referencedProject == null || !referencedProject.exists()) {
                return null;
            }
            else if (this == ACTIVE) {
                return ProjectCoreUtils.getActiveBuildConfiguration(referencedProject);
            }
            else if (reference != null) {
                return reference;
            }
            else if (unresolvedReference != null) {
                IConfiguration[] referencedProjectConfigurations =
                    ProjectCoreUtils.getBuildConfigurations(referencedProject);

                if (referencedProjectConfigurations != null) {
                    for (IConfiguration configuration : referencedProjectConfigurations) {
                        if (configuration.getId().equals(unresolvedReference)) {
                            return configuration;
                        }
                    }
                }
            }

            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Migration
    ////////////////////////////////////////////////////////////////////////////////////////////

    private static class ProjectScopeMigrationTaskArgument {
        /**
         * Spec of the first configuration that queued this product; its goal.remove.variables
         * later drives path variable deletion in performProjectScopeMigrationTasks.
         */
        public final IProduct.MigrationSpec migrationSpec;

        /**
         * A project file to create by copying or linking, together with the resources it replaces.
         * Equality and hashing use only targetFile, so a set keeps one entry per target and a
         * later duplicate is dropped together with its replaced-resource lists.
         */
        public static class FileToAdd {

            /**
             * Project file the copy or link will create.
             */
            public final IFile targetFile;
            /**
             * For copies this path is appended to the product location; for links it is used
             * directly as the link location.
             */
            public final IPath location;
            /**
             * Resources excluded from the build instead of deleted; they are only reported when
             * the replacement is added.
             */
            public final Set<IResource> replacedFilesExcluded = new LinkedHashSet<IResource>();
            /**
             * Resources deleted just before the replacement file is copied or linked.
             */
            public final Set<IResource> replacedFilesToDelete = new LinkedHashSet<IResource>();

            public FileToAdd(IFile targetFile, IPath location) {
                this.targetFile = targetFile;
                this.location = location;
            }

            @Override
            public int hashCode() {
                return targetFile.hashCode();
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                else if (o == null) {
                    return false;
                }
                else if (getClass() != o.getClass()) {
                    return false;
                }

                FileToAdd other = (FileToAdd) o;
                return targetFile.equals(other.targetFile);
            }
        }

        /**
         * Filled by the resource visitor for every configuration that queued this product, then
         * processed once in performProjectScopeMigrationTasks.
         */
        public final Set<FileToAdd> filesToCopy = new LinkedHashSet<FileToAdd>();
        public final Set<FileToAdd> filesToLink = new LinkedHashSet<FileToAdd>();
        public final Set<IResource> filesToDelete = new LinkedHashSet<IResource>();

        public ProjectScopeMigrationTaskArgument(IProduct.MigrationSpec migrationSpec) {
            this.migrationSpec = migrationSpec;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Infrastructure
    ////////////////////////////////////////////////////////////////////////////////////////////

    public static ConfigurationSettings getInstance(IConfiguration configuration) {
        // Returns a new instance on each call; instances cache nothing but the description and
        // contributors, and read settings from the configuration's option on every get.
        return new ConfigurationSettings(configuration);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Instance
    ////////////////////////////////////////////////////////////////////////////////////////////

    protected IProject project;
    protected IConfiguration configuration;
    /**
     * Cached description of the configuration; setDependencies replaces it with a writable one
     * when it is read-only.
     */
    protected ICConfigurationDescription configurationDescription;

    /**
     * Contributors gathered once by the constructor in factory order; every query and notification
     * walks them in that order.
     */
    final private Set<IContributor> contributors = new LinkedHashSet<IContributor>();

    /**
     * Assigns project, configuration and description before asking each delegate factory for a
     * contributor, because contributor constructors such as Impl read them through this instance;
     * factories returning null add nothing. The configuration must be owned by a project.
     */
    protected ConfigurationSettings(IConfiguration configuration) {
        this.project = configuration.getOwner().getProject();
        this.configuration = configuration;
        this.configurationDescription =
            ManagedBuildManager.getDescriptionForConfiguration(configuration);

        for (IProjectCoreDelegateFactory delegate : ProjectCorePlugin.getDefault()
            .getDelegateFactories()) {
            IContributor contributor =
                delegate.getConfigurationSettingsContributor(ConfigurationSettings.this);
            if (contributor != null) {
                this.contributors.add(contributor);
            }
        }
    }

    public IConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Looked up on the tool chain at every call, so get and set follow tool-chain changes; returns
     * null when the tool chain lacks the option.
     */
    public IOption getSettingsOption() {
        return configuration.getToolChain().getOptionBySuperClassId(OPT_ID__TAGS);
    }

    /**
     * Copies only the settings whose names are absent here, leaving existing values alone: target
     * {A=1} and source {A=2, B=3} end as {A=1, B=3}. Each copy goes through set, so contributors
     * are notified per copied name, and a source entry without '=' arrives as an empty string.
     */
    public void copyRemainingSettingsFrom(IConfiguration s_configuration) {
        ConfigurationSettings s_settings = ProjectCoreUtils.getConfigurationSettings(s_configuration);
        Map<String, String> s_map = s_settings.toMap();
        Map<String, String> t_map = toMap();
        for (Map.Entry<String, String> e : s_map.entrySet()) {
            if (!t_map.containsKey(e.getKey())) {
                set(e.getKey(), e.getValue());
            }
        }
    }

    //! Tags the project with the current version of "providers/settings" conventions.
    public void tagWithCurrentCCSMBSVersion() {
        set(STG__CCS_MBS_VERSION, CCS_MBS_VERSION.toString());
    }

    /**
     * Gives callers a version to compare against later conventions; the fallback applies when
     * Version.parse yields null or the Version.ZERO instance itself.
     */
    public Version getCCSMBSVersionTag() {
        Version version = Version.parse(get(STG__CCS_MBS_VERSION));

        if (version == null || version == Version.ZERO) {
            // Untagged configurations are treated as CCS 4.0.0
            version = Version.parse("4.0.0"); //$NON-NLS-1$
        }

        return version;
    }

    public void setDeviceId(String id) {
        set(STG__DEVICE_ID, id);
    }

    public String getDeviceId() {
        return get(STG__DEVICE_ID);
    }

    /**
     * Stores an empty id for null or RealDevice.ANY_CORE and the core's id otherwise.
     */
    public void setDeviceCore(SystemSetupReader.Cpu core) {
        set(STG__DEVICE_CORE_ID, core == null || core == RealDevice.ANY_CORE ? "" : core.getId()); //$NON-NLS-1$
    }

    /**
     * Resolves the stored core id against the device named by the device id setting; returns null
     * when no core id entry exists, when the device is unknown, or when it is not a real device.
     */
    public SystemSetupReader.Cpu getDeviceCore() {
        String stg_coreId = get(STG__DEVICE_CORE_ID);
        SystemSetupReader.Cpu cpu = null;

        if (stg_coreId != null) {
            Device device = Device.getInstance(getDeviceId());
            // Only real devices are asked for their cores; any other device kind yields null.
            if (device != null && device.isReal()) {
                cpu = ((RealDevice) device).findCore(stg_coreId);
            }
        }

        return cpu;
    }

    /**
     * Writes straight into the code generation version option, bypassing the settings list; does
     * nothing when the tool chain lacks the option. version must not be null.
     */
    public void setCodegenToolVersion(Version version) {
        IOption optCodegenVersion =
            configuration.getToolChain().getOptionBySuperClassId(OPT_ID__CODEGEN_VERSION);

        if (optCodegenVersion == null) {
            return;
        }

        ManagedBuildManager.setOption(configuration, configuration.getToolChain(),
            optCodegenVersion, version.toString());
    }

    /**
     * Returns Version.ZERO when the option is missing or its value is null or blank; otherwise
     * returns Version.parse of the value as stored, without trimming.
     */
    public Version getCodegenToolVersion() {
        IOption optCodegenVersion =
            configuration.getToolChain().getOptionBySuperClassId(OPT_ID__CODEGEN_VERSION);

        if (optCodegenVersion == null) {
            return Version.ZERO;
        }

        String codegenVersionString = (String) optCodegenVersion.getValue();

        if (codegenVersionString == null || codegenVersionString.trim().length() == 0) {
            return Version.ZERO;
        }
        else {
            return Version.parse(codegenVersionString);
        }
    }

    /**
     * Passing null removes the OUTPUT_TYPE entry, since set drops an entry whose new value is
     * null.
     */
    public void setOutputType(OutputTypeReference value) {
        set(STG__OUTPUT_TYPE, value != null ? value.toString() : null);
    }

    /**
     * Works in passes: the stored OUTPUT_TYPE, else a guess from the legacy PROJECT_KIND setting
     * or from the managed project type id; then XDC_IS_CONFIGURATION_ONLY, XDC_VERSION and
     * DSPBIOS_VERSION may wrap an executable or static library in a more specific type. Returns
     * null when nothing applies.
     */
    public OutputTypeReference getOutputType() {
        OutputTypeReference outputType = OutputTypeReference.fromString(get(STG__OUTPUT_TYPE));

        if (outputType == null) {
            // Try CCS3 projects
            if (get("PROJECT_KIND") != null) { //$NON-NLS-1$
                String projectKind = get("PROJECT_KIND"); //$NON-NLS-1$
                // Matched by suffix, so any prefix before the kind name is accepted.
                if (projectKind.endsWith("ProjectKind_Executable")) {//$NON-NLS-1$
                    outputType = OutputType.EXECUTABLE.createReference();
                }
                else if (projectKind.endsWith("ProjectKind_StaticLibrary")) {//$NON-NLS-1$
                    outputType = OutputType.STATIC_LIBRARY.createReference();
                }
                else if (projectKind.endsWith("ProjectKind_Configuration")) {//$NON-NLS-1$
                    outputType = OutputTypeReference.fromString("rtscConfiguration"); //$NON-NLS-1$
                }
            }
            else {
                // Try CEE projects
                IManagedProject mProject = configuration.getManagedProject();
                if (mProject != null) {
                    IProjectType projectType = mProject.getProjectType();
                    if (projectType != null) {
                        String projectTypeId = projectType.getId();
                        // Only project type ids with this prefix are guessed: an id containing
                        // library maps to a static library and any other to an executable; ids
                        // without the prefix leave the type null.
                        if (projectTypeId.startsWith("com.ti.")) { // cee project type //$NON-NLS-1$
                            if (projectTypeId.contains("library")) { //$NON-NLS-1$
                                outputType = OutputType.STATIC_LIBRARY.createReference();
                            }
                            else {
                                // Assume anything not a library is an executable
                                outputType = OutputType.EXECUTABLE.createReference();
                            }
                        }
                    }
                }
            }
        }

        // A true XDC_IS_CONFIGURATION_ONLY replaces whatever was found so far with the
        // configuration-only type built on a static library, even when nothing was found.
        if (Boolean.parseBoolean(get("XDC_IS_CONFIGURATION_ONLY"))) { //$NON-NLS-1$
            outputType =
                OutputType.fromString("rtscConfiguration").createReference( //$NON-NLS-1$
                    OutputType.STATIC_LIBRARY.createReference());
        }

        if (outputType != null) {
            // Executables are wrapped when XDC_VERSION or DSPBIOS_VERSION is set; for
            // DSPBIOS_VERSION, versions older than 6.00 get one application type and 6.00 or newer
            // the same type XDC_VERSION gives. For example DSPBIOS_VERSION=5.41 selects the older
            // type.
            if (outputType.getReference() == OutputType.EXECUTABLE) {
                // XDC_VERSION is tested first, so a configuration with both settings gets the
                // XDC-based wrapper.
                if (get("XDC_VERSION") != null) { //$NON-NLS-1$
                    outputType =
                        OutputType.fromString("rtscApplication").createReference( //$NON-NLS-1$
                            outputType);
                }
                else if (get("DSPBIOS_VERSION") != null) { //$NON-NLS-1$
                    Version biosVersion = Version.parse(get("DSPBIOS_VERSION")); //$NON-NLS-1$
                    if (biosVersion.isOlderThan(Version.parse("6.00"))) { //$NON-NLS-1$
                        outputType =
                            OutputType.fromString("bios5Application").createReference( //$NON-NLS-1$
                                outputType);
                    }
                    else {
                        // TODO : RTSC version?
                        outputType =
                            OutputType.fromString("rtscApplication").createReference( //$NON-NLS-1$
                                outputType);
                    }
                }
            }
            else if (outputType.getReference() == OutputType.STATIC_LIBRARY) {
                // Static libraries are wrapped only when XDC_VERSION is present; DSPBIOS_VERSION
                // plays no part here.
                if (get("XDC_VERSION") != null) { //$NON-NLS-1$
                    outputType =
                        OutputType.fromString("rtscConfiguration").createReference( //$NON-NLS-1$
                            outputType);
                }
            }
        }

        return outputType;
    }

    public void setEndianness(CCStudioCoreTypes.Endianness endianness) {
        set(STG__ENDIANNESS, endianness != null ? endianness.toString() : null);
    }

    /**
     * Returns whatever Endianness.fromString gives for the stored string, including when nothing
     * is stored.
     */
    public CCStudioCoreTypes.Endianness getEndianness() {
        return CCStudioCoreTypes.Endianness.fromString(get(STG__ENDIANNESS));
    }

    public void setOutputFormat(CCStudioCoreTypes.OutputFormat outputFormat) {
        set(STG__OUTPUT_FORMAT, outputFormat != null ? outputFormat.toString() : null);
    }

    /**
     * Always returns a format: when the stored string does not map to one, a true legacy IS_ELF
     * selects ELF and anything else, including a missing entry, selects COFF.
     */
    public CCStudioCoreTypes.OutputFormat getOutputFormat() {
        CCStudioCoreTypes.OutputFormat outputFormat =
            CCStudioCoreTypes.OutputFormat.fromString(get(STG__OUTPUT_FORMAT));

        if (outputFormat == null) {
            // Fall back to the legacy IS_ELF setting
            if (Boolean.parseBoolean(get("IS_ELF"))) { //$NON-NLS-1$
                outputFormat = CCStudioCoreTypes.OutputFormat.ELF;
            }
            else {
                outputFormat = CCStudioCoreTypes.OutputFormat.COFF;
            }
        }

        return outputFormat;
    }

    public void setLinkerCommandFile(IPath path) {
        set(STG__LINKER_COMMAND_FILE, path != null ? path.toString() : null);
    }

    /**
     * Returns Path.EMPTY rather than null when the entry is missing or names an empty path, so
     * callers can test isEmpty().
     */
    public IPath getLinkerCommandFile() {
        IPath cmdFilePath = null;
        String stg_cmdFile = get(STG__LINKER_COMMAND_FILE);

        if (stg_cmdFile != null) {
            cmdFilePath = Path.fromOSString(stg_cmdFile);
        }
        if (cmdFilePath == null || cmdFilePath.isEmpty()) {
            cmdFilePath = Path.EMPTY;
        }

        return cmdFilePath;
    }

    public void setRuntimeSupportLibrary(IPath path) {
        set(STG__RUNTIME_SUPPORT_LIBRARY, path != null ? path.toString() : null);
    }

    /**
     * Same rule as getLinkerCommandFile: Path.EMPTY replaces a missing or empty path.
     */
    public IPath getRuntimeSupportLibrary() {
        IPath rtsLibrary = null;
        String stg_rtsLibrary = get(STG__RUNTIME_SUPPORT_LIBRARY);

        if (stg_rtsLibrary != null) {
            rtsLibrary = Path.fromOSString(stg_rtsLibrary);
        }
        if (rtsLibrary == null || rtsLibrary.isEmpty()) {
            rtsLibrary = Path.EMPTY;
        }

        return rtsLibrary;
    }

    /**
     * Appends a semicolon after every entry, so [a.obj, b.lib] is stored as a.obj;b.lib; and an
     * empty list stores an empty string rather than removing the entry.
     */
    public void setLinkOrder(List<String> value) {
        StringBuilder sb = new StringBuilder();

        for (String s : value) {
            sb.append(s + ';');
        }

        set(STG__LINK_ORDER, sb.toString());
    }

    /**
     * Splits on semicolons, trims each piece and drops empty ones, so " a.obj ; ;b.lib;" yields
     * [a.obj, b.lib]; a missing or blank entry yields an empty list the caller may modify.
     */
    public List<String> getLinkOrder() {
        List<String> linkOrder = new LinkedList<String>();
        String linkOrderString = get(STG__LINK_ORDER);

        if (linkOrderString == null || linkOrderString.trim().length() == 0) {
            return linkOrder;
        }

        for (String s : linkOrderString.split(";")) { //$NON-NLS-1$
            if (s == null) {
                continue;
            }
            if ((s = s.trim()).length() == 0) {
                continue;
            }
            linkOrder.add(s);
        }

        return linkOrder;
    }

    /**
     * Saves the references in the configuration description, then inserts or removes the
     * INHERITED_* macro references in five tool options, and finally stores the own product list
     * again with placeholders. Entries with a null ConfigurationReference are left out of the
     * description.
     */
    public void setDependencies(Map<IProject, ConfigurationReference> value) {
        // Set the references in the configuration description.
        // Keys are project names, values are configuration ids (empty for the active one)
        Map<String, String> rawValue = new LinkedHashMap<String, String>();
        // getDependencies reverses this encoding, turning an empty id back into ACTIVE and an
        // unknown id into an unresolved reference.
        for (Map.Entry<IProject, ConfigurationReference> e : value.entrySet()) {
            IProject referencedProject = e.getKey();
            ConfigurationReference referencedConfiguration = e.getValue();
            String referencedConfigurationId = null;
            if (referencedConfiguration == null) {
                continue;
            }
            else if (referencedConfiguration == ConfigurationReference.ACTIVE) {
                // An empty id is the marker that getDependencies reads back as ACTIVE.
                referencedConfigurationId = new String();
            }
            else if (referencedConfiguration.reference != null) {
                referencedConfigurationId = referencedConfiguration.reference.getId();
            }
            else {
                referencedConfigurationId = referencedConfiguration.unresolvedReference;
            }
            rawValue.put(referencedProject.getName(), referencedConfigurationId);
        }

        // A read-only description cannot be changed, so a writable project description is fetched,
        // its matching configuration description replaces the cached field, and the project
        // description is saved; a CoreException is logged and the option updates below still run.
        if (configurationDescription.isReadOnly()) {
            try {
                ICProjectDescription projectDescription =
                    CoreModel.getDefault().getProjectDescription(project);
                configurationDescription =
                    projectDescription.getConfigurationById(configuration.getId());
                configurationDescription.setReferenceInfo(rawValue);
                CoreModel.getDefault().setProjectDescription(project, projectDescription);
            }
            catch (CoreException cx) {
                ProjectCorePlugin.log(cx);
            }
        }
        else {
            configurationDescription.setReferenceInfo(rawValue);
        }

        try {
            // Link INHERITED macros into relevant options on first static reference,
            // and remove them on last static dependency
            boolean needInheritedVariables = !value.isEmpty();
            // Computed from the requested map, so entries skipped for a null reference still count
            // as dependencies here.
            ITool compilerTool = ProjectCoreUtils.getCompilerTool(configuration.getToolChain());

            if (compilerTool != null) {
                IOption optIncludePath = ProjectCoreUtils.getIncludePathOption(compilerTool);

                if (optIncludePath != null) {
                    String macro = ProjectCoreUtils.createMacroRef("INHERITED_INCLUDE_PATH"); //$NON-NLS-1$
                    List<String> optValue =
                        ProjectCoreUtils.unquote((List<String>) optIncludePath.getValue());

                    // Each option follows the same rule: the macro is added only when dependencies
                    // exist and it is absent, and removed only when none exist and it is present,
                    // so repeated calls neither duplicate it nor rewrite an option needlessly.
                    if (needInheritedVariables && !optValue.contains(macro)) {
                        ProjectCoreUtils.setBuildOption(compilerTool, optIncludePath, macro, true);
                    }
                    else if (!needInheritedVariables && optValue.contains(macro)) {
                        optValue.remove(macro);
                        ProjectCoreUtils.setBuildOption(compilerTool, optIncludePath, optValue);
                    }
                }

                IOption optSymbols = ProjectCoreUtils.getDefinedSymbolsOption(compilerTool);

                if (optSymbols != null) {
                    String macro = ProjectCoreUtils.createMacroRef("INHERITED_SYMBOLS"); //$NON-NLS-1$
                    List<String> optValue =
                        ProjectCoreUtils.unquote((List<String>) optSymbols.getValue());

                    if (needInheritedVariables && !optValue.contains(macro)) {
                        ProjectCoreUtils.setBuildOption(compilerTool, optSymbols, macro, true);
                    }
                    else if (!needInheritedVariables && optValue.contains(macro)) {
                        optValue.remove(macro);
                        ProjectCoreUtils.setBuildOption(compilerTool, optSymbols, optValue);
                    }
                }
            }

            // The linker's search path and libraries options get INHERITED_LIBRARY_PATH and
            // INHERITED_LIBRARIES under the same rule as the compiler options above.
            ITool linkerTool = ProjectCoreUtils.getLinkerTool(configuration.getToolChain());

            if (linkerTool != null) {
                IOption optSearchPath = ProjectCoreUtils.getSearchPathOption(linkerTool);

                if (optSearchPath != null) {
                    String macro = ProjectCoreUtils.createMacroRef("INHERITED_LIBRARY_PATH"); //$NON-NLS-1$
                    List<String> optValue =
                        ProjectCoreUtils.unquote((List<String>) optSearchPath.getValue());

                    if (needInheritedVariables && !optValue.contains(macro)) {
                        ProjectCoreUtils.setBuildOption(linkerTool, optSearchPath, macro, true);
                    }
                    else if (!needInheritedVariables && optValue.contains(macro)) {
                        optValue.remove(macro);
                        ProjectCoreUtils.setBuildOption(linkerTool, optSearchPath, optValue);
                    }
                }

                IOption optLibraries = ProjectCoreUtils.getLibraryOption(linkerTool);

                if (optLibraries != null) {
                    String macro = ProjectCoreUtils.createMacroRef("INHERITED_LIBRARIES"); //$NON-NLS-1$
                    List<String> optValue =
                        ProjectCoreUtils.unquote((List<String>) optLibraries.getValue());

                    if (needInheritedVariables && !optValue.contains(macro)) {
                        ProjectCoreUtils.setBuildOption(linkerTool, optLibraries, macro, true);
                    }
                    else if (!needInheritedVariables && optValue.contains(macro)) {
                        optValue.remove(macro);
                        ProjectCoreUtils.setBuildOption(linkerTool, optLibraries, optValue);
                    }
                }
            }

            // The manifests option of the tool returned by getSysConfigTool gets
            // INHERITED_SYSCONFIG_MANIFESTS under the same rule.
            ITool sysConfigTool = ProjectCoreUtils.getSysConfigTool(configuration.getToolChain());

            if (sysConfigTool != null) {
                IOption optManifests =
                    ProjectCoreUtils.getSysConfigManifestsOption(sysConfigTool);

                if (optManifests != null) {
                    String macro = ProjectCoreUtils.createMacroRef("INHERITED_SYSCONFIG_MANIFESTS"); //$NON-NLS-1$
                    List<String> optValue =
                        ProjectCoreUtils.unquote((List<String>) optManifests.getValue());

                    if (needInheritedVariables && !optValue.contains(macro)) {
                        ProjectCoreUtils.setBuildOption(sysConfigTool, optManifests, macro, true);
                    }
                    else if (!needInheritedVariables && optValue.contains(macro)) {
                        optValue.remove(macro);
                        ProjectCoreUtils.setBuildOption(sysConfigTool, optManifests, optValue);
                    }
                }
            }

            // Re-store the products so the {inherited} placeholder follows the dependencies
            setProducts(getOwnProducts(true));
        }
        catch (BuildException bx) {
            // A BuildException on any option skips the remaining options and the product re-store,
            // while the reference info above has already been saved.
            ProjectCorePlugin.log(bx);
        }
    }

    /**
     * Decodes the description's reference map: an empty or null id gives ACTIVE, an id found in an
     * accessible project's managed configurations gives a resolved reference, and anything else an
     * unresolved one keeping the id. Keys are workspace project handles, which need not exist;
     * returns an empty map without a description.
     */
    public Map<IProject, ConfigurationReference> getDependencies() {
        Map<IProject, ConfigurationReference> value =
            new LinkedHashMap<IProject, ConfigurationReference>();
        IWorkspaceRoot ws = ResourcesPlugin.getWorkspace().getRoot();

        if (configurationDescription != null) {
            Map<String, String> rawValue = configurationDescription.getReferenceInfo();

            for (Map.Entry<String, String> e : rawValue.entrySet()) {
                String referencedProjectName = e.getKey();
                String referencedConfigurationId = e.getValue();
                IProject referencedProject = ws.getProject(referencedProjectName);
                ConfigurationReference referencedConfiguration = null;

                if (referencedConfigurationId != null && referencedConfigurationId.length() != 0) {
                    if (referencedProject.isAccessible()) {
                        IManagedProject mProject = ProjectCoreUtils.getManagedProject(
                            referencedProject);
                        IConfiguration configuration = mProject.getConfiguration(
                            referencedConfigurationId);
                        if (configuration != null) {
                            referencedConfiguration = new ConfigurationReference(configuration);
                        }
                    }
                }
                else {
                    referencedConfiguration = ConfigurationReference.ACTIVE;
                }

                // Reached when the project is inaccessible or has no configuration with that id.
                if (referencedConfiguration == null) {
                    referencedConfiguration = new ConfigurationReference(referencedConfigurationId);
                }

                value.put(referencedProject, referencedConfiguration);
            }

        }

        return value;
    }

    /**
     * Appends a semicolon after every name, so {A, B} is stored as A;B; and an empty set stores an
     * empty string.
     */
    public void setRequiredVariables(Set<String> requiredVariables) {
        StringBuilder sb = new StringBuilder();
        for (String variable : requiredVariables) {
            sb.append(variable + ";"); //$NON-NLS-1$
        }
        set(STG__REQUIRED_VARIABLES, sb.toString());
    }

    /**
     * Splits on semicolons without trimming; String.split drops the trailing empty piece, so A;B;
     * yields {A, B}. A missing entry yields an empty set.
     */
    public Set<String> getRequiredVariables() {
        Set<String> requiredVariables = new LinkedHashSet<String>();
        String value = get(STG__REQUIRED_VARIABLES);
        
        if (value == null) {
            return requiredVariables;
        }
        
        for (String variable : value.split(";")) { //$NON-NLS-1$
            requiredVariables.add(variable);
        }
        
        return requiredVariables;
    }

    /**
     * Stores a new own product list. Null counts as empty. References not in the previous raw list
     * are checked for migration specs, which are queued for deferred work; the list is stored as
     * typeId:version entries, macro imports are adjusted against the previous list, and
     * contributors are notified. Returns true once it gets that far.
     */
    public boolean setProducts(Set<ProductReference> products) {
        if (products == null) {
            products = Collections.emptySet();
        }

        // Read before it is overwritten; serves as the old list for migration, macro imports and
        // the contributor callback.
        Set<ProductReference> oldProducts = getOwnProducts_raw();
        if (products.toArray().equals(oldProducts.toArray())) {
            return false;
        }

        // Does setting this list imply an upgrade to a product version?
        Set<ProductReference> addedProducts = new LinkedHashSet<ProductReference>(products);
        // Only references not equal to an old one are examined, so old {a:1} and new {a:1, b:2}
        // examine only b:2.
        addedProducts.removeAll(oldProducts);
        Map<IProduct, IProduct.MigrationSpec> migrationSpecs =
            collectMigrationSpecs(addedProducts, new LinkedHashMap<IProduct, IProduct.MigrationSpec>());

        // Migration is only queued here; the changes themselves run later as deferred tasks of the
        // project change operation.
        if (!migrationSpecs.isEmpty()) {
            prepareProductMigrationOperation(migrationSpecs);
        }

        StringBuilder sbProducts = new StringBuilder();

        // Entries keep the iteration order of products, which getProducts later uses to place
        // inherited products among own ones.
        for (ProductReference product : products) {
            sbProducts.append(product.typeId + ':' + product.version + ';');
        }

        set(STG__PRODUCTS, sbProducts.toString());
        adjustProductMacroImports(products, oldProducts);
        for (IContributor contributor : contributors) {
            contributor.onProductsSettingChanged(products, oldProducts);
        }

        return true;
    }

    /**
     * For each added reference that resolves to a product, records the first migration spec
     * applicable to this configuration, then recurses into the products that spec adds, minus
     * those in the current input set. Results accumulate in out_migrationSpecs keyed by product,
     * so a product reached twice keeps the spec put last.
     */
    private Map<IProduct, IProduct.MigrationSpec> collectMigrationSpecs(
        Set<ProductReference> addedProductReferences,
        Map<IProduct, IProduct.MigrationSpec> out_migrationSpecs) {
        for (ProductReference addedProductReference : addedProductReferences) {
            IProduct addedProduct = addedProductReference.getProduct();

            // References that do not resolve contribute no migration.
            if (addedProduct == null) {
                continue;
            }

            for (IProduct.MigrationSpec migrationSpec : addedProduct.getMigrationSpecs()) {
                if (!migrationSpec.isApplicableTo(configuration)) {
                    continue;
                }
                else {
                    out_migrationSpecs.put(addedProduct, migrationSpec);

                    if (migrationSpec.goal.add != null && migrationSpec.goal.add.products != null) {
                        Set<ProductReference> recursivelyAddedProductReferences =
                            new LinkedHashSet<ProductReference>(migrationSpec.goal.add.products);
                        recursivelyAddedProductReferences.removeAll(addedProductReferences);

                        collectMigrationSpecs(recursivelyAddedProductReferences, out_migrationSpecs);
                    }

                    // Only the first applicable spec of a product is used.
                    break;
                }
            }
        }

        return out_migrationSpecs;
    }

    public void addProduct(IProduct product) {
        addProduct(product.getType(), product.getVersion());
    }

    /**
     * Drops every entry of the same product type, appends one at the given version, or
     * Version.ZERO when null, and stores the list through setProducts. The list is read with
     * placeholders, so the inherited placeholder keeps its place when dependencies exist.
     */
    public void addProduct(IProductType productType, Version productVersion) {
        Set<ProductReference> products = getOwnProducts(true);

        for (Iterator<ProductReference> i = products.iterator(); i.hasNext();) {
            ProductReference productRef = i.next();
            if (productRef.getType().equals(productType)) {
                i.remove();
            }
        }

        if (productVersion == null) {
            productVersion = Version.ZERO;
        }

        products.add(new ProductReference(productType.getId(), productVersion));

        setProducts(products);
    }

    public void removeProduct(IProduct product) {
        removeProduct(product.getType());
    }

    /**
     * Drops every entry whose type equals productType and stores the rest through setProducts,
     * even when nothing was removed.
     */
    public void removeProduct(IProductType productType) {
        Set<ProductReference> products = getOwnProducts(true);

        for (Iterator<ProductReference> i = products.iterator(); i.hasNext();) {
            ProductReference productRef = i.next();
            if (productRef.getType().equals(productType)) {
                i.remove();
            }
        }

        setProducts(products);
    }

    /**
     * Leaves out the inherited placeholder.
     */
    public Set<ProductReference> getOwnProducts() {
        return getOwnProducts(false);
    }

    /**
     * With includePlaceholders and at least one dependency, the inherited placeholder is put first
     * unless already present, where it keeps its stored position; otherwise it is removed. The
     * result is a new set the caller may change.
     */
    public Set<ProductReference> getOwnProducts(boolean includePlaceholders) {
        List<ProductReference> products =
            new LinkedList<ProductReference>(getOwnProducts_raw());

        if (includePlaceholders) {
            boolean needsInheritedProductsPlaceholder = !getDependencies().isEmpty();

            if (needsInheritedProductsPlaceholder) {
                if (!products.contains(ProductReference.INHERITED)) {
                    products.add(0, ProductReference.INHERITED);
                }
            }
            else {
                products.remove(ProductReference.INHERITED);
            }
        }
        else {
            products.remove(ProductReference.INHERITED);
        }

        return new LinkedHashSet<ProductReference>(products);
    }

    /**
     * Parses the PRODUCTS entry, keeping the first occurrence of each type id; only when the entry
     * is missing altogether does it fall back to the contributors' legacy product lists.
     */
    private Set<ProductReference> getOwnProducts_raw() {
        List<ProductReference> products = new LinkedList<ProductReference>();
        Set<String> productTypeIds = new HashSet<String>();
        String value = get(STG__PRODUCTS);

        if (value != null) {
            // For example "a:1.0; b ;a:2.0;" yields a at 1.0 and b at Version.ZERO, and the second
            // a is dropped.
            for (String toupleToken : value.split(";")) { //$NON-NLS-1$
                if ((toupleToken = toupleToken.trim()).length() == 0) {
                    continue;
                }

                // Limit 2 keeps any further colons inside the version part.
                String[] tokens = toupleToken.split(":", 2); //$NON-NLS-1$
				tokens[0] = tokens[0].trim();
				if (tokens[0].length() != 0) {
					String productTypeId = tokens[0];
					Version productVersion = Version.ZERO;
					if (tokens.length == 2) {
						productVersion = Version.parse(tokens[1]);
					}
					if (productTypeIds.add(productTypeId)) {
						products.add(new ProductReference(productTypeId,
								productVersion));
					}
				}
			}
		} else {
            // An empty PRODUCTS string never reaches this branch; legacy lists are merged in
            // contributor order, deduplicated by resolved type id, first one winning.
            for (IContributor contributor : contributors) {
                Set<ProductReference> legacySetting = contributor.getLegacyProductsSetting();

                if (legacySetting != null) {
                    for (ProductReference product : legacySetting) {
                        if (productTypeIds.add(product.getResolvedTypeId())) {
                            products.add(product);
                        }
                    }
                }
            }
        }
        return new LinkedHashSet<ProductReference>(products);
    }

    /**
     * Reads the full product list of the inherited source, which already includes that
     * configuration's own inherited products, marks each reference as inherited and drops repeated
     * resolved type ids; returns an empty set when there is no source.
     */
    public Set<ProductReference> getInheritedProducts() {
        List<ProductReference> products = new LinkedList<ProductReference>();
        Set<String> productTypeIds = new HashSet<String>();
        IConfiguration inheritedProductsSource = getInheritedProductsSource();

        if (inheritedProductsSource != null) {
            for (ProductReference product : ProjectCoreUtils.getConfigurationSettings(
                inheritedProductsSource).getProducts()) {
                // Flag the product as coming from the referenced configuration
                product.setIsInherited();
                if (productTypeIds.add(product.getResolvedTypeId())) {
                    products.add(product);
                }
            }
        }
        return new LinkedHashSet<ProductReference>(products);
    }

    /**
     * Inherited products win on a shared resolved type id and are inserted where the placeholder
     * sits among own products. For example own [q, {inherited}, r] with inherited [a, q] keeps own
     * [{inherited}, r] after filtering and yields [a, q, r].
     */
    public Set<ProductReference> getProducts() {
        List<ProductReference> products = new LinkedList<ProductReference>();
        Set<String> productTypeIds = new HashSet<String>();
        Set<ProductReference> inheritedProducts_filtered = new LinkedHashSet<ProductReference>();

        // Add inherited products
        for (ProductReference product : getInheritedProducts()) {
            if (productTypeIds.add(product.getResolvedTypeId())) {
                inheritedProducts_filtered.add(product);
            }
        }

        // Add own products
        Set<ProductReference> ownProducts_filtered = new LinkedHashSet<ProductReference>();
        for (ProductReference product : getOwnProducts(true)) {
            if (productTypeIds.add(product.getResolvedTypeId())) {
                ownProducts_filtered.add(product);
            }
        }

        // Propagate the ordering made available by setProducts()
        products.addAll(ownProducts_filtered);
        if (!inheritedProducts_filtered.isEmpty()) {
            int insertionIndex = products.indexOf(ProductReference.INHERITED);

            // No placeholder can occur when a contributor supplies the source but there are no
            // dependencies; inherited products then go first.
            if (insertionIndex == -1) {
                insertionIndex = 0;
            }

            products.addAll(insertionIndex, inheritedProducts_filtered);
        }
        // Remove /{inherited} placeholder
        products.remove(ProductReference.INHERITED);

        return new LinkedHashSet<ProductReference>(products);
    }

    /**
     * Matches the exact type id first, then compares resolved type ids through
     * ProductDiscoveryManager; getProducts is evaluated afresh for each pass.
     */
    public ProductReference getProduct(String typeId) {
        for (ProductReference productRef : getProducts()) {
            if (productRef.typeId.equals(typeId)) {
                return productRef;
            }
        }

        String resolvedTypeId = ProductDiscoveryManager.INSTANCE.resolveProductTypeId(typeId);

        for (ProductReference productRef : getProducts()) {
            if (productRef.getResolvedTypeId().equals(resolvedTypeId)) {
                return productRef;
            }
        }

        // Fall back to the default SysConfig product
        if ("sysconfig".equals(typeId)) { //$NON-NLS-1$
            // This fallback applies only to the literal id sysconfig and builds a reference to the
            // default product, which need not be in the configuration's list.
            SysConfigProduct product = SysConfigProduct.getDefaultProduct();

            if (product != null) {
                return new ProductReference(product);
            }
        }

        return null;
    }

    //! Re-imports the build macros of all own products into the tool options.
    public void refreshProductMacroImports() {
        // With an empty old set every own product counts as added and none as removed, so each
        // product's macros are taken out of the options and reinserted at their computed
        // positions; records of products no longer listed are left untouched.
        adjustProductMacroImports(getOwnProducts(true), Collections.emptySet());
    }

    /**
     * Brings the macro references in the include path, symbols, search path, libraries and
     * manifests options in line with a product list change: macros recorded for removed products
     * are deleted, macros of added products are placed after those of the products preceding them,
     * and the record is saved.
     */
    private void adjustProductMacroImports(Set<ProductReference> newProducts,
        Set<ProductReference> oldProducts) {
        //
        // Figure out which products are to be added or removed
        //
        Set<ProductReference> addedProducts =
            new LinkedHashSet<ProductReference>(newProducts);
        addedProducts.removeAll(oldProducts);

        Set<ProductReference> removedProducts =
            new LinkedHashSet<ProductReference>(oldProducts);
        removedProducts.removeAll(newProducts);

        //
        // Check to see if the order of some of the resident products has changed.
        // If so, and the order change cannot be accounted only in terms of addition-removal,
        // we'll regenerate the whole set of macro imports.
        //
        boolean hasProductOrderChanged = false;
        // For example old [a, b, c] and new [b, a, d]: c is removed and d added, the kept lists
        // become [a, b] and [b, a], and since they differ every old product is removed and every
        // new one added again.
        List<ProductReference> newProducts_list =
            new LinkedList<ProductReference>(newProducts);
        List<ProductReference> oldProducts_list =
            new LinkedList<ProductReference>(oldProducts);

        oldProducts_list.removeAll(removedProducts);
        newProducts_list.removeAll(addedProducts);

        if (!newProducts_list.equals(oldProducts_list)) {
            hasProductOrderChanged = true;
        }

        // When the order changed no precedence map is built, so findProductMacroInsertionPoint
        // receives null and places each macro after the last entry belonging to any recorded
        // product.
        if (hasProductOrderChanged) {
            addedProducts = newProducts;
            removedProducts = oldProducts;
        }

        // Figure out the precedence product list so that we can place the new macros
        // after the precedence products in various options
        Map<ProductReference, Set<ProductReference>> addedProductsToPrecedingProducts =
            new LinkedHashMap<ProductReference, Set<ProductReference>>();

        // Maps each added product to the products before it in the new list; new [a, d, b] with d
        // added maps d to {a}.
        if (!hasProductOrderChanged) {
            if (!addedProducts.isEmpty()) {
                Set<ProductReference> precedingProducts = new LinkedHashSet<ProductReference>();

                for (ProductReference product : newProducts) {
                    if (addedProducts.contains(product)) {
                        addedProductsToPrecedingProducts.put(product,
                            new LinkedHashSet<ProductReference>(precedingProducts));
                    }
                    precedingProducts.add(product);
                }
            }
        }

        //
        // Remove deleted macros and add new macros
        //
        try {
            IOption optIncludePath = null;
            IOption optSearchPath = null;
            IOption optLibraries = null;
            IOption optSymbols = null;
            IOption optSysConfigManifests = null;

            // Lists start empty, so a missing tool or option leaves nothing to edit, and its
            // option is not written back.
            List<String> valIncludePath = new LinkedList<String>();
            List<String> valSearchPath = new LinkedList<String>();
            List<String> valLibraries = new LinkedList<String>();
            List<String> valSymbols = new LinkedList<String>();
            List<String> valSysConfigManifests = new LinkedList<String>();

            ITool compilerTool = ProjectCoreUtils.getCompilerTool(configuration.getToolChain());
            if (compilerTool != null) {
                optIncludePath = ProjectCoreUtils.getIncludePathOption(compilerTool);
                if (optIncludePath != null) {
                    valIncludePath =
                        ProjectCoreUtils.unquote(
                            (List<String>) optIncludePath.getValue());
                }

                optSymbols =
                    ProjectCoreUtils.getDefinedSymbolsOption(compilerTool);
                if (optSymbols != null) {
                    valSymbols =
                        ProjectCoreUtils.unquote(
                            (List<String>) optSymbols.getValue());
                }
            }

            ITool linkerTool = ProjectCoreUtils.getLinkerTool(configuration.getToolChain());
            if (linkerTool != null) {
                optSearchPath = ProjectCoreUtils.getSearchPathOption(linkerTool);
                if (optSearchPath != null) {
                    valSearchPath =
                        ProjectCoreUtils.unquote(
                            (List<String>) optSearchPath.getValue());
                }

                optLibraries = ProjectCoreUtils.getLibraryOption(linkerTool);
                if (optLibraries != null) {
                    valLibraries =
                        ProjectCoreUtils.unquote(
                            (List<String>) optLibraries.getValue());
                }
            }

            ITool sysConfigTool = ProjectCoreUtils.getSysConfigTool(configuration.getToolChain());
            if (sysConfigTool != null) {
                optSysConfigManifests =
                    ProjectCoreUtils.getSysConfigManifestsOption(sysConfigTool);

                if (optSysConfigManifests != null) {
                    valSysConfigManifests =
                        ProjectCoreUtils.unquote(
                            (List<String>) optSysConfigManifests.getValue());
                }
            }

            // When dependencies exist, the record also holds the placeholder's entry with the five
            // INHERITED_* macro references.
            Map<String, Set<String>> productMacroImports = getProductMacroImports();

            // REMOVED PRODUCTS
            for (ProductReference removedProductReference : removedProducts) {
                // Records are looked up by typeId; each recorded macro is removed from every
                // option list, not only the one it was added to, and List.remove drops only its
                // first occurrence.
                Set<String> macrosToRemove =
                    productMacroImports.remove(removedProductReference.typeId);
                if (macrosToRemove != null) {
                    for (String macroToRemove : macrosToRemove) {
                        valIncludePath.remove(macroToRemove);
                        valSearchPath.remove(macroToRemove);
                        valLibraries.remove(macroToRemove);
                        valSymbols.remove(macroToRemove);
                        valSysConfigManifests.remove(macroToRemove);
                    }
                }
            }

            // ADDED PRODUCTS
            for (ProductReference addedProductReference : addedProducts) {
                IProduct addedProduct = addedProductReference.getProduct();

                // An unresolvable product is skipped and gets no record, so nothing of it is
                // tracked for later removal.
                if (addedProduct == null) {
                    // TODO : Give user feedback/hints on what needs to be done to resolve the
                    // problem
                    continue;
                }
                else {
                    Set<ProductReference> precedingProducts = addedProductsToPrecedingProducts.get(
                        addedProductReference);
                    // New macros join an existing record for the type id rather than replacing it.
                    Set<String> macrosToAdd = productMacroImports.get(addedProduct.getType().getId());

                    if (macrosToAdd == null) {
                        productMacroImports.put(addedProduct.getType().getId(),
                            macrosToAdd = new LinkedHashSet<String>());
                    }

                    String macroToAdd = null;

                    // A null macro reference skips that option; an existing occurrence is removed
                    // first, so the macro moves to the computed position instead of appearing
                    // twice.
                    if ((macroToAdd = ProjectCoreUtils.createMacroRef(addedProduct.getCompilerIncludePathMacroName())) != null) {
                        macrosToAdd.add(macroToAdd);
                        valIncludePath.remove(macroToAdd);
                        valIncludePath.add(
                            findProductMacroInsertionPoint(valIncludePath, productMacroImports,
                                precedingProducts),
                            macroToAdd);
                    }

                    if ((macroToAdd = ProjectCoreUtils.createMacroRef(addedProduct.getLinkerLibraryPathMacroName())) != null) {
                        macrosToAdd.add(macroToAdd);
                        valSearchPath.remove(macroToAdd);
                        valSearchPath.add(
                            findProductMacroInsertionPoint(valSearchPath, productMacroImports,
                                precedingProducts),
                            macroToAdd);
                    }

                    if ((macroToAdd = ProjectCoreUtils.createMacroRef(addedProduct.getLinkerLibrariesMacroName())) != null) {
                        macrosToAdd.add(macroToAdd);
                        valLibraries.remove(macroToAdd);
                        valLibraries.add(
                            findProductMacroInsertionPoint(valLibraries, productMacroImports,
                                precedingProducts),
                            macroToAdd);
                    }

                    if ((macroToAdd = ProjectCoreUtils.createMacroRef(addedProduct.getCompilerSymbolsMacroName())) != null) {
                        macrosToAdd.add(macroToAdd);
                        valSymbols.remove(macroToAdd);
                        valSymbols.add(
                            findProductMacroInsertionPoint(valSymbols, productMacroImports,
                                precedingProducts),
                            macroToAdd);
                    }

                    if ((macroToAdd = ProjectCoreUtils.createMacroRef(addedProduct.getSysConfigManifestMacroName())) != null) {
                        macrosToAdd.add(macroToAdd);
                        valSysConfigManifests.remove(macroToAdd);
                        valSysConfigManifests.add(
                            findProductMacroInsertionPoint(valSysConfigManifests, productMacroImports,
                                precedingProducts),
                            macroToAdd);
                    }
                }
            }

            // WRITE BACK OPTION VALUES
            if (optIncludePath != null) {
                // Each list passes through a LinkedHashSet, dropping later duplicates while
                // keeping order, and is written only when its option exists.
                ProjectCoreUtils.setBuildOption(compilerTool, optIncludePath,
                    new LinkedHashSet<String>(valIncludePath));
            }
            if (optSearchPath != null) {
                ProjectCoreUtils.setBuildOption(linkerTool, optSearchPath,
                    new LinkedHashSet<String>(valSearchPath));
            }
            if (optLibraries != null) {
                ProjectCoreUtils.setBuildOption(linkerTool, optLibraries,
                    new LinkedHashSet<String>(valLibraries));
            }
            if (optSymbols != null) {
                ProjectCoreUtils.setBuildOption(compilerTool, optSymbols,
                    new LinkedHashSet<String>(valSymbols));
            }
            if (optSysConfigManifests != null) {
                ProjectCoreUtils.setBuildOption(sysConfigTool, optSysConfigManifests,
                    new LinkedHashSet<String>(valSysConfigManifests));
            }

            // WRITE BACK MACRO IMPORTS
            setProductMacroImports(productMacroImports);
        }
        catch (BuildException bx) {
            // A BuildException stops the write-back partway and leaves the macro record as it was
            // stored before.
            ProjectCorePlugin.log(bx);
        }
    }

    /**
     * Returns the index just after the last entry, compared unquoted, that belongs to the recorded
     * macros of precedingProducts, or of every recorded product when precedingProducts is null; 0
     * when none is found. For entries [p, A, q, B] and preceding macros {A} the result is 2.
     */
    private static int findProductMacroInsertionPoint(List<String> optionValue,
        Map<String, Set<String>> productMacroImports,
        Set<ProductReference> precedingProducts) {
        Set<String> allPrecedingMacros = new HashSet<String>();

        if (precedingProducts != null) {
            for (ProductReference precedingProduct : precedingProducts) {
                // Records are looked up by the preceding reference's typeId; a product without a
                // record adds nothing.
                Set<String> precedingProductMacros = productMacroImports.get(precedingProduct.typeId);
                if (precedingProductMacros != null) {
                    allPrecedingMacros.addAll(precedingProductMacros);
                }
            }
        }
        else {
            for (Set<String> precedingProductMacros : productMacroImports.values()) {
                allPrecedingMacros.addAll(precedingProductMacros);
            }
        }

        int insertionPoint = 0;
        for (int i = 0; i < optionValue.size(); i++) {
            String entry = optionValue.get(i);
            entry = ProjectCoreUtils.unquote(entry);

            if (allPrecedingMacros.contains(entry)) {
                insertionPoint = i + 1;
            }
        }
        return insertionPoint;
    }

    /**
     * Puts the specs under this configuration's name in a map kept as the operation's deferred
     * task argument under this class's name, creating the map on first use, and registers a
     * delegate that runs the configuration-scope migration when the operation performs deferred
     * tasks. A later call for the same configuration replaces its specs.
     */
    private void prepareProductMigrationOperation(
        final Map<IProduct, IProduct.MigrationSpec> migrationSpecs) {
        if (migrationSpecs == null || migrationSpecs.isEmpty()) {
            return;
        }

        // The instance from getInstance is released in the finally block even when queueing fails.
        ProjectChangeOperation projectChangeOperation = ProjectChangeOperation.getInstance(project);

        try {
            @SuppressWarnings("unchecked")
            Map<String, Map<IProduct, IProduct.MigrationSpec>> configurationNamesToMigrationSpecs =
                (Map<String, Map<IProduct, IProduct.MigrationSpec>>) projectChangeOperation
                    .getDeferredTaskArgument(ConfigurationSettings.class.getName(), false);

            if (configurationNamesToMigrationSpecs == null) {
                projectChangeOperation
                    .setDeferredTaskArgument(ConfigurationSettings.class.getName(),
                            configurationNamesToMigrationSpecs = new LinkedHashMap<String, Map<IProduct, IProduct.MigrationSpec>>());
            }

            configurationNamesToMigrationSpecs.put(configuration.getName(), migrationSpecs);

            projectChangeOperation.addDelegate(new ProjectChangeOperation.IDelegate() {
                @Override
                public void performDeferredTasks(ProjectChangeOperation projectChangeOperation) {
                    // Captures only the project; the deferred work finds configurations again by
                    // name.
                    performConfigurationScopeMigrationTasks(projectChangeOperation, project);
                }
            });
        }
        finally {
            projectChangeOperation.release();
        }
    }

    /**
     * For each queued configuration and product, applies in order product list changes, resource
     * replacement or removal, device and tool chain changes, option find-and-replace and build
     * variable deletion, logging each action, then applies the configuration to the project
     * description. File creation, deletion and path variable removal are only collected and run
     * afterwards by performProjectScopeMigrationTasks.
     */
    private static void performConfigurationScopeMigrationTasks(
        ProjectChangeOperation projectChangeOperation, IProject project) {
        @SuppressWarnings("unchecked")
        Map<String, Map<IProduct, IProduct.MigrationSpec>> configurationNamesToMigrationSpecs =
            (Map<String, Map<IProduct, IProduct.MigrationSpec>>) projectChangeOperation
                .getDeferredTaskArgument(ConfigurationSettings.class.getName(), true);

        if (configurationNamesToMigrationSpecs == null || configurationNamesToMigrationSpecs.isEmpty()) {
            return;
        }

        // One argument per product across all configurations, so a product's files are added once
        // even when several configurations migrate to it.
        Map<IProduct, ProjectScopeMigrationTaskArgument> projectScopeMigrationTaskArguments =
            new LinkedHashMap<IProduct, ProjectScopeMigrationTaskArgument>();

        try {
            ICProjectDescription projectDescription =
                CoreModel.getDefault().getProjectDescription(project);

            boolean projectDescription_changed = false;

            //
            // Perform config-scope options-modification migration steps
            //
            for (Map.Entry<String, Map<IProduct, IProduct.MigrationSpec>> e_configurationNamesToMigrationSpecs : configurationNamesToMigrationSpecs.entrySet()) {
                // Found by name because the device or tool chain change below may replace the
                // configuration object.
                IConfiguration configuration =
                    ProjectCoreUtils.findBuildConfigurationByName(
                        e_configurationNamesToMigrationSpecs.getKey(),
                        project);
                Map<IProduct, IProduct.MigrationSpec> migrationSpecs =
                    e_configurationNamesToMigrationSpecs.getValue();

                ConfigurationSettings settings = getInstance(configuration);

                for (Map.Entry<IProduct, IProduct.MigrationSpec> e_migrationSpecs : migrationSpecs.entrySet()) {
                    IProduct product = e_migrationSpecs.getKey();
                    IProduct.MigrationSpec migrationSpec = e_migrationSpecs.getValue();

                    ProjectScopeMigrationTaskArgument projectScopeMigrationTaskArgument =
                        projectScopeMigrationTaskArguments.get(product);

                    if (projectScopeMigrationTaskArgument == null) {
                        projectScopeMigrationTaskArguments.put(product,
                            projectScopeMigrationTaskArgument =
                                new ProjectScopeMigrationTaskArgument(migrationSpec));
                    }

                    // Each configuration and product pair is its own task, begun here and ended in
                    // the finally block.
                    String task = NLS.bind(ProjectCoreMessages.configurationSettings_task_migratingConfigurationToProduct,
                        new Object[] { configuration.getName(), product.toDisplayString(),
                            product.getLocation() });
                    projectChangeOperation.beginTask(task, configuration);

                    final ProjectScopeMigrationTaskArgument fProjectScopeMigrationTaskArgument =
                        projectScopeMigrationTaskArgument;

                    // Each step has its own catch, so a failure is logged against the
                    // configuration and the later steps still run.
                    try {
                        // ANY PRODUCT CHANGES
                        if ((migrationSpec.goal.remove != null
                            && migrationSpec.goal.remove.products != null)
                            || (migrationSpec.goal.add != null
                                && migrationSpec.goal.add.products != null)) {

                            try {
                                // When a removal list exists, each raw entry whose typeId matches
                                // no removal entry is kept and every removed one is logged; the
                                // add list is then appended.
                                Set<ProductReference> products = settings.getOwnProducts_raw();
                                Set<ProductReference> newProducts = new LinkedHashSet<ProductReference>();

                                if (migrationSpec.goal.remove != null
                                    && migrationSpec.goal.remove.products != null) {

                                    for (Iterator<ProductReference> i = products.iterator(); i.hasNext();) {
                                        ProductReference next = i.next();

                                        boolean matchFound = false;

                                        for (ProductReference toRemove : migrationSpec.goal.remove.products) {
                                            if (next.typeId.equals(toRemove.typeId)) {
                                                projectChangeOperation.logNote(
                                                    NLS.bind(ProjectCoreMessages.configurationSettings_msg_productReferenceRemoved,
                                                        next.toDisplayString(false)),
                                                    configuration);
                                                matchFound = true;
                                                break;
                                            }
                                        }

                                        if (!matchFound) {
                                            newProducts.add(next);
                                        }
                                    }
                                }

                                // Need to check for collision with re-adding the same product
                                // with a different version
                                if (migrationSpec.goal.add != null
                                    && migrationSpec.goal.add.products != null) {
                                    for (ProductReference toAdd : migrationSpec.goal.add.products) {
                                        projectChangeOperation.logNote(
                                            NLS.bind(ProjectCoreMessages.configurationSettings_msg_productReferenceAdded,
                                                toAdd.toDisplayString(false)),
                                            configuration);
                                        // newProducts is a LinkedHashSet, so an added reference
                                        // equal to a kept one is not stored twice.
                                        newProducts.add(toAdd);
                                    }
                                }

                                if (!newProducts.toArray().equals(products.toArray())) {
                                    // Goes through setProducts, so macro imports are adjusted and
                                    // contributors notified for the migrated list as well.
                                    settings.setProducts(newProducts);
                                }
                            }
                            catch (Exception x) {
                                projectChangeOperation.logError(x, configuration);
                            }
                        }

                        // RESOURCE ACTIONS
                        {
                            final IConfiguration fConfiguration = configuration;

                            // Walks the project tree: the project itself is always entered,
                            // generated resources are skipped with their children, and a resource
                            // matched by a change or remove filter is handled once without
                            // descending into it.
                            project.accept(new IResourceVisitor() {
                                @Override
                                public boolean visit(IResource r) throws CoreException {
                                    if (r == project) {
                                        return true;
                                    }

                                    if (ProjectCoreUtils.isGeneratedResource(r)) {
                                        return false;
                                    }

                                    // Change resource/folder location
                                    if (migrationSpec.goal.change != null
                                        && migrationSpec.goal.change.files != null) {

                                        for (IProduct.MigrationSpec.Goal.Change.File change_file : migrationSpec.goal.change.files) {
                                            // A resource matches by regex on its project-relative
                                            // path, or, when it is linked or inside a linked
                                            // folder, by regex on its raw location; the first
                                            // matching change entry is used.
                                            if ((change_file.pathFilter != null && r.getProjectRelativePath().toString().matches(change_file.pathFilter))
                                                || (change_file.locationFilter != null
                                                    && r.isLinked(IResource.CHECK_ANCESTORS)
                                                    && r.getRawLocation() != null
                                                    && r.getRawLocation().toString().matches(change_file.locationFilter))) {

                                                // The new file takes the last segment of the new
                                                // location as its name unless targetName is set, and
                                                // sits beside the old resource unless targetFolder
                                                // names a project folder.
                                                IPath newLocation =
                                                    Path.fromOSString(change_file.replaceWithLocation);
                                                Object parent = r.getParent();

                                                if (change_file.targetFolder != null) {
                                                    parent =
                                                        project.getFolder(change_file.targetFolder);
                                                }

                                                String targetName = newLocation.lastSegment();
                                                if (change_file.targetName != null) {
                                                    targetName = change_file.targetName;
                                                }

                                                IFile targetFile =
                                                    ((IContainer) parent).getFile(Path.fromOSString(targetName));
                                                ProjectScopeMigrationTaskArgument.FileToAdd fileToAdd =
                                                    new ProjectScopeMigrationTaskArgument.FileToAdd(
                                                        targetFile, newLocation);

                                                String note = null;
                                                // Deletion is asked for only by the delete action;
                                                // otherwise the old resource is excluded from this
                                                // configuration's build now and remembered for the
                                                // report.
                                                boolean delete =
                                                    change_file.removeAction == IProduct.MigrationSpec.Goal.Change.File.RemoveAction.delete;

                                                if (delete
                                                    && r.isLinked(IResource.CHECK_ANCESTORS)
                                                    && !r.isLinked()) {
                                                    // Resource lives inside a linked folder;
                                                    // exclude it instead of deleting it
                                                    delete = false;
                                                }

                                                // Deletion is deferred to the project-scope step,
                                                // where it happens right before the replacement is
                                                // added.
                                                if (delete) {
                                                    fileToAdd.replacedFilesToDelete.add(r);
                                                }
                                                else {
                                                    note = NLS.bind(ProjectCoreMessages.configurationSettings_msg_fileExcludedFromBuild,
                                                        r.getProjectRelativePath());
                                                    ProjectCoreUtils.excludeFromBuild(r,
                                                        fConfiguration, true);
                                                    fileToAdd.replacedFilesExcluded.add(r);
                                                }

                                                // Link actions go to filesToLink and every other
                                                // replace action copies from the product location. A
                                                // note is logged only for exclusions here; deletions
                                                // are reported when they happen.
                                                if (change_file.replaceAction == IProduct.MigrationSpec.Goal.Change.File.ReplaceAction.link) {
                                                    if (note != null) {
                                                        note += NLS.bind(ProjectCoreMessages.configurationSettings_msg_toBeReplacedWithLinkedFile,
                                                            newLocation);
                                                        projectChangeOperation.logNote(note,
                                                            fConfiguration);
                                                    }

                                                    fProjectScopeMigrationTaskArgument.filesToLink.add(fileToAdd);
                                                }
                                                else {
                                                    if (note != null) {
                                                        note += NLS.bind(ProjectCoreMessages.configurationSettings_msg_toBeReplacedWithCopiedFile,
                                                            product.getLocation().append(newLocation));
                                                        projectChangeOperation.logNote(note,
                                                            fConfiguration);
                                                    }

                                                    fProjectScopeMigrationTaskArgument.filesToCopy.add(fileToAdd);
                                                }

                                                // Once a change entry handles the resource, remove
                                                // filters are not checked for it.
                                                return false;
                                            }
                                        }
                                    }

                                    // Remove other files related to product
                                    if (migrationSpec.goal.remove != null
                                        && migrationSpec.goal.remove.files != null) {
                                        // Remove entries match the same way; the delete action
                                        // defers deletion to the project-scope step, any other
                                        // action excludes the resource from this configuration's
                                        // build at once.
                                        for (IProduct.MigrationSpec.Goal.Remove.File remove_file : migrationSpec.goal.remove.files) {
                                            if ((remove_file.pathFilter != null && r.getProjectRelativePath().toString().matches(remove_file.pathFilter))
                                                || (remove_file.locationFilter != null
                                                    && r.isLinked(IResource.CHECK_ANCESTORS)
                                                    && r.getRawLocation() != null
                                                    && r.getRawLocation().toString().matches(remove_file.locationFilter))) {

                                                boolean delete =
                                                    remove_file.action == IProduct.MigrationSpec.Goal.Remove.File.Action.delete;

                                                if (delete
                                                    && r.isLinked(IResource.CHECK_ANCESTORS)
                                                    && !r.isLinked()) {
                                                    // Resource lives inside a linked folder;
                                                    // exclude it instead of deleting it
                                                    delete = false;
                                                }

                                                if (delete) {
                                                    fProjectScopeMigrationTaskArgument.filesToDelete.add(r);
                                                }
                                                else {
                                                    projectChangeOperation.logNote(
                                                        NLS.bind(ProjectCoreMessages.configurationSettings_msg_fileExcludedFromBuild,
                                                            r.getProjectRelativePath()),
                                                        fConfiguration);
                                                    ProjectCoreUtils.excludeFromBuild(r,
                                                        fConfiguration, true);
                                                }

                                                return false;
                                            }
                                        }
                                    }

                                    // Folders that matched nothing are descended into; files end
                                    // the branch.
                                    return (r.getType() != IResource.FILE);
                                }
                            });
                        }

                        ICConfigurationDescription configurationDescription;

                        // OTHER PROJECT CHANGES
                        {
                            try {
                                // One modify command gathers the device and tool chain changes, so
                                // the project is modified at most once per product.
                                ProjectModifier.ProjectModifyCommand cmd =
                                    new ProjectModifier.ProjectModifyCommand(configuration);
                                String configurationName = configuration.getName();
                                boolean runModifyCommand = false;

                                // Device change
                                if (migrationSpec.goal.deviceFilter != null) {
                                    // The device changes only when the current id is missing or
                                    // fails the regex; the first device of the configuration's ISA
                                    // family whose id matches is chosen, and no match leaves the
                                    // device alone.
                                    if (settings.getDeviceId() == null
                                        || !settings.getDeviceId().matches(
                                            migrationSpec.goal.deviceFilter)) {

                                        for (Device device : Device.getInstances(
                                            ProjectCoreUtils.getISAFamily(configuration),
                                            true)) {
                                            if (device.getId().matches(
                                                migrationSpec.goal.deviceFilter)) {
                                                projectChangeOperation.logNote(
                                                    NLS.bind(ProjectCoreMessages.configurationSettings_msg_deviceChanged,
                                                        device.getName(), device.getId()),
                                                    configuration);
                                                cmd.device = device;
                                                runModifyCommand = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Toolchain change
                                if (migrationSpec.goal.toolChain != null) {
                                    // Compared by identity with the configuration's current tool
                                    // chain.
                                    if (migrationSpec.goal.toolChain != ProjectCoreUtils.getToolChain(configuration)) {
                                        projectChangeOperation.logNote(
                                            NLS.bind(ProjectCoreMessages.configurationSettings_msg_toolChainChanged,
                                                migrationSpec.goal.toolChain),
                                            configuration);
                                        cmd.toolChain = migrationSpec.goal.toolChain;
                                        runModifyCommand = true;
                                    }
                                }

                                if (runModifyCommand) {
                                    CommonServiceCallback callback = new CommonServiceCallback();
                                    ProjectModifier.INSTANCE.modifyCCSProject(cmd, callback);

                                    // The modification may replace the configuration, so it and
                                    // its settings are looked up again by name before later steps
                                    // use them; callback errors are only written to the log.
                                    configuration =
                                        ProjectCoreUtils.findBuildConfigurationByName(
                                            configurationName,
                                            project);
                                    settings =
                                        ConfigurationSettings.getInstance(configuration);

                                    if (callback.hasErrors()) {
                                        // Log to error log
                                        ProjectCorePlugin.log(callback.getStatus());
                                    }
                                }
                            }
                            catch (Exception x) {
                                projectChangeOperation.logError(x, configuration);
                            }

                            // Variable deletion below needs a writable description, so a read-only
                            // one is swapped for the matching entry of the project description
                            // saved at the end.
                            configurationDescription =
                                ManagedBuildManager.getDescriptionForConfiguration(configuration);

                            if (configurationDescription.isReadOnly()) {
                                configurationDescription =
                                    projectDescription.getConfigurationById(configuration.getId());
                            }
                        }

                        // TOOL OPTION VALUE CHANGES
                        if (migrationSpec.goal.change != null
                            && migrationSpec.goal.change.toolFlagValues != null) {
                            try {
                                // Only options held by the tool itself are changed, not ones it
                                // gets from another holder.
                                for (ITool tool : configuration.getToolChain().getTools()) {
                                    for (IOption opt : tool.getOptions()) {
                                        if (opt.getOptionHolder() != tool) {
                                            continue;
                                        }

                                        for (IProduct.MigrationSpec.Goal.Change.ToolFlagValue change_toolFlagValue : migrationSpec.goal.change.toolFlagValues) {
                                            // A null idFilter applies the change to every option;
                                            // otherwise the option's base id must match the regex.
                                            if (change_toolFlagValue.idFilter != null
                                                && !opt.getBaseId().matches(
                                                    change_toolFlagValue.idFilter)) {
                                                continue;
                                            }

                                            // String values get a regex replaceAll, so find old
                                            // with replaceWith new turns x_old into x_new. The
                                            // option is written and a note logged only when the
                                            // value changed; the short message is used when both
                                            // previews are under 50 characters.
                                            if (opt.getBasicValueType() == IOption.STRING) {
                                                String value = (String) opt.getValue();
                                                String setting =
                                                    ProjectCoreUtils.generateOptionPreviewString(
                                                        tool, opt);
                                                String newValue =
                                                    value.replaceAll(change_toolFlagValue.find,
                                                        change_toolFlagValue.replaceWith);

                                                if (!newValue.equals(value)) {
                                                    ProjectCoreUtils.setBuildOption(tool, opt,
                                                        newValue);

                                                    String newSetting = ProjectCoreUtils.generateOptionPreviewString(
                                                        tool, opt);

                                                    if (setting.length() < 50
                                                        && newSetting.length() < 50) {
                                                        projectChangeOperation.logNote(
                                                            NLS.bind(
                                                                ProjectCoreMessages.configurationSettings_msg_settingMigrated,
                                                                setting, newSetting),
                                                            tool);
                                                    }
                                                    else {
                                                        projectChangeOperation.logNote(
                                                            NLS.bind(
                                                                ProjectCoreMessages.configurationSettings_msg_settingMigrated_long,
                                                                setting, newSetting),
                                                            tool);
                                                    }
                                                }
                                            }
                                            else if (opt.getBasicValueType() == IOption.STRING_LIST) {
                                                // Lists are changed entry by entry and entries that
                                                // become empty are dropped, so [-a, -b] with find -b
                                                // and an empty replacement gives [-a].
                                                List<String> value =
                                                    (List<String>) opt.getValue();
                                                String setting =
                                                    ProjectCoreUtils.generateOptionPreviewString(
                                                        tool, opt);
                                                List<String> newValue = new LinkedList<String>();

                                                for (String entry : value) {
                                                    String newEntry =
                                                        entry.replaceAll(
                                                            change_toolFlagValue.find,
                                                            change_toolFlagValue.replaceWith);
                                                    if (!newEntry.isEmpty()) {
                                                        newValue.add(newEntry);
                                                    }
                                                }

                                                if (!newValue.equals(value)) {
                                                    ProjectCoreUtils.setBuildOption(tool, opt,
                                                        newValue);

                                                    String newSetting = ProjectCoreUtils.generateOptionPreviewString(
                                                        tool, opt);

                                                    if (setting.length() < 50
                                                        && newSetting.length() < 50) {
                                                        projectChangeOperation.logNote(
                                                            NLS.bind(
                                                                ProjectCoreMessages.configurationSettings_msg_settingMigrated,
                                                                setting, newSetting),
                                                            tool);
                                                    }
                                                    else {
                                                        projectChangeOperation.logNote(
                                                            NLS.bind(
                                                                ProjectCoreMessages.configurationSettings_msg_settingMigrated_long,
                                                                setting, newSetting),
                                                            tool);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception x) {
                                projectChangeOperation.logError(x, configuration);
                            }
                        }

                        // BUILD VARIABLE CHANGES
                        if (migrationSpec.goal.remove != null
                            && migrationSpec.goal.remove.variables != null) {
                            try {
                                // Deletes each user build variable of the configuration whose name
                                // matches a removal regex, stopping at the first matching filter;
                                // list-valued variables are logged with a placeholder text instead
                                // of their value.
                                IUserVarSupplier variableSupplier = CCorePlugin.getUserVarSupplier();
                                for (ICdtVariable variable : variableSupplier.getMacros(
                                    configurationDescription)) {
                                    for (IProduct.MigrationSpec.Goal.Remove.Variable remove_variable : migrationSpec.goal.remove.variables) {
                                        if (variable.getName().matches(remove_variable.nameFilter)) {
                                            projectChangeOperation.logNote(
                                                NLS.bind(ProjectCoreMessages.configurationSettings_msg_buildVariableDeleted,
                                                    variable.getName(),
                                                    CdtVariableResolver.isStringListVariable(variable.getValueType()) ? "<list-value>" : variable.getStringValue()), //$NON-NLS-1$
                                                configuration);

                                            variableSupplier.deleteMacro(variable.getName(),
                                                configurationDescription);
                                            // Marks the project description to be saved at the
                                            // end.
                                            projectDescription_changed = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            catch (Exception x) {
                                projectChangeOperation.logError(x);
                            }
                        }
                    }
                    catch (Exception x) {
                        projectChangeOperation.logError(x, configuration);
                    }
                    finally {
                        projectChangeOperation.endTask(task);
                    }
                }

                // Runs once per configuration after all its products; applyConfiguration is the
                // left operand, so it is always called, and an earlier true is kept.
                projectDescription_changed =
                    BuildSettingsUtil.applyConfiguration(configuration,
                        projectDescription, true) || projectDescription_changed;
            }

            //
            // Perform project-scope migration steps
            //
            performProjectScopeMigrationTasks(projectScopeMigrationTaskArguments,
                projectChangeOperation, project);

            // Saved once, after every configuration and the project-scope steps.
            if (projectDescription_changed) {
                CoreModel.getDefault().setProjectDescription(project,
                    projectDescription);
            }
        }
        catch (Exception x) {
            projectChangeOperation.logError(x);
        }
    }

    /**
     * Runs the collected file work once per product: deletes resources marked for removal, then
     * for each copy and link deletes the resources it replaces, reports excluded ones and creates
     * the target if absent, keeping an existing one with a warning, and finally clears matching
     * path variables. A failure in one product's steps is logged and the next product still runs.
     */
    private static void performProjectScopeMigrationTasks(
        Map<IProduct, ProjectScopeMigrationTaskArgument> projectScopeMigrationTaskArguments,
        ProjectChangeOperation projectChangeOperation, IProject project) {
        if (projectScopeMigrationTaskArguments == null
            || projectScopeMigrationTaskArguments.isEmpty()) {
            return;
        }

        try {

            // Set when a file is copied on disk; the copy bypasses the workspace API, so the
            // project is refreshed once at the end.
            final boolean[] refreshProject = new boolean[1];

            //
            // Perform project-scope steps
            //
            for (Map.Entry<IProduct, ProjectScopeMigrationTaskArgument> e_projectScopeMigrationTaskArguments : projectScopeMigrationTaskArguments.entrySet()) {
                IProduct product = e_projectScopeMigrationTaskArguments.getKey();
                ProjectScopeMigrationTaskArgument projectScopeMigrationTaskArgument =
                    e_projectScopeMigrationTaskArguments.getValue();

                String task =
                    NLS.bind(ProjectCoreMessages.configurationSettings_task_migratingProjectToProduct_deferredSteps,
                        new Object[] { product.toDisplayString(), product.getLocation() });
                projectChangeOperation.beginTask(task);

                try {

                    // Delete resources marked for removal
                    for (IResource fileToDelete : projectScopeMigrationTaskArgument.filesToDelete) {
                        projectChangeOperation.logNote(
                            NLS.bind(ProjectCoreMessages.configurationSettings_msg_fileDeleted,
                                fileToDelete.getProjectRelativePath()));
                        // Forced deletion without a progress monitor.
                        fileToDelete.delete(true, null);
                    }

                    // Copy new files or folders if they are absent
                    for (ProjectScopeMigrationTaskArgument.FileToAdd fileToCopy : projectScopeMigrationTaskArgument.filesToCopy) {
                        if (!fileToCopy.replacedFilesToDelete.isEmpty()) {
                            for (IResource fileToDelete : fileToCopy.replacedFilesToDelete) {
                                String note =
                                    NLS.bind(ProjectCoreMessages.configurationSettings_msg_fileDeleted,
                                        fileToDelete.getProjectRelativePath());

                                note += NLS.bind(
                                    ProjectCoreMessages.configurationSettings_msg_andReplacedWithCopiedFile,
                                    product.getLocation().append(
                                        fileToCopy.location));
                                projectChangeOperation.logNote(note);

                                fileToDelete.delete(true, null);
                            }
                        }

                        if (!fileToCopy.replacedFilesExcluded.isEmpty()) {
                            for (IResource fileExcluded : fileToCopy.replacedFilesExcluded) {
                                String note =
                                    NLS.bind(ProjectCoreMessages.configurationSettings_msg_filePreviouslyExcludedFromBuild,
                                        fileExcluded.getProjectRelativePath());

                                note += NLS.bind(
                                    ProjectCoreMessages.configurationSettings_msg_wasReplacedWithCopiedFile,
                                    product.getLocation().append(
                                        fileToCopy.location));
                                projectChangeOperation.logNote(note);
                            }
                        }

                        // Copies with java.nio into the target's file-system location and makes
                        // the copy writable; an IOException is logged and the remaining files are
                        // still processed.
                        if (!fileToCopy.targetFile.exists()) {
                            try {
                                java.nio.file.Files.copy(product.getLocation().append(
                                    fileToCopy.location).toFile().toPath(),
                                    fileToCopy.targetFile.getLocation().toFile().toPath());
                                fileToCopy.targetFile.getLocation().toFile().setWritable(true);
                                refreshProject[0] = true;
                            }
                            catch (IOException iox) {
                                projectChangeOperation.logError(iox);
                            }
                        }
                        else {
                            projectChangeOperation.logWarning(
                                NLS.bind(ProjectCoreMessages.configurationSettings_msg_existingResourceKept,
                                    fileToCopy.targetFile.getProjectRelativePath()));
                        }
                    }

                    // Link new files or folders if they are absent
                    for (ProjectScopeMigrationTaskArgument.FileToAdd fileToLink : projectScopeMigrationTaskArgument.filesToLink) {
                        if (!fileToLink.replacedFilesToDelete.isEmpty()) {
                            for (IResource fileToDelete : fileToLink.replacedFilesToDelete) {
                                String note =
                                    NLS.bind(ProjectCoreMessages.configurationSettings_msg_fileDeleted,
                                        fileToDelete.getProjectRelativePath());

                                note += NLS.bind(
                                    ProjectCoreMessages.configurationSettings_msg_andReplacedWithLinkedFile,
                                    fileToLink.location);
                                projectChangeOperation.logNote(note);

                                fileToDelete.delete(true, null);
                            }
                        }

                        if (!fileToLink.replacedFilesExcluded.isEmpty()) {
                            for (IResource fileExcluded : fileToLink.replacedFilesExcluded) {
                                String note =
                                    NLS.bind(ProjectCoreMessages.configurationSettings_msg_filePreviouslyExcludedFromBuild,
                                        fileExcluded.getProjectRelativePath());

                                note += NLS.bind(
                                    ProjectCoreMessages.configurationSettings_msg_wasReplacedWithLinkedFile,
                                    fileToLink.location);
                                projectChangeOperation.logNote(note);
                            }
                        }

                        // Creates a link to the location, allowing a location that does not exist
                        // on disk yet.
                        if (!fileToLink.targetFile.exists()) {
                            fileToLink.targetFile.createLink(fileToLink.location,
                                IResource.ALLOW_MISSING_LOCAL, null);
                        }
                        else {
                            projectChangeOperation.logWarning(
                                NLS.bind(ProjectCoreMessages.configurationSettings_msg_existingResourceKept,
                                    fileToLink.targetFile.getProjectRelativePath()));
                        }
                    }

                    // Delete path variables
                    if (projectScopeMigrationTaskArgument.migrationSpec.goal.remove != null
                        && projectScopeMigrationTaskArgument.migrationSpec.goal.remove.variables != null) {
                        try {
                            // Each project path variable name is tested against the removal
                            // regexes; a match is logged with its URI decoded as UTF-8 and then
                            // removed by setting a null value.
                            IPathVariableManager pathVariables = project.getPathVariableManager();
                            for (String variableName : pathVariables.getPathVariableNames()) {
                                for (IProduct.MigrationSpec.Goal.Remove.Variable remove_variable : projectScopeMigrationTaskArgument.migrationSpec.goal.remove.variables) {
                                    if (variableName.matches(remove_variable.nameFilter)) {
                                        projectChangeOperation.logNote(
                                            NLS.bind(ProjectCoreMessages.configurationSettings_msg_pathVariableDeleted,
                                                variableName, java.net.URLDecoder.decode(
                                                pathVariables.getURIValue(
                                                    variableName).toString(),
                                                java.nio.charset.Charset.forName("UTF-8")))); //$NON-NLS-1$

                                        pathVariables.setURIValue(variableName, null);
                                        break;
                                    }
                                }
                            }
                        }
                        catch (Exception x) {
                            projectChangeOperation.logError(x);
                        }
                    }
                }
                catch (Exception x) {
                    projectChangeOperation.logError(x);
                }
                finally {
                    projectChangeOperation.endTask(task);
                }
            }

            // Makes the workspace pick up the files copied outside its API.
            if (refreshProject[0]) {
                project.refreshLocal(IResource.DEPTH_INFINITE, null);
            }
        }
        catch (Exception x) {
            projectChangeOperation.logError(x);
        }
    }

    /**
     * Builds one ProductExports per resolvable own product, keyed by type id, copying its include
     * path, library path, libraries, symbols and manifest; null collections count as empty,
     * unresolvable references are skipped and the inherited placeholder is left out.
     */
    public Map<String, ProductExports> getOwnProductExports() {
        Map<String, ProductExports> exports = new LinkedHashMap<String, ProductExports>();

        for (ProductReference productReference : getOwnProducts()) {
            IProduct product = productReference.getProduct();

            if (product == null) {
                continue;
            }
            else {
                ProductExports productExports = new ProductExports(product.getType().getId());
                exports.put(product.getType().getId(), productExports);

                Set<String> includPath = product.getCompilerIncludePath();
                if (includPath != null) {
                    productExports.includePath.addAll(includPath);
                }

                Set<String> searchPath = product.getLinkerLibraryPath();
                if (searchPath != null) {
                    productExports.libraryPath.addAll(searchPath);
                }

                Set<String> libraries = product.getLinkerLibraries();
                if (libraries != null) {
                    productExports.libraries.addAll(libraries);
                }

                Set<String> symbols = product.getCompilerSymbols();
                if (symbols != null) {
                    productExports.symbols.addAll(symbols);
                }

                productExports.sysConfigManifest = product.getSysConfigManifest();
            }
        }

        return exports;
    }

    /**
     * Returns the full exports of the inherited source, which already include that configuration's
     * own inherited exports; empty without a source.
     */
    public Map<String, ProductExports> getInheritedProductExports() {
        Map<String, ProductExports> exports = new LinkedHashMap<String, ProductExports>();
        IConfiguration inheritedProductsSource = getInheritedProductsSource();

        if (inheritedProductsSource != null) {
            exports.putAll(ProjectCoreUtils.getConfigurationSettings(
                inheritedProductsSource).getProductExports());
        }
        return exports;
    }

    /**
     * Inherited exports are put last, so on a shared type id the inherited entry replaces the own
     * one while the key keeps the position of the own entry.
     */
    public Map<String, ProductExports> getProductExports() {
        Map<String, ProductExports> exports = new LinkedHashMap<String, ProductExports>();
        exports.putAll(getOwnProductExports());
        exports.putAll(getInheritedProductExports());
        return exports;
    }

    /**
     * Writes the record as a JSON object of arrays, leaving out products whose macro set is null
     * or empty, so a product with no macros left disappears from the setting.
     */
    private void setProductMacroImports(Map<String, Set<String>> imports) {
        JSONObject jsImports = new JSONObject();

        try {
            for (Map.Entry<String, Set<String>> e : imports.entrySet()) {
                Set<String> productImports = e.getValue();
                if (productImports != null && !productImports.isEmpty()) {
                    jsImports.put(e.getKey(), new JSONArray(productImports));
                }
            }
        }
        catch (JSONException x) {
            // On a JSON error the object built so far is still stored.
            ProjectCorePlugin.log(x);
        }

        set(STG__PRODUCT_MACRO_IMPORTS, jsImports.toString());
    }

    /**
     * Parses the JSON record into ordered sets; when dependencies exist and there is no
     * placeholder entry, one is added with the five INHERITED_* macro references, and without
     * dependencies it is removed. Returns an empty map when the entry is missing; malformed JSON
     * is logged and the entries read so far are returned without the placeholder step.
     */
    public Map<String, Set<String>> getProductMacroImports() {
        // Rebuild list of imported macros
        Map<String, Set<String>> imports = new LinkedHashMap<String, Set<String>>();
        try {
            String stg = get(STG__PRODUCT_MACRO_IMPORTS);

            if (stg != null) {
                JSONObject jsImports = new JSONObject(stg);
                for (@SuppressWarnings("unchecked")
                Iterator<String> i = jsImports.keys(); i.hasNext();) {
                    String productId = i.next();
                    JSONArray jsProductImports = jsImports.getJSONArray(productId);
                    Set<String> productImports = new LinkedHashSet<String>();
                    for (int j = 0; j < jsProductImports.length(); j++) {
                        productImports.add(jsProductImports.getString(j));
                    }
                    imports.put(productId, productImports);
                }
            }

            // Include {inherited} placeholder and its associated macros if "referenced" configuration
            // products are in effect
            boolean needsInheritedProductsPlaceholder = !getDependencies().isEmpty();

            if (needsInheritedProductsPlaceholder) {
                if (!imports.containsKey(ProductReference.INHERITED.typeId)) {
                    Set<String> inheritedProductImports = new LinkedHashSet<String>();
                    inheritedProductImports.add(
                        ProjectCoreUtils.createMacroRef("INHERITED_INCLUDE_PATH")); //$NON-NLS-1$
                    inheritedProductImports.add(
                        ProjectCoreUtils.createMacroRef("INHERITED_LIBRARY_PATH")); //$NON-NLS-1$
                    inheritedProductImports.add(
                        ProjectCoreUtils.createMacroRef("INHERITED_LIBRARIES")); //$NON-NLS-1$
                    inheritedProductImports.add(
                        ProjectCoreUtils.createMacroRef("INHERITED_SYMBOLS")); //$NON-NLS-1$
                    inheritedProductImports.add(
                        ProjectCoreUtils.createMacroRef("INHERITED_SYSCONFIG_MANIFESTS")); //$NON-NLS-1$

                    imports.put(ProductReference.INHERITED.typeId, inheritedProductImports);
                }
            }
            else {
                imports.remove(ProductReference.INHERITED.typeId);
            }
        }
        catch (JSONException x) {
            ProjectCorePlugin.log(x);
        }

        return imports;
    }

    /**
     * The first contributor naming a source decides, and naming this configuration means no
     * inheritance at all; otherwise the first dependency in map order is resolved, which may give
     * null.
     */
    public IConfiguration getInheritedProductsSource() {
        // Find out products source from contributors
        for (IContributor contributor : contributors) {
            IConfiguration productsSource = contributor.getProductsSettingSource();

            if (productsSource != null) {
                if (productsSource.getId().equals(configuration.getId())) {
                    return null;
                }
                else {
                    return productsSource;
                }
            }
        }

        // Otherwise inherit from the first dependency
        Map<IProject, ConfigurationReference> dependencies = getDependencies();
        if (dependencies != null && !dependencies.isEmpty()) {
            Map.Entry<IProject, ConfigurationReference> defaultDependency =
                dependencies.entrySet().iterator().next();

            IProject referencedProject = defaultDependency.getKey();
            ConfigurationReference referencedConfiguration =
                defaultDependency.getValue();

            return referencedConfiguration.resolve(referencedProject);
        }
        else {
            return null;
        }
    }

    /**
     * Contributor paths come first, then for each resolvable product in getProducts order its
     * source lookup path followed by its location; the set drops repeats.
     */
    public Set<IPath> getProductSourceLookupPath() {
        Set<IPath> lookupPath = new LinkedHashSet<IPath>();
        for (IContributor contributor : contributors) {
            Set<IPath> contributedLookupPath = contributor.getProductSourceLookupPath();
            if (contributedLookupPath != null) {
                lookupPath.addAll(contributedLookupPath);
            }
        }

        for (ProductReference productRef : getProducts()) {
            IProduct product = productRef.getProduct();
            if (product != null) {
                lookupPath.addAll(product.getSourceLookupPath());
                lookupPath.add(product.getLocation());
            }
        }

        return lookupPath;
    }

    /**
     * Union of the contributors' flags in contributor order; empty when none contribute.
     */
    public Set<String> getImplicitCompilerFlags() {
        Set<String> flags = new LinkedHashSet<String>();
        for (IContributor contributor : contributors) {
            Set<String> contributedFlags = contributor.getImplicitCompilerFlags();
            if (contributedFlags != null) {
                flags.addAll(contributedFlags);
            }
        }
        return flags;
    }

    /**
     * Stores the enum name, so mode must not be null; returns set's result, false when the
     * settings option is missing or the value is unchanged.
     */
    public boolean setClangTidyMode(Mode mode) {
        return set(STG__CLANG_TIDY__MODE, mode.name());
    }

    /**
     * WORKSPACE when the entry is missing; a name that is not a Mode constant is ignored and also
     * gives WORKSPACE.
     */
    public Mode getClangTidyMode() {
        Mode mode = Mode.WORKSPACE;
        String modeString = get(STG__CLANG_TIDY__MODE);
        if (modeString != null) {
            try {
                mode = Mode.valueOf(modeString);
            }
            catch (Exception x) {
            }
        }
        return mode;
    }

    /**
     * Joins the checks with commas through ProjectCoreUtils.join.
     */
    public boolean setClangTidyChecks(Set<String> checks) {
        return set(STG__CLANG_TIDY__CHECKS, ProjectCoreUtils.join(checks, ",")); //$NON-NLS-1$
    }

    /**
     * Returns an immutable empty set for a missing or blank entry; otherwise splits the trimmed
     * string on commas without trimming the individual checks.
     */
    public Set<String> getClangTidyChecks() {
        String checksString = get(STG__CLANG_TIDY__CHECKS);
        if (checksString == null || (checksString = checksString.trim()).isEmpty()) {
            return Collections.emptySet();
        }
        else {
            return new LinkedHashSet<String>(Arrays.asList(checksString.split(","))); //$NON-NLS-1$
        }
    }

    public boolean setClangTidyAdditionalFlags(String flags) {
        return set(STG__CLANG_TIDY__ADDITIONAL_FLAGS, flags);
    }

    public String getClangTidyAdditionalFlags() {
        return get(STG__CLANG_TIDY__ADDITIONAL_FLAGS);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Config Settings
    ////////////////////////////////////////////////////////////////////////////////////////////

    public boolean set(String name, String value) {
        // Rewrites the whole list: entries are unquoted and split at the first '=', every entry
        // with this name becomes name=value or is dropped when value is null, and a missing name
        // is appended. From [A=1, B=2], set("A", null) gives [B=2] and set("C", "x") gives [A=1,
        // B=2, C=x].
        IOption settingsOption = getSettingsOption();

        if (settingsOption == null) {
            // Returns false without notifying contributors when the tool chain has no settings
            // option.
            return false;
        }

        // Read before the rewrite for the contributor callback and the return value; a stored
        // literal null reads as null.
        String oldValue = get(name);
        boolean settingFound = false;
        List<String> settings = new LinkedList<String>((List<String>) settingsOption.getValue());
        List<String> modifiedSettings = new LinkedList<String>();

        for (String setting : settings) {
            setting = ProjectCoreUtils.unquote(setting);
            String[] tokens = setting.split(STR_EQUALS, 2);
            if (name.equals(tokens[0])) {
                if (value != null) {
                    modifiedSettings.add(name + STR_EQUALS + value);
                }
                settingFound = true;
            }
            else {
                modifiedSettings.add(setting);
            }
        }

        if (!settingFound && value != null) {
            modifiedSettings.add(name + STR_EQUALS + value);
        }

        // The option is written even when the value did not change, and every entry is written
        // back unquoted.
        ManagedBuildManager.setOption(configuration, configuration.getToolChain(), settingsOption,
            modifiedSettings.toArray(new String[modifiedSettings.size()]));

        for (IContributor contributor : contributors) {
            contributor.onSettingChanged(name, value, oldValue);
        }

        // True when the old and new values differ according to ProjectCoreUtils.areEqual.
        return !ProjectCoreUtils.areEqual(oldValue, value);
    }

    /**
     * Returns the text after the first '=' of the first entry with this name, so K=a=b gives a=b;
     * an entry without '=' gives an empty string, a literal null value gives null, and a missing
     * name or option gives null.
     */
    public String get(String name) {
        IOption settingsOption = getSettingsOption();
        if (settingsOption == null) {
            return null;
        }

        List<String> settings = new LinkedList<String>((List<String>) settingsOption.getValue());
        for (String setting : settings) {
            setting = ProjectCoreUtils.unquote(setting);
            String[] tokens = setting.split(STR_EQUALS, 2);
            if (name.equals(tokens[0])) {
                String value = (tokens.length == 2) ? tokens[1] : STR_EMPTY;
                if (STR_NULL.equals(value)) {
                    value = null;
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Maps every entry name to its value without the literal-null translation get applies; a later
     * duplicate name overwrites an earlier one, and a missing option gives an empty map.
     */
    private Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        IOption settingsOption = getSettingsOption();
        if (settingsOption == null) {
            return map;
        }

        List<String> settings = new LinkedList<String>((List<String>) settingsOption.getValue());
        for (String setting : settings) {
            setting = ProjectCoreUtils.unquote(setting);
            String[] tokens = setting.split(STR_EQUALS, 2);
            map.put(tokens[0], (tokens.length == 2) ? tokens[1] : STR_EMPTY);
        }
        return map;
    }

    /**
     * Value text that get turns into null.
     */
    protected static final String STR_NULL = "null"; //$NON-NLS-1$
    /**
     * Value returned by get and toMap for an entry that has no '='.
     */
    protected static final String STR_EMPTY = ""; //$NON-NLS-1$
    /**
     * Separator between name and value; splits use limit 2, so values may contain it.
     */
    protected static final String STR_EQUALS = "="; //$NON-NLS-1$
    protected static final String STR_SEMICOLON = ";"; //$NON-NLS-1$
    protected static final String STR_COLON = ":"; //$NON-NLS-1$
}
