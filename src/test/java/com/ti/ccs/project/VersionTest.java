/*
 * Checks Version.parse and the versions it returns through their fields, toString, equals,
 * compareTo and the equivalence rules; each test parses its own strings, so the tests share no
 * state.
 */
package com.ti.ccs.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ti.ccs.core.CCStudioCoreTypes.ToolChain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class VersionTest {

	@Test
	public void parsesToolChainVendorAndQualifier() {
		// GCC before the underscore is expected to give GNU, and everything after the colon is
		// expected to stay whole as the vendor.
		Version v = Version.parse("GCC_4.9.2:SmartRF6.TI");
		assertEquals(ToolChain.GNU, v.toolChain);
		assertEquals(4, v.major);
		assertEquals(9, v.minor);
		assertEquals(2, v.micro);
		assertEquals("SmartRF6.TI", v.vendor);

		// Without a prefix the tool chain is TI, and the qualifier keeps its leading dot, which
		// lets toString rebuild the input exactly.
		Version lts = Version.parse("21.6.1.LTS");
		assertEquals(ToolChain.TI, lts.toolChain);
		assertEquals(1, lts.micro);
		assertEquals(".LTS", lts.qualifier);
		assertEquals("21.6.1.LTS", lts.toString());
	}

	@Test
	public void normalizesUnderscoresMissingMicroAndTrailingText() {
		assertEquals(Version.parse("4.0.0"), Version.parse("4_0_0"));
		assertEquals(-1, Version.parse("7.4").micro);
		assertEquals(Version.parse("5.2.1"), Version.parse("5.2.1 (build 42)"));
		assertEquals("TICLANG_3.2.0", Version.parse("TICLANG_3.2.0").toString());
	}

	@Test
	public void nullEmptyAndUnparsableInput() {
		// Null gives null, but empty or unparsable text gives the shared ZERO object itself, hence
		// assertSame rather than assertEquals.
		assertNull(Version.parse(null));
		assertSame(Version.ZERO, Version.parse(""));
		assertSame(Version.ZERO, Version.parse("not a version"));
	}

	@Test
	public void semanticQualifierYieldsSemanticVersionOnlyWhenValid() {
		assertTrue(Version.parse("1.2.3-beta.1") instanceof SemanticVersion);
		// A bare trailing hyphen is no valid pre-release, so parse keeps the plain Version class.
		assertEquals(Version.class, Version.parse("1.2.3-").getClass());
	}

	@Test
	public void ordersNumericallyWithMissingMicroAsZero() {
		assertTrue(Version.parse("10.0").compareTo(Version.parse("9.9")) > 0);
		// The -1 micro of 1.2 orders as 0, so 1.2 ties with 1.2.0 yet is still older than 1.2.1.
		assertEquals(0, Version.parse("1.2").compareTo(Version.parse("1.2.0")));
		assertTrue(Version.parse("1.2").isOlderThan(Version.parse("1.2.1")));
	}

	@Test
	public void equivalenceOfAVersionSupportingNewerOnesAndOneWithALimitEnds() {
		Version newer = Version.parse("2.0.0").setSupportsNewerVersions(true);
		Version limited = Version.parse("1.0.0").setSupportsNewerVersionsUpto(Version.parse("3.0.0"));
		assertFalse(newer.isEquivalentTo(limited));
		assertFalse(limited.isEquivalentTo(newer));
	}

	@Test
	public void ordersSemanticPreReleasesBeforeTheRelease() {
		// Semantic versioning precedence: numeric identifiers compare as numbers (beta.2 before
		// beta.11), numbers before text (alpha.1 before alpha.beta), fewer identifiers first
		// (alpha before alpha.1), and every pre-release before the release.
		List<String> expected = Arrays.asList("1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta",
				"1.0.0-beta.2", "1.0.0-beta.11", "1.0.0-rc.1", "1.0.0");
		List<Version> versions = new ArrayList<Version>();
		for (String s : expected) {
			versions.add(Version.parse(s));
		}
		// Reversing first means a sort that left the order unchanged could not pass.
		Collections.reverse(versions);
		Collections.sort(versions);
		List<String> actual = new ArrayList<String>();
		for (Version v : versions) {
			actual.add(v.toString());
		}
		assertEquals(expected, actual);
	}
}
