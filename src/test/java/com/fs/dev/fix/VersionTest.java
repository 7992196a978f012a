/*
 * Checks that Version's version text carries the expected revision marker and that its definition
 * text describes that revision.
 */
package com.fs.dev.fix;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

	@Test
	public void namesTheRevisionAndItsDefinition() {
		Version version = new Version();
		assertTrue(version.fetchVersion().contains("$Revision: FS-20150210-100510 $"));
		assertTrue(version.fetchDefinition().contains("FS-20150210-100510 : Initialize version."));
	}
}
