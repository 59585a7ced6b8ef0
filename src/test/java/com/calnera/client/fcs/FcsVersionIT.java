package com.calnera.client.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Runs against the packaged jar: the current version comes from its manifest.
 */
class FcsVersionIT {

	@Test
	void currentVersionIsReadFromTheJarManifest() {
		assertEquals("FCS_1.fcs_17.R426", FcsVersion.getCurrentVersionString());
		assertEquals(FcsVersion.V17, FcsVersion.getCurrentVersion());
	}
}
