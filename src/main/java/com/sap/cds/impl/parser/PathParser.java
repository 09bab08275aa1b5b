/*
 * Splits a dotted path into reference segments, one per name: 'author.name' gives the segments
 * author and name.
 */
package com.sap.cds.impl.parser;

import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.cqn.CqnReference;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PathParser {

	private PathParser() {
	}

	/**
	 * The dot is escaped because split takes a regular expression.
	 */
	public static List<CqnReference.Segment> segments(String path) {
		return segments(path.split("\\."));
	}

	public static List<CqnReference.Segment> segments(String... segments) {
		return Arrays.stream(segments).map(RefSegmentImpl::refSegment).collect(Collectors.toList());
	}
}
