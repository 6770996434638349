/*
 * Keeps the key names and typed accessors for a loosely typed String-to-Object map that carries
 * project-creation choices to steps such as ProjectInitializer. The factory methods fill the map
 * either from separate device fields or from a Device, and setters overwrite any existing entry,
 * even with null. Getters cast the stored value, so a value of the wrong type under a key fails
 * with ClassCastException only when it is read. Absent keys read as null, except for the
 * boolean-style getters, which return false, and the custom post-build tools getter, which returns
 * an empty set.
 */
package com.ti.ccs.project.initializer;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.Device;
import com.ti.ccs.project.devices.RealDevice;
import com.ti.ccs.project.model.OutputTypeReference;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.ProductReference;
import com.ti.ccs.project.templates.IProjectTemplate;
import com.ti.ccs.project.templates.ProjectTemplateReference;
import com.ti.ccs.targetdb.SystemSetupReader;
import com.ti.ccs.targetdb.SystemSetupWriter;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

public class ProjectInitializerCommand {

    // -- arguments --
    private static final String ARG__OUTPUT_TYPE                = "OUTPUT_TYPE";
    private static final String ARG__DEVICE_FAMILY              = "DEVICE_FAMILY";
    private static final String ARG__DEVICE_VARIANT             = "DEVICE_VARIANT";
    private static final String ARG__DEVICE_ID                  = "DEVICE_ID";
    private static final String ARG__DEVICE_PART_NUMBER         = "DEVICE_PART_NUMBER";
    private static final String ARG__DEVICE                     = "DEVICE";
    private static final String ARG__DEVICE_RANGE               = "DEVICE_RANGE";               // set<Device>
    private static final String ARG__DEVICE_CORE                = "DEVICE_CORE";
    private static final String ARG__IS_REAL_DEVICE             = "IS_REAL_DEVICE";
    private static final String ARG__CONNECTION                 = "CONNECTION";
    private static final String ARG__ENDIANNESS                 = "ENDIANNESS";
    private static final String ARG__TOOL_VERSION               = "TOOL_VERSION";
    private static final String ARG__TOOLCHAIN                  = "TOOLCHAIN";
    private static final String ARG__OUTPUT_FORMAT              = "OUTPUT_FORMAT";
    private static final String ARG__PRODUCTS                   = "PRODUCTS";
    private static final String ARG__PROJECT_TEMPLATE           = "PROJECT_TEMPLATE";           // ProjectTemplateReference
    private static final String ARG__APPEND_SETTINGS            = "APPEND_SETTINGS";            // boolean
    private static final String ARG__REINITIALIZE_SETTINGS      = "REINITIALIZE_SETTINGS";      // boolean
    private static final String ARG__REQUIRED_VARIABLES         = "REQUIRED_VARIABLES";         // set<string>
    private static final String ARG__LINKER_COMMAND_FILE        = "LINKER_COMMAND_FILE";        // IPath
    private static final String ARG__RUNTIME_SUPPORT_LIBRARY    = "RUNTIME_SUPPORT_LIBRARY";    // IPath
    private static final String ARG__ENABLE_SYSCONFIG_TOOL      = "ENABLE_SYSCONFIG_TOOL";      // Boolean
    private static final String ARG__CUSTOM_POST_BUILD_TOOLS    = "CUSTOM_POST_BUILD_TOOLS";    // Set<IProjectTemplate.CustomToolData>
    private static final String ARG__EXECUTABLE_ACTIONS         = "EXECUTABLE_ACTIONS";         // Map<String, ExecutableAction>
    private static final String ARG__LINK_ORDER                 = "LINK_ORDER";                 // List<String>
    private static final String ARG__CREATE_SLAVE_PROJECTS      = "CREATE_SLAVE_PROJECTS";      // Set<String>
    private static final String ARG__IGNORE_DEFAULT_DEVICE_SETTINGS = "IGNORE_DEFAULT_DEVICE_SETTINGS"; // String (boolean)
    private static final String ARG__IGNORE_DEFAULT_CCS_SETTINGS = "IGNORE_DEFAULT_CCS_SETTINGS";       // String (boolean)

    // == Static Convenience Methods ==

    public static Map<String, Object> createArguments(OutputTypeReference outputType,
            CCStudioCoreTypes.DeviceFamily deviceFamily, CCStudioCoreTypes.DeviceVariant deviceVariant, String deviceId, String devicePartNumber,
            Boolean isRealDevice, CCStudioCoreTypes.Endianness endianness, Version toolVersion, CCStudioCoreTypes.OutputFormat outputFormat) {

        // Every parameter creates an entry even when it is null. The DEVICE key itself is not set
        // here, so getDevice returns null for a map built only by this overload.
        Map<String, Object> args = new HashMap<>();
        
        args.put(ARG__DEVICE_FAMILY, deviceFamily);
        args.put(ARG__DEVICE_VARIANT, deviceVariant);
        args.put(ARG__DEVICE_ID, deviceId);
        args.put(ARG__DEVICE_PART_NUMBER, devicePartNumber);
        args.put(ARG__IS_REAL_DEVICE, isRealDevice);
        setOutputType(outputType, args);
        setEndianness(endianness, args);
        setToolVersion(toolVersion, args);
        setOutputFormat(outputFormat, args);

        return args;
    }

    public static Map<String, Object> createArguments(OutputTypeReference outputType,
            Device device, CCStudioCoreTypes.Endianness endianness, Version codegenToolVersion, CCStudioCoreTypes.OutputFormat outputFormat) {

        // When device is null the device keys are absent altogether rather than present with null
        // values, but output type, endianness, tool version and output format are still stored.
        Map<String, Object> args = new HashMap<>();

        if (device != null) {
            // The part number is read only for real devices, which need the RealDevice cast; a
            // non-real device stores null under DEVICE_PART_NUMBER and false under IS_REAL_DEVICE.
            args.putAll(createArguments(
                    outputType, device.getISAFamily().toCommonType(), device.toCommonType(),
                    device.getId(), device.isReal() ? ((RealDevice) device).getPartNumber() : null, device.isReal(),
                    endianness, codegenToolVersion, outputFormat));
            
            // Stored after the derived fields, so both the Device object and its separate family,
            // variant and id are available to readers.
            setDevice(device, args);
            
        } else {
            setOutputType(outputType, args);
            setEndianness(endianness, args);
            setToolVersion(codegenToolVersion, args);
            setOutputFormat(outputFormat, args);
        }

        return args;
    }

    public static Map<String, Object> createArguments(OutputTypeReference outputType,
            Device device, CCStudioCoreTypes.Endianness endianness, Version codegenToolVersion, CCStudioCoreTypes.OutputFormat outputFormat,
            Set<ProductReference> products, URI linkerCommandFile, URI runtimeSupportLibrary) {

        // Builds on the device-based overload, then adds products and the two files, converting
        // each URI to an IPath with ProjectCoreUtils.asPath.
        Map<String, Object> args = createArguments(
                outputType, device, endianness, codegenToolVersion, outputFormat);

        setProducts(products, args);
        setLinkerCommandFile(ProjectCoreUtils.asPath(linkerCommandFile), args);
        setRuntimeSupportLibrary(ProjectCoreUtils.asPath(runtimeSupportLibrary), args);

        return args;
    }

    // == General Methods ==

    public static void setOutputType(OutputTypeReference outputType, Map<String,Object> args) {
        args.put(ARG__OUTPUT_TYPE, outputType);
    }
    /**
     * Like most getters here, this returns null when the key was never set.
     */
    public static OutputTypeReference getOutputType(Map<String,?> args) {
        return (OutputTypeReference) args.get(ARG__OUTPUT_TYPE);
    }
    public static CCStudioCoreTypes.DeviceFamily getDeviceFamily(Map<String,?> args) {
        return (CCStudioCoreTypes.DeviceFamily) args.get(ARG__DEVICE_FAMILY);
    }
    public static CCStudioCoreTypes.DeviceVariant getDeviceVariant(Map<String,?> args) {
        return (CCStudioCoreTypes.DeviceVariant) args.get(ARG__DEVICE_VARIANT);
    }
    public static String getDeviceId(Map<String,?> args) {
        return (String) args.get(ARG__DEVICE_ID);
    }
    public static String getDevicePartNumber(Map<String,?> args) {
        return (String) args.get(ARG__DEVICE_PART_NUMBER);
    }
    /**
     * An absent entry reads as false. A stored value that is not a Boolean fails at the cast.
     */
    public static boolean isRealDevice(Map<String,?> args) {
        Object isRealDevice = (Boolean) args.get(ARG__IS_REAL_DEVICE);
        if (isRealDevice == null) return false;
        return (Boolean) isRealDevice;
    }

    
    public static CCStudioCoreTypes.Endianness getEndianness(Map<String,?> args) {
        return (CCStudioCoreTypes.Endianness) args.get(ARG__ENDIANNESS);
    }
    public static void setEndianness(CCStudioCoreTypes.Endianness endianness, Map<String,Object> args) {
        args.put(ARG__ENDIANNESS, endianness);
    }

    public static Version getToolVersion(Map<String,?> args) {
        return (Version) args.get(ARG__TOOL_VERSION);
    }
    /**
     * The toolchain is derived from the version. Passing null stores a null version but leaves any
     * earlier TOOLCHAIN entry in place, so the two can disagree.
     */
    public static void setToolVersion(Version toolVersion, Map<String,Object> args) {
        args.put(ARG__TOOL_VERSION, toolVersion);
        if (toolVersion != null) {
            args.put(ARG__TOOLCHAIN, toolVersion.toolChain);
        }
    }
    
    /**
     * TOOLCHAIN is written only by setToolVersion, so this returns null unless a non-null version
     * was set.
     */
    public static CCStudioCoreTypes.ToolChain getToolChain(Map<String,?> args) {
        return (CCStudioCoreTypes.ToolChain) args.get(ARG__TOOLCHAIN);
    }

    public static CCStudioCoreTypes.OutputFormat getOutputFormat(Map<String,?> args) {
        return (CCStudioCoreTypes.OutputFormat) args.get(ARG__OUTPUT_FORMAT);
    }
    public static void setOutputFormat(CCStudioCoreTypes.OutputFormat outputFormat, Map<String,Object> args) {
        args.put(ARG__OUTPUT_FORMAT, outputFormat);
    }

    /**
     * The generic cast is unchecked: a set holding other element types passes here and fails only
     * when its elements are used.
     */
    @SuppressWarnings("unchecked")
    public static Set<ProductReference> getProducts(Map<String,?> args) {
        return (Set<ProductReference>) args.get(ARG__PRODUCTS);
    }
    public static void setProducts(Set<ProductReference> products, Map<String,Object> args) {
        args.put(ARG__PRODUCTS, products);
    }

    public static ProjectTemplateReference getProjectTemplate(Map<String,?> args) {
        return (ProjectTemplateReference) args.get(ARG__PROJECT_TEMPLATE);
    }
    public static void setProjectTemplate(ProjectTemplateReference template, Map<String,Object> args) {
        args.put(ARG__PROJECT_TEMPLATE, template);
    }

    /**
     * A missing key means false. Because the setter stores an autoboxed Boolean, the cast holds
     * for values written through it.
     */
    public static boolean getAppendSettings(Map<String,?> args) {
        Object appendSettings = args.get(ARG__APPEND_SETTINGS);
        if (appendSettings == null) return false;
        return (Boolean) appendSettings;
    }
    public static void setAppendSettings(boolean appendSettings, Map<String,Object> args) {
        args.put(ARG__APPEND_SETTINGS, appendSettings);
    }
    
    public static boolean getReinitializeSettings(Map<String,?> args) {
        Object reinitializeSettings = args.get(ARG__REINITIALIZE_SETTINGS);
        if (reinitializeSettings == null) return false;
        return (Boolean) reinitializeSettings;
    }
    public static void setReinitializeSettings(boolean reinitializeSettings, Map<String,Object> args) {
        args.put(ARG__REINITIALIZE_SETTINGS, reinitializeSettings);
    }

    /**
     * Null when the map was built from separate device fields or with a null device.
     */
    public static Device getDevice(Map<String,?> args) {
        return (Device) args.get(ARG__DEVICE);
    }
    public static void setDevice(Device device, Map<String,Object> args) {
        args.put(ARG__DEVICE, device);
    }

    /**
     * Same unchecked-cast rule as the products getter: element types are not verified here.
     */
    @SuppressWarnings("unchecked")
    public static Set<Device> getDeviceRange(Map<String,?> args) {
        return (Set<Device>) args.get(ARG__DEVICE_RANGE);
    }
    public static void setDeviceRange(Set<Device> deviceRange, Map<String,Object> args) {
        args.put(ARG__DEVICE_RANGE, deviceRange);
    }

    public static SystemSetupReader.Cpu getDeviceCore(Map<String,?> args) {
        return (SystemSetupReader.Cpu) args.get(ARG__DEVICE_CORE);
    }
    public static void setDeviceCore(SystemSetupReader.Cpu core, Map<String,Object> args) {
        args.put(ARG__DEVICE_CORE, core);
    }

    public static SystemSetupWriter.SetupItem getConnection(Map<String,?> args) {
        return (SystemSetupWriter.SetupItem) args.get(ARG__CONNECTION);
    }
    public static void setConnection(SystemSetupWriter.SetupItem connection, Map<String,Object> args) {
        args.put(ARG__CONNECTION, connection);
    }

    @SuppressWarnings("unchecked")
    public static Set<String> getRequiredVariables(Map<String,?> args) {
        return (Set<String>) args.get(ARG__REQUIRED_VARIABLES);
    }
    public static void setRequiredVariables(Set<String> requiredVariables, Map<String,Object> args) {
        args.put(ARG__REQUIRED_VARIABLES, requiredVariables);
    }

    public static IPath getLinkerCommandFile(Map<String,?> args) {
        return (IPath) args.get(ARG__LINKER_COMMAND_FILE);
    }
    public static void setLinkerCommandFile(IPath file, Map<String,Object> args) {
        args.put(ARG__LINKER_COMMAND_FILE, file);
    }

    public static IPath getRuntimeSupportLibrary(Map<String,?> args) {
        return (IPath) args.get(ARG__RUNTIME_SUPPORT_LIBRARY);
    }
    public static void setRuntimeSupportLibrary(IPath library, Map<String,Object> args) {
        args.put(ARG__RUNTIME_SUPPORT_LIBRARY, library);
    }

    /**
     * An explicit value wins, even Boolean.FALSE, and the product list is then ignored. Example:
     * with no explicit entry and products containing a reference with typeId "sysconfig", the
     * result is TRUE; with no products key at all, it is FALSE.
     */
    public static Boolean getEnableSysConfigTool(Map<String,?> args) {
        // explicitely set?
        Boolean arg_enable = (Boolean) args.get(ARG__ENABLE_SYSCONFIG_TOOL);
        if (arg_enable != null) return arg_enable;
        // or default based on products?
        Set<ProductReference> arg_products = getProducts(args);
        if (arg_products != null) {
            for (ProductReference productRef : arg_products) {
                if ("sysconfig".equals(productRef.typeId)) {
                    return Boolean.TRUE;
                }
            }
        }
        // otherwise not enabled
        return Boolean.FALSE;
    }
    public static void setEnableSysConfigTool(Boolean enableSysConfigTool, Map<String,Object> args) {
        args.put(ARG__ENABLE_SYSCONFIG_TOOL, enableSysConfigTool);
    }

    @SuppressWarnings("unchecked")
    public static Set<IProjectTemplate.CustomToolData> getCustomPostBuildTools(Map<String,?> args) {
        // An absent entry yields Collections.emptySet(), so callers can iterate without a null
        // check. That set is immutable, so adding to it throws UnsupportedOperationException.
        Set<IProjectTemplate.CustomToolData> arg_customTools = (Set<IProjectTemplate.CustomToolData>) args.get(ARG__CUSTOM_POST_BUILD_TOOLS);
        if (arg_customTools != null) return arg_customTools;
        return Collections.emptySet();
    }
    public static void setCustomPostBuildTools(Set<IProjectTemplate.CustomToolData> customTools, Map<String,Object> args) {
        args.put(ARG__CUSTOM_POST_BUILD_TOOLS, customTools);
    }

    @SuppressWarnings("unchecked")
    public static Map<String,IProduct.ExecutableAction> getExecutableActions(Map<String,?> args) {
        // May return null. ProjectInitializer passes the result to the settings without checking.
        return (Map<String,IProduct.ExecutableAction>) args.get(ARG__EXECUTABLE_ACTIONS);
    }
    public static void setExecutableActions(Map<String,IProduct.ExecutableAction> actions, Map<String,Object> args) {
        args.put(ARG__EXECUTABLE_ACTIONS, actions);
    }

    @SuppressWarnings("unchecked")
    public static List<String> getLinkOrder(Map<String,?> args) {
        return (List<String>) args.get(ARG__LINK_ORDER);
    }
    public static void setLinkOrder(List<String> linkOrder, Map<String,Object> args) {
        args.put(ARG__LINK_ORDER, linkOrder);
    }

    @SuppressWarnings("unchecked")
    public static Set<String> getCreateSlaveProjects(Map<String,?> args) {
        // Null when absent, which ProjectInitializer checks for before storing anything.
        return (Set<String>) args.get(ARG__CREATE_SLAVE_PROJECTS);
    }
    public static void setCreateSlaveProjects(Set<String> directiveIDs, Map<String,Object> args) {
        args.put(ARG__CREATE_SLAVE_PROJECTS, directiveIDs);
    }

    public static boolean getIgnoreDefaultDeviceSettings(Map<String,?> args) {
        // The value is kept as a String. Boolean.parseBoolean returns true only for "true" in any
        // letter case, so null, "yes" or "1" all give false. Example:
        // setIgnoreDefaultDeviceSettings(true) stores "true", which reads back as true. A Boolean
        // object stored directly under this key fails at the String cast.
        return Boolean.parseBoolean( (String) args.get(ARG__IGNORE_DEFAULT_DEVICE_SETTINGS));
    }
    public static void setIgnoreDefaultDeviceSettings(boolean value, Map<String,Object> args) {
        // Stored as text, not as a Boolean, so that the getter's String cast and parse succeed.
        args.put(ARG__IGNORE_DEFAULT_DEVICE_SETTINGS, Boolean.toString(value));
    }

    public static boolean getIgnoreDefaultCCSSettings(Map<String,?> args) {
        // Same parsing as the device flag: only a case-insensitive "true" gives true, and absent
        // means false.
        return Boolean.parseBoolean( (String) args.get(ARG__IGNORE_DEFAULT_CCS_SETTINGS));
    }
    public static void setIgnoreDefaultCCSSettings(boolean value, Map<String,Object> args) {
        args.put(ARG__IGNORE_DEFAULT_CCS_SETTINGS, Boolean.toString(value));
    }

}
