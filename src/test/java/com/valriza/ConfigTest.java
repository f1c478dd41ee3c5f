/*
 * Checks that versionCompare compares dot-separated segments as numbers, so 1.4.10 is newer than
 * 1.4.9, and a missing segment counts as 0.
 */
package com.valriza;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfigTest {

	@Test
	public void versionCompareIsNumericPerSegment() {
		assertEquals(1, Config.versionCompare("1.5.1", "1.4.10"));
		assertEquals(-1, Config.versionCompare("1.4.9", "1.4.10"));
		assertEquals(0, Config.versionCompare("1.5", "1.5.0"));
	}
}
