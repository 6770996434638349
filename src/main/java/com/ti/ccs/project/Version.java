package com.ti.ccs.project;

import com.ti.ccs.core.CCStudioCoreTypes;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**<p>
 * This class is used to represent a version string for the tool chain.
 * Versions strings are represented as up to 3 numbers separated by "."
 * e.g.: 
 *     TI_4.9 
 *     GCC_4.9.2
 *     GCC_4.9.2-mcu
 *     GCC_4.9.2-mcu.url
 *     TI_4.9:SmartRF6.TI
 *     
 * The first number is the major version.  The second is the minor.
 * The third is the micro.  The first (major) is used to represent
 * changes that may not be compatible with future versions.  The
 * second (minor) is to represent updates that may add things but are
 * generally compatible with modules that were compiled for an older
 * version.  The third (micro) is to denote bug fixes and other
 * minor updates. They can be followed by a qualifier string.
 * An optional tool chain prefix and ":vendor" suffix may be given.
 */
public class Version implements Serializable, Comparable<Version> {
    private static final long serialVersionUID = 1L;
    
    protected static final String STR_SEP = "."; //$NON-NLS-1$
    protected static final String STR_EMPTY = ""; //$NON-NLS-1$
    /**
     * Also the version given to a bare tool-chain name, and the raw string that readResolve maps
     * to ZERO.
     */
    protected static final String STR_ZERO_VERSION = "0" + STR_SEP + "0"; //$NON-NLS-1$ //$NON-NLS-2$
    
    /**
     * Equality and hash use only the text, so a SemanticQualifier and a plain Qualifier with the
     * same text are equal.
     */
    protected static class Qualifier implements Serializable, Comparable<Qualifier> {
        private static final long serialVersionUID = 1L;
        
        protected final String string;

        protected Qualifier(String string) {
            // A lone "." counts as no qualifier, the same as null and the empty string.
            if ((string == null) || (string.equals(STR_SEP))) {
                string=STR_EMPTY;
            }
            
            this.string = string;
        }

        @Override
        public String toString() {
            return this.string.toString();
        }
        
        @Override
        public int compareTo(Qualifier other) {
            // When the other side is a subclass, its rule decides and the result is negated, so
            // mixed comparisons give one order whichever side is the receiver.
            if (this.getClass() == Qualifier.class && other.getClass() != Qualifier.class) {
                return -1 * other.compareTo(this);
            }
            else {
                return this.string.compareTo(other.string);
            }
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return this.string.hashCode();
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals()
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof Qualifier))
                return false;
            Qualifier that = (Qualifier) obj;
            return this.string.equals(that.string);
        }        
        
    }
    
    /**
     * Keyed by the trimmed input before normalization, so "4.9" and "TI_4.9" are separate entries
     * holding equal objects. Guarded only by parse being synchronized. It must be initialized
     * before ZERO, because ZERO's parse call reads it.
     */
    private static final Map<String, Version> cache = new HashMap<>();
    
    private static final String PROP__SUPPORTS_NEWER_VERSIONS = "SUPPORTS_NEWER_VERSIONS"; //$NON-NLS-1$
    private static final String PROP__SUPPORTS_NEWER_VERSIONS_UPTO = "SUPPORTS_NEWER_VERSIONS_UPTO"; //$NON-NLS-1$
    /**
     * Must stay above ZERO. Static fields are initialized in text order, and parse("0.0") reads
     * this value.
     */
    private static final CCStudioCoreTypes.ToolChain DEFAULT_TOOL_CHAIN = CCStudioCoreTypes.ToolChain.TI;
    /**
     * parse stores this instance under "0.0", so later parse("0.0") calls return the same object.
     * The identity checks in isEquivalentTo rely on that.
     */
    public static final Version ZERO = parse("0.0"); //$NON-NLS-1$
    
    /** Represents the major version */
    public final int major;
    
    /** Represents the minor version */
    public final int minor;
    
    /** represents the micro level */
    public final int micro;

    /** any trailing qualifier */
    public final String qualifier;

    /** the tool chain that this version belongs to */
    public final CCStudioCoreTypes.ToolChain toolChain;
    
    /** the vendor for this version, if specified */
    public final String vendor;
    
    /** The raw version string as it was given to {@link #parse(String)} */
    public final String rawVersionString;
    
    private final Qualifier parsedQualifier;
    
    private final Map<String,Serializable> properties;
    

    public static String composeParseableString(String rawVersionString, CCStudioCoreTypes.ToolChain toolChain, String vendor) {
        // convert underscores following leading numbers into dots until a major.minor.micro form is reached
        while (rawVersionString.matches("[\\d\\.]*\\d+_.*") && //$NON-NLS-1$
                !rawVersionString.matches("\\d+\\.\\d+\\.\\d+(\\..*)?")) { //$NON-NLS-1$
            rawVersionString = rawVersionString.replaceFirst("_", "\\."); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Remove stuff that's beyond the version
        rawVersionString = rawVersionString.split("\\s+",2)[0];  //$NON-NLS-1$

        // Remove invalid characters from version string
        rawVersionString = rawVersionString.replace(':', '_');

        // prefix with the tool chain name
        String versionString = toolChain.name() +
            "_" + //$NON-NLS-1$
            rawVersionString;
        if (vendor != null) {
            versionString = versionString + ":" + vendor; //$NON-NLS-1$
        }
        return versionString;
    }
    
    /**
     * Parses a version string of the form
     * [ToolChain_]major[.minor[.micro[qualifier]]][:vendor].
     * Results are cached; unparsable strings yield {@link #ZERO}.
     */
    public static synchronized Version parse(String versionString) {
    	// null gives null, while blank input gives ZERO; neither is cached.
    	if(versionString == null) {
    		return null;
    	}
    	versionString = versionString.trim();
    	if(versionString.length() == 0) { 
    		return ZERO;
    	}
    	
		String cacheKey = versionString;
		
    	// look in cache
    	Version cachedVersion = cache.get(cacheKey);
    	if(cachedVersion != null) {
    		return cachedVersion;
    	}
    	
    	String rawVersionString = versionString;
    	// A micro of -1 marks an absent micro level. Output omits it, while ordering treats it as
    	// 0.
    	int major=0, minor=0, micro=-1;
    	String qualifier = Version.STR_EMPTY;
    	CCStudioCoreTypes.ToolChain toolChain = DEFAULT_TOOL_CHAIN;
    	String vendor = null;
        Version version=null;
        
        try {
            // Remove any leading underscores.
            while (!versionString.isEmpty() && (versionString.charAt(0) == '_')) {
                versionString = versionString.substring(1);
            }
            
            // A leading non-digit starts a tool-chain prefix that runs up to the first '_'. A bare
            // name such as "GCC" has no version part and becomes 0.0.
            if(!versionString.isEmpty() && !Character.isDigit(versionString.charAt(0))) {
            	String[] tokens = versionString.split("_", 2); //$NON-NLS-1$
                toolChain = CCStudioCoreTypes.ToolChain.fromString(tokens[0]);
                versionString = (tokens.length == 2) ? tokens[1] : STR_ZERO_VERSION;
            }
            
            // parse out vendor information
            if(versionString.matches(".+:.+")) { //$NON-NLS-1$
                // This runs before the whitespace cut, so a vendor keeps its spaces: "4.9:Foo Bar"
                // gives vendor "Foo Bar". The split is at the first ':', and both sides must be
                // non-empty.
                String[] tokens = versionString.split(":", 2); //$NON-NLS-1$
                vendor = tokens[1];
                versionString = tokens[0];
            }
            
            // If there's stuff after a space, get rid of it.            
            versionString = versionString.split("\\s+",2)[0]; //$NON-NLS-1$
            
            // convert underscores following leading numbers into dots (e.g. 4_0_0 to 4.0.0)
            // until a major.minor.micro form is reached
            while (versionString.matches("[\\d\\.]*\\d+_.*") && //$NON-NLS-1$
                    !versionString.matches("\\d+\\.\\d+\\.\\d+([\\.\\-\\+].*)?")) { //$NON-NLS-1$
                // e.g. "4_0_0" becomes "4.0.0".
                versionString = versionString.replaceFirst("_", "\\."); //$NON-NLS-1$ //$NON-NLS-2$
            }
                        
            // Do split.
            String[] tokens = versionString.split(Pattern.quote(Version.STR_SEP), 3);

            // set major[required]
            major = Integer.parseInt(tokens[0]);
            
            // set minor[optional]
            if (tokens.length > 1) {
                minor = Integer.parseInt(tokens[1]);
            }

            // set micro[optional]
            // if there is a remainder, set the micro level
            if ((tokens.length > 2) && !tokens[2].isEmpty()) {
                // The third token holds everything after the second dot, dots included:
                // "2-mcu.url" gives micro 2 and qualifier "-mcu.url". A trailing dot as in "4.9."
                // leaves an empty token, so micro stays -1. A token not starting with a digit, as
                // in "4.9.beta", keeps micro -1 and becomes the qualifier ".beta".
                Pattern p = Pattern.compile("(\\d+)(.*)?"); //$NON-NLS-1$
                Matcher m = p.matcher(tokens[2]);
                if (m.matches()) {
                    micro = Integer.parseInt(m.group(1));
                    qualifier = m.group(2);
                    
                    if (qualifier == null) {
                        qualifier = Version.STR_EMPTY;
                    }
                    
                    if (!qualifier.isEmpty() && ((qualifier.charAt(0) == '-') || (qualifier.charAt(0) == '+'))) {
                        // At this point, the qualifier starts with '-' or '+'.  If it's a valid
                        // Semantic Version qualifier string then we categorize this version string as a Semantic
                        // Versioning string.
                        version = SemanticVersion.tryCreateInstance(major, minor, micro, qualifier, toolChain, vendor, rawVersionString);
                    }
                }
                else {
                    // treat this as a build tag value with no other information
                    qualifier = Version.STR_SEP + tokens[2];
                }
            }
            
            // Also reached when a '-' or '+' qualifier is not valid semantic syntax; the same text
            // is then kept as a plain Qualifier.
            if (version == null) {
                version = new Version(major, minor, micro, new Qualifier(qualifier), toolChain, vendor, rawVersionString);
            }
        }
        catch (Exception x) {
            // Any failure, such as a non-numeric major or an int overflow, yields ZERO. The result
            // is not cached, so the same bad string is parsed again on every call.
            return Version.ZERO;
        }

		cache.put(cacheKey, version);
        
        return version;
    }
    
    /**
     * Create a new Version object from the parsed parts.
     * 
     * @param major
     * @param minor
     * @param micro
     * @param qualifier
     * @param toolChain
     * @param vendor
     * @param rawVersionString
     */
    protected Version(int major, int minor, int micro, Qualifier qualifier, CCStudioCoreTypes.ToolChain toolChain, String vendor, String rawVersionString) {
        this(major, minor, micro, qualifier, toolChain, vendor, rawVersionString, null);
    }
    
    private Version(Version other) {
        // Copies every parsed field and starts an empty insertion-ordered property map.
        this(other.major, other.minor, other.micro, other.parsedQualifier, other.toolChain, other.vendor, other.rawVersionString, new LinkedHashMap<>());
    }
    
    private Version(int major, int minor, int micro, Qualifier qualifier, CCStudioCoreTypes.ToolChain toolChain, String vendor, String rawVersionString, Map<String,Serializable> properties) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.parsedQualifier = qualifier;
        this.qualifier = qualifier.string;
        this.toolChain = toolChain;
        this.vendor = vendor;
        this.rawVersionString = rawVersionString;
        
        this.properties = properties;
    }
    
    
    /**
     * Set the "supports newer versions" property to the given value
     * and clear the "supports newer versions up to" limit.
     * <p>
     * By default, this property is treated as false.
     * 
     * @param supportsNewerVersions
     * @return a version object with the "supports newer versions" property set.
     */
    public Version setSupportsNewerVersions(boolean supportsNewerVersions) {
        Version customVersion = this;
        
        // Clearing the limit keeps the two properties exclusive. true is boxed to Boolean.TRUE,
        // the instance supportsNewerVersions tests by identity.
        customVersion = customVersion.setProperty(PROP__SUPPORTS_NEWER_VERSIONS, supportsNewerVersions);
        customVersion = customVersion.setProperty(PROP__SUPPORTS_NEWER_VERSIONS_UPTO, null);
        
        return customVersion;
    }
    
    /**
     * Set the version limit up to which (but not including) newer versions are supported.
     * <p>
     * By default, this is undefined.
     * 
     * @param versionLimit
     * @return a Version object representing the version object's new limit.
     */
    public Version setSupportsNewerVersionsUpto(Version versionLimit) {
        Version customVersion = this;
        
        // Forcing the flag off keeps the limit and the unbounded flag exclusive; isEquivalentTo
        // checks the flag first.
        customVersion = customVersion.setProperty(PROP__SUPPORTS_NEWER_VERSIONS, Boolean.FALSE);
        customVersion = customVersion.setProperty(PROP__SUPPORTS_NEWER_VERSIONS_UPTO, versionLimit);
        
        return customVersion;
    }
    
    /**
     * Returns whether the tool chain and vendor matches this object, and the major.minor versions match.
     * 
     * @param other
     * @return whether the tool chain, vendor, and major.minor versions match.
     */
    public boolean isEquivalentTo(Version other) {
        return this.isEquivalentTo(other, false);
    }
    
    /**
     * Returns whether the tool chain and vendor matches this object, and the
     * major & minor versions match. If {@code strictMode==true}, then the
     * micro level will also be used for comparison.
     * 
     * @param other
     * @param strictMode
     *            use strict comparison
     * @return whether (major.minor.<u>micro</u>) versions match.
     */
    public boolean isEquivalentTo(Version other, boolean strictMode) {
        // Tool chain and vendor must match exactly, with null matching only null, before any
        // number is looked at.
        if (other == null) {
            return false;
        }
        else if (this.toolChain != other.toolChain) {
            return false;
        }
        else if (this.vendor != null) {
            if (this.vendor.equals(other.vendor)) {
                // matching
            }
            else {
                return false;
            }
        }
        else if (other.vendor != null) {
            return false;
        }
        else {
            // both vendors null -- that's ok
        }
        
        // Only the ZERO instance itself, which failed parses also return, matches here. Since ZERO
        // has the default tool chain and no vendor, this applies only to others with the same.
        if (this == ZERO || other == ZERO) {
            return true;
        }
        else if (strictMode) {
            // compare including the micro level
            if ((this.major == other.major) && (this.minor == other.minor) && (this.micro == other.micro)) {
                return true;
            } else {
                return false;
            }
        }
        else {
            // configure this version to take into account whether it compares favorably to the other
            if (this.supportsNewerVersions()) {
                // The other side is reduced to tool chain and major.minor.micro, dropping
                // qualifier and vendor. Any such version newer than this one is accepted: 4.9 with
                // the flag accepts 5.1.3.
                Version other_trimmed = other.getBasicEquivalent(true);
                if (this.isOlderThan(other_trimmed)) {
                    return true;
                }
            }
            else if (other.supportsNewerVersions()) {
                // the other supports newer versions. Make an equivalency comparison by having that do that work
                return other.isEquivalentTo(this);
            }
            
            if (this.supportsNewerVersionsUpto() != null) {
                Version other_trimmed = other.getBasicEquivalent(true);
                // The limit is exclusive. 4.9 limited to 6.0 accepts 5.2.1 but not 6.0.0, because
                // with the missing micro counted as 0, 6.0.0 is not older than 6.0.
                if (this.isOlderThan(other_trimmed) && (other_trimmed.isOlderThan(this.supportsNewerVersionsUpto()))) {
                    return true;
                }
            }
            else if (other.supportsNewerVersionsUpto() != null && !this.supportsNewerVersions()) {
                // the other supports newer versions. Make an equivalency comparison by having that do that work
                return other.isEquivalentTo(this);
            }
            
            // check compatibility at the minor level
            if ((this.major == other.major) && (this.minor == other.minor)) {
                // Without properties, equivalence means same major and minor; micro and qualifier
                // are ignored.
                return true;
            } else {
                return false;
            }
                            
        }
        
    }
    
    /**
     * Returns whether the tool chain matches and the versions are equivalent
     * OR the major versions match.
     * 
     * @param other
     * @return whether the versions are compatible.
     */
    public boolean isCompatibleWith(Version other) {
        // Tool chains must match. Vendors are only checked when both micros are present. A
        // one-sided vendor is then allowed only if the side without one is older, and two
        // different vendors are rejected.
        if (other == null) {
            return false;
        }
        else if (this.toolChain != other.toolChain) {
            return false;
        }
        else if (this.micro == -1 || other.micro == -1) {
            // if either the micro component is not set, allow the versions to be compatible if the other versions are compatible.
        }
        else if (this.vendor != null) {
            if (other.vendor != null) {
                if (this.vendor.equals(other.vendor)) {
                    // matching
                }
                else {
                    return false;
                }
            }
            else {
                // we have a vendor and they don't -- theirs must be older
                if (other.isOlderThan(this)) {
                    // they didn't specify a vendor -- we'll be lenient because that
                    // version need not have vendor information in it.
                }
                else {
                    return false;
                }
            }
        }
        else if (other.vendor != null) {
            // we don't have a vendor -- so we must be older.  If we aren't then we are incompatible.
            if (this.isOlderThan(other)) {
                // our version is older -- that's ok.  For example we may have "TI_3.5" versions and they have "TI_2.5:SmartRF6.TI".
            }
            else {
                return false;
            }
        }
        
        // Equivalence can succeed across majors through the supports-newer properties or ZERO.
        // Otherwise a shared major is enough, so 4.2 is compatible with 4.9.
        if (this.isEquivalentTo(other)) {
            return true;
        }
        else if (this.major == other.major) {
            // good enough
            return true;
        }
        
        return false;
    }

    /**
     * Return whether this version object represents an older version than the
     * parameterized other.
     * 
     * @param that
     * @return whether this version is older than {@code that}.
     */
    public boolean isOlderThan(Version that) {
        if (that == null)
            return false;
        
        // An absent micro counts as 0, so 4.9 is not older than 4.9.0. Tool chain and vendor are
        // not compared. With equal numbers the qualifier decides, so 4.9.2-mcu is older than
        // 4.9.2.
        int this_micro = (this.micro < 0) ? 0 : this.micro;
        int that_micro = (that.micro < 0) ? 0 : that.micro;
        
        if ((this.major < that.major) ||
            ((this.major == that.major) && 
                ((this.minor < that.minor) || 
                 ((this.minor == that.minor) && 
                  ((this_micro < that_micro) ||
                   (this_micro == that_micro && parsedQualifier.compareTo(that.parsedQualifier) < 0)))))) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * @return the basic major.minor version of this object for use in
     *         compatibility comparisons. The tool Chain will also be included.
     */
    public Version getBasicEquivalent() {
        return this.getBasicEquivalent(false);
    }
    
    /**
     * Returns the basic compatibility version of this object for use in
     * compatibility comparisons. This will include at least the version major &
     * minor. Passing {@code strictMode==true} will use the micro number as
     * well, if it is set.
     * 
     * @param strictMode use the micro level
     * @return the basic major.minor version of this object for use in compatibility comparisons. The tool Chain will also
     * be included.
     */
    public Version getBasicEquivalent(boolean strictMode) {
        // Without a micro this falls back to the two-part form. Qualifier and vendor are always
        // dropped.
        if(strictMode && micro >= 0) {
	        // Numbers are passed as strings so MessageFormat applies no locale number formatting,
	        // which could turn 1000 into "1,000".
	        return Version.parse(MessageFormat.format("{0}_{1}" + Version.STR_SEP + "{2}" + Version.STR_SEP + "{3}",  //$NON-NLS-1$
	        		this.toolChain, 
	        		Integer.toString(this.major), 
	        		Integer.toString(this.minor), 
	        		Integer.toString(this.micro)));
        	
        } else {
        	return Version.parse(MessageFormat.format("{0}_{1}" + Version.STR_SEP + "{2}",  //$NON-NLS-1$ //$NON-NLS-2$
        		this.toolChain, 
        		Integer.toString(this.major), 
        		Integer.toString(this.minor)));
        }
    }
    
    /**
     * The basic compatible just uses the tool chain and the major
     * @return the basic major version of this object for use in compatibility comparisons. The tool Chain will also
     * be included.
     */
    public Version getBasicCompatible() {
            return Version.parse(MessageFormat.format("{0}_{1}",  //$NON-NLS-1$
                            this.toolChain,
                            Integer.toString(this.major)));
    }

    /**
     * Return the increment of this version object
     * @param dMajor
     * @param dMinor
     * @return the incremental versioned object
     */
    public Version increment(int dMajor, int dMinor) {
        // Results are clamped at 0 and carry no micro, qualifier or vendor. Minor is not reset
        // when major changes: for 4.9, (1, 0) gives 5.9 and (0, -10) gives 4.0.
        return Version.parse(MessageFormat.format("{0}_{1}" + Version.STR_SEP + "{2}", //$NON-NLS-1$
            this.toolChain, 
            Integer.toString(Math.max(this.major + dMajor, 0)), 
            Integer.toString(Math.max(this.minor + dMinor, 0))));
    	
    }
    
    /**
     * @return The string value for the "ToolChain_Major.Minor[.Micro][qualifier]" format
     */
    @Override
    public String toString() {
        String version = MessageFormat.format("{0}.{1}",  //$NON-NLS-1$
                Integer.toString(this.major), 
                Integer.toString(this.minor));                        
        
        if(this.micro >= 0) {
            version = version + Version.STR_SEP + Integer.toString(this.micro);
        }
        
        if (this.qualifier.length() != 0)
            version += this.qualifier;
        
        // If we aren't the default value, prepend it.  This allows us to differentiate between open&closed source versions.
        if(this.toolChain != DEFAULT_TOOL_CHAIN) {
                // Default-tool-chain versions print without a prefix, which parse reads back as
                // the default. Other tool chains get the "ToolChain_" prefix and ":vendor" here.
                version = composeParseableString(version, this.toolChain, this.vendor);
        }
        
        return version;
    }
    
    /**
     * Returns the human-readable string (usually for display), 
     * for this object, of the form:
     * <br>{@code "X.Y.Z"}
     * @return String, of the form: X.Y.Z
     */
    public String toDisplayString() {
        return toDisplayString(false);
    }

    /**
     * Returns the display string; the micro level is omitted if it is -1,
     * and tool chain and vendor are included if details are requested.
     */
    public String toDisplayString(boolean showDetails) {
        // A version parsed from a bare tool-chain name shows just that tool chain's name. For the
        // default tool chain, 0.0 is shown as digits.
        if (this.major == 0 && this.minor == 0 && this.micro == -1 && this.toolChain != DEFAULT_TOOL_CHAIN) {
            return this.toolChain.toDisplayString();
        }

        String version = MessageFormat.format("{0}.{1}",  //$NON-NLS-1$
                Integer.toString(major), 
                Integer.toString(minor));                        
        
        if(this.micro >= 0) {
            version = version + Version.STR_SEP + Integer.toString(this.micro);
        }
        
        if (this.qualifier.length() != 0)
            version += this.qualifier;
        
        
        // If details are requested, prepend the tool chain and append the vendor.
        if(showDetails) {
            version = this.toolChain.toDisplayString() + " v" + version; //$NON-NLS-1$
            if (this.vendor != null) {
                version = version + MessageFormat.format(" ({0})", this.vendor); //$NON-NLS-1$
            }
        }
        
        
        return version;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, and properties are left out of both. Overlapping or
        // overflowing shifts only weaken the spread.
        int hashcode = (this.major << 24) + 
                (this.minor << 16) + 
                (this.micro << 8) +
                parsedQualifier.hashCode() +
                this.toolChain.hashCode(); 
        
        if (this.vendor != null) {
            hashcode += this.vendor.hashCode(); 
        }
        
        return hashcode;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
         if (obj == this) {
            return true;
        } else if (!(obj instanceof Version)) {
            return false;
        }
        
        Version that = (Version) obj;
        // Unlike compareTo, an absent micro differs from 0 here, so 4.9 and 4.9.0 compare as 0 but
        // are not equal.
        boolean equals = (this.major == that.major) && 
               (this.minor == that.minor) &&
               (this.micro == that.micro) &&
               (this.parsedQualifier.equals(that.parsedQualifier)) &&
               (this.toolChain == that.toolChain);
        
        if (this.vendor != null) {
            equals = equals && this.vendor.equals(that.vendor);
        }
        else { 
            equals = equals && (that.vendor == null);
        }
        
        return equals;               
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Version that) {
        if (that == this) return 0;
        
        int result = this.toolChain.compareTo(that.toolChain);
        // Tool chain order is reversed, so later enum constants sort first.
        if (result != 0) return -result;
        
        result = this.major - that.major;
        if (result != 0) return result;
        result = this.minor - that.minor;
        if (result != 0) return result;
        
        int this_micro = (this.micro < 0) ? 0 : this.micro;
        int that_micro = (that.micro < 0) ? 0 : that.micro;
        
        result = this_micro - that_micro;
        if (result != 0) return result;
        
        result = parsedQualifier.compareTo(that.parsedQualifier);
        if (result != 0) return result;
        
        // Vendors sort in reverse natural order, and a missing vendor sorts before any vendor.
        if (this.vendor != null) {
            if (that.vendor != null) {
                return that.vendor.compareTo(this.vendor);
            }
            else {
                // we have a vendor and they don't -- ours is greater
                return 1;
            }
        }
        else {
            if (that.vendor != null) {
                return -1;
            }
            else {
                // The vendors are all null (neither has a vendor)
                return 0;
            }
        }
    }
    
    /**
     * Provide support for the deserialization of the ZERO object. 
     * If the <b>rawVersionString</b> of the object is "0.0", <b>ZERO</b> will be returned;
     * otherwise the deserialized object itself is returned.
     * @return a Version object.
     * 
     * @throws ObjectStreamException for parsing the version object. 
     */
    private Object readResolve() throws ObjectStreamException{
        // Keeps ZERO a single instance across deserialization, so the identity checks in
        // isEquivalentTo still hold. Only the exact raw string "0.0" is mapped; "TI_0.0" stays a
        // separate object.
        if (STR_ZERO_VERSION.equals(this.rawVersionString)) {
            return ZERO;
        }
        else {
            return this;
        }
    }
    
    private boolean supportsNewerVersions() {
        // Identity test: only a stored Boolean.TRUE counts, which autoboxing of true yields.
        if(getProperty(PROP__SUPPORTS_NEWER_VERSIONS) == Boolean.TRUE) return true;
        
        return false;
    }
    
    private Version supportsNewerVersionsUpto() {
        return (Version) getProperty(PROP__SUPPORTS_NEWER_VERSIONS_UPTO);
    }
    
    /**
     * Set a property of this object. This will return a version object,
     * which is a copy of this one if this object has no properties yet.
     * 
     * @param name of the property.
     * @param value to assign.
     */
    public Version setProperty(String name, Serializable value) {
        Version customVersion = this;
        
        // Instances without a map are copied first; every instance from parse has none, ZERO and
        // cached ones included, so shared objects are never changed. A copy that already has a map
        // is changed in place and returned itself.
        if(customVersion.properties == null) {
            customVersion = new Version(this);
        }
        
        customVersion.properties.put(name, value);
        
        return customVersion;
    }
    
    /**
     * Return a property for this object.
     * 
     * @param name the property uses.
     * @return the property for this object
     */
    public Object getProperty(String name) {
        if(this.properties == null) return null;
        
        return properties.get(name);
    }
}
