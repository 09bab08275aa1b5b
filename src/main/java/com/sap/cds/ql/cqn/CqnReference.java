package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;

public interface CqnReference extends CqnToken {

	List<Segment> segments();

	default String firstSegment() {
		return segments().get(0).id();
	}

	default String lastSegment() {
		return segments().get(segments().size() - 1).id();
	}

	interface Segment {

		String id();

		Optional<CqnPredicate> where();

		void setFilter(CqnPredicate filter);

		default Optional<CqnPredicate> filter() {
			return where();
		}

	}

}
