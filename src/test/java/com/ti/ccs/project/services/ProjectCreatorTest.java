/*
 * Checks that composeProjectName returns null for null, trims both ends, and turns each run of
 * spaces, tabs, colons or slashes into one underscore, for example "  Blink LED: v2/0 " into
 * "Blink_LED_v2_0".
 */
package com.ti.ccs.project.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ProjectCreatorTest {

	@Test
	public void composeProjectNameTrimsAndReplacesRunsOfInvalidCharacters() {
		assertNull(ProjectCreator.composeProjectName(null, true));
		assertEquals("Blink_LED_v2_0", ProjectCreator.composeProjectName("  Blink LED: v2/0 ", true));
		assertEquals("a_b", ProjectCreator.composeProjectName("a \t/ b", true));
	}
}
