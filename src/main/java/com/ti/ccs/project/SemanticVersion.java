/*
 * Parses a version qualifier such as "-rc.1+b.7" into dot-separated identifiers and orders
 * versions by them using Semantic Versioning precedence. Version.parse passes a qualifier that
 * starts with '-' or '+' to tryCreateInstance. If SemanticQualifier.parse rejects it and returns
 * null, the caller builds a plain Version instead. Only the identifiers before '+' are kept for
 * ordering. The build part must still parse, but it only affects ordering through the base
 * Qualifier's full-string comparison.
 */
package com.ti.ccs.project;

import com.ti.ccs.core.CCStudioCoreTypes;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This is similar to Version except that it parses and sorts
 * the qualifier according to Semantic Versioning rules.
 */
public class SemanticVersion extends Version {
    private static final long serialVersionUID = 1L;
    
	/**
	 * Holds a token that is not all digits and compares it with String.compareTo, so uppercase
	 * sorts before lowercase ("RC" before "alpha").
	 */
	private static class Identifier implements Serializable, Comparable<Identifier> {
		private static final long serialVersionUID = 1L;
		
		private final String string;
		
		public Identifier(String string) {
			this.string = string;
		}
		
		@Override
		public int compareTo(Identifier other) {
			// Against a NumericIdentifier this delegates and negates, so text sorts after numbers:
			// "alpha" vs 1 gives -1 * -1 = 1.
			if (this.getClass() == Identifier.class && other.getClass() != Identifier.class) {
				return -1 * other.compareTo(this);
			}
			else {
				return this.string.compareTo(other.string);
				
			}
		}
	}
	
	private static class NumericIdentifier extends Identifier {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Tokens too long for a long make Long.parseLong throw, and Version.parse catches that and
		 * returns ZERO.
		 */
		private final Long number;
		
		public NumericIdentifier(Long number) {
			super(number.toString());
			this.number = number;
		}
		
		@Override
		public int compareTo(Identifier other) {
			if (other.getClass() != NumericIdentifier.class) {
				return -1;
			}
			// Compares by value, so 2 sorts before 10, unlike the string order.
			return this.number.compareTo(((NumericIdentifier) other).number);
		}	
	}

    private static class SemanticQualifier extends Qualifier {
        private static final long serialVersionUID = 1L;

        // The "pre-release" identifiers are those qualifier identifiers that appear
        // before the "+".
        private final List<Identifier> preReleaseIdentifiers;

        /**
         * Returns null for null, empty, or a string not starting with '-' or '+'.
         */
        public static SemanticQualifier parse(String string) {
            // The semantic qualifier must be valid or absent for this to be a
            // valid version string.
            if ((string == null) || string.isEmpty() || ((string.charAt(0) != '-') && (string.charAt(0) != '+'))) {
                return null;
            }
            else {
                List<Identifier> pre = null;
                List<Identifier> build = null;
                // Splits at the first '+': "-rc.1+b.7" gives "-rc.1" and "+b.7". A leading '+'
                // leaves an empty pre-release part, which parses to an empty list.
                int i_plus = string.indexOf('+');
                if (i_plus == -1) {
                    pre = parseIdentifiers(string);
                    build = Collections.emptyList();
                }
                else {
                    pre = parseIdentifiers(string.substring(0, i_plus));
                    // The substring keeps the '+' so parseIdentifiers sees its marker. A second
                    // '+' ends up inside a token and fails the character check.
                    build = parseIdentifiers(string.substring(i_plus));
                }

                if ((pre == null) || (build == null)) {
                    // If either parse failed, we need to bail.
                    return null;
                }
                else {
                    // The whole string is stored for the base equality and comparison, so build
                    // metadata still counts there even though its identifiers are dropped.
                    return new SemanticQualifier(string, pre);
                }
            }
        }

        /**
         * Drops the marker character and splits on '.'. A lone "-" yields one empty token and
         * returns null. String.split discards trailing empties, so "-rc." is accepted as ["rc"].
         */
        private static List<Identifier> parseIdentifiers(String text) {
            if (text.isEmpty()) {
                return Collections.emptyList();
            }
            else if ((text.charAt(0) != '-') && (text.charAt(0) != '+')) {
                return null;
            }
            else {
                List<Identifier> parsedIdentifiers = new LinkedList<>();
                for (String token : text.substring(1).split("\\.")) {
                    if (token.isEmpty() || !token.matches("[0-9A-Za-z\\-]+")) {
                        return null;
                    }
                    else {
                        // Leading zeros are accepted: "007" becomes 7.
                        if (token.matches("[0-9]+")) {
                            parsedIdentifiers.add(new NumericIdentifier(Long.parseLong(token)));
                        }
                        else {
                            parsedIdentifiers.add(new Identifier(token)); // [0-9A-Za-z\-]*[A-Za-z\-]+[0-9A-Za-z\-]*
                        }
                    }
                }

                return parsedIdentifiers;
            }
        }

        private SemanticQualifier(String string, List<Identifier> preReleaseIdentifiers) {
            super(string);
            this.preReleaseIdentifiers = preReleaseIdentifiers;
        }

        @Override
        public int compareTo(Qualifier other) {
            // Against a plain qualifier, "-rc.1" vs "" returns -1, so 1.0.0-rc.1 sorts before
            // 1.0.0. Any other case returns 1, including "+b" vs "".
            if (other.getClass() != SemanticQualifier.class) {
                // A pre-release sorts before an empty plain qualifier; otherwise this one is greater.
                if (!this.preReleaseIdentifiers.isEmpty() && other.string.isEmpty()) {
                    return -1;
                }
                else {
                    return 1;
                }
            }
            else {
                SemanticQualifier that = (SemanticQualifier) other;

                // A qualifier with pre-release identifiers sorts before one that has none.
                if (!this.preReleaseIdentifiers.isEmpty() && that.preReleaseIdentifiers.isEmpty()) {
                    return -1;
                }
                else if (!that.preReleaseIdentifiers.isEmpty() && this.preReleaseIdentifiers.isEmpty()) {
                    return 1;
                }
                else {
                    // Compares position by position and returns the first difference.
                    for (int i = 0; (i < this.preReleaseIdentifiers.size()) && (i < that.preReleaseIdentifiers.size()); i++) {
                        int d = this.preReleaseIdentifiers.get(i).compareTo(that.preReleaseIdentifiers.get(i));
                        if (d != 0) {
                            return d;
                        }
                    }

                    if (this.preReleaseIdentifiers.size() != that.preReleaseIdentifiers.size()) {
                        // With an equal common prefix, the longer list is greater: "-a" vs "-a.b"
                        // gives 1 - 2 = -1.
                        return this.preReleaseIdentifiers.size() - that.preReleaseIdentifiers.size();
                    }

                    // All prelease identifiers are equal - now we need to distinguish
                    // by the build metadata.

                    return super.compareTo(that);
                }
            }
        }
    }

    /**
     * Attempts to create a semantic version instance.  Will return null
     * if the qualifier is not parsable according to the semantic
     * versioning rules.
     */
    static SemanticVersion tryCreateInstance(int major, int minor, int micro, String qualifier, CCStudioCoreTypes.ToolChain toolChain, String vendor, String rawVersionString) {
        // A null here makes Version.parse fall back to a plain Version.
        SemanticQualifier parsedQualifier = SemanticQualifier.parse(qualifier);
        if (parsedQualifier == null) {
            return null;
        }
        else {
            return new SemanticVersion(major, minor, micro, parsedQualifier, toolChain, vendor, rawVersionString);
        }
    }

    /**
     * Private, so every instance comes from tryCreateInstance with a qualifier that has already
     * been validated.
     */
    private SemanticVersion(int major, int minor, int micro, SemanticQualifier qualifier, CCStudioCoreTypes.ToolChain toolChain, String vendor, String rawVersionString) {
        super(major, minor, micro, qualifier, toolChain, vendor, rawVersionString);
    }
}
