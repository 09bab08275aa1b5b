package com.sap.cds.impl.sql;

import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Joins SQL snippets with a space between each two.
 */
public final class SpaceSeparatedCollector {

	private SpaceSeparatedCollector() {
	}

	public static Collector<CharSequence, ?, String> joining() {
		// An empty stream gives the empty string.
		return Collectors.joining(" ");
	}

}
