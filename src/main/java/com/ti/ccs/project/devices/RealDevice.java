/*
 * Represents a physical device built from a setup item and its delegate setup item. The
 * constructors compose the id, display name and aliases from those items and the ISA, then
 * register the device with Target and with its ISA family. Default core, compatible cores and raw
 * properties are fetched from DeviceModelLoader on first use and cached. toCommonType refines the
 * inherited device variant by matching the default core's ISA text against known core names.
 */
package com.ti.ccs.project.devices;

import com.ti.ccs.core.CCStudioCoreTypes.DeviceVariant;
import com.ti.ccs.targetdb.SystemSetupReader;
import com.ti.ccs.targetdb.SystemSetupReader.Cpu;
import com.ti.ccs.targetdb.SystemSetupWriter.SetupItem;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class RealDevice extends Device {
    public static final SystemSetupReader.Cpu ANY_CORE = new SystemSetupReader.Cpu(null);

    /* Unchangeable properties */
    protected final SetupItem si;
    /**
     * si supplies the name and aliases, while siDelegate supplies the part number and the CPU mix;
     * composeId treats them as one item when they are the same object.
     */
    protected final SetupItem siDelegate;
    protected final String partNumber;
    /**
     * Computed once in the constructor from the delegate.
     */
    protected final boolean hasHeterogeneousCPUs;

    /* Mutable properties */
    private Target target;
    /**
     * Lazily cached; a null lookup result is retried on the next call.
     */
    private Cpu defaultCore;
    private Set<Cpu> compatibleCores;
    /**
     * Null until getProperties first runs.
     */
    private Map<String, String> realDeviceProperties;
    
    protected RealDevice(SetupItem si, SetupItem siDelegate, DeviceVariant commonType, ISA isa, TargetProperties properties, boolean isDisambiguationNeeded) {
        // The id becomes isa.delegateRawId.rawId, or isa.rawId when both items are the same
        // object.
        this(composeId(si, siDelegate, isa),
             extractPartNumber(siDelegate),
             si,
             siDelegate,
             commonType,
             isa, properties, isDisambiguationNeeded);
    }
    
    protected RealDevice(String id, String partNumber, SetupItem si, SetupItem siDelegate, DeviceVariant commonType, ISA isa, TargetProperties properties, boolean isDisambiguationNeeded) {
        super(id,
              composeName(si, siDelegate, isDisambiguationNeeded),
              composeAliases(id, si, siDelegate),
              Type.REAL,
              commonType,
              isa,
              properties
        );
        this.si = si;
        this.siDelegate = siDelegate;
        this.partNumber = partNumber;
        // Fields are set before the two registrations below, so those calls see a complete device.
        this.hasHeterogeneousCPUs = DeviceModelLoader.INSTANCE.setupModelCache.hasHeterogeneousCPUs(siDelegate);
        Target.registerRealDevice(this);
        getISAFamily().registerRealDevice(this);
    }

    void setTarget(Target target) {
        this.target = target;
    }

    public Target getTarget() {
        return this.target;
    }

    public SystemSetupReader.Cpu getDefaultCore() { /* The return value should not be modified */
        // A null result is not cached, so findCPU runs again on the next call.
        if (this.defaultCore == null) {
            this.defaultCore = DeviceModelLoader.INSTANCE.findCPU(this.si, this.siDelegate, getISA());
        }
        return this.defaultCore;
    }
    
    public Set<Cpu> getCompatibleCores() { /* The return value should not be modified */
        if (this.compatibleCores == null) {
            this.compatibleCores = DeviceModelLoader.INSTANCE.findAllCPUs(this.si, this.siDelegate, getISA());
        }
        return this.compatibleCores;
    }
    
    public Cpu findCore(String id) {
        // Matches by core id among the compatible cores and skips null entries.
        if (id == null) {return null;}
        for (Cpu core : getCompatibleCores()) {
            if ((core != null) && id.equals(core.getId())) {
                return core;
            }
        }
        return null; /* non existing/compatible core */
    }

    @Override
    public String getName() {
        // Appends the ISA name in brackets after two spaces, giving for example "Name  [ISA]".
        if (hasHeterogeneousCPUs()) {
            return String.format("%s  [%s]", super.getName(), getISA().getName());
        }
        return super.getName();
    }

    public String getPartNumber() {
        return this.partNumber;
    }

    public boolean hasHeterogeneousCPUs() {
        return this.hasHeterogeneousCPUs;
    }
    
    public SetupItem getSetupItem() {
        return this.si;
    }

    public SetupItem getSetupItemInstance() {
        return this.siDelegate;
    }

    @Override
    public DeviceVariant toCommonType() {
        // Starts from the inherited variant, which is kept when there is no default core or no
        // pattern below matches. Matches are case-sensitive, and both cases are listed where both
        // are accepted.
        DeviceVariant deviceVariant = super.toCommonType();
        Cpu cpu = getDefaultCore();
        if (cpu != null) {
            String isaId = getISA().getId();
            if ("TMS320C55XX".equals(isaId)) {
                if (cpu.isa.matches(".*55(XP|xp).*")) {
                    deviceVariant = DeviceVariant.C55XPLUS;
                }
                else if (cpu.isa.matches(".*55(XX|xx).*")) {
                    deviceVariant = DeviceVariant.C55XX;
                }
            }
            else if ("TMS320C64XX".equals(isaId)) {
                if (cpu.isa.matches(".*64(XP|xp).*")) {
                    deviceVariant = DeviceVariant.C64XPLUS;
                }
                else if (cpu.isa.matches(".*64(XX|xx).*")) {
                    deviceVariant = DeviceVariant.C64XX;
                }
            }
            else if ("TMS320C67XX".equals(isaId)) {
                if (cpu.isa.matches(".*674(X|x).*")) {
                    deviceVariant = DeviceVariant.C674X;
                }
                else if (cpu.isa.matches(".*67(XP|xp).*")) {
                    deviceVariant = DeviceVariant.C67XPLUS;
                }
                else if (cpu.isa.matches(".*67(XX|xx).*")) {
                    deviceVariant = DeviceVariant.C67XX;
                }
            }
            else if ("Cortex A".equals(isaId)) {
                // Longer numbers are tested first because shorter patterns also match them. For
                // example, "A53" would match ".*A5.*", so A53 must come before A5; likewise A73
                // and A72 come before A7.
                if (cpu.isa.matches(".*A73.*")) {deviceVariant = DeviceVariant.CORTEX_A73;}
                else if (cpu.isa.matches(".*A72.*")) {deviceVariant = DeviceVariant.CORTEX_A72;}
                else if (cpu.isa.matches(".*A57.*")) {deviceVariant = DeviceVariant.CORTEX_A57;}
                else if (cpu.isa.matches(".*A53.*")) {deviceVariant = DeviceVariant.CORTEX_A53;}
                else if (cpu.isa.matches(".*A35.*")) {deviceVariant = DeviceVariant.CORTEX_A35;}
                else if (cpu.isa.matches(".*A32.*")) {deviceVariant = DeviceVariant.CORTEX_A32;}
                else if (cpu.isa.matches(".*A17.*")) {deviceVariant = DeviceVariant.CORTEX_A17;}
                else if (cpu.isa.matches(".*A15.*")) {deviceVariant = DeviceVariant.CORTEX_A15;}
                else if (cpu.isa.matches(".*A12.*")) {deviceVariant = DeviceVariant.CORTEX_A12;}
                else if (cpu.isa.matches(".*A9.*")) {deviceVariant = DeviceVariant.CORTEX_A9;}
                else if (cpu.isa.matches(".*A8.*")) {deviceVariant = DeviceVariant.CORTEX_A8;}
                else if (cpu.isa.matches(".*A7.*")) {deviceVariant = DeviceVariant.CORTEX_A7;}
                else if (cpu.isa.matches(".*A5.*")) {deviceVariant = DeviceVariant.CORTEX_A5;}
            }
            else if ("Cortex M".equals(isaId)) {
                // M33 is tested before M3, which would also match it.
                if (cpu.isa.matches(".*M33.*")) {deviceVariant = DeviceVariant.CORTEX_M33;}
                else if (cpu.isa.matches(".*M4.*")) {deviceVariant = DeviceVariant.CORTEX_M4;}
                else if (cpu.isa.matches(".*M3.*")) {deviceVariant = DeviceVariant.CORTEX_M3;}
                else if (cpu.isa.matches(".*M0.*")) {deviceVariant = DeviceVariant.CORTEX_M0;}
            }
            else if ("Cortex R".equals(isaId)) {
                if (cpu.isa.matches(".*R5.*")) {deviceVariant = DeviceVariant.CORTEX_R5;}
                else if (cpu.isa.matches(".*R4.*")) {deviceVariant = DeviceVariant.CORTEX_R4;}
            }
        }
        return deviceVariant;
    }
    
    public SetupItem pickDefaultConnection(Set<SetupItem> availableConnections) {
        // Returns the first available connection whose file name ends with the DefaultConnection
        // property, in the set's iteration order. Returns null when the property is absent or
        // nothing matches.
        String prop_connection = getStringProperty("DefaultConnection");
        if (prop_connection != null) {
            for (SetupItem connection : availableConnections) {
                if (connection.fileName.endsWith(prop_connection)) {
                    return connection;
                }
            }
        }
        return null;
    }
    
    @Override
    protected final synchronized TargetProperties getProperties() {
        // Synchronized so the loader fetch and properties.set happen only once; the fetched map is
        // wrapped as unmodifiable before it is handed over.
        TargetProperties properties = super.getProperties();
        if (this.realDeviceProperties == null) {
            this.realDeviceProperties = Collections.unmodifiableMap(DeviceModelLoader.INSTANCE.getTargetProperties(this.si, this.siDelegate, getISA()));
            properties.set(this.realDeviceProperties);
        }
        return properties;
    }

    public synchronized Map<String, String> getRealDeviceProperties() {
        // Goes through getProperties so the raw properties are loaded first.
        return getProperties().getRawDeviceProperties();
    }

    protected static String extractRawId(SetupItem si) {
        // Falls back to the setup item's name when the cache has no device id.
        String rawId = DeviceModelLoader.INSTANCE.setupModelCache.getDeviceId(si);
        if (rawId != null) {return rawId;}
        return si.name;
    }

    private static String composeId(SetupItem si, SetupItem siDelegate, ISA isa) {
        // For example, ISA id A, delegate raw id D and item raw id S give "A.D.S"; with a single
        // item the result is "A.S".
        if (si != siDelegate) {
            return isa.getId() + "." + extractRawId(siDelegate) + "." + extractRawId(si);
        }
        else {
            return isa.getId() + "." + extractRawId(si);
        }
    }

    private static String composeName(SetupItem si, SetupItem siDelegate, boolean isDisambiguationNeeded) {
        // Appends the delegate name in parentheses, as "S (D)", when the caller asks for
        // disambiguation.
        if (isDisambiguationNeeded) {
            return String.format("%s (%s)", si.name, siDelegate.name);
        }
        else {
            return si.name;
        }
    }

    private static String[] composeAliases(String id, SetupItem si, SetupItem siDelegate) {
        // Aliases are the setup file's name with and without its extension, so dir/x.xml gives
        // x.xml and x. The set keeps one alias when the file has no extension.
        IPath fileName = Path.fromOSString(si.fileName);
        Set<String> aliases = new LinkedHashSet<String>();
        aliases.add(fileName.lastSegment());
        aliases.add(fileName.removeFileExtension().lastSegment());
        // An id such as A.F29B also gets the alias A.TMS320F29B; only the first .F29 is replaced.
        if (id.matches("[^\\.]+\\.F29.+")) { /* also known under the TMS320 prefix */
            aliases.add(id.replaceFirst("\\.F29", "\\.TMS320F29"));
        }
        return aliases.toArray(new String[aliases.size()]);
    }

    private static String extractPartNumber(SetupItem siDelegate) {
        return DeviceModelLoader.INSTANCE.setupModelCache.getDevicePartNumber(siDelegate);
    }
}
