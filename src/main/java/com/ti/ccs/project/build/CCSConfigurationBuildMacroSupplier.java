/*
 * Supplies CDT managed-build macros for one build configuration, covering tool locations, project
 * paths, inherited product exports, compiler and linker flags, SysConfig locations and
 * project-specific names. The constructor fills a name-to-resolver map with LazyResolver objects,
 * one entry for each name a resolver answers. getMacro first checks that the project exists and is
 * loaded. It then tries product and plugin delegate macros, then the registered resolvers, then
 * the names built at run time from path variables, referenced projects, exported variables and the
 * codegen root. getMacros gathers the same three sources in the reverse order. The static create
 * and register helpers wrap every value in a CCSBuildVariable, whose value type marks it as text,
 * path, file or directory, single or list.
 */
package com.ti.ccs.project.build;

import com.ti.ccs.core.CCStudioCorePlugin;
import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.core.PathManager;
import com.ti.ccs.core.XTIPath;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.Device;
import com.ti.ccs.project.devices.ISAFamily;
import com.ti.ccs.project.devices.RealDevice;
import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.model.ProjectStateMonitor;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.ProductReference;
import com.ti.ccs.project.products.SysConfigProduct;
import com.ti.ccs.project.settings.ConfigurationSettings;
import com.ti.ccs.project.settings.ProjectSettings;
import com.ti.ccs.project.settings.SystemProjectSettings;
import com.ti.ccs.project.tools.CodegenToolDescriptor;
import com.ti.ccs.project.tools.CodegenToolDiscoveryManager;
import com.ti.ccs.project.variables.ProductPathVariableResolver;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.managedbuilder.macros.IConfigurationBuildMacroSupplier;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

/**
 * Its only state is the resolver map filled in the constructor, together with the reentrancy flags
 * held by some of those resolvers; both are shared by every configuration this supplier instance
 * resolves.
 */
@SuppressWarnings({"restriction"})
public class CCSConfigurationBuildMacroSupplier
    implements IConfigurationBuildMacroSupplier
{
    //-------------------------------------------------------------------------
    // Macro IDs

    public static final String MACRO__CCS_INSTALL_ROOT             = "CCS_INSTALL_ROOT";
    public static final String MACRO__CCS_BASE_ROOT                = "CCS_BASE_ROOT";
    public static final String MACRO__CCS_UTILS_DIR                = "CCS_UTILS_DIR";
    public static final String MACRO__CCS_IDE_MODE                 = "CCS_IDE_MODE";

    // The resolver that answers CG_TOOL_CL, CG_TOOL_AR and CG_TOOL_HEX also computes CG_TOOL_ROOT,
    // and it yields these three only for the TI toolchain.
    public static final String MACRO__CG_TOOL_CL                   = "CG_TOOL_CL";
    public static final String MACRO__CG_TOOL_AR                   = "CG_TOOL_AR";
    public static final String MACRO__CG_TOOL_HEX                  = "CG_TOOL_HEX";
    // Resolved by host OS: "DEL /F" when Platform.getOS() is win32, otherwise "rm -rf".
    public static final String MACRO__CG_CLEAN_CMD                 = "CG_CLEAN_CMD";

    public static final String MACRO__PROJECT_ROOT                 = "PROJECT_ROOT";
    // The legacy name PROJECT_BUILD_DIR is registered with the same resolver, so both names give
    // the same directory.
    public static final String MACRO__BUILD_DIRECTORY              = "BuildDirectory";
    public static final String MACRO__BUILD_ARTIFACT_PATH          = "BuildArtifactFilePath";
    // Each flags macro is one text value built by joining the tool's flags, each followed by a
    // space.
    public static final String MACRO__COMPILER_FLAGS               = "COMPILER_FLAGS";
    public static final String MACRO__COMPILER_FLAGS__C            = "COMPILER_FLAGS__C";
    public static final String MACRO__COMPILER_FLAGS__CPP          = "COMPILER_FLAGS__CPP";
    public static final String MACRO__LINKER_FLAGS                 = "LINKER_FLAGS";


    // Ordinals below 1 are clamped, so 0 or -3 both give REF_PROJECT_1_NAME, while 2 gives
    // REF_PROJECT_2_NAME; these names are matched by getDynamicallyNamedMacro, which builds them
    // with this same helper.
    public static final String MACRO__REF_PROJECT_NAME(int refOrdinal) {
        return MessageFormat.format("REF_PROJECT_{0}_NAME", Math.max(1, refOrdinal));
    }

    // Same clamping as the name helper: 0 gives REF_PROJECT_1_LOC, and 3 gives REF_PROJECT_3_LOC.
    public static final String MACRO__REF_PROJECT_LOC(int refOrdinal) {
        return MessageFormat.format("REF_PROJECT_{0}_LOC", Math.max(1, refOrdinal));
    }

    // The name depends on the ISA family, in the form <id>_CG_ROOT, so only the family of the
    // configuration being resolved matches in getDynamicallyNamedMacro.
    public static final String MACRO__CG_ROOT(ISAFamily isaFamily) {
        return MessageFormat.format("{0}_CG_ROOT", isaFamily.getId());
    }

    // Built like the CG_ROOT name, but with the fixed suffix _CSL_CG_ROOT after the family id.
    public static final String MACRO__CSL_CG_ROOT(ISAFamily isaFamily) {
        return MessageFormat.format("{0}_CSL_CG_ROOT", isaFamily.getId());
    }

    // Each INHERITED_* value is the union of every inherited product export of that kind, with
    // duplicates dropped in first-seen order; hasInheritedValueMacroReference tests for these five
    // names.
    public static final String MACRO__INHERITED_INCLUDE_PATH       = "INHERITED_INCLUDE_PATH";
    public static final String MACRO__INHERITED_LIBRARY_PATH       = "INHERITED_LIBRARY_PATH";
    public static final String MACRO__INHERITED_LIBRARIES          = "INHERITED_LIBRARIES";
    public static final String MACRO__INHERITED_SYMBOLS            = "INHERITED_SYMBOLS";
    public static final String MACRO__INHERITED_SYSCONFIG_MANIFESTS = "INHERITED_SYSCONFIG_MANIFESTS";

    public static final String MACRO__CG_TOOL_ROOT                 = "CG_TOOL_ROOT";
    public static final String MACRO__CG_TOOL_INCLUDE_PATH         = "CG_TOOL_INCLUDE_PATH";
    public static final String MACRO__CG_TOOL_SEARCH_PATH          = "CG_TOOL_SEARCH_PATH";

    // DEVICE resolves only for a real device, whose part number becomes the value.
    public static final String MACRO__DEVICE                       = "DEVICE";
    public static final String MACRO__NODE_TOOL                    = "NODE_TOOL";
    public static final String MACRO__SYSCONFIG_TOOL               = "SYSCONFIG_TOOL";
    public static final String MACRO__SYSCONFIG_TOOL_ROOT          = "SYSCONFIG_TOOL_ROOT";
    public static final String MACRO__SYSCONFIG_TOOL_OUTPUT_DIR    = "SYSCONFIG_TOOL_OUTPUT_DIR";
    public static final String MACRO__SYSTEM_EXECUTABLES           = "SYSTEM_EXECUTABLES";
    public static final String MACRO__GENERATED_LIBRARIES          = "GENERATED_LIBRARIES";


    //-------------------------------------------------------------------------
    // Legacy Macro IDs

    private static final String LEGACY__CCE_INSTALL_ROOT             = "CCE_INSTALL_ROOT";

    // Aliased to MACRO__BUILD_DIRECTORY through the shared resolver registration.
    private static final String LEGACY__PROJECT_BUILD_DIR          = "PROJECT_BUILD_DIR";


    //-------------------------------------------------------------------------
    // Macro Resolution

    public static abstract class LazyResolver {
        /**
         * Every name here becomes a key in the supplier's resolver map, and resolveAll visits them
         * in this order. A subclass must override at least one of resolve or resolveAll, because
         * each default calls the other and a subclass overriding neither would recurse until the
         * stack overflows.
         */
        public final String[] names;
        public LazyResolver(String... names) {
            this.names = names;
        }
        /**
         * The default works for resolvers that override only resolveAll: it computes every macro
         * and picks the requested one, giving null if that name produced nothing.
         */
        public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
            return resolveAll(cfg, container).get(name);
        }
        /**
         * Asks resolve for each name and drops null results, so the map keeps the names' order and
         * holds only macros that resolved; a one-name resolver yields at most one entry.
         */
        public Map<String, IBuildMacro> resolveAll(IConfiguration cfg, Object container) {
            Map<String, IBuildMacro> vars = new LinkedHashMap<String, IBuildMacro>();
            for (String name : names) {
                IBuildMacro var = resolve(name, cfg, container);
                if (var != null) {
                    vars.put(name, var);
                }
            }
            return vars;
        }
    }

    // Adapts a CdtVariable to IBuildMacro. Each constructor overload picks the CdtVariable value
    // type (text, text list, any path, file or directory, single or list), which getMacroValueType
    // then reports.
    public static class CCSBuildVariable
        extends CdtVariable
        implements IBuildMacro
    {
        // START --- CdtVariable -------------------------------------------------

        public CCSBuildVariable(String name, String value) {
            // Single text value, used for flags, names and part numbers.
            super(name, CdtVariable.VALUE_TEXT, value);
        }

        public CCSBuildVariable(String name, String[] value) {
            // List of text values, used for symbols and exported variables.
            super(name, CdtVariable.VALUE_TEXT_LIST, value);
        }

        public CCSBuildVariable(String name, IPath value) {
            // Single path whose kind is not known as file or directory; a null path gives a null
            // value.
            super(name, CdtVariable.VALUE_PATH_ANY, toString(value));
        }

        public CCSBuildVariable(String name, IPath[] value) {
            // List of paths of unknown kind; a null array gives an empty list.
            super(name, CdtVariable.VALUE_PATH_ANY_LIST, toStringList(value));
        }

        public CCSBuildVariable(String name, IPath value, boolean isFile) {
            // isFile chooses between the FILE and DIR path types; a null path again gives a null
            // value.
            super(name, isFile ? CdtVariable.VALUE_PATH_FILE : CdtVariable.VALUE_PATH_DIR, toString(value));
        }

        public CCSBuildVariable(String name, IPath[] value, boolean isFile) {
            super(name, isFile ? CdtVariable.VALUE_PATH_FILE_LIST : CdtVariable.VALUE_PATH_DIR_LIST, toStringList(value));
        }

        // END --- CdtVariable ---------------------------------------------------


        // START --- IBuildMacro -------------------------------------------------

        @Override
        public int getMacroValueType() {
            // Reports the value type chosen by the constructor overload.
            return getValueType();
        }

        @Override
        public String getStringValue() throws BuildMacroException {
            // IBuildMacro declares BuildMacroException, so the CdtVariableException is wrapped and
            // kept as the cause.
            try {
                return super.getStringValue();
            } catch (CdtVariableException cx) {
                throw new BuildMacroException(cx);
            }
        }

        @Override
        public String[] getStringListValue() throws BuildMacroException {
            // Same wrapping as getStringValue, for list-valued macros.
            try {
                return super.getStringListValue();
            } catch (CdtVariableException cx) {
                throw new BuildMacroException(cx);
            }
        }

        // END --- IBuildMacro ---------------------------------------------------


        private static String toString(IPath path) {
            // A missing path becomes a null value rather than the text "null".
            if (path == null) {
                return null;
            }

            return path.toString();
        }

        /**
         * Keeps the array's order; a null array yields an empty array, not null.
         */
        private static String[] toStringList(IPath[] paths) {
            List<String> stringList = new LinkedList<String>();
            if (paths != null) {
                for (IPath path : paths) {
                    stringList.add(path.toString());
                }
            }

            return stringList.toArray(new String[stringList.size()]);
        }
    }

    // Registration order sets the order of resolver-produced macros in getMacros, since the
    // resolver map is a LinkedHashMap. Each resolver receives the requested name, so the macros
    // for aliases carry the name that was asked for.
    public CCSConfigurationBuildMacroSupplier() {
        /*----------------------------------------------------------------------* 
         * Resolvers
         *----------------------------------------------------------------------*/

        registerResolver(new LazyResolver(MACRO__CCS_INSTALL_ROOT, LEGACY__CCE_INSTALL_ROOT) {
            // Both the current name and the legacy CCE_INSTALL_ROOT name map here, and both
            // resolve to the product directory.
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                return createDirMacro(name, PathManager.INSTANCE.getProductDir());
            }
        });

        registerResolver(new LazyResolver(MACRO__CCS_BASE_ROOT) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                return createDirMacro(name, PathManager.INSTANCE.getCCSBaseDir());
            }
        });

        registerResolver(new LazyResolver(MACRO__CCS_UTILS_DIR) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                return createDirMacro(name, PathManager.INSTANCE.getUtilsDir());
            }
        });

        registerResolver(new LazyResolver(MACRO__CCS_IDE_MODE) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                // Two possible values, "cloud" or "desktop", chosen by
                // CCStudioCorePlugin.inCloudMode().
                return createMacro(name, CCStudioCorePlugin.inCloudMode() ? "cloud" : "desktop");
            }
        });

        registerResolver(new LazyResolver(MACRO__CG_CLEAN_CMD) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                // Platform.getOS() returns "win32" on Windows; every other OS gets the POSIX
                // remove command.
                if ("win32".equals(Platform.getOS())) {
                    return createMacro(name, "DEL /F");
                }
                else {
                    return createMacro(name, "rm -rf");
                }
            }
        });

        registerResolver(new LazyResolver(MACRO__PROJECT_ROOT) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                // IProject.getLocation() may be null when the location cannot be determined, and
                // then the macro has a null value.
                return createDirMacro(name, cfg.getOwner().getProject().getLocation());
            }
        });

        registerResolver(new LazyResolver(MACRO__BUILD_DIRECTORY, LEGACY__PROJECT_BUILD_DIR) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                // Shared by BuildDirectory and the legacy PROJECT_BUILD_DIR name.
                return createDirMacro(name, ProjectCoreUtils.getBuildDirectory(cfg));
            }
        });

        registerResolver(new LazyResolver(MACRO__BUILD_ARTIFACT_PATH) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                // File macro for the configuration's build artifact, located by ProjectCoreUtils.
                return createFileMacro(name, ProjectCoreUtils.getBuildArtifactLocation(cfg));
            }
        });

        registerResolver(new LazyResolver(MACRO__INHERITED_INCLUDE_PATH) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                // The LinkedHashSet merges entries across all inherited products: two products
                // exporting the same include directory give one entry, at the place it was first
                // seen.
                Set<IPath> value = new LinkedHashSet<IPath>();
                for (ConfigurationSettings.ProductExports exports : ProjectCoreUtils.getConfigurationSettings(cfg).getInheritedProductExports().values()) {
                    for (String entry : exports.getIncludePath()) {
                        // Exports hold OS-format strings, which are turned into IPath values so
                        // the macro is typed as a directory list.
                        value.add(XTIPath.fromOSString(entry));
                    }
                }
                return createDirListMacro(name, value);
            }
        });

        registerResolver(new LazyResolver(MACRO__INHERITED_LIBRARY_PATH) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                // Same merge as the include path, over each product's library search directories.
                Set<IPath> value = new LinkedHashSet<IPath>();
                for (ConfigurationSettings.ProductExports exports : ProjectCoreUtils.getConfigurationSettings(cfg).getInheritedProductExports().values()) {
                    for (String entry : exports.getLibraryPath()) {
                        value.add(XTIPath.fromOSString(entry));
                    }
                }
                return createDirListMacro(name, value);
            }
        });

        registerResolver(new LazyResolver(MACRO__INHERITED_LIBRARIES) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                // Library entries are typed as files rather than directories, which is the only
                // difference from the library-path resolver.
                Set<IPath> value = new LinkedHashSet<IPath>();
                for (ConfigurationSettings.ProductExports exports : ProjectCoreUtils.getConfigurationSettings(cfg).getInheritedProductExports().values()) {
                    for (String entry : exports.getLibraries()) {
                        value.add(XTIPath.fromOSString(entry));
                    }
                }
                return createFileListMacro(name, value);
            }
        });

        registerResolver(new LazyResolver(MACRO__INHERITED_SYMBOLS) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                // Symbols stay plain strings; they are not converted to paths.
                Set<String> value = new LinkedHashSet<String>();
                for (ConfigurationSettings.ProductExports exports : ProjectCoreUtils.getConfigurationSettings(cfg).getInheritedProductExports().values()) {
                    value.addAll(exports.getSymbols());
                }
                return createListMacro(name, value);
            }
        });

        registerResolver(new LazyResolver(MACRO__INHERITED_SYSCONFIG_MANIFESTS) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                Set<IPath> value = new LinkedHashSet<IPath>();
                for (ConfigurationSettings.ProductExports exports : ProjectCoreUtils.getConfigurationSettings(cfg).getInheritedProductExports().values()) {
                    // A product without a SysConfig manifest gives null here and is skipped, so it
                    // adds nothing to the list.
                    IPath manifest = exports.getSysConfigManifest();
                    if (manifest != null) {
                        value.add(manifest);
                    }
                }
                return createFileListMacro(name, value);
            }
        });

        registerResolver(new LazyResolver(MACRO__NODE_TOOL) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                // File macro for the Node tool, located by PathManager.
                return createFileMacro(name, PathManager.INSTANCE.getNodeToolPath());
            }
        });

        registerResolver(new LazyResolver(MACRO__SYSCONFIG_TOOL) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                // Uses the configuration's "sysconfig" product when it has one and that product
                // adapts to SysConfigProduct; in every other case the default launcher path is
                // used.
                ProductReference productRef = ProjectCoreUtils.getProduct("sysconfig", cfg);
                if (productRef != null) {
                    SysConfigProduct product = SysConfigProduct.getAdapter(productRef.getProduct());
                    if (product != null) {
                        return createFileMacro(name, product.getToolLauncherPath());
                    }
                }

                return createFileMacro(name, SysConfigProduct.getDefaultToolLauncherPath());
            }
        });

        registerResolver(new LazyResolver(MACRO__SYSCONFIG_TOOL_ROOT) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                // Same choice as SYSCONFIG_TOOL, but yields the product's install directory
                // instead of its launcher.
                ProductReference productRef = ProjectCoreUtils.getProduct("sysconfig", cfg);
                if (productRef != null) {
                    SysConfigProduct product = SysConfigProduct.getAdapter(productRef.getProduct());
                    if (product != null) {
                        return createDirMacro(name, product.getLocation());
                    }
                }

                return createDirMacro(name, SysConfigProduct.getDefaultLocation());
            }
        });

        registerResolver(new LazyResolver(MACRO__SYSCONFIG_TOOL_OUTPUT_DIR) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                // A null location leaves the macro unresolved rather than creating one with a null
                // value.
                IPath outputFolderLocation = SysConfigOutputNameProvider.getOutputFolderLocation(cfg);
                if (outputFolderLocation == null) {
                    return null;
                }

                return createDirMacro(name, outputFolderLocation);
            }
        });

        registerResolver(new LazyResolver(MACRO__SYSTEM_EXECUTABLES) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                // Only system projects have executables to list; for any other project the macro
                // is left unresolved.
                IProject systemProject = cfg.getOwner().getProject();
                if (!ProjectCoreUtils.isSystemProject(systemProject)) {
                    return null;
                }

                // Missing system-project settings also leave the macro unresolved.
                SystemProjectSettings sps = SystemProjectSettings.loadSystemProjectSettings(systemProject);
                if (sps == null) {
                    return null;
                }

                Set<IPath> executablePaths = new LinkedHashSet<IPath>();
                for (SystemProjectSettings.ProjectConfiguration pc : sps.getProjectConfigurations()) {
                    // Referenced configurations that cannot be resolved are skipped, so the rest
                    // still contribute.
                    IConfiguration referencedConfiguration = pc.resolveBuildConfiguration();
                    if (referencedConfiguration == null) {
                        continue;
                    }

                    // Only outputs of type EXECUTABLE or its subtypes add their artifact location.
                    // Libraries are left out, and an artifact that appears twice is kept once by
                    // the set.
                    if (ProjectCoreUtils.getOutputType(referencedConfiguration).isSubTypeOf(OutputType.EXECUTABLE)) {
                        executablePaths.add(ProjectCoreUtils.getBuildArtifactLocation(referencedConfiguration));
                    }
                }

                return createFileListMacro(name, executablePaths);
            }
        });

        registerResolver(new LazyResolver(MACRO__DEVICE) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                // An absent device or one that is not real gives no macro.
                Device device = ProjectCoreUtils.getDevice(cfg);
                if (device == null || !device.isReal()) {
                    return null;
                }

                // The cast is valid because isReal() was checked just above.
                return createMacro(name, ((RealDevice)device).getPartNumber());
            }
        });

        registerResolver(new LazyResolver(MACRO__GENERATED_LIBRARIES) {
            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                // The value is whatever CCSMakefileGenerator.ref returns for GEN_CMDS__FLAG,
                // passed on as plain text.
                return createMacro(name, CCSMakefileGenerator.ref("GEN_CMDS__FLAG"));
            }
        });

        registerResolver(new LazyResolver(MACRO__COMPILER_FLAGS) {
            // If computing the flags calls back into this resolver, the nested call sees the flag
            // set and returns null instead of recursing without end. The flag is kept per resolver
            // instance, not per configuration.
            private boolean reentrancyGuard = false;

            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                if (reentrancyGuard) {
                    return null;
                }

                // The flag is set before the try, so the finally block clears it on every exit:
                // the early return, the normal return and the caught exception.
                reentrancyGuard = true;
                try {
                    ITool compilerTool = ProjectCoreUtils.getCompilerTool(cfg.getToolChain());
                    if (compilerTool == null) {
                        return null;
                    }

                    StringBuilder sb = new StringBuilder();
                    // Both path arguments are null, so the tool is asked for its flags without any
                    // specific input or output file. Flags ["-O2","-g"] give "-O2 -g ", with a
                    // trailing space, and an empty flag list gives "".
                    for (String flag : compilerTool.getToolCommandFlags(null, null)) {
                        sb.append(flag + " ");
                    }

                    return createMacro(name, sb.toString());
                } catch (BuildException bx) {
                    // Log the failure and leave the macro unresolved.
                    ProjectCorePlugin.log(bx);
                    // Returns null only after logging the failure.
                    return null;
                } finally {
                    reentrancyGuard = false;
                }
            }
        });

        registerResolver(new LazyResolver(MACRO__COMPILER_FLAGS__C) {
            // Guards against reentrant resolution in the same way as COMPILER_FLAGS.
            private boolean reentrancyGuard = false;

            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                if (reentrancyGuard) {
                    return null;
                }

                reentrancyGuard = true;
                try {
                    // The file name only has to end in .c so that the flags for C sources are
                    // looked up; a null result leaves the macro unresolved.
                    List<String> flags = ProjectCoreUtils.getSourceSpecificFlags("dummy.c", cfg);
                    if (flags == null) {
                        return null;
                    }

                    // Joins the flags the same way, with a space after each, so the value ends
                    // with a space.
                    StringBuilder sb = new StringBuilder();
                    for (String flag : flags) {
                        sb.append(flag + " ");
                    }

                    return createMacro(name, sb.toString());
                } finally {
                    reentrancyGuard = false;
                }
            }
        });

        registerResolver(new LazyResolver(MACRO__COMPILER_FLAGS__CPP) {
            // Same reentrancy guard as the other flags resolvers.
            private boolean reentrancyGuard = false;

            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                if (reentrancyGuard) {
                    return null;
                }

                reentrancyGuard = true;
                try {
                    // As with the C flags, the .cpp suffix selects the flags for C++ sources.
                    List<String> flags = ProjectCoreUtils.getSourceSpecificFlags("dummy.cpp", cfg);
                    if (flags == null) {
                        return null;
                    }

                    StringBuilder sb = new StringBuilder();
                    for (String flag : flags) {
                        sb.append(flag + " ");
                    }

                    return createMacro(name, sb.toString());
                } finally {
                    reentrancyGuard = false;
                }
            }
        });

        registerResolver(new LazyResolver(MACRO__LINKER_FLAGS) {
            // Same reentrancy guard, here for the linker flags.
            private boolean reentrancyGuard = false;

            @Override
            public IBuildMacro resolve(String name, IConfiguration cfg, Object container) {
                if (reentrancyGuard) {
                    return null;
                }

                reentrancyGuard = true;
                try {
                    // No linker tool in the toolchain leaves the macro unresolved.
                    ITool linkerTool = ProjectCoreUtils.getLinkerTool(cfg.getToolChain());
                    if (linkerTool == null) {
                        return null;
                    }

                    StringBuilder sb = new StringBuilder();
                    // Joined with a trailing space after each flag, like the compiler flags.
                    for (String flag : linkerTool.getToolCommandFlags(null, null)) {
                        sb.append(flag + " ");
                    }

                    return createMacro(name, sb.toString());
                } catch (BuildException bx) {
                    // Log the failure and leave the macro unresolved.
                    ProjectCorePlugin.log(bx);
                    return null;
                } finally {
                    reentrancyGuard = false;
                }
            }
        });

        // One resolver covers four names because they share the codegen-tool lookup. It overrides
        // only resolveAll, so a lookup of any one of these names computes all four and then picks
        // from the map.
        registerResolver(new LazyResolver(
            MACRO__CG_TOOL_ROOT,
            MACRO__CG_TOOL_CL,
            MACRO__CG_TOOL_AR,
            MACRO__CG_TOOL_HEX) {

            @Override
            public Map<String, IBuildMacro> resolveAll(IConfiguration cfg, Object container) {
                Map<String, IBuildMacro> vars = new LinkedHashMap<String, IBuildMacro>();

                // Without an ISA family the map stays empty, and all four names are unresolved.
                ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(cfg);
                if (isaFamily != null) {
                    Version toolVersion = ProjectCoreUtils.getCodegenVersion(cfg);
                    // The tool descriptor is found by ISA family and codegen version; if none is
                    // found, the map stays empty.
                    CodegenToolDescriptor codegenTool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, toolVersion);
                    if (codegenTool != null) {
                        // CG_TOOL_ROOT is set for any toolchain, but the three executables only
                        // for the TI toolchain; with another toolchain the map holds only the
                        // root.
                        registerDirMacro(vars, MACRO__CG_TOOL_ROOT, codegenTool.getLocation());
                        if (toolVersion.toolChain == CCStudioCoreTypes.ToolChain.TI) {
                            // The executables lie under <root>/bin, and getBuildToolName chooses
                            // the file name for each of the base names "cl", "ar" and "hex".
                            IPath codegenToolBinDirPath = codegenTool.getLocation().append("bin");
                            registerFileMacro(vars, MACRO__CG_TOOL_CL, codegenToolBinDirPath.append(isaFamily.getBuildToolName("cl", toolVersion)));
                            registerFileMacro(vars, MACRO__CG_TOOL_AR, codegenToolBinDirPath.append(isaFamily.getBuildToolName("ar", toolVersion)));
                            registerFileMacro(vars, MACRO__CG_TOOL_HEX, codegenToolBinDirPath.append(isaFamily.getBuildToolName("hex", toolVersion)));
                        }
                    }
                }

                return vars;
            }
        });
    }

    /*--------------------------------------------------------------------------*
     * IConfigurationBuildMacroSupplier
     *--------------------------------------------------------------------------*/

    @Override
    public final IBuildMacro getMacro(String macroName, IConfiguration cfg, IBuildMacroProvider provider) {
        // This is necessary because the call to getMacro(...) can be made on
        // non-existent project too.
        if ((cfg == null) || (!cfg.getOwner().getProject().exists())) {
            // Returns null, not an empty result, when there is no configuration or its project no
            // longer exists.
            return null;
        }

        // Checked only after the existence test, because a missing project has no load state to
        // ask about.
        if (!ProjectStateMonitor.INSTANCE.isLoaded(cfg.getOwner().getProject())) {
            // Don't return a result while the project's models are not loaded.
            return null;
        }

        // Ask domain-specific handlers to resolve the macro first.

        IBuildMacro macro = getDelegateMacro(macroName, cfg);
        // Product and plugin delegate names are tried first, so a product whose macro name equals
        // a registered name such as CG_TOOL_ROOT shadows that resolver here.
        if (macro != null) {
            return macro;
        }
        
        // For a registered name the resolver's answer is final, even when it is null, so the
        // dynamic lookup below is never tried for such names.
        LazyResolver resolver = resolvers.get(macroName);
        if (resolver != null) {
            return resolver.resolve(macroName, cfg, null);
        }

        // Reached only for names that are neither delegate nor registered names.
        macro = getDynamicallyNamedMacro(macroName, cfg);
        if (macro != null) {
            return macro;
        }

        // Null leaves the name unresolved by this supplier.
        return null;
    }

    // The order here is dynamic names, then resolvers, then delegates, the reverse of getMacro's
    // precedence. The three sources are appended, not merged by name, so one name can appear more
    // than once in the array.
    @Override
    public final IBuildMacro[] getMacros(IConfiguration cfg, IBuildMacroProvider provider) {
        // This is necessary because the call to getMacro(...) can be made on
        // non-existent project too.
        if ((cfg == null) || (!cfg.getOwner().getProject().exists())) {
            // Same guards as getMacro, again returning null rather than an empty array.
            return null;
        }

        if (!ProjectStateMonitor.INSTANCE.isLoaded(cfg.getOwner().getProject())) {
            // Don't return results while the project's models are not loaded.
            return null;
        }

        List<IBuildMacro> macros = new LinkedList<IBuildMacro>();
        macros.addAll(getDynamicallyNamedMacros(cfg).values());
        for (LazyResolver resolver : resolvers.values()) {
            // Container is passed as null, the same as in getMacro; no resolver shown here reads
            // it.
            macros.addAll(resolver.resolveAll(cfg, null).values());
        }
        macros.addAll(getDelegateMacros(cfg).values());

        return macros.toArray(new IBuildMacro[macros.size()]);
    }

    /*----------------------------------------------------------------------*
     * Domain-Specific Macros
     *----------------------------------------------------------------------*/

    private IBuildMacro getDelegateMacro(String macroName, IConfiguration cfg) {
        // Check the macro names defined by the configuration's products first.

        for (ProductReference productRef : ProjectCoreUtils.getProducts(cfg)) {
            // Products are checked in the order ProjectCoreUtils.getProducts returns them, and the
            // first whose macro name matches wins. Every product is checked before any plugin
            // delegate.
            IProduct product = productRef.getProduct();
            // A reference whose product cannot be found is skipped.
            if (product == null) {
                continue;
            }

            // A product that returns null for a macro-name getter never matches, because
            // equals(null) is false.
            if (macroName.equals(product.getCompilerIncludePathMacroName())) {
                // The product gives path strings, which become a directory-list macro; the same
                // conversion is applied to library paths.
                return createMacroContainingDirListMacro(macroName, product.getCompilerIncludePath());
            }
            else if (macroName.equals(product.getLinkerLibraryPathMacroName())) {
                return createMacroContainingDirListMacro(macroName, product.getLinkerLibraryPath());
            }
            else if (macroName.equals(product.getLinkerLibrariesMacroName())) {
                // Libraries become a file-list macro, not a directory list.
                return createMacroContainingFileListMacro(macroName, product.getLinkerLibraries());
            }
            else if (macroName.equals(product.getCompilerSymbolsMacroName())) {
                // Symbols are kept as a text list without path conversion.
                return createListMacro(macroName, product.getCompilerSymbols());
            }
            else if (macroName.equals(product.getSysConfigManifestMacroName())) {
                // The manifest may be null, which gives a file macro with a null value rather than
                // no macro.
                return createFileMacro(macroName, product.getSysConfigManifest());
            }
        }

        // Plugin delegates are asked in order, and the first non-null macro is returned.
        for (IConfigurationBuildMacroSupplierDelegate delegate : ProjectCorePlugin.getConfigurationBuildMacroSupplierDelegates()) {
            IBuildMacro macro = delegate.getMacro(macroName, cfg);
            if (macro != null) {
                return macro;
            }
        }
        
        return null;
    }

    // Delegates are added first and products after, so a product's entry replaces a delegate's
    // entry of the same name. Between two products using one name, the later product wins here,
    // while getDelegateMacro takes the first.
    private Map<String, IBuildMacro> getDelegateMacros(IConfiguration cfg) {
        Map<String, IBuildMacro> allMacros = new LinkedHashMap<String, IBuildMacro>();

        for (IConfigurationBuildMacroSupplierDelegate delegate : ProjectCorePlugin.getConfigurationBuildMacroSupplierDelegates()) {
            Map<String, IBuildMacro> delegateMacros = delegate.getMacros(cfg);
            // A delegate that returns null adds nothing.
            if (delegateMacros != null) {
                allMacros.putAll(delegateMacros);
            }
        }
        
        for (ProductReference productRef : ProjectCoreUtils.getProducts(cfg)) {
            IProduct product = productRef.getProduct();
            if (product == null) {
                continue;
            }

            // Null macro names are skipped, so the map never gets a null key.
            String macroName = product.getCompilerIncludePathMacroName();
            if (macroName != null) {
                registerMacroContainingDirListMacro(allMacros, macroName, product.getCompilerIncludePath());
            }

            macroName = product.getLinkerLibraryPathMacroName();
            if (macroName != null) {
                registerMacroContainingDirListMacro(allMacros, macroName, product.getLinkerLibraryPath());
            }

            macroName = product.getLinkerLibrariesMacroName();
            if (macroName != null) {
                registerMacroContainingFileListMacro(allMacros, macroName, product.getLinkerLibraries());
            }

            macroName = product.getCompilerSymbolsMacroName();
            if (macroName != null) {
                registerListMacro(allMacros, macroName, product.getCompilerSymbols());
            }

            macroName = product.getSysConfigManifestMacroName();
            if (macroName != null) {
                registerFileMacro(allMacros, macroName, product.getSysConfigManifest());
            }
        }

        return allMacros;
    }

    /*----------------------------------------------------------------------*
     * Dynamically-Named Resolution
     *----------------------------------------------------------------------*/

    private IBuildMacro getDynamicallyNamedMacro(String macroName, IConfiguration cfg) {
        // Sources are tried in a fixed order and the first match returns: path variables, unmapped
        // names, referenced projects, bound variables, defined exports, then CG_ROOT.
        IProject project = cfg.getOwner().getProject();
        IPathVariableManager projectPathVars = project.getPathVariableManager();

        // ----- DESCRIPTOR-DEFINED PATH VARIABLES -----

        URI pathVarValue = projectPathVars.getURIValue(macroName);
        // The URI's path is put into user-editable form (the second argument is false), which may
        // bring back variable references. The macro gets the any-path type because the path may be
        // a file or a directory.
        if (pathVarValue != null) {
            return createPathMacro(macroName, XTIPath.fromOSString(projectPathVars.convertToUserEditableFormat(pathVarValue.getPath(), false)));
        }

        // ----- UNMAPPED PATH VARIABLES -----

        String canonicalizedName = ProductPathVariableResolver.getNonConformingToCanonicalizedVariableNames().get(macroName);
        // A non-conforming name resolves to a one-item list holding a macro reference to its
        // canonical name, so expanding it goes through the canonical variable.
        if (canonicalizedName != null) {
            return createListMacro(macroName, new String[] {ProjectCoreUtils.createMacroRef(canonicalizedName)});
        }

        // ----- PROJECT DEPENDENCY VARIABLES -----

        Map<IProject, ConfigurationSettings.ConfigurationReference> dependencies = ProjectCoreUtils.getDependencies(cfg);
        // Ordinals run from 1 to the number of dependencies. With two dependencies the names
        // REF_PROJECT_1_NAME, REF_PROJECT_1_LOC, REF_PROJECT_2_NAME and REF_PROJECT_2_LOC can
        // match, and an ordinal whose project is not found is skipped.
        if (dependencies != null) {
            for (int refOrdinal = 1; refOrdinal <= dependencies.size(); refOrdinal++) {
                IProject refProject = ProjectCoreUtils.findReferencedProject(cfg, refOrdinal);
                if (refProject == null)
                    continue;

                // The name is built with the same helper used to match it, so the ordinal in the
                // name and the project found always agree.
                if (macroName.equals(MACRO__REF_PROJECT_NAME(refOrdinal))) {
                    return createMacro(MACRO__REF_PROJECT_NAME(refOrdinal), refProject.getName());
                }
                else if (macroName.equals(MACRO__REF_PROJECT_LOC(refOrdinal))) {
                    return createDirMacro(MACRO__REF_PROJECT_LOC(refOrdinal), refProject.getLocation());
                }
            }
        }

        // ----- DESCRIPTOR-EXPORTED MACROS -----

        try {
            // Names starting with IMPORT_FILE_ are not answered even when bound. The set drops
            // repeated values in first-seen order, so [a, b, a] gives [a, b].
            List<String> value = SystemProjectSettings.findBoundVariableValue(macroName, project);
            if ((value != null) && (!macroName.startsWith("IMPORT_FILE_"))) {
                return createListMacro(macroName, new LinkedHashSet<String>(value));
            }
        } catch (Exception x){
            // Ignored so that macro resolution can go on.
        }

        // A defined export is one string with entries separated by "||", escaped because split
        // takes a regex. "A||B||A" gives [A, B, A], which is expanded against the configuration
        // and then deduplicated. Trailing empty pieces are dropped by split, so "A||" gives [A].
        Map<String, String> definedExports = ProjectSettings.INSTANCE.getDefinedExports(project);
        if (definedExports != null) {
            String value = definedExports.get(macroName);
            if ((value != null) && (!macroName.startsWith("EXPORT_FILE_"))) {
                List<String> listValue = Arrays.asList(value.split("\\|\\|"));
                listValue = ProjectCoreUtils.expandMacros(listValue, cfg);
                return createListMacro(macroName, new LinkedHashSet<String>(listValue));
            }
        }

        // ---- CG_ROOT ----

        ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(cfg);
        // Only the name for this configuration's own ISA family matches; names for other families
        // fall through to null.
        if ((isaFamily != null) && macroName.equals(MACRO__CG_ROOT(isaFamily))) {
            Version toolVersion = ProjectCoreUtils.getCodegenVersion(cfg);
            CodegenToolDescriptor codegenTool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, toolVersion);
            if (codegenTool != null) {
                // Only the TI toolchain produces CG_ROOT; with any other toolchain the name stays
                // unresolved.
                if (toolVersion.toolChain == CCStudioCoreTypes.ToolChain.TI) {
                    return createDirMacro(MACRO__CG_ROOT(isaFamily), codegenTool.getLocation());
                }
            }
        }

        // Null when no source knows the name.
        return null;
    }

    // Gathers the same sources as getDynamicallyNamedMacro into one map. When two sources give the
    // same name, the later value replaces the earlier one but keeps its first position, which is
    // the reverse of the single-name lookup, where the first source wins.
    private Map<String, IBuildMacro> getDynamicallyNamedMacros(IConfiguration cfg) {
        Map<String, IBuildMacro> allMacros = new LinkedHashMap<String, IBuildMacro>();

        IProject project = cfg.getOwner().getProject();
        // Every path variable defined for the project is listed, not only one looked up by name.
        IPathVariableManager projectPathVars = project.getPathVariableManager();

        // ----- DESCRIPTOR-DEFINED PATH VARIABLES -----

        for (String pathVarName : projectPathVars.getPathVariableNames()) {
            // Names whose value is null are not registered.
            URI pathVarValue = projectPathVars.getURIValue(pathVarName);
            if (pathVarValue != null) {
                registerPathMacro(allMacros, pathVarName, XTIPath.fromOSString(
                        projectPathVars.convertToUserEditableFormat(pathVarValue.getPath(), false)));
            }
        }

        // ----- UNMAPPED PATH VARIABLES -----

        for (Map.Entry<String, String> e : ProductPathVariableResolver.getNonConformingToCanonicalizedVariableNames().entrySet()) {
            String nonConformingName = e.getKey();
            String canonicalizedName = e.getValue();
            // Every non-conforming name is registered, each as a reference to its canonical name.
            registerListMacro(allMacros, nonConformingName, new String[] {ProjectCoreUtils.createMacroRef(canonicalizedName)});
        }

        // ----- PROJECT DEPENDENCY VARIABLES -----

        Map<IProject, ConfigurationSettings.ConfigurationReference> dependencies = ProjectCoreUtils.getDependencies(cfg);
        if (dependencies != null) {
            // Registers a NAME and LOC pair for each ordinal whose project is found, so two found
            // dependencies give four macros.
            for (int refOrdinal = 1; refOrdinal <= dependencies.size(); refOrdinal++) {
                IProject refProject = ProjectCoreUtils.findReferencedProject(cfg, refOrdinal);
                if (refProject == null)
                    continue;

                registerMacro(allMacros, MACRO__REF_PROJECT_NAME(refOrdinal), refProject.getName());
                registerDirMacro(allMacros, MACRO__REF_PROJECT_LOC(refOrdinal), refProject.getLocation());
            }
        }

        // ----- DESCRIPTOR-EXPORTED MACROS -----

        try {
            // An exception during this loop stops the remaining bound variables; the entries
            // already registered stay in the map.
            for (Map.Entry<String, List<String>> e : SystemProjectSettings.getBoundVariableValues(project).entrySet()) {
                String variable = e.getKey();
                List<String> value = e.getValue();
                // IMPORT_FILE_ names are excluded, as in the single-name lookup.
                if (!variable.startsWith("IMPORT_FILE_")) {
                    registerListMacro(allMacros, variable, new LinkedHashSet<String>(value));
                }
            }
        } catch (Exception x){
            // Ignored so that macro resolution can go on.
        }

        Map<String, String> definedExports = ProjectSettings.INSTANCE.getDefinedExports(project);
        if (definedExports != null) {
            for (Map.Entry<String, String> e : definedExports.entrySet()) {
                String variable = e.getKey();
                String value = e.getValue();
                // EXPORT_FILE_ names are excluded. Each remaining value is split on "||", expanded
                // and deduplicated the same way as in the single-name lookup.
                if (!variable.startsWith("EXPORT_FILE_")) {
                    List<String> listValue = Arrays.asList(value.split("\\|\\|"));
                    listValue = ProjectCoreUtils.expandMacros(listValue, cfg);
                    registerListMacro(allMacros, variable, new LinkedHashSet<String>(listValue));
                }
            }
        }

        // ---- CG_ROOT ----

        ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(cfg);
        // Registers only the current family's CG_ROOT, and only for the TI toolchain.
        if (isaFamily != null) {
            Version toolVersion = ProjectCoreUtils.getCodegenVersion(cfg);
            CodegenToolDescriptor codegenTool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, toolVersion);
            if (codegenTool != null) {
                if (toolVersion.toolChain == CCStudioCoreTypes.ToolChain.TI) {
                    registerDirMacro(allMacros, MACRO__CG_ROOT(isaFamily), codegenTool.getLocation());
                }
            }
        }

        // The map's iteration order follows the order in which the sources above were visited.
        return allMacros;
    }


    /*--------------------------------------------------------------------------*
     * Private API
     *--------------------------------------------------------------------------*/

    private final Map<String, LazyResolver> resolvers = new LinkedHashMap<String, LazyResolver>();

    // Each name of the resolver becomes a key pointing to it. Registering a name a second time
    // replaces its resolver but keeps the key's first position in the LinkedHashMap.
    protected void registerResolver(LazyResolver resolver) {
        for (String name : resolver.names) {
            resolvers.put(name, resolver);
        }
    }

    // A plain substring test, so "${INHERITED_LIBRARIES}" matches and so does any longer word that
    // contains one of the five names. A null argument throws NullPointerException.
    public static boolean hasInheritedValueMacroReference(String valueEntry){
        if (valueEntry.contains(CCSConfigurationBuildMacroSupplier.MACRO__INHERITED_INCLUDE_PATH) ||
            valueEntry.contains(CCSConfigurationBuildMacroSupplier.MACRO__INHERITED_LIBRARY_PATH) ||
            valueEntry.contains(CCSConfigurationBuildMacroSupplier.MACRO__INHERITED_LIBRARIES)    ||
            valueEntry.contains(CCSConfigurationBuildMacroSupplier.MACRO__INHERITED_SYMBOLS)      ||
            valueEntry.contains(CCSConfigurationBuildMacroSupplier.MACRO__INHERITED_SYSCONFIG_MANIFESTS)) {
            return true;
        }
        else {
            return false;
        }
    }


    /*--------------------------------------------------------------------------*
     * Static Utilities
     *--------------------------------------------------------------------------*/

    public static IBuildMacro createDirMacro(String name, IPath value) {
        // Directory-typed single path; a null path gives a macro with a null value.
        return new CCSBuildVariable(name, value, false);
    }

    public static IBuildMacro createDirListMacro(String name, IPath[] value) {
        // Directory-list typed; a null array gives an empty list.
        return new CCSBuildVariable(name, value, false);
    }

    public static IBuildMacro createDirListMacro(String name, Set<IPath> value) {
        // The array follows the set's iteration order, so LinkedHashSet callers keep insertion
        // order.
        return new CCSBuildVariable(name, value.toArray(new IPath[value.size()]), false);
    }

    private static IBuildMacro createMacroContainingDirListMacro(String name, Set<String> value) {
        // Deduplication happens after conversion, so two strings that give equal paths end up as
        // one entry.
        Set<IPath> pathValue = new LinkedHashSet<IPath>();
        for (String entry : value) {
            pathValue.add(XTIPath.fromOSString(entry));
        }

        return createDirListMacro(name, pathValue);
    }

    public static IBuildMacro createFileMacro(String name, IPath value) {
        // File-typed single path; a null path gives a null value.
        return new CCSBuildVariable(name, value, true);
    }

    public static IBuildMacro createFileListMacro(String name, IPath[] value) {
        return new CCSBuildVariable(name, value, true);
    }

    public static IBuildMacro createFileListMacro(String name, Set<IPath> value) {
        // The array keeps the set's iteration order, as the directory-list helper does.
        return new CCSBuildVariable(name, value.toArray(new IPath[value.size()]), true);
    }

    private static IBuildMacro createMacroContainingFileListMacro(String name, Set<String> value) {
        // Same string-to-path conversion and deduplication as the directory-list version, but
        // typed as files.
        Set<IPath> pathValue = new LinkedHashSet<IPath>();
        for (String entry : value) {
            pathValue.add(XTIPath.fromOSString(entry));
        }

        return createFileListMacro(name, pathValue);
    }

    public static IBuildMacro createPathMacro(String name, IPath value) {
        // Untyped path, for values that may be files or directories, such as project path
        // variables.
        return new CCSBuildVariable(name, value);
    }

    public static IBuildMacro createMacro(String name, String value) {
        return new CCSBuildVariable(name, value);
    }

    public static IBuildMacro createListMacro(String name, String[] value) {
        return new CCSBuildVariable(name, value);
    }

    public static IBuildMacro createListMacro(String name, Set<String> value) {
        // The set's iteration order becomes the list order.
        return new CCSBuildVariable(name, value.toArray(new String[value.size()]));
    }


    public static void registerDirMacro(Map<String, IBuildMacro> registry, String macroName, IPath macroValue) {
        // Every register helper calls put, so an existing entry with the same name is replaced.
        registry.put(macroName, createDirMacro(macroName, macroValue));
    }

    public static void registerDirListMacro(Map<String, IBuildMacro> registry, String macroName, IPath[] macroValue) {
        registry.put(macroName, createDirListMacro(macroName, macroValue));
    }

    public static void registerDirListMacro(Map<String, IBuildMacro> registry, String macroName, Set<IPath> macroValue) {
        registry.put(macroName, createDirListMacro(macroName, macroValue));
    }

    private static void registerMacroContainingDirListMacro(Map<String, IBuildMacro> registry, String macroName, Set<String> macroValue) {
        // Converts the strings with createMacroContainingDirListMacro before storing the result in
        // the map.
        registry.put(macroName, createMacroContainingDirListMacro(macroName, macroValue));
    }

    public static void registerFileMacro(Map<String, IBuildMacro> registry, String macroName, IPath macroValue) {
        registry.put(macroName, createFileMacro(macroName, macroValue));
    }

    public static void registerFileListMacro(Map<String, IBuildMacro> registry, String macroName, IPath[] macroValue) {
        registry.put(macroName, createFileListMacro(macroName, macroValue));
    }

    public static void registerFileListMacro(Map<String, IBuildMacro> registry, String macroName, Set<IPath> macroValue) {
        registry.put(macroName, createFileListMacro(macroName, macroValue));
    }

    public static void registerMacroContainingFileListMacro(Map<String, IBuildMacro> registry, String macroName, Set<String> macroValue) {
        // Same as the directory version, but the stored macro is typed as a file list.
        registry.put(macroName, createMacroContainingFileListMacro(macroName, macroValue));
    }

    public static void registerPathMacro(Map<String, IBuildMacro> registry, String macroName, IPath macroValue) {
        registry.put(macroName, createPathMacro(macroName, macroValue));
    }

    public static void registerMacro(Map<String, IBuildMacro> registry, String macroName, String macroValue) {
        // Stores a single text macro, replacing any entry with that name.
        registry.put(macroName, createMacro(macroName, macroValue));
    }

    public static void registerListMacro(Map<String, IBuildMacro> registry, String macroName, String[] macroValue) {
        registry.put(macroName, createListMacro(macroName, macroValue));
    }

    public static void registerListMacro(Map<String, IBuildMacro> registry, String macroName, Set<String> macroValue) {
        registry.put(macroName, createListMacro(macroName, macroValue));
    }
}
