/*
 * Checks how FcsVersion parses strings of the form FCS_major.fcs_minor.rest, how versions compare,
 * and the current version reported when the classes are not loaded from a jar.
 */
package com.calnera.client.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class FcsVersionTest {

	@Test
	void parsesVersionStringsAndMapsTheRestToUnknown() {
		FcsVersion v = FcsVersion.getFcsVersionFromString("FCS_1.fcs_17.R426");
		assertEquals(1, v.getMajorNumber());
		assertEquals(17, v.getMinorNumber());
		assertEquals(FcsVersion.V17, v);
		// Versions with the same major and minor are equal and hash alike, whatever text follows
		// the second dot.
		assertEquals(1, new HashSet<>(List.of(FcsVersion.V17, FcsVersion.getFcsVersionFromString("FCS_1.fcs_17.other"))).size());
		assertFalse(v.isUnknown());
		// Each of these inputs parses to unknown rather than throwing: null, a missing third part,
		// an extra part, a missing or non-numeric number, and swapped prefix case.
		for (String bad : new String[] { null, "FCS_1.fcs_17", "FCS_1.fcs_17.R.x", "FCS_.fcs_17.R", "FCS_1.fcs_x.R", "fcs_1.FCS_17.R" })
			assertTrue(FcsVersion.getFcsVersionFromString(bad).isUnknown(), String.valueOf(bad));
	}

	@Test
	void comparesByMajorAndMinor() {
		FcsVersion v15 = FcsVersion.getFcsVersionFromString("FCS_1.fcs_15.R");
		FcsVersion v18 = FcsVersion.getFcsVersionFromString("FCS_1.fcs_18.R");
		FcsVersion v2 = FcsVersion.getFcsVersionFromString("FCS_2.fcs_1.R");
		// Under major 1, V17 is compatible with both the older 16 and the newer 18, but not with
		// 15.
		assertTrue(FcsVersion.V17.IsMLCCompatibleWith(FcsVersion.V16));
		assertTrue(FcsVersion.V17.IsMLCCompatibleWith(v18));
		assertFalse(FcsVersion.V17.IsMLCCompatibleWith(v15));
		assertFalse(FcsVersion.V17.IsMLCCompatibleWith(v2));
		assertFalse(FcsVersion.V17.IsMLCCompatibleWith(null));
		assertTrue(FcsVersion.V16.IsStrictlyOlderVersionThan(FcsVersion.V17));
		// The major number is compared first, so 1.18 is older than 2.1 even though its minor is
		// larger. Equal major and minor is never strictly older.
		assertTrue(v18.IsStrictlyOlderVersionThan(v2));
		assertFalse(FcsVersion.V17.IsStrictlyOlderVersionThan(FcsVersion.V16));
		assertFalse(FcsVersion.V17.IsStrictlyOlderVersionThan(FcsVersion.getFcsVersionFromString("FCS_1.fcs_17.other")));
		assertFalse(v2.IsStrictlyOlderVersionThan(v18));
	}

	@Test
	void currentVersionFallsBackToV16OutsideAJar() {
		// Run from class folders there is no jar manifest to read, so the built-in V16 string is
		// returned.
		assertEquals("FCS_1.fcs_16.R424", FcsVersion.getCurrentVersionString());
	}
}
