/*
 * Builds a new structured type ref from copied segments and the alias of an existing ref.
 * targetSegment exposes the last copied segment through a view whose setters change that copy.
 * Filters set through the view therefore appear in the ref that build returns.
 */
package com.sap.cds.impl.builder.model;

import java.util.List;
import java.util.Optional;

import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.RefBuilder;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

/**
 * Builds a ref from a copy of the segments of another one.
 */
public final class StructuredTypeRefBuilder implements RefBuilder<StructuredTypeRef> {

	private final List<CqnReference.Segment> segments;
	private final String alias;

	private StructuredTypeRefBuilder(CqnStructuredTypeRef ref) {
		this.segments = RefSegmentImpl.copy(ref.segments());
		// An absent alias is kept as null and passed on as null to typeRef in build.
		this.alias = ref.alias().orElse(null);
	}

	public static RefBuilder<StructuredTypeRef> copy(CqnStructuredTypeRef ref) {
		return new StructuredTypeRefBuilder(ref);
	}

	@Override
	public RefSegment targetSegment() {
		// getLast throws on an empty list, so this needs a ref with at least one segment.
		CqnReference.Segment segment = segments.getLast();
		return new RefSegment() {
			@Override
			public String id() {
				return segment.id();
			}

			@Override
			public Optional<CqnPredicate> where() {
				return segment.where();
			}

			@Override
			public Optional<CqnPredicate> filter() {
				return segment.filter();
			}

			@Override
			public void setFilter(CqnPredicate filter) {
				segment.setFilter(filter);
			}

			@Override
			public RefSegment filter(CqnPredicate filter) {
				segment.setFilter(filter);
				return this;
			}
		};
	}

	@Override
	public StructuredTypeRef build() {
		return StructuredTypeRefImpl.typeRef(segments, alias);
	}

}
