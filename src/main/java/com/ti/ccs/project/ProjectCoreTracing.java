/*
 * Turns Platform debug options into constant trace flags that callers can test before emitting
 * trace output. Each flag is read once, when the class is initialized, so changing a debug option
 * afterwards does not change a flag until the class is loaded again.
 */
package com.ti.ccs.project;

import com.ti.ccs.core.BaseCCSTracing;

import org.eclipse.core.runtime.Platform;

/**
 * Tracing for project core plug-in
 **/
public abstract class ProjectCoreTracing extends BaseCCSTracing 
{
    /**
     * Each option key is this prefix, a slash and a suffix, so project state is read from
     * "com.ti.ccs.project/projectState".
     */
    private static final String OPT_PREFIX = "com.ti.ccs.project";
    
    // Trace project state
    private static final String OPT__PROJECT_STATE = OPT_PREFIX + "/" +  
            "projectState";
    /**
     * Boolean.parseBoolean returns false for an unset (null) option and true only for "true" in
     * any letter case, so values such as "yes" or "1" leave tracing off.
     */
    public static final boolean TRACE__PROJECT_STATE = 
            Boolean.parseBoolean(Platform.getDebugOption(OPT__PROJECT_STATE));
    
    // Trace tool discovery
    private static final String OPT__TOOL_DISCOVERY = OPT_PREFIX + "/" +
            "toolDiscovery";
    public static final boolean TRACE__TOOL_DISCOVERY = 
            Boolean.parseBoolean(Platform.getDebugOption(OPT__TOOL_DISCOVERY));
    
    // Trace product discovery
    private static final String OPT__PRODUCT_DISCOVERY = OPT_PREFIX + "/" +
            "productDiscovery";
    public static final boolean TRACE__PRODUCT_DISCOVERY = 
            Boolean.parseBoolean(Platform.getDebugOption(OPT__PRODUCT_DISCOVERY));
    
    // Trace initialization of device model
    private static final String OPT__INIT_DEVICE_MODEL = OPT_PREFIX + "/" +
            "init/deviceModel";
    /**
     * The suffix holds its own slash, giving the nested key "com.ti.ccs.project/init/deviceModel".
     */
    public static final boolean TRACE__INIT_DEVICE_MODEL = 
            Boolean.parseBoolean(Platform.getDebugOption(OPT__INIT_DEVICE_MODEL));

    // Trace initialization of build model
    private static final String OPT__INIT_BUILD_MODEL = OPT_PREFIX + "/" +
            "init/buildModel";
    public static final boolean TRACE__INIT_BUILD_MODEL = 
            Boolean.parseBoolean(Platform.getDebugOption(OPT__INIT_BUILD_MODEL));
    
    // Trace tool calls for project advice
    private static final String OPT__ADVICE_TOOL_CALLS = OPT_PREFIX + "/" +
            "adviceToolCalls";
    public static final boolean TRACE__ADVICE_TOOL_CALLS = 
            Boolean.parseBoolean(Platform.getDebugOption(OPT__ADVICE_TOOL_CALLS));
    
    // Trace SysConfig tool calls
    private static final String OPT__SYSCONFIG_TOOL_CALLS = OPT_PREFIX + "/" +
            "sysconfigToolCalls";
    /**
     * Follows the same rule as the other flags: off unless the option is set to "true".
     */
    public static final boolean TRACE__SYSCONFIG_TOOL_CALLS = 
            Boolean.parseBoolean(Platform.getDebugOption(OPT__SYSCONFIG_TOOL_CALLS));
}
