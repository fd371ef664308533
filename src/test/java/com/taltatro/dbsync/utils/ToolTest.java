/*
 * Checks that Tool.generateString returns that many capital letters, and six when asked for zero.
 */
package com.taltatro.dbsync.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class ToolTest {
	@Test
	public void generateStringGivesCapitalLettersAndSixBelowOne() {
		assertTrue(Tool.generateString(40).matches("[A-Z]{40}"));
		assertTrue(Tool.generateString(0).matches("[A-Z]{6}"));
	}
}
