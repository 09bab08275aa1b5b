/*
 * A ref as a list of segments, each with an id and an optional filter. The helpers read the first
 * or last element of the list directly, so on an empty list each of them throws
 * IndexOutOfBoundsException.
 */
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface CqnReference extends CqnToken {

	List<Segment> segments();

	default String firstSegment() {
		return segments().get(0).id();
	}

	default String lastSegment() {
		return segments().get(segments().size() - 1).id();
	}

	default Segment rootSegment() {
		return segments().get(0);
	}

	default Segment targetSegment() {
		return segments().get(segments().size() - 1);
	}

	default int size() {
		return segments().size();
	}

	default Stream<Segment> stream() {
		return segments().stream();
	}

	/**
	 * @return the ids of the segments, joined by dots
	 */
	default String path() {
		// For the segments books and author this gives "books.author".
		return stream().map(Segment::id).collect(Collectors.joining("."));
	}

	interface Segment {

		String id();

		Optional<CqnPredicate> where();

		void setFilter(CqnPredicate filter);

		/**
		 * Reads the same predicate as where().
		 */
		default Optional<CqnPredicate> filter() {
			return where();
		}

	}

}
