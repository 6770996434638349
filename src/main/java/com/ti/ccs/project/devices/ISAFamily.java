/*
 * Keeps a registry of instruction-set families, each created once per id through createInstance
 * and recorded by its own constructor in a sorted set and in lookup maps by id and by name.
 * Lookups run inside DeviceModelLoader queries, and getInstance tries the key as an id first, then
 * as a name. Two sorted views are built on first request and then cached: every registered family,
 * and only families with real devices plus their build tool families. Registration must therefore
 * finish before those views are first asked for. Each family also turns a seed and a tool version
 * into a build tool name through its parsed name pattern.
 */
package com.ti.ccs.project.devices;

import com.ti.ccs.core.CCStudioCoreTypes.DeviceFamily;
import com.ti.ccs.core.CCStudioCoreTypes.Endianness;
import com.ti.ccs.core.CCStudioCoreTypes.OutputFormat;
import com.ti.ccs.core.CCStudioCoreTypes.ToolChain;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.DeviceModelLoader.IModelQuery;
import com.ti.ccs.tooldefs.generator.ToolDefinitionsGenerator.ISAFamilyDescriptor;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ISAFamily implements Comparable<ISAFamily> {
    /**
     * Ordered by compareTo, so by name and then id; only the constructor adds to it.
     */
    private static final Set<ISAFamily> instances = new TreeSet<ISAFamily>();
    /**
     * Filled by the constructor. A later family with the same name replaces the earlier one in
     * namesToInstances, while ids stay unique because createInstance reuses an existing id.
     */
    private static final Map<String, ISAFamily> idsToInstances = new HashMap<String, ISAFamily>();
    private static final Map<String, ISAFamily> namesToInstances = new HashMap<String, ISAFamily>();
    /**
     * Cached snapshots, null until first requested and never rebuilt afterwards.
     */
    private static Set<ISAFamily> instancesAll = null;
    private static Set<ISAFamily> instancesVerified = null;
    /**
     * Built with new String so each lock is its own object and not a shared interned literal.
     */
    private static String lockInstancesAll = new String("lock__instances_all");
    private static String lockInstancesVerified = new String("lock__instances_verified");

    private final String id;
    private final String name;
    private final String buildToolFamilyName;
    private final ToolNamePattern buildToolNamePattern;
    private final String compatibleFamilyId;
    private final DeviceFamily commonType;
    private final ISAFamilyDescriptor descriptor;
    private final Set<ISA> isas = new LinkedHashSet<ISA>();
    private final Set<Endianness> supportedEndiannessTypes = new LinkedHashSet<Endianness>();
    private final Map<OutputFormat, String> supportedOutputFormats = new LinkedHashMap<OutputFormat, String>();
    /**
     * Set by registerRealDevice and read by getInstances to choose which families to list.
     */
    boolean hasRealDevices;

    /**
     * Parsed form of a comma-separated list of rules like name{a:2.0;b}, each mapping a tool chain
     * to patterns keyed by minimum tool version, newest first.
     */
    private static class ToolNamePattern {
        private final Map<ToolChain, Map<Version, String>> map = new HashMap<ToolChain, Map<Version, String>>();

        public ToolNamePattern(final String patternString) {
            for (String rule : patternString.split(",")) {
                final Pattern ruleRegex = Pattern.compile("(\\w+)\\s*\\{(.*)\\}");
                final Matcher ruleMatcher = ruleRegex.matcher(rule.trim());
                // Text not in the name{...} form is skipped here.
                if (ruleMatcher.matches()) {
                    ToolChain toolChain = ToolChain.fromString(ruleMatcher.group(1));
                    String rulePattern = ruleMatcher.group(2).trim();
                    map.put(toolChain, decodeRulePattern(rulePattern));
                }
            }
            // With no tool-chain rule found, the whole string becomes a default rule under the
            // null key, which every lookup falls back to.
            if (map.isEmpty()) {
                map.put(null, decodeRulePattern(patternString));
            }
        }

        /**
         * Turns "a:2.0;b" into {2.0→a, ZERO→b}. Each token is pattern[:minVersion], and a missing
         * version means Version.ZERO. The result is ordered newest version first so process can
         * stop at the first threshold the tool meets. A repeated version keeps the last token's
         * pattern.
         */
        private static Map<Version, String> decodeRulePattern(String rulePattern) {
            Map<Version, String> ruleMap = new HashMap<Version, String>();
            Map<Version, String> sortedRuleMap = new LinkedHashMap<Version, String>();
            for (String token : rulePattern.split(";")) {
                // The limit of 2 keeps any further colons in the version text.
                String[] entry = token.trim().split(":", 2);
                String pattern = entry[0];
                Version minVersion = Version.ZERO;
                if (entry.length == 2) {
                    minVersion = Version.parse(entry[1]);
                }
                ruleMap.put(minVersion, pattern);
            }
            List<Version> sortedKeys = new LinkedList<Version>(ruleMap.keySet());
            // Reverse order: v1 sorts first when it is newer than v2.
            Collections.sort(sortedKeys, new Comparator<Version>() {
                @Override
                public int compare(Version v1, Version v2) {
                    if (v2.isOlderThan(v1)) {return -1;}
                    if (v1.isOlderThan(v2)) {return 1;}
                    return 0;
                }});
            for (Version key : sortedKeys) {
                sortedRuleMap.put(key, ruleMap.get(key));
            }
            return sortedRuleMap;
        }

        /**
         * Gives the minimum-version thresholds for the tool chain, or for the default rule when it
         * has none, newest first; null when neither exists.
         */
        public Set<Version> getVersionBoundaries(ToolChain toolChain) {
            Map<Version, String> ruleMap = map.get(toolChain);
            if (ruleMap == null) {
                ruleMap = map.get(null);
            }
            if (ruleMap == null) {
                return null; /* no boundaries */
            }
            return ruleMap.keySet();
        }

        /**
         * Picks the first pattern whose minimum version the tool meets. With {2.0→a, ZERO→b},
         * version 3.0 gives seed+"a" and 1.0 gives seed+"b". A pattern containing % has each %
         * replaced by the seed instead, so "x%" gives "x"+seed. A missing or unmatched rule
         * returns the seed unchanged.
         */
        public String process(final String seed, final Version toolVersion) {
            Map<Version, String> ruleMap = map.get(toolVersion.toolChain);
            if (ruleMap == null) {
                ruleMap = map.get(null);
            }
            if (ruleMap == null) {
                return seed; /* no rule */
            }
            for (Entry<Version, String> e : ruleMap.entrySet()) {
                Version minVersion = e.getKey();
                String pattern = e.getValue();
                if (!toolVersion.isOlderThan(minVersion)) {
                    if (pattern.contains("%")) {
                        return pattern.replace("%", seed);
                    }
                    else {
                        return seed + pattern;
                    }
                }
            }
            return seed; /* no matching rule */
        }
    }

    /**
     * Builds, once, a sorted unmodifiable view of every registered family inside a model query;
     * later calls return the same set even if families are added afterwards.
     */
    static Set<ISAFamily> getAllKnownInstances() {
        synchronized (lockInstancesAll) {
            if (instancesAll == null) {
                DeviceModelLoader.INSTANCE.runModelQuery(new IModelQuery() {
                    @Override
                    public boolean run() {
                        instancesAll = Collections.unmodifiableSet(sort(instances));
                        return true;
                    }
                });
            }
        }
        return instancesAll;
    }

    /**
     * Builds, once, the sorted set of families that have real devices. It adds each one's build
     * tool family, found by id or name, when that is a different registered family. Families whose
     * devices register later are not added to the cached set.
     */
    public static Set<ISAFamily> getInstances() {
        synchronized (lockInstancesVerified) {
            if (instancesVerified == null) {
                DeviceModelLoader.INSTANCE.runDeviceQuery(new IModelQuery() { /* Only families with real devices are returned */
                    @Override
                    public boolean run() {
                        Set<ISAFamily> instancesTemp = new LinkedHashSet<ISAFamily>();
                        for (ISAFamily family : instances) {
                            if (!family.hasRealDevices) {
                                continue;
                            }
                            instancesTemp.add(family);
                            /* Add the build tool family to Instances even if it has no device */
                            ISAFamily buildToolFamily = getInstance(family.getBuildToolFamilyName());
                            if ((buildToolFamily != null) && (buildToolFamily != family)) {
                                instancesTemp.add(buildToolFamily);
                            }
                        }
                        instancesVerified = Collections.unmodifiableSet(sort(instancesTemp));
                        return true;
                    }
                    }, true);
            }
        }
        return instancesVerified;
    }

    /**
     * Looks the key up as an id, then as a name; null if neither matches. The one-element array
     * carries the result out of the anonymous query.
     */
    public static ISAFamily getInstance(final String id) {
        final Object[] result = new Object[1];
        DeviceModelLoader.INSTANCE.runModelQuery(new IModelQuery() {
            @Override
            public boolean run() {
                result[0] = idsToInstances.get(id);
                if (result[0] == null) {
                    result[0] = namesToInstances.get(id);
                }
                return true;
            }
        });
        return (ISAFamily)result[0];
    }

    //Note: This method must return the singleton instance
    protected static ISAFamily createInstance(String id, String name, String buildToolFamilyName, String buildToolNamePattern, Set<Endianness> endiannessTypes, Map<OutputFormat, String> outputFormats, String compatibleFamilyId) {
        // A duplicate id returns the existing family and ignores the other arguments. The
        // constructor registers a new family, so both the check and the creation happen inside
        // this lock.
        synchronized (idsToInstances) {
            ISAFamily isaFamily = idsToInstances.get(id);
            if (isaFamily == null) {
                isaFamily = new ISAFamily(id, name, buildToolFamilyName, buildToolNamePattern, endiannessTypes, outputFormats, compatibleFamilyId);
            }
            return isaFamily;
        }
    }

    /**
     * Returns a new LinkedHashSet in compareTo order (name, then id); the input set is left as it
     * is.
     */
    public static Set<? extends ISAFamily> sort(final Set<? extends ISAFamily> set) {
        List<ISAFamily> list = new LinkedList<ISAFamily>(set);
        Collections.sort(list);
        return new LinkedHashSet<ISAFamily>(list);
    }

    /**
     * Registers itself in all three static collections before returning; its only caller is
     * createInstance.
     */
    private ISAFamily(String id, String name, String buildToolFamilyName, String buildToolNamePattern, Set<Endianness> endiannessTypes, Map<OutputFormat, String> outputFormats, String compatibleFamilyId) {
        this.id = id;
        this.name = name;
        // A null build tool family name defaults to the family's own name.
        this.buildToolFamilyName = (buildToolFamilyName != null) ? buildToolFamilyName : name;
        this.buildToolNamePattern = new ToolNamePattern(buildToolNamePattern);
        this.compatibleFamilyId = compatibleFamilyId;
        if (endiannessTypes != null) {
            this.supportedEndiannessTypes.addAll(endiannessTypes);
        }
        if (outputFormats != null) {
            this.supportedOutputFormats.putAll(outputFormats);
        }
        this.commonType = DeviceFamily.fromString(this.id);
        this.descriptor = new ISAFamilyDescriptor(this.id, this.name, this.buildToolFamilyName);
        instances.add(this);
        idsToInstances.put(this.id, this);
        namesToInstances.put(this.name, this);
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getNameForDebugger() {
        String name = getName();
        // Only the MSP432 family gets a different name for the debugger, Arm.
        if (name.equals("MSP432")) {name = "Arm";}
        return name;
    }

    public ISAFamilyDescriptor getDescriptor() {
        return this.descriptor;
    }

    public Set<Version> getBuildToolVersionBoundaries(ToolChain toolChain) {
        return buildToolNamePattern.getVersionBoundaries(toolChain);
    }

    public String getBuildToolName(final String seed, final Version toolVersion) {
        return buildToolNamePattern.process(seed, toolVersion);
    }

    public String getBuildToolFamilyName() {
        return this.buildToolFamilyName;
    }

    /**
     * Returns the family's own set, not a copy.
     */
    public Set<Endianness> getSupportedEndiannessTypes() {
        return this.supportedEndiannessTypes;
    }

    public Map<OutputFormat, String> getSupportedOutputFormats() {
        return this.supportedOutputFormats;
    }

    /**
     * Resolved on each call by id or name through getInstance; null when no compatible id was
     * given or nothing is registered under it.
     */
    public ISAFamily getCompatibleFamily() {
        return compatibleFamilyId != null ? getInstance(compatibleFamilyId) : null;
    }

    public DeviceFamily toCommonType() {
        return this.commonType;
    }

    @Override
    public String toString() {
        return getName(); 
    }

    @Override
    public int hashCode() {
        // Equality and hash use only the id, while compareTo orders by name first.
        return this.id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof ISAFamily)) return false;
        final ISAFamily other = (ISAFamily)obj;
        return this.id.equals(other.id);
    }

    @Override
    public int compareTo(ISAFamily other) {
        // Name first gives display order; the id breaks ties between families that share a name.
        int result = this.name.compareTo(other.name);
        if (result != 0) return result;
        return this.id.compareTo(other.id);
    }

    public Set<? extends ISA> getISAs() {
        return this.isas;
    }

    void registerISA(ISA isa) {
        // The set ignores an ISA that is already registered and keeps insertion order.
        this.isas.add(isa);
    }

    /**
     * Only the flag is recorded. It must be set before the first getInstances call for this family
     * to be listed, because that result is cached.
     */
    void registerRealDevice(RealDevice device) {
        this.hasRealDevices = true;
    }
}
