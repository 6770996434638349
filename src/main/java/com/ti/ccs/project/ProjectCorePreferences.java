package com.ti.ccs.project;

import com.ti.ccs.core.XTIPath;
import com.ti.ccs.project.build.BuildSecurityPolicy;
import com.ti.ccs.project.build.BuildVerbosityPolicy;

import java.nio.charset.Charset;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Preferences for project core utility plug-in
 **/
public abstract class ProjectCorePreferences 
{
    private static final String PREF__ENABLE_AUTODISCOVERY = 
        "ENABLE_AUTODISCOVERY";
    
    /**
     * Gets whether project data discovery is enabled
     * @return true if enabled
     */
    public static boolean isAutodiscoveryEnabled()
    {
        boolean enableAutodiscovery_default = false; // Default
        // The system property only changes the fallback; a value found in the preference scopes
        // still wins. For example, -Dccs.enableAutodiscovery=true has no effect once false is
        // stored.
        String enableAutodiscovery_override = System.getProperty("ccs.enableAutodiscovery"); // Override via system property
        if (enableAutodiscovery_override != null)
        {
            enableAutodiscovery_default = Boolean.parseBoolean(enableAutodiscovery_override);
        }
        // Reads through the preferences service, while setAutodiscoveryEnabled writes to the
        // plug-in store returned by getStore().
        return Platform.getPreferencesService().getBoolean(
                "com.ti.ccs.project", PREF__ENABLE_AUTODISCOVERY, 
                enableAutodiscovery_default, null);
    }
    
    /**
     * Sets whether project data discovery is enabled
     * @param enabled true if enabled
     */
    public static void setAutodiscoveryEnabled(boolean enabled)
    {
        getStore().putBoolean(PREF__ENABLE_AUTODISCOVERY, enabled);
    }
    
    private static final String PREF__BUILD_VERBOSITY_LEVEL = 
        "BUILD_VERBOSITY_LEVEL";

    /**
     * Gets the build verbosity level
     * @return verbosity level
     */
    public static BuildVerbosityPolicy.Level getBuildVerbosityLevel()
    {
        String levelString = get(PREF__BUILD_VERBOSITY_LEVEL);
        if (levelString == null)
        {
            return BuildVerbosityPolicy.Level.AUTOMATIC;
        }
        // Only reached for stored text, which the setter writes as the enum constant name.
        return BuildVerbosityPolicy.Level.fromString(levelString);
    }
    
    /**
     * Sets the build verbosity level
     * @param value verbosity level
     */
    public static void setBuildVerbosityLevel(BuildVerbosityPolicy.Level value)
    {
        set(PREF__BUILD_VERBOSITY_LEVEL, 
                value != null ? value.name() : null);
    }

    private static final String PREF__BUILD_SECURITY_LEVEL = 
        "BUILD_SECURITY_LEVEL";

    /**
     * Gets the security level for CCS build
     * @return security level
     */
    public static BuildSecurityPolicy.Level getBuildSecurityLevel()
    {
        String levelString = get(PREF__BUILD_SECURITY_LEVEL);
        if (levelString == null)
        {
            return BuildSecurityPolicy.Level.DESKTOP;
        }
        return BuildSecurityPolicy.Level.fromString(levelString);
    }
    
    /**
     * Sets the security level for CCS build
     * @param value security level
     */
    public static void setBuildSecurityLevel(BuildSecurityPolicy.Level value)
    {
        set(PREF__BUILD_SECURITY_LEVEL, 
                value != null ? value.name() : null);
    }
    
    private static final String PREF__BUILD_OUTPUT_LOG = "BUILD_OUTPUT_LOG";
    
    /**
     * Gets the copy build output file path
     * @return path or null
     */
    public static IPath getBuildOutputLog()
    {
        String setting = get(PREF__BUILD_OUTPUT_LOG);
        // The trimmed text is assigned back, so a whitespace-only value counts as unset and
        // surrounding blanks never reach the path.
        if ((setting == null) || ((setting = setting.trim()).isEmpty()))
        {
            return null; // No location specified
        }
        return XTIPath.fromOSString(setting);
    }
    
    /**
     * Sets the copy of build output file path
     * @param path file path or null
     */
    public static void setBuildOutputLog(XTIPath path)
    {
        set(PREF__BUILD_OUTPUT_LOG, 
                path != null ? path.toString() : null);
    }

    private static final String PREF__BUILD_CONSOLE_ENCODING =
        "BUILD_CONSOLE_ENCODING";
    
    /**
     * Gets the build console encoding
     * @return charset
     */
    public static Charset getBuildConsoleEncoding()
    {
        String pref = get(PREF__BUILD_CONSOLE_ENCODING);
        if (pref == null)
        {
            return Charset.defaultCharset();
        }
        // An unknown or malformed charset name falls back to the default charset instead of
        // failing the build console.
        try
        {
            return Charset.forName(pref);
        }
        catch (Exception x)
        {
            return Charset.defaultCharset();
        }
    }
    
    /**
     * Sets the build console encoding
     * @param value charset
     */
    public static void setBuildConsoleEncoding(Charset value)
    {
        set(PREF__BUILD_CONSOLE_ENCODING, 
                value != null ? value.name() : null);
    }
    
    /**
     * Gets preference value using Platform default
     * @param name preference name
     * @return value or null if not set
     */
    public static String get(String name)
    {
        // A null default means an absent key yields null, which the typed getters treat as "use
        // the built-in default".
        return Platform.getPreferencesService().getString(
                "com.ti.ccs.project", name, null, null); 
    }
    
    /**
     * Sets preference value
     * @param name preference name
     * @param value value to be set or null to remove
     */
    public static void set(String name, String value)
    {
        // Removing the key, rather than storing an empty string, makes the getters return their
        // defaults again.
        if (value == null)
        {
            getStore().remove(name);
        }
        else
        {
            getStore().put(name, value);
        }
    }

    private static IEclipsePreferences store = null;
    
    /**
     * Fetched once and then cached for the life of the class. The method is synchronized so
     * concurrent first calls do a single lookup.
     */
    private static synchronized IEclipsePreferences getStore()
    {
        if (store == null)
        {
            store = ProjectCorePlugin.getDefault().getPreferences();
        }
        return store;
    }
}
