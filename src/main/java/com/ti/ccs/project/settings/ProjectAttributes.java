/*
 * Describes a project's output type, device, endianness, toolchain version and output format. It
 * is built from a build configuration, from a project-initializer argument map, or partially from
 * a device or from endianness and format alone. The constructor derives the toolchain from the
 * tool version and fills a table of $Name$ macros from whichever attributes are non-null, and
 * resolveMacros substitutes them into strings, paths, URIs and string arrays. The nested
 * Applicability class is a pattern whose null or unset fields act as wildcards when matched
 * against a ProjectAttributes. The public settings fields are assigned after construction by the
 * createFrom methods.
 */
package com.ti.ccs.project.settings;

import com.ti.ccs.core.CCStudioCoreTypes.DeviceFamily;
import com.ti.ccs.core.CCStudioCoreTypes.DeviceVariant;
import com.ti.ccs.core.CCStudioCoreTypes.Endianness;
import com.ti.ccs.core.CCStudioCoreTypes.OutputFormat;
import com.ti.ccs.core.CCStudioCoreTypes.ToolChain;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.Device;
import com.ti.ccs.project.devices.RealDevice;
import com.ti.ccs.project.initializer.ProjectInitializerCommand;
import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.model.OutputTypeReference;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.URIUtil;

public class ProjectAttributes extends AProjectAttributes
{
    /**
     * Macro names carry a $ on both ends, which is how resolveMacros finds them; each _lc name
     * maps to the lower-cased value of its partner.
     */
    public static final String MACRO__DEVICE_FAMILY     = "$DeviceFamily$";    //$NON-NLS-1$
    public static final String MACRO__DEVICE_FAMILY__LC = "$DeviceFamily_lc$"; //$NON-NLS-1$
    public static final String MACRO__DEVICE_VARIANT     = "$DeviceVariant$";    //$NON-NLS-1$
    public static final String MACRO__DEVICE_VARIANT__LC = "$DeviceVariant_lc$"; //$NON-NLS-1$
    public static final String MACRO__DEVICE_ID         = "$DeviceId$";        //$NON-NLS-1$
    public static final String MACRO__DEVICE_ID__LC     = "$DeviceId_lc$";     //$NON-NLS-1$
    public static final String MACRO__ENDIANNESS        = "$Endianness$";      //$NON-NLS-1$
    public static final String MACRO__TOOLCHAIN         = "$ToolChain$";       //$NON-NLS-1$
    public static final String MACRO__OUTPUT_TYPE       = "$OutputType$";      //$NON-NLS-1$
    public static final String MACRO__OUTPUT_FORMAT     = "$OutputFormat$";    //$NON-NLS-1$

    /**
     * Kept alongside the toolChain field that the constructor derives from it, and compared in
     * equals and hashCode.
     */
    public final Version toolVersion;
    
    /**
     * Keys are full macro names including both $ signs; a key is present only when its source
     * attribute was non-null.
     */
    private final Map<String, String> macros;
    
    /**
     * Assigned by the createFrom methods after construction, so it stays null for objects built by
     * createPartial or by the constructor directly.
     */
    public Set<String> createSlaveProjects;
    
    public boolean ignoreDefaultDeviceSettings;

    public boolean ignoreDefaultCCSSettings;

    /**
     * Set only by createFrom(Map) when the arguments carry a device range. It makes resolveMacros
     * leave the device family, variant and id macros unresolved, and it is not part of equals or
     * hashCode.
     */
    public boolean isDeviceUncertain;
    
    /**
     * A null field, or a deviceId of NOT_SET, places no constraint in matches, while every set
     * field must agree with the context. ALWAYS sets none of them, so it matches any context.
     */
    public static class Applicability extends AProjectAttributes
    {
        public static final Applicability ALWAYS = new Applicability(null, null, null);
        
        public Applicability(Endianness endianness, ToolChain toolChain, OutputFormat outputFormat)
        {
            this(null, null, null, endianness, toolChain, outputFormat);
        }

        /**
         * deviceCodeName becomes the base deviceId, which matches uses as a regular expression;
         * output type, part number and properties are always null here.
         */
        public Applicability(DeviceFamily deviceFamily, DeviceVariant deviceVariant, String deviceCodeName, Endianness endianness, ToolChain toolChain, OutputFormat outputFormat)
        {
            super(null, deviceFamily, deviceVariant, deviceCodeName, null, null, endianness, toolChain, outputFormat, null);
        }

        public boolean matches(ProjectAttributes context)
        {
            // A null context is treated as matching every pattern.
            if (context == null)
            {
                return true;
            }
            else
            {
                if (outputType != null && (outputType != context.outputType))
                {
                    return false;
                }
                if (deviceFamily != null && (deviceFamily != context.deviceFamily))
                {
                    return false;
                }
                if (deviceVariant != null && (deviceVariant != context.deviceVariant))
                {
                    return false;
                }
                else if (deviceId != NOT_SET && !context.deviceId.matches(deviceId))
                {
                    return false;
                }
                else if (endianness != null && (endianness != context.endianness))
                {
                    return false;
                }
                else if (toolChain != null && (toolChain != context.toolChain))
                {
                    return false;
                }
                else if (outputFormat != null && (outputFormat != context.outputFormat))
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
        }
    }

    /**
     * Reads each attribute of the configuration through ProjectCoreUtils, using the codegen
     * version as the tool version. It then copies the slave-project and ignore-default settings of
     * the configuration's owning project.
     */
    public static ProjectAttributes createFrom(IConfiguration configuration)
    {
    	Map<String, String> deviceProperties = null;
    	
    	Device device = ProjectCoreUtils.getDevice(configuration);
    	// Device properties are gathered only for a device that reports itself real; otherwise
    	// null is passed and the object gets an empty map.
    	if (device != null && device.isReal())
    		deviceProperties = ((RealDevice)device).getRealDeviceProperties();

        OutputTypeReference otRef = ProjectCoreUtils.getOutputType(configuration);
        ProjectAttributes attributes = new ProjectAttributes((otRef != null) ? otRef.getReference() : null, 
                                                          ProjectCoreUtils.getDeviceFamily(configuration), 
                                                          ProjectCoreUtils.getDeviceVariant(configuration),
                                                          ProjectCoreUtils.getDeviceId(configuration),
                                                          ProjectCoreUtils.getDevicePartNumber(configuration),
                                                          ProjectCoreUtils.isRealDevice(configuration),
                                                          ProjectCoreUtils.getEndianness(configuration),
                                                          ProjectCoreUtils.getCodegenVersion(configuration),
                                                          ProjectCoreUtils.getOutputFormat(configuration),deviceProperties);
        // The settings are not constructor parameters, so they are set on the finished object.
        IProject project = configuration.getOwner().getProject();
        attributes.createSlaveProjects           = ProjectSettings.getCreateSlaveProjects(project);
        attributes.ignoreDefaultDeviceSettings   = ProjectSettings.INSTANCE.getIgnoreDefaultDeviceSettings(project);
        attributes.ignoreDefaultCCSSettings      = ProjectSettings.INSTANCE.getIgnoreDefaultCCSSettings(project);
        return attributes;
    }

    /**
     * Built the same way as createFrom(IConfiguration), but each value, including the settings
     * fields, comes from the initializer argument map.
     */
    public static ProjectAttributes createFrom(Map<String, ?> args)
    {
    	Map<String, String> deviceProperties = null;
    	
    	Device device = ProjectInitializerCommand.getDevice(args);
    	if (device != null && device.isReal())
    		deviceProperties = ((RealDevice)device).getRealDeviceProperties();
    	
        ProjectAttributes attributes = new ProjectAttributes((ProjectInitializerCommand.getOutputType(args) != null) ? ProjectInitializerCommand.getOutputType(args).getReference() : null, 
        											  ProjectInitializerCommand.getDeviceFamily(args),
                                                      ProjectInitializerCommand.getDeviceVariant(args),
                                                      ProjectInitializerCommand.getDeviceId(args),  
                                                      ProjectInitializerCommand.getDevicePartNumber(args),
                                                      ProjectInitializerCommand.isRealDevice(args),
                                                      ProjectInitializerCommand.getEndianness(args),
                                                      ProjectInitializerCommand.getToolVersion(args),
                                                      ProjectInitializerCommand.getOutputFormat(args),deviceProperties);
        
        attributes.createSlaveProjects           = ProjectInitializerCommand.getCreateSlaveProjects(args);
        attributes.ignoreDefaultDeviceSettings   = ProjectInitializerCommand.getIgnoreDefaultDeviceSettings(args);
        attributes.ignoreDefaultCCSSettings      = ProjectInitializerCommand.getIgnoreDefaultCCSSettings(args);
        // Any device range in the arguments marks the device as uncertain, whatever device was
        // chosen; otherwise isDeviceUncertain keeps its default of false.
        if (ProjectInitializerCommand.getDeviceRange(args) != null)
        {
            attributes.isDeviceUncertain = true;
        }
        return attributes;
    }
    
    /**
     * Family comes from the device's ISA family and the variant from the device itself, and the
     * part number is read only for a real device. Endianness, output format and properties stay
     * null, so their macros are not defined. device must not be null, since its methods are called
     * without a check.
     */
    public static ProjectAttributes createPartial(OutputType outputType, 
            									  Device device, 
            									  Version toolVersion)
    {
        return new ProjectAttributes(outputType, 
        							 device.getISAFamily().toCommonType(), 
        							 device.toCommonType(),
        							 device.getId(),
                                     device.isReal() ? ((RealDevice) device).getPartNumber() : null,
                                     device.isReal(),
                                     null,
                                     toolVersion,
                                     null,null);
    }

    /**
     * Only endianness, tool version and output format are set. The null device id becomes NOT_SET,
     * and no device or output type macros are defined.
     */
    public static ProjectAttributes createPartial(Endianness endianness, 
            									  Version toolVersion,
            									  OutputFormat outputFormat)
    {
        return new ProjectAttributes(null, 
        							 null, 
        							 null,
        							 null,
        							 null,
                                     null,
                                     endianness,
                                     toolVersion,
                                     outputFormat,null);
    }
    public ProjectAttributes(OutputType outputType, 
            				 DeviceFamily deviceFamily,
            				 DeviceVariant deviceVariant,
            				 String deviceId, 
            				 String devicePartNumber,
            				 Boolean isDeviceReal,
            				 Endianness endianness, 
        							  Version toolVersion,
        							  OutputFormat outputFormat,
        							  Map<String, String> deviceProperties)
    {
        // The base toolChain is taken from toolVersion.toolChain, or is null when no version is
        // given, so $ToolChain$ depends on the version.
        super(outputType, 
        	  deviceFamily, 
        	  deviceVariant,
        	  deviceId,
              devicePartNumber,
              isDeviceReal,
              endianness, 
              (toolVersion != null) ? toolVersion.toolChain : null, 
              outputFormat,deviceProperties);

        this.toolVersion = toolVersion;


        // Only non-null attributes get macros. Lower-casing uses Locale.ENGLISH so the result does
        // not depend on the default locale.
        Map<String, String> macroDefinitions = new HashMap<String, String>();
        
        if (this.deviceFamily != null)
        {
            macroDefinitions.put(MACRO__DEVICE_FAMILY,     this.deviceFamily.toString());
            macroDefinitions.put(MACRO__DEVICE_FAMILY__LC, this.deviceFamily.toString().toLowerCase(Locale.ENGLISH));
        }

        if (this.deviceVariant != null)
        {
            macroDefinitions.put(MACRO__DEVICE_VARIANT, this.deviceVariant.toString());
            macroDefinitions.put(MACRO__DEVICE_VARIANT__LC, this.deviceVariant.toString().toLowerCase(Locale.ENGLISH));
        }
        
        // $DeviceId$ is filled from devicePartNumber, not deviceId, so it stays undefined when no
        // part number is known, as for createPartial with a device that is not real.
        if (this.devicePartNumber != null)
        {
            macroDefinitions.put(MACRO__DEVICE_ID,     this.devicePartNumber);
            macroDefinitions.put(MACRO__DEVICE_ID__LC, this.devicePartNumber.toLowerCase(Locale.ENGLISH));
        }
        if (this.outputType != null)
        {
            macroDefinitions.put(MACRO__OUTPUT_TYPE, this.outputType.toString());
        }
        if (this.endianness != null)
        {
            macroDefinitions.put(MACRO__ENDIANNESS, this.endianness.toString());
        }
        if (this.toolChain != null)
        {
            macroDefinitions.put(MACRO__TOOLCHAIN, this.toolChain.toString());
        }
        if (this.outputFormat != null)
        {
            macroDefinitions.put(MACRO__OUTPUT_FORMAT, this.outputFormat.toString());
        }
        
        macros = macroDefinitions;    
    }
    
    /**
     * Resolves the OS-specific string form and parses the result back, so macros in any segment
     * are replaced.
     */
    public IPath resolveMacros(IPath path)
    {
        if (macros == null) 
        {
            return path;
        }
        else if (path == null) 
        {
            return null;
        }
        else
        {
            return Path.fromOSString(resolveMacros(path.toOSString()));
        }
    }
    
    /**
     * Works on the unencoded string so $ signs and macro values appear literally, then rebuilds a
     * URI through ProjectCoreUtils.asURI.
     */
    public URI resolveMacros(URI uri)
    {
        if (macros == null) 
        {
            return uri;
        }
        else if (uri == null) 
        {
            return null;
        }
        else
        {
            return ProjectCoreUtils.asURI(resolveMacros(URIUtil.toUnencodedString(uri)));
        }
    }
    
    /**
     * Returns a new array of resolved elements. The input array is left as it was, and null
     * elements stay null.
     */
    public String[] resolveMacros(String[] stringArray)
    {
        if (macros == null) 
        {
            return stringArray;
        }
        else if (stringArray == null) 
        {
            return null;
        }
        else
        {
            String[] resolvedArray = new String[stringArray.length];
            for (int i = 0; i < stringArray.length; i++)
            {
                resolvedArray[i] = resolveMacros(stringArray[i]);
            }
            return resolvedArray;
        }
    }
    
    /**
     * Pairs $ signs from left to right: the text from the first $ to the next $ is one token,
     * looked up whole in macros, and the rest after the closing $ is resolved recursively. Unknown
     * tokens are kept as written. With device family ABC, lib/$DeviceFamily_lc$/$Foo$.a becomes
     * lib/abc/$Foo$.a. A lone $ pairs with the following one, so in a$ $ToolChain$ the token is $
     * $, and ToolChain$ is left as plain text.
     */
    public String resolveMacros(String string)
    {
        if (macros == null) 
        {
            return string;
        }
        else if (string == null) 
        {
            return null;
        }
        else
        {
            int start = string.indexOf('$');
            if (start == -1)
            {
                return string;
            }
            else
            {
                int end = string.indexOf('$', start + 1);
                // With no closing $, the text from this point on is returned as it is.
                if (end == -1)
                {
                    return string;
                }
                else
                {
                    // The token keeps both $ signs so it matches the map keys directly.
                    String macroName  = string.substring(start, end + 1);
                    String macroValue = macros.get(macroName);
                    if (macroValue == null)
                    {
                        macroValue = macroName;
                    }
                    
                    // While the device is uncertain, device-specific macros are left unresolved.
                    if (isDeviceUncertain &&
                       	(MACRO__DEVICE_FAMILY.equals(macroName) ||
                    	 MACRO__DEVICE_FAMILY__LC.equals(macroName) ||
                    	 MACRO__DEVICE_ID.equals(macroName) ||
                    	 MACRO__DEVICE_ID__LC.equals(macroName) ||
                    	 MACRO__DEVICE_VARIANT.equals(macroName) ||
                    	 MACRO__DEVICE_VARIANT__LC.equals(macroName)))
                    {
                        macroValue = macroName; 
                    }
                    
                    // The substituted value is not scanned again, because recursion runs only on
                    // the text after the closing $; a value containing $ is inserted literally.
                    StringBuilder sb = new StringBuilder();
                    sb.append(string.substring(0, start));
                    sb.append(macroValue);
                    sb.append(resolveMacros(string.substring(end + 1)));
                    return sb.toString();
                }
            }
        }
    }

    /**
     * Builds on the base comparison, which already requires the same runtime class. It then
     * compares tool version, slave-project set and both ignore flags; isDeviceUncertain is not
     * compared.
     */
    @Override
    public boolean equals(Object obj)
    {
    	if (obj == this)
    	{
    		return true;
    	}
    	else if (!super.equals(obj))
    	{
    		return false;
    	}
    	else if (!(obj instanceof ProjectAttributes))
    	{
    		return false;
    	}
    	else
    	{
    		ProjectAttributes other = (ProjectAttributes)obj;
    		if (!areEqual(toolVersion, other.toolVersion))
    		{
    			return false;
    		}
    		else if (!areEqual(createSlaveProjects, other.createSlaveProjects))
    		{
    			return false;
    		}
    		else if (ignoreDefaultDeviceSettings != other.ignoreDefaultDeviceSettings)
    		{
    			return false;
    		}
            else if (ignoreDefaultCCSSettings != other.ignoreDefaultCCSSettings)
            {
                return false;
            }
    		else
    		{
    	        return true;
    		}
    	}
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    private static boolean areEqual(Object a, Object b)
    {
    	return (a != null) ? a.equals(b) : (a == b);
    }
    
    /**
     * Combines the base hash with the same extra fields that equals compares, so equal objects
     * hash alike.
     */
    @Override
    public int hashCode()
    {
    	int h = super.hashCode();
    	
    	if (toolVersion != null)
    		h ^= toolVersion.hashCode();
    	
    	if (createSlaveProjects != null)
    		h ^= createSlaveProjects.hashCode();
    	
    	// Each flag mixes in one of two different constants, depending on its value.
    	h ^= (ignoreDefaultDeviceSettings ? 1231 : 1237);
        h ^= (ignoreDefaultCCSSettings ? 1233 : 1239);
    	
    	return h;
    }
}
