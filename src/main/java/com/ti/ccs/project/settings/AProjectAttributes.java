/*
 * Holds the device, output and toolchain attributes shared by full project attributes and by
 * applicability patterns, as public final fields set once in the constructor. Equality and hashing
 * use only output type, device family, variant, device id, endianness, toolchain and output
 * format. They ignore part number, the real-device flag and device properties, and two objects are
 * only equal when their runtime classes match.
 */
package com.ti.ccs.project.settings;

import com.ti.ccs.core.CCStudioCoreTypes.DeviceFamily;
import com.ti.ccs.core.CCStudioCoreTypes.DeviceVariant;
import com.ti.ccs.core.CCStudioCoreTypes.Endianness;
import com.ti.ccs.core.CCStudioCoreTypes.OutputFormat;
import com.ti.ccs.core.CCStudioCoreTypes.ToolChain;
import com.ti.ccs.project.model.OutputType;

import java.util.HashMap;
import java.util.Map;

abstract class AProjectAttributes
{
    /**
     * Created with new String() so it is an object distinct from every other string. Code compares
     * deviceId against it by identity (!= NOT_SET) to tell an unset id from any id a caller
     * passed.
     */
    protected static final String NOT_SET = new String();
    
    public final OutputType outputType;
    
    public final DeviceFamily deviceFamily;
    
    public final DeviceVariant deviceVariant;
    
    public final String deviceId;

    public final String devicePartNumber;
    
    public final Boolean isDeviceReal;
    
    public final Endianness endianness;
    
    public final ToolChain toolChain;
    
    public final OutputFormat outputFormat;
    
	public final Map<String, String> deviceProperties;

    protected AProjectAttributes(OutputType outputType, DeviceFamily deviceFamily, DeviceVariant deviceVariant, String deviceId, String devicePartNumber, Boolean isDeviceReal, Endianness endianness, ToolChain toolChain, OutputFormat outputFormat, Map<String, String> deviceProperties)
    {
        this.outputType = outputType;
        this.deviceFamily = deviceFamily;
        this.deviceVariant = deviceVariant;
        // A null id is stored as NOT_SET, so deviceId is never null and equals can call
        // deviceId.equals directly.
        this.deviceId = (deviceId != null) ? deviceId : NOT_SET;
    	this.devicePartNumber = devicePartNumber;
        this.isDeviceReal = isDeviceReal;
        this.endianness = endianness;
        this.toolChain = toolChain;
        this.outputFormat = outputFormat;
        // Entries are copied into a new map, so later changes to the caller's map do not reach
        // this object; a null argument gives an empty map, never null.
        this.deviceProperties = new HashMap<String, String>();
        if (deviceProperties != null)
        	this.deviceProperties.putAll(deviceProperties);
    }

    @Override
    public boolean equals(Object obj)
    {
    	if (obj == this)
    	{
    		return true;
    	}
    	else if (obj == null || obj.getClass() != getClass())
    	{
    		return false;
    	}
    	else
    	{
    		AProjectAttributes other = (AProjectAttributes)obj;
            // The enum-typed fields are compared by reference and deviceId by string content.
            if ((outputType != other.outputType) ||
                (deviceFamily != other.deviceFamily) ||
                (deviceVariant != other.deviceVariant) ||
                !deviceId.equals(other.deviceId) ||
                (endianness != other.endianness) ||
                (toolChain != other.toolChain) ||
                (outputFormat != other.outputFormat))
            {
                return false;
            }
            else
            {
                return true;
            }
    	}
    }
    
    @Override
    public int hashCode()
    {
    	int h = 13;
    	
    	if (outputType != null)
    		h ^= outputType.hashCode();
    	
    	if (deviceFamily != null)
    		h ^= deviceFamily.hashCode();

    	if (deviceVariant != null)
    		h ^= deviceVariant.hashCode();
    	
    	// An identity test, not equals, so only the NOT_SET sentinel is skipped.
    	if (deviceId != NOT_SET)
    		h ^= deviceId.hashCode();
    	
    	if (endianness != null)
    		h ^= endianness.hashCode();
    	
    	if (toolChain != null)
    		h ^= toolChain.hashCode();
    	
    	if (outputFormat != null)
    		h ^= outputFormat.hashCode();
    	
    	return h;
    }
}
