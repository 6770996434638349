package com.ti.ccs.project.products;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.core.XTIPath;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.variables.ProductPathVariableResolver;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This interface represents a software product that is installed on the user's
 * file system and may boast one or more of the following features:
 * <ul>
 *   <li>Build contributions</li>
 *   <li>Resources</li>
 *   <li>Debugging features</li>
 *   <li>Contextual documentation</li>
 * </ul>
 * </p>
 *
 */
public interface IProduct {

    // =========================================================================
    // Tool flag variable names:
    // =========================================================================
    static final String EXP__INCLUDE_PATH = "INCLUDE_PATH";            // also see getCompilerIncludePathMacroName
    /**
     * Base names only; Impl turns each into a per-product macro name through
     * ProductPathVariableResolver.canonicalizeVariableName.
     */
    static final String EXP__LIBRARY_PATH = "LIBRARY_PATH";            // also see getLinkerLibraryPathMacroName
    static final String EXP__LIBRARIES = "LIBRARIES";                  // also see getLinkerLibrariesMacroName
    static final String EXP__SYMBOLS = "SYMBOLS";                      // also see getCompilerSymbolsMacroName
    static final String EXP__SYSCONFIG_MANIFEST = "SYSCONFIG_MANIFEST";// also see getSysConfigManifestMacroName

    // =========================================================================
    // Sorting:
    // =========================================================================
    static final Comparator<IProduct> COMPARATOR = new Comparator<IProduct>() {
        @Override
        public int compare(IProduct o1, IProduct o2) {
            // Only when the types tie is the version used as a tie-breaker.
            int result = IProductType.COMPARATOR.compare(o1.getType(), o2.getType());
            if (result == 0) {
                // Sort descending
                result = o2.getVersion().compareTo(o1.getVersion());
            }
            return result;
        }
    };

    // =========================================================================
    // General purpose:
    // =========================================================================

    /**
     * @return This product's type
     */
    IProductType getType();

    /**
     * @return This product's version
     */
    Version getVersion();

    /**
     * Returns this product's display string.
     */
    String toDisplayString();

    /**
     * @return The location of the product on the user's file system
     */
    IPath getLocation();

    // =========================================================================
    // Tool locations:
    // =========================================================================

    /**
     * @return Locations that contain tools, such as compilers, debuggers, etc. for this product.
     */
    Set<IPath> getToolLocations();

    /**
     * @return Locations of accompanying resources, such as firmware packages, binary files, utilities, code snippets,
     *         examples, etc. that come with this product. Note that most resources are not exported (see
     *         {@link #getExportLocations()}.)
     */
    Set<IPath> getResourceLocations();

    /**
     * @return The locations used for looking up this product's sources
     */
    Set<IPath> getSourceLookupPath();

    /**
     * @return The location where ROV files (*.rov.xs) are located
     */
    Set<IPath> getRovSearchPath();

    // =========================================================================
    // Include path:
    // =========================================================================

    /**
     * @return A list of paths that need to be provided to the compiler's include statement for being able to locate
     *         artifacts (e.g. header files) provided by this product. Each path is represented as a locatable variable
     *         expression that has to be expanded by the build system before contributing the path to the actual search
     *         path. These exact variable expressions are also exported to the underlying makefile system so that they
     *         can be used in build templates or other places where access to or separation of paths may be required.
     */
    Set<String> getCompilerIncludePath();

    /**
     * @return The variable name that makefiles will refer to to make use of the include path.
     */
    String getCompilerIncludePathMacroName();

    // =========================================================================
    // Compiler symbols:
    // =========================================================================

    /**
     * @return A list of symbols that need to be provided to the compiler's define statement. These symbols (or
     *         sub-strings thereof) may also refer to locatable variable expressions. These variable expressions have to
     *         be expanded by the build system before contributing the symbols to the compiler's command line. These
     *         exact variable expressions are also exported to the underlying makefile system so that they can be used
     *         in build templates or other places where access or separation of symbols may be required.
     */
    Set<String> getCompilerSymbols();

    /**
     * @return The variable name that makefiles will refer to to make use of the compiler symbols.
     */
    String getCompilerSymbolsMacroName();

    // =========================================================================
    // Linker library path search:
    // =========================================================================

    /**
     * @return A list of paths that need to be provided to the linker's library path search parameter for being able to
     *         locate library binaries provided by this product. These paths must only contain native library binaries
     *         that can be linked to. Resource files (e.g. DAT files) provided by the product are to be returned by
     *         {@link #getResourceLocations()}. Each path is represented as a locatable variable expression that has to
     *         be expanded by the build system before contributing the path to the actual search path. These exact
     *         variable expressions are also exported to the underlying makefile system so that they can be used in
     *         build templates or other places where access to or separation of paths may be required.
     */
    Set<String> getLinkerLibraryPath();

    /**
     * @return The variable name that makefiles will refer to to make use of the linker library path.
     */
    String getLinkerLibraryPathMacroName();

    // =========================================================================
    // Linker library search:
    // =========================================================================

    /**
     * @return A list of library names that need to be provided to the linker's library search parameter. These names (or
     *         sub-strings thereof) may also refer to locatable variable expressions. These variable expressions have to
     *         be expanded by the build system before contributing the names to the linker's command line. These exact
     *         variable expressions are also exported to the underlying makefile system so that they can be used in
     *         build templates or other places where access to or separation of names may be required.
     */
    Set<String> getLinkerLibraries();

    /**
     * @return The variable name that makefiles will refer to to make use of the linker libraries.
     */
    String getLinkerLibrariesMacroName();

    // =========================================================================
    // SysConfig settings:
    // =========================================================================

    /**
     * @return The location of the manifest JSON file that this product exports its SysConfig IDs through.
     */
    IPath getSysConfigManifest();

    /**
     * @return The variable name that makefiles will refer to to make use of the SysConfig manifest location.
     */
    String getSysConfigManifestMacroName();

    // =========================================================================
    // Export locations:
    // =========================================================================

    /**
     * @return A list of locations that are externally exported by the product. Exported locations can be referred to
     *         by users in makefile settings.
     */
    Map<String, IPath> getExportLocations();

    /**
     * @return Locations that are no longer being exported by the product, but were exported in previous versions of
     *         it.
     */
    Map<String, IPath> getDeprecatedExportLocations();

    /**
     * @return A map of deprecated variable names as keys, and their corresponding newly defined or export variable
     *         names used by this product.
     */
    Map<String, String> getDeprecatedVariableMapping(boolean includeBuildVariables);

    // =========================================================================
    // Dependencies:
    // =========================================================================

    /**
     * @return The list of products that this product depends on.
     */
    Set<ProductReference> getDependencies();

    // =========================================================================
    // Migration specifications:
    // =========================================================================

    /**
     * <p>
     * These migration specifications describe alternatives of achieving a certain solution to a problem by representing
     * the goal. A migration specification also contains criteria for determining the applicability of the goal.
     * </p>
     */
    Set<MigrationSpec> getMigrationSpecs();

    // =========================================================================
    // Actions:
    // =========================================================================

    /**
     * @return A list of actions that are defined by the product. These actions may be executed at different phases
     *         during the management of this product:
     *         <ul>
     *            <li>Automatically or manually during a build cycle</li>
     *            <li>Automatically or manually during the start of a debug session</li>
     *            <li>Manually upon explicitly launching the action</li>
     *         </ul>
     */
    Map<String, ExecutableAction> getExecutableActions();

    // =========================================================================
    // Help:
    // =========================================================================

    /**
     * @return List of HTML help table of contents files declared by the product.
     */
    List<HelpTocFileDescriptor> getHelpTocFiles();

    /**
     * @return List of document paths that are related to the product. This does not imply that the documents will in
     *         fact be included in the user's projects.
     */
    List<IPath> getDocsLocations();

    // =========================================================================
    // Makefiles:
    // =========================================================================

    /**
     * @return A set of macro names (the part without the ${}) that should be exported to makefiles: the root macro,
     *         the include path, library path, libraries, symbols and SysConfig manifest macros, plus the names of
     *         {@link #getExportLocations()} and of {@link #getDeprecatedVariableMapping(boolean)}.
     */
    Set<String> getContributedMacroNames();

    // =========================================================================
    // Information:
    // =========================================================================

    /**
     * @return Product properties that are relevant for various subsystems within the featureset
     */
    Map<String, String> getProperties();

    /**
     * @return An error message that occurs during initialization of this product.
     */
    String getError();

    /**
     * @return An warning message that occurs during initialization of this product.
     */
    String getWarning();

    // =========================================================================
    // Adapter:
    // =========================================================================

    void setAdapter(Adapter adapter);

    Adapter getAdapter();

    // =========================================================================
    // Details Provider:
    // =========================================================================

    IDetailsProvider getDetailsProvider();

    // =========================================================================
    // Data types:
    // =========================================================================

    class ExecutableAction implements Serializable {

        /**
         * Part of the serialized form; it has to change if the fields change incompatibly, or old
         * serialized data will be misread.
         */
        private static final long serialVersionUID = 1L;

        public static enum Trigger {
            MANUAL, BUILD_START, BUILD_END, DEBUG_SESSION_START;

            /**
             * Inverse of toString. Null or any unrecognized string yields MANUAL.
             */
            public static Trigger fromString(String s) {
                if ("manual".equals(s)) {
                    return MANUAL;
                } else if ("build-start".equals(s)) {
                    return BUILD_START;
                } else if ("build-end".equals(s)) {
                    return BUILD_END;
                } else if ("debug-session-start".equals(s)) {
                    return DEBUG_SESSION_START;
                }
                return MANUAL;
            }

            /**
             * The strings must stay in step with fromString so that triggers round-trip through
             * JSON.
             */
            @Override
            public String toString() {
                if (this == MANUAL) {
                    return "manual";
                } else if (this == BUILD_START) {
                    return "build-start";
                } else if (this == BUILD_END) {
                    return "build-end";
                } else if (this == DEBUG_SESSION_START) {
                    return "debug-session-start";
                }
                return "manual";
            }
        }

        public final String id;
        public final String name;
        /**
         * A null origin is what makes the comparator and the JSON form treat an action as
         * user-defined.
         */
        public final String origin; // null for user-defined actions
        /**
         * The reference is final, but the list is mutable; callers add commands after
         * construction, as fromJson does.
         */
        public final List<String> commands = new LinkedList<>();
        public Trigger trigger = Trigger.MANUAL;
        /**
         * Null means no explicit position; such actions sort after every action that has one.
         */
        public Integer order;
        private static Comparator<ExecutableAction> COMPARATOR = new Comparator<ExecutableAction>() {
            @Override
            public int compare(ExecutableAction a, ExecutableAction b) {
                // Explicit order comes first, ascending, and actions with an order sort before
                // those without. Among unordered actions, user-defined ones (origin null) come
                // before product-defined ones. Remaining ties return 0, so the stable
                // Collections.sort keeps their input order.
                if (a.order != null && b.order != null) {
                    return a.order - b.order;
                } else if (a.order != null && b.order == null) {
                    return -1;
                } else if (a.order == null && b.order != null) {
                    return 1;
                }

                if (a.origin != null && b.origin != null) {
                    return 0; // both are product-defined
                } else if (a.origin != null && b.origin == null) {
                    return 1; // a is product's, b is user-defined, show b first
                } else if (a.origin == null && b.origin != null) {
                    return -1; // b is product's, a is user-defined, show a first
                } else {
                    return 0;
                }
            }
        };

        /**
         * Construct a new action using a user-friendly message as the id and the label.
         */
        public ExecutableAction(String name) {
            // The name serves as both id and label. A null origin marks the action as
            // user-defined.
            this(name, name, null);
        }

        public ExecutableAction(String id, String name, String origin) {
            this.id = id;
            this.name = name;
            this.origin = origin;
        }

        public JSONObject toJson(IConfiguration configuration) throws JSONException {
            JSONObject jsAction = new JSONObject();
            jsAction.put("id", id);
            jsAction.put("name", name);
            // Both forms are written: "commands" holds the macros expanded for this configuration,
            // and "commands_raw" holds them unexpanded. fromJson reads only the raw form, so
            // expansion is always redone against the current configuration.
            jsAction.put("commands", new JSONArray(ProjectCoreUtils.expandMacros(commands, configuration)));
            jsAction.put("commands_raw", new JSONArray(commands));
            jsAction.put("trigger", trigger.toString());
            // A product origin is written as an object {"product": origin}; a user-defined action
            // gets the plain string "user-defined", which fromJson reads back as a null origin.
            if (origin != null)
                jsAction.put("origin", new JSONObject(Collections.singletonMap("product", origin)));
            else
                jsAction.put("origin", "user-defined");
            return jsAction;
        }

        public static ExecutableAction fromJson(JSONObject jsAction) throws JSONException {
            // getString and getJSONArray throw JSONException when "id", "name", "commands_raw" or
            // "trigger" is missing; "origin" is optional.
            String id = jsAction.getString("id");
            String name = jsAction.getString("name");

            String origin = null;
            Object jsOrigin = jsAction.opt("origin");
            if (jsOrigin instanceof JSONObject)
                origin = ((JSONObject)jsOrigin).getString("product");

            ExecutableAction action = new ExecutableAction(id, name, origin);
            // Each element is converted with toString, so non-string JSON values are kept as their
            // text form.
            for (Object command : jsAction.getJSONArray("commands_raw")) action.commands.add(command.toString());
            // An unknown trigger string falls back to MANUAL instead of failing.
            action.trigger = Trigger.fromString(jsAction.getString("trigger"));

            return action;
        }

        /**
         * The LinkedHashSet keeps the sorted iteration order; a plain HashSet would lose it.
         */
        public static Set<ExecutableAction> order(Set<ExecutableAction> actions) {
            List<ExecutableAction> actions_ordered = new LinkedList<>(actions);
            Collections.sort(actions_ordered, COMPARATOR);
            return new LinkedHashSet<>(actions_ordered);
        }

        /**
         * The result is re-keyed by action.id and not by the incoming keys. If two actions share
         * an id, the later one in sorted order replaces the value but keeps the earlier entry's
         * position.
         */
        public static Map<String, ExecutableAction> order(Map<String, ExecutableAction> actions) {
            List<ExecutableAction> actionList_ordered = new LinkedList<>(actions.values());
            Collections.sort(actionList_ordered, COMPARATOR);
            Map<String, ExecutableAction> actionMap_ordered = new LinkedHashMap<>();
            for (ExecutableAction action : actionList_ordered)
                actionMap_ordered.put(action.id, action);
            return actionMap_ordered;
        }
    }

    /**
     * Base implementation whose package-private fields are filled in by the code that creates
     * products. Getters turn a null field into an empty collection and hand out read-only views.
     * Where a getter checks the adapter first, a non-null adapter value wins.
     */
    abstract static class Impl implements IProduct {

        protected final IProductType type;
        protected final Version version;
        protected final IPath location;
        Set<? extends IPath> toolLocations;
        Set<? extends IPath> resourceLocations;
        Set<? extends IPath> sourceLookupPath;
        Set<? extends IPath> rovSearchPath;
        Set<String> compilerIncludePath;
        Set<String> compilerSymbols;
        Set<String> linkerLibraryPath;
        Set<String> linkerLibraries;
        IPath sysConfigManifest;
        Set<ProductReference> dependencies;
        Set<IProduct.MigrationSpec> migrationSpecs;
        Map<String, IProduct.ExecutableAction> executableActions;
        List<IProduct.HelpTocFileDescriptor> helpTocFiles;
        List<? extends IPath> docsLocations;
        Map<String, String> properties;
        IStatus validationStatus;
        private Map<String, IPath> exportLocations;
        private Map<String, IPath> deprecatedExportLocations;
        private IProduct.Adapter adapter;
        private IProduct.IDetailsProvider detailsProvider;

        /**
         * type and version must be non-null; hashCode, equals and toString dereference them.
         */
        protected Impl(IProductType type, Version version, IPath location) {
            this.type = type;
            this.version = version;
            this.location = location;
        }

        @Override
        public final IProductType getType() {
            return type;
        }

        @Override
        public final Version getVersion() {
            return version;
        }

        @Override
        public final String toDisplayString() {
            // Binds the type name and the version into the localized display pattern.
            return NLS.bind(ProjectCoreMessages.productReference_displayString, getType().getName(), getVersion());
        }

        @Override
        public final IPath getLocation() {
            return location;
        }

        @Override
        public final Set<IPath> getToolLocations() {
            // An installed adapter's non-null value replaces the stored tool locations completely.
            if (adapter != null) {
                Set<IPath> value = adapter.doGetToolLocations();
                if (value != null) {
                    return value;
                }
            }
            if (toolLocations == null) {
                toolLocations = Collections.emptySet();
            }
            return Collections.unmodifiableSet(toolLocations);
        }

        @Override
        public final Set<IPath> getResourceLocations() {
            if (resourceLocations == null) {
                resourceLocations = Collections.emptySet();
            }
            return Collections.unmodifiableSet(resourceLocations);
        }

        @Override
        public Set<IPath> getSourceLookupPath() {
            if (sourceLookupPath == null) {
                sourceLookupPath = Collections.emptySet();
            }
            return Collections.unmodifiableSet(sourceLookupPath);
        }

        @Override
        public Set<IPath> getRovSearchPath() {
            if (rovSearchPath == null) {
                rovSearchPath = Collections.emptySet();
            }
            return Collections.unmodifiableSet(rovSearchPath);
        }

        @Override
        public Set<String> getCompilerIncludePath() {
            if (compilerIncludePath == null) {
                compilerIncludePath = Collections.emptySet();
            }
            return Collections.unmodifiableSet(compilerIncludePath);
        }

        @Override
        public String getCompilerIncludePathMacroName() {
            // Canonicalized per product, so two products of different types get different macro
            // names from the same base name.
            return ProductPathVariableResolver.canonicalizeVariableName(EXP__INCLUDE_PATH, this);
        }

        @Override
        public Set<String> getCompilerSymbols() {
            if (compilerSymbols == null) {
                compilerSymbols = Collections.emptySet();
            }
            return Collections.unmodifiableSet(compilerSymbols);
        }

        @Override
        public String getCompilerSymbolsMacroName() {
            return ProductPathVariableResolver.canonicalizeVariableName(EXP__SYMBOLS, this);
        }

        @Override
        public Set<String> getLinkerLibraryPath() {
            if (linkerLibraryPath == null) {
                linkerLibraryPath = Collections.emptySet();
            }
            return Collections.unmodifiableSet(linkerLibraryPath);
        }

        @Override
        public String getLinkerLibraryPathMacroName() {
            return ProductPathVariableResolver.canonicalizeVariableName(EXP__LIBRARY_PATH, this);
        }

        @Override
        public Set<String> getLinkerLibraries() {
            if (linkerLibraries == null) {
                linkerLibraries = Collections.emptySet();
            }
            return Collections.unmodifiableSet(linkerLibraries);
        }

        @Override
        public String getLinkerLibrariesMacroName() {
            return ProductPathVariableResolver.canonicalizeVariableName(EXP__LIBRARIES, this);
        }

        @Override
        public IPath getSysConfigManifest() {
            return sysConfigManifest;
        }

        @Override
        public String getSysConfigManifestMacroName() {
            return ProductPathVariableResolver.canonicalizeVariableName(EXP__SYSCONFIG_MANIFEST, this);
        }

        /**
         * Passing null clears the stored map, so the next getExportLocations call runs discovery
         * again.
         */
        void setExportLocations(Map<String, ? extends IPath> locations) {
            if (locations != null) {
                Map<String, IPath> map = new LinkedHashMap<String, IPath>();
                for (Map.Entry<String, ? extends IPath> e : locations.entrySet()) {
                    // Keys are canonicalized per product; two keys that canonicalize to the same
                    // name keep the later value at the first key's position.
                    map.put(ProductPathVariableResolver.canonicalizeVariableName(e.getKey(), this, true), e.getValue());
                }
                exportLocations = Collections.unmodifiableMap(map);
            } else {
                exportLocations = null;
            }
        }

        @Override
        public final Map<String, IPath> getExportLocations() {
            // Null means never set, or reset by setExportLocations(null); either way discovery
            // runs on the next call and its result is cached.
            if (exportLocations == null) {
                exportLocations = Collections
                        .unmodifiableMap(ProductDiscoveryManager.discoverProductExportLocations(this));
            }
            return exportLocations;
        }

        void setDeprecatedExportLocations(Map<String, ? extends IPath> locations) {
            if (locations != null) {
                Map<String, IPath> map = new LinkedHashMap<String, IPath>();
                for (Map.Entry<String, ? extends IPath> e : locations.entrySet()) {
                    String canonicalizedName = ProductPathVariableResolver.canonicalizeVariableName(e.getKey(), this,
                            true);
                    // This may start export discovery when no export locations were set yet, so
                    // setExportLocations must run first if discovery is not wanted. Names that are
                    // still exported are dropped, so a name is never both current and deprecated.
                    if (!getExportLocations().containsKey(canonicalizedName)) {
                        map.put(canonicalizedName, e.getValue());
                    }
                }
                deprecatedExportLocations = Collections.unmodifiableMap(map);
            } else {
                deprecatedExportLocations = null;
            }
        }

        @Override
        public final Map<String, IPath> getDeprecatedExportLocations() {
            // Unlike export locations, deprecated locations are never discovered; when unset they
            // stay empty.
            if (deprecatedExportLocations == null) {
                deprecatedExportLocations = Collections.emptyMap();
            }
            return deprecatedExportLocations;
        }

        @Override
        public final Map<String, String> getDeprecatedVariableMapping(boolean includeBuildVariables) {

            // includeBuildVariables only reaches the adapter hook; the default mapping below does
            // not use it.
            if (adapter != null) {
                Map<String, String> value = adapter.doGetDeprecatedVariableMapping(includeBuildVariables);
                if (value != null) {
                    return value;
                }
            }

            // Maps each deprecated name to its current name. For export paths the link is the
            // shared IPath: with exports {A_DIR -> /p/x} and deprecated {OLD_DIR -> /p/x} the
            // result holds OLD_DIR -> A_DIR. A deprecated path with no current export maps to
            // null, which HashMap accepts.
            Map<String, String> map = new HashMap<String, String>();

            // Map root macro name
            for (String deprecatedRootMacroName : getType().getDeprecatedRootMacroNames()) {
                map.put(deprecatedRootMacroName, getType().getRootMacroName());
            }

            // Map export paths
            Map<IPath, String> reversedExportLocationMap = new HashMap<IPath, String>();
            for (Map.Entry<String, IPath> e : getExportLocations().entrySet()) {
                reversedExportLocationMap.put(e.getValue(), e.getKey());
            }
            for (Map.Entry<String, IPath> e : getDeprecatedExportLocations().entrySet()) {
                map.put(e.getKey(), reversedExportLocationMap.get(e.getValue()));
            }

            return map;
        }

        @Override
        public Set<ProductReference> getDependencies() {
            if (dependencies != null) {
                return Collections.unmodifiableSet(dependencies);
            } else {
                return Collections.emptySet();
            }
        }

        @Override
        public Set<IProduct.MigrationSpec> getMigrationSpecs() {
            if (this.migrationSpecs != null) {
                return Collections.unmodifiableSet(this.migrationSpecs);
            } else {
                return Collections.emptySet();
            }
        }

        @Override
        public Map<String, IProduct.ExecutableAction> getExecutableActions() {
            if (executableActions != null) {
                return Collections.unmodifiableMap(executableActions);
            } else {
                return Collections.emptyMap();
            }
        }

        /**
         * Unlike the other collection getters, this returns null and not an empty list when
         * nothing was set, so callers must check for null.
         */
        @Override
        public List<HelpTocFileDescriptor> getHelpTocFiles() {
            if (helpTocFiles != null) {
                return Collections.unmodifiableList(helpTocFiles);
            }
            return null;
        }

        @Override
        public List<IPath> getDocsLocations() {
            // Also returns null when unset; the default details provider puts that null straight
            // into its map.
            if (docsLocations != null) {
                return Collections.unmodifiableList(docsLocations);
            }
            return null;
        }

        @Override
        public Set<String> getContributedMacroNames() {

            // A non-null adapter value replaces the whole computed set.
            if (adapter != null) {
                Set<String> value = adapter.doGetContributedMacroNames();
                if (value != null) {
                    return value;
                }
            }

            // Unordered set; it includes deprecated names (with build variables) so that those
            // names are exported to makefiles too.
            Set<String> macroNames = new HashSet<String>();
            macroNames.add(getType().getRootMacroName());
            macroNames.add(getCompilerIncludePathMacroName());
            macroNames.add(getLinkerLibraryPathMacroName());
            macroNames.add(getLinkerLibrariesMacroName());
            macroNames.add(getCompilerSymbolsMacroName());
            macroNames.add(getSysConfigManifestMacroName());
            macroNames.addAll(getExportLocations().keySet());
            // getDeprecatedVariableMapping already consults the adapter hook, so an adapter that
            // only overrides the mapping still affects this set.
            macroNames.addAll(getDeprecatedVariableMapping(true).keySet());
            return macroNames;
        }

        @Override
        public final Map<String, String> getProperties() {
            if (properties == null) {
                properties = Collections.emptyMap();
            }
            return Collections.unmodifiableMap(properties);
        }

        @Override
        public final String getError() {
            // Only a status of exactly ERROR severity is reported here. Unlike getWarning, this
            // has no adapter hook.
            if (validationStatus != null && validationStatus.getSeverity() == IStatus.ERROR) {
                return validationStatus.getMessage();
            }
            return null;
        }

        @Override
        public final String getWarning() {
            // A non-null adapter warning takes precedence over the validation status.
            if (adapter != null) {
                String value = adapter.doGetWarning();
                if (value != null) {
                    return value;
                }
            }

            // Only a status of exactly WARNING severity is reported; an ERROR status yields null
            // here.
            if (validationStatus != null && validationStatus.getSeverity() == IStatus.WARNING) {
                return validationStatus.getMessage();
            }
            return null;
        }

        @Override
        public final void setAdapter(Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public final Adapter getAdapter() {
            return this.adapter;
        }

        @Override
        public IDetailsProvider getDetailsProvider() {
            // A non-null adapter provider takes precedence; otherwise one Default provider is
            // created lazily and reused.
            if (adapter != null) {
                IDetailsProvider provider = adapter.doGetDetailsProvider();
                if (provider != null) {
                    return provider;
                }
            }

            if (detailsProvider == null) {
                detailsProvider = new IDetailsProvider.Default(this);
            }
            return detailsProvider;
        }

        @Override
        public int hashCode() {
            // Identity is type plus version only; location and contents are ignored, so two
            // installs of the same type and version at different paths are equal.
            return type.hashCode() ^ version.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (obj == null) {
                return false;
            }

            // Accepts any IProduct, Adapters included, so an Impl and an Adapter over an equal
            // product compare equal in both directions.
            if (!(obj instanceof IProduct)) {
                return false;
            }

            IProduct other = (IProduct) obj;
            if (type.equals(other.getType()) && version.equals(other.getVersion())) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return type.toString() + ":" + version.toString();
        }
    }

    /**
     * Decorator that forwards every IProduct call to the delegate, which must have this adapter
     * installed through setAdapter to take effect. Only the doGet hooks below can change
     * behaviour; all forwarding methods are final. equals and hashCode forward too, so an adapter
     * and its delegate compare equal and hash alike.
     */
    abstract static class Adapter implements IProduct {

        protected final IProduct delegate;

        public Adapter(IProduct delegate) {
            this.delegate = delegate;
        }

        @Override
        public final IProductType getType() {
            return delegate.getType();
        }

        @Override
        public final Version getVersion() {
            return delegate.getVersion();
        }

        @Override
        public final String toDisplayString() {
            return delegate.toDisplayString();
        }

        @Override
        public final IPath getLocation() {
            return delegate.getLocation();
        }

        @Override
        public final Set<IPath> getToolLocations() {
            return delegate.getToolLocations();
        }

        @Override
        public final Set<IPath> getResourceLocations() {
            return delegate.getResourceLocations();
        }

        @Override
        public final Set<IPath> getSourceLookupPath() {
            return delegate.getSourceLookupPath();
        }

        @Override
        public final Set<IPath> getRovSearchPath() {
            return delegate.getRovSearchPath();
        }

        @Override
        public final Set<String> getCompilerIncludePath() {
            return delegate.getCompilerIncludePath();
        }

        @Override
        public final String getCompilerIncludePathMacroName() {
            return delegate.getCompilerIncludePathMacroName();
        }

        @Override
        public final Set<String> getCompilerSymbols() {
            return delegate.getCompilerSymbols();
        }

        @Override
        public final String getCompilerSymbolsMacroName() {
            return delegate.getCompilerSymbolsMacroName();
        }

        @Override
        public final Set<String> getLinkerLibraryPath() {
            return delegate.getLinkerLibraryPath();
        }

        @Override
        public final String getLinkerLibraryPathMacroName() {
            return delegate.getLinkerLibraryPathMacroName();
        }

        @Override
        public final Set<String> getLinkerLibraries() {
            return delegate.getLinkerLibraries();
        }

        @Override
        public final String getLinkerLibrariesMacroName() {
            return delegate.getLinkerLibrariesMacroName();
        }

        @Override
        public final IPath getSysConfigManifest() {
            return delegate.getSysConfigManifest();
        }

        @Override
        public final String getSysConfigManifestMacroName() {
            return delegate.getSysConfigManifestMacroName();
        }

        @Override
        public final Map<String, IPath> getExportLocations() {
            return delegate.getExportLocations();
        }

        @Override
        public final Map<String, IPath> getDeprecatedExportLocations() {
            return delegate.getDeprecatedExportLocations();
        }

        @Override
        public final Map<String, String> getDeprecatedVariableMapping(boolean includeBuildVariables) {
            return delegate.getDeprecatedVariableMapping(includeBuildVariables);
        }

        @Override
        public final Set<ProductReference> getDependencies() {
            return delegate.getDependencies();
        }

        @Override
        public final Set<MigrationSpec> getMigrationSpecs() {
            return delegate.getMigrationSpecs();
        }

        @Override
        public final Map<String, ExecutableAction> getExecutableActions() {
            return delegate.getExecutableActions();
        }

        @Override
        public final List<HelpTocFileDescriptor> getHelpTocFiles() {
            return delegate.getHelpTocFiles();
        }

        @Override
        public final List<IPath> getDocsLocations() {
            return delegate.getDocsLocations();
        }

        @Override
        public final Set<String> getContributedMacroNames() {
            return delegate.getContributedMacroNames();
        }

        @Override
        public final Map<String, String> getProperties() {
            return delegate.getProperties();
        }

        @Override
        public final String getError() {
            return delegate.getError();
        }

        @Override
        public final String getWarning() {
            return delegate.getWarning();
        }

        /**
         * Installs the adapter on the wrapped product, since the wrapped product is the one that
         * consults the hooks.
         */
        @Override
        public final void setAdapter(Adapter adapter) {
            delegate.setAdapter(adapter);
        }

        @Override
        public final Adapter getAdapter() {
            return delegate.getAdapter();
        }

        @Override
        public final IDetailsProvider getDetailsProvider() {
            return delegate.getDetailsProvider();
        }

        @Override
        public final int hashCode() {
            return delegate.hashCode();
        }

        @Override
        public final boolean equals(Object obj) {
            return delegate.equals(obj);
        }

        @Override
        public final String toString() {
            return delegate.toString();
        }

        /**
         * Hooks that an Adapter overrides; the wrapped Impl calls them first and falls back to its
         * own value when they return null. A hook must not call the matching public method on this
         * adapter or on its delegate while installed, because that call comes back into the hook
         * and recurses without end.
         */
        protected Set<IPath> doGetToolLocations() {
            return null;
        }

        protected Set<String> doGetContributedMacroNames() {
            return null;
        }

        protected Map<String, String> doGetDeprecatedVariableMapping(boolean includeBuildVariables) {
            return null;
        }

        protected IDetailsProvider doGetDetailsProvider() {
            return null;
        }

        protected String doGetWarning() {
            return null;
        }
    }

    interface IDetailsProvider {

        Map<String, Object> getBasicDetails();

        Map<String, Object> getDeclaredVariables();

        Map<String, Object> getFileSystemLayout();

        Map<String, Object> getBuildTimeContributions();

        static class Default implements IDetailsProvider {

            protected final IProduct product;

            /**
             * Protected, so it is built only by subclasses or from within this package, as
             * getDetailsProvider does.
             */
            protected Default(IProduct product) {
                this.product = product;
            }

            @Override
            public Map<String, Object> getBasicDetails() {
                // LinkedHashMap keeps the entries in insertion order for display.
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                map.put(ProjectCoreMessages.productDetailsProvider_lbl_installLocation, product.getLocation());
                map.put(ProjectCoreMessages.productDetailsProvider_lbl_productTypeId, product.getType().getId());
                map.put(ProjectCoreMessages.productDetailsProvider_lbl_dependencies, product.getDependencies());
                return map;
            }

            @Override
            public Map<String, Object> getDeclaredVariables() {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                map.put(ProjectCoreMessages.productDetailsProvider_lbl_rootDirectory,
                        product.getType().getRootMacroName());
                map.put(ProjectCoreMessages.productDetailsProvider_lbl_exportedLocations, product.getExportLocations());
                return map;
            }

            @Override
            public Map<String, Object> getFileSystemLayout() {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                map.put(ProjectCoreMessages.productDetailsProvider_lbl_toolLocations, product.getToolLocations());
                map.put(ProjectCoreMessages.productDetailsProvider_lbl_resourceLocations, product.getResourceLocations());
                map.put(ProjectCoreMessages.productDetailsProvider_lbl_sourceLookupPath, product.getSourceLookupPath());
                map.put(ProjectCoreMessages.productDetailsProvider_lbl_rovSearchPath, product.getRovSearchPath());
                map.put(ProjectCoreMessages.productDetailsProvider_lbl_documentsLocations, product.getDocsLocations());
                return map;
            }

            @Override
            public Map<String, Object> getBuildTimeContributions() {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                map.put(ProjectCoreMessages.productDetailsProvider_lbl_compilerIncludePath,
                        product.getCompilerIncludePath());
                map.put(ProjectCoreMessages.productDetailsProvider_lbl_compilerSymbols, product.getCompilerSymbols());
                map.put(ProjectCoreMessages.productDetailsProvider_lbl_linkerLibraryPath,
                        product.getLinkerLibraryPath());
                map.put(ProjectCoreMessages.productDetailsProvider_lbl_linkerLibraries, product.getLinkerLibraries());
                map.put(ProjectCoreMessages.productDetailsProvider_lbl_sysConfigManifest,
                        product.getSysConfigManifest());
                return map;
            }
        }
    }

    class MigrationSpec implements Serializable {

        private static final long serialVersionUID = 1L;

        public static class Applicability implements Serializable {

            private static final long serialVersionUID = 1L;

            /**
             * Regular expression matched against the configuration's device id. If not provided, any device
             * matches.
             */
            public String deviceFilter;

            /**
             * Selects the tool chain for which this Migration Specification is applicable. If this property does not
             * exist, or its not provided, then this Migration Specification may apply to any tool chain.
             */
            public CCStudioCoreTypes.ToolChain toolChain;

            /**
             * Selects the maximum version of the product for which this Migration Specification is applicable. A
             * version of {@link Version#ZERO} matches any version of the product.
             */
            public Set<ProductReference> products;
        }

        /**
         * The high level goal that should be achieved thru this rule.
         */
        public static class Goal implements Serializable {

            private static final long serialVersionUID = 1L;

            /**
             * Regular expression matched against the configuration's device id as an alternative to the
             * applicability's device filter.
             */
            public String deviceFilter;

            /**
             * Tool chain accepted as an alternative to the applicability's tool chain.
             */
            public CCStudioCoreTypes.ToolChain toolChain;

            /**
             * Lists the changes that need to be applied thru this rule.
             */
            public Change change;

            /**
             * Lists what should be removed thru this rule.
             */
            public Remove remove;

            /**
             * Lists what should be added thru this rule.
             */
            public Add add;

            /** Describes change actions which can be applied to an indexed project. */
            public static class Change implements Serializable {

                private static final long serialVersionUID = 1L;

                /**
                 * Contains instructions on how to change workspace files.
                 */
                public Set<File> files;

                /**
                 * List of tool flag manipulations this Migration Specification contains.
                 */
                public Set<ToolFlagValue> toolFlagValues;

                /** Describes how to change a workspace file */
                public static class File implements Serializable {

                    private static final long serialVersionUID = 1L;

                    /**
                     * An optional regular expression. It is matched against the project relative path of the file.
                     */
                    public String pathFilter;

                    /**
                     * An optional regular expression. It is matched against the location of the file.
                     */
                    public String locationFilter;

                    /**
                     * An optional enumeration of remove operations.
                     */
                    public RemoveAction removeAction;

                    /**
                     * An optional replace operation. Path or variable location of the new file or folder.
                     */
                    public String replaceWithLocation;

                    /**
                     * An optional replace operation. Determines how to apply the new file.
                     */
                    public ReplaceAction replaceAction;

                    /**
                     * An optional replace operation. Destination of the new file or folder.
                     */
                    public String targetFolder;

                    /**
                     * An optional replace operation. Destination of the new file or folder.
                     */
                    public String targetName;

                    /**
                     * List of supported remove operations.
                     */
                    public enum RemoveAction {
                        /**
                         * Exclude the file from build.
                         */
                        excludeFromBuild,
                        /**
                         * Delete the file.
                         */
                        delete
                    }

                    /**
                     * List of supported replace actions.
                     */
                    public enum ReplaceAction {
                        /**
                         * Create the new file as a copy.
                         */
                        copy,
                        /**
                         * Create the new file as a link to the file referenced by the location.
                         */
                        link
                    }
                }

                /** Describes how to change a tool flag */
                public static class ToolFlagValue implements Serializable {

                    private static final long serialVersionUID = 1L;

                    /**
                     * Filter on the id of the tool whose flag is changed.
                     */
                    public String idFilter;

                    /**
                     * Regular expression, which will be used to select a substring inside the flag.
                     */
                    public String find;

                    /**
                     * An operation. Regular expression with can hold capture groups, which are cross references to the
                     * {@code find} regular expression.
                     */
                    public String replaceWith;
                }
            }

            /** Describes a migration action which adds stuff to the flags */
            public static class Add implements Serializable {

                private static final long serialVersionUID = 1L;

                /**
                 * Products to be added.
                 */
                public Set<ProductReference> products;

                /** Legacy compiler flags to be added to C/C++ tools. */
                public String compilerFlags;

                /** Legacy linker flags to be added to the linker tool. */
                public String linkerFlags;

                /** Legacy flags to be added to the HEX utility. */
                public String hexFlags;

                /** Legacy flags for the objcopy tool. */
                public String objcopyFlags;

                /** Legacy sysconfig flags to be added to the SysConfig tool. */
                public String sysconfigFlags;

                /**
                 * Path variables to be added.
                 */
                public Map<String, String> pathVariables;

                /**
                 * Build variables to be added.
                 */
                public Map<String, String> buildVariables;
            }

            /**
             * Describes a migration action which removes stuff from the flags
             */
            public static class Remove implements Serializable {

                private static final long serialVersionUID = 1L;

                /**
                 * Products to be removed.
                 */
                public Set<ProductReference> products;

                /**
                 * Variables to be removed.
                 */
                public Set<Variable> variables;

                /**
                 * Files to be removed.
                 */
                public Set<File> files;

                /** Legacy compiler flags to be removed from C/C++ tools. */
                public String compilerFlags;

                /** Legacy linker flags to be removed from the linker tool. */
                public String linkerFlags;

                /** Legacy flags to be removed from the HEX utility. */
                public String hexFlags;

                /** Legacy flags for the objcopy tool. */
                public String objcopyFlags;

                /** Legacy sysconfig flags to be removed from the SysConfig tool. */
                public String sysconfigFlags;

                /** Describes how to remove a workspace file */
                public static class File implements Serializable {

                    private static final long serialVersionUID = 1L;

                    /**
                     * Removal operation.
                     */
                    public enum Action {
                        /**
                         * Exclude the file from build.
                         */
                        excludeFromBuild, delete
                    }

                    /**
                     * An optional regular expression. It is matched against the project relative path of the file.
                     */
                    public String pathFilter;

                    /**
                     * An optional regular expression. It is matched against the location of the file.
                     */
                    public String locationFilter;

                    /**
                     * Required removal operation.
                     */
                    public Action action;
                }

                /**
                 * Describes a migration action which removes variables from the flags
                 */
                public static class Variable implements Serializable {

                    private static final long serialVersionUID = 1L;

                    /**
                     * An optional regular expression. It is matched against the macro name of the variable.
                     */
                    public String nameFilter;
                }
            }
        }

        public final Applicability applicability;
        public final Goal goal;

        public MigrationSpec(Applicability applicability, Goal goal) {
            this.applicability = applicability;
            this.goal = goal;
        }

        /**
         * Evaluates the {@link #applicability} criteria for a given configuration.
         *
         * @return true if this ruleset is applicable to a given configuration.
         */
        public boolean isApplicableTo(IConfiguration configuration) {
            // A null applicability matches every configuration. Each filter that is set must pass,
            // and the goal's filter counts as an accepted alternative. Because goal is read
            // whenever a device filter or tool chain is set, it must be non-null in that case.
            if (applicability == null) {
                return true;
            }

            if (applicability.deviceFilter != null) {
                String deviceId = ProjectCoreUtils.getDeviceId(configuration);
                // String.matches needs the regex to cover the whole device id, not just a
                // substring of it.
                if (!deviceId.matches(applicability.deviceFilter)
                        && (goal.deviceFilter == null || !deviceId.matches(goal.deviceFilter))) {
                    return false;
                }
            }

            if (applicability.toolChain != null) {
                CCStudioCoreTypes.ToolChain toolChain = ProjectCoreUtils.getToolChain(configuration);
                // Tool chains are enum constants, so == is the right comparison.
                if (toolChain != applicability.toolChain && (goal.toolChain == null || toolChain != goal.toolChain)) {
                    return false;
                }
            }

            // Passes when any configured product has the same typeId as any listed reference, and
            // a version at most the listed one. For example, listed 2.0 accepts 1.5 and 2.0 but
            // rejects 2.1. A listed version that is the Version.ZERO instance (compared by
            // identity) accepts any version. A non-null empty set never matches.
            if (applicability.products != null) {
                boolean matchFound = false;
                // Stops at the first matching pair; the outer break ends the search once an inner
                // match is found.
                for (ProductReference productReference : ProjectCoreUtils.getProducts(configuration)) {
                    for (ProductReference applicability_productReference : applicability.products) {
                        if (productReference.typeId.equals(applicability_productReference.typeId)
                                && (applicability_productReference.version == Version.ZERO
                                        || productReference.version.isEquivalentTo(
                                                applicability_productReference.version)
                                        || productReference.version.isOlderThan(applicability_productReference.version))) {
                            matchFound = true;
                            break;
                        }
                    }
                    if (matchFound) {
                        break;
                    }
                }
                if (!matchFound) {
                    return false;
                }
            }

            return true;
        }
    }

    class HelpTocFileDescriptor implements Serializable {

        private static final long serialVersionUID = 1L;

        public final XTIPath location;
        public final boolean isPrimary;

        public HelpTocFileDescriptor(XTIPath location, boolean isPrimary) {
            this.location = location;
            this.isPrimary = isPrimary;
        }
    }
}
