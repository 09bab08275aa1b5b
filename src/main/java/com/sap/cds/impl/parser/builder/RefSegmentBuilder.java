/*
 * Holds a segment id and an optional filter, and hands both to RefSegmentImpl.refSegment when
 * built.
 */
package com.sap.cds.impl.parser.builder;

import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;

/**
 * The builder implementation for {@linkplain CqnReference.Segment}.
 */
public class RefSegmentBuilder {

	private final String id;
	/**
	 * Stays null unless where() is called, and is then passed on as null.
	 */
	private CqnPredicate filter;

	private RefSegmentBuilder(String id) {
		this.id = id;
	}

	public static RefSegmentBuilder create(String id) {
		return new RefSegmentBuilder(id);
	}

	public RefSegmentBuilder where(CqnPredicate filter) {
		this.filter = filter;
		return this;
	}

	public CqnReference.Segment build() {
		return RefSegmentImpl.refSegment(id, filter);
	}
}
