package com.sap.cds.ql;

import java.util.Optional;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;

/**
 * Changes the segments of a copy of a ref.
 *
 * @param <T> the kind of ref it builds
 */
public interface RefBuilder<T extends CqnReference> {

	/**
	 * @return the last segment
	 */
	RefSegment targetSegment();

	T build();

	/**
	 * A segment of the ref whose filter can be changed.
	 */
	interface RefSegment extends CqnReference.Segment {

		/**
		 * Returns a RefSegment, so a filter can be set and read on the same chain.
		 */
		RefSegment filter(CqnPredicate filter);

		@Override
		Optional<CqnPredicate> filter();

	}

}
