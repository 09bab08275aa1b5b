package com.sap.cds.impl.parser.token;

import java.util.List;

import com.sap.cds.ql.cqn.CqnReference;

/**
 * Builds segments of refs.
 */
public final class RefSegmentBuilder {

	private RefSegmentBuilder() {
	}

	/**
	 * @return a new list of new segments with the ids and filters of the given ones
	 */
	public static List<CqnReference.Segment> copy(List<? extends CqnReference.Segment> segments) {
		// List.copyOf gives the element type the copy below takes; it throws NullPointerException
		// on null elements.
		return RefSegmentImpl.copy(List.copyOf(segments));
	}

}
