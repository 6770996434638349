package com.ti.ccs.project.devices;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.ProjectCoreTracing;
import com.ti.ccs.targetdb.SystemSetupWriter;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A Factory Method for creating RealDevice instances. */
public class RealDeviceFactory
{
  private final CCStudioCoreTypes.DeviceVariant deviceVariant;
  private final Device.TargetProperties deviceProperties;
  private final String ref_deviceISAId;
  private ISA deviceISA;

  /**
   * Constructs a factory instance responsible for creating RealDevice instances.
   */
  protected RealDeviceFactory(CCStudioCoreTypes.DeviceVariant deviceVariant, String deviceISAId, Device.TargetProperties deviceProperties)
  {
    super();

    this.deviceVariant = deviceVariant;
    this.deviceProperties = deviceProperties;
    this.ref_deviceISAId = deviceISAId;
  }

  /**
   * Binds this factory instance to other objects, it depends on.
   * @return <code>true</code> if the ISA could be resolved
   */
  protected boolean resolveReferences()
  {
    // The lookup runs only while no ISA is bound, so a failed lookup is retried on the next call
    // and a successful one is reused.
    if (this.deviceISA == null)
      this.deviceISA = ISA.getInstance(ref_deviceISAId);

    if (this.deviceISA == null)
      ProjectCoreTracing.traceError("RealDeviceFactory.resolveReferences() - ISA ''{0}'' not found!", new Object[] { ref_deviceISAId });

    return (this.deviceISA != null);
  }

  /** @return the device variant associated with the created device */
  public CCStudioCoreTypes.DeviceVariant getDeviceVariant()
  {
    return this.deviceVariant;
  }

  /** @return the ISA associated with the created device */
  public ISA getDeviceISA()
  {
    return this.deviceISA;
  }

  /** A generic creator. To be reimplemented to instantiate specializations of RealDevice. */
  protected Device createDeviceDefinition(SystemSetupWriter.SetupItem si, SystemSetupWriter.SetupItem siDelegate, boolean isDisambiguationNeeded)
  {
    Device.TargetProperties properties = this.deviceProperties;

    if (properties != null)
    {
      // Each created device gets its own clone rather than sharing the factory's properties
      // instance with the factory and with other devices.
      properties = properties.clone();
    }

    return new RealDevice(si, siDelegate, this.deviceVariant, this.deviceISA, properties, isDisambiguationNeeded);
  }

  /** @return a list of real device instances supported by this factory instance */
  public final Set<Device> createDeviceDefinitions()
  {
    final Set<Device> devices = new LinkedHashSet<Device>();
    // Relies on the ISA bound by resolveReferences(), so that must have returned true before this
    // runs.
    final Set<SystemSetupWriter.SetupItem> setupItems = DeviceModelLoader.INSTANCE.setupModelCache.getDeviceItems(deviceISA);

    for (final SystemSetupWriter.SetupItem si : setupItems)
    {
      // On cancellation the loop stops early, and the devices built so far are still returned.
      if (DeviceModelLoader.INSTANCE.isInitializationCancelled())
        break;

      final List<String> includedDeviceFileNames = DeviceModelLoader.INSTANCE.setupModelCache.getIncludedDeviceFileNames(si);

      // With no included device files the setup item acts as its own delegate, and no
      // disambiguation is asked for.
      if ( (includedDeviceFileNames == null) || (includedDeviceFileNames.isEmpty()) )
      {
        final Device device = createDeviceDefinition(si, si, false);

        if (device != null)
        {
          if (device.resolveReferences())
          {
            devices.add(device);
          }
        }
      }
      else
      {
        for (final String includedDeviceFileName : includedDeviceFileNames)
        {
          final SystemSetupWriter.SetupItem siDelegate = SystemSetupWriter.getInstance().findDevice(includedDeviceFileName);

          if (siDelegate != null)
          {
            // Only included devices that are also device items of this factory's ISA are used; the
            // rest are skipped.
            if (setupItems.contains(siDelegate))
            {
              // Disambiguation is requested only when one setup item includes more than one device
              // file.
              final Device device = createDeviceDefinition(si, siDelegate, (includedDeviceFileNames.size() > 1));

              if (device != null)
              {
                // Devices whose references cannot be resolved are dropped.
                if (device.resolveReferences())
                {
                  devices.add(device);
                }
              }
            }
          }
        }
      }
    }
    return devices;
  }

}
