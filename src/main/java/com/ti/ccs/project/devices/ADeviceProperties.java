package com.ti.ccs.project.devices;

/**
 * This class defines the supported property keys for Device nodes
 */
public abstract class ADeviceProperties
{
	
	// Defines the filter string to be used to identify this device in the .ccxml file
	public static final String PROP__FILTER_STRING = "FilterString";
	//Sets the default connection value to be put into the .ccxml file
	public static final String PROP__CONNECTION = "DefaultConnection";
	//additional build options to append to the default project options for this device
	public static final String PROP__PROJECT_OPTIONS = "ProjectOptions";
	//Sets the default heap size to be used in code gen tool options
	public static final String PROP__HEAP_DEFAULT_SIZE = "HeapDefaultSize";
	//Sets the default stack size to be used in code gen tool options
	public static final String PROP__STACK_DEFAULT_SIZE = "StackDefaultSize";
	// enable printf support by default ("none","minimal","full")
	public static final String PROP__PRINTF_DEFAULT_SUPPORT = "PrintfDefault_support";
	//Sets the filter used to initially select a linker command file
	public static final String PROP__HW_MPY = "hw_mpy";
	//Sets the filter used to initially select a rts file
	public static final String PROP__CPU_FAMILY = "cpu_family";
	// Secure Device AccessManagement Major and Minor options
	public static final String PROP__ACCESS_MANAGEMENT = "AccessManagementOptions";
	/**
	 * Unlike the other keys, this one contains spaces, so lookups must use exactly this string,
	 * spaces included.
	 */
	public static final String PROP__MAKE_DEVICE_SECURE = "Make Device Secure";
}
