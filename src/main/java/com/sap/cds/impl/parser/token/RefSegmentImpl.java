package com.sap.cds.impl.parser.token;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Implementation of a path segment, that may contain a filter predicate.
 */
public class RefSegmentImpl extends AbstractJSONizable implements CqnReference.Segment {

	/**
	 * Both fields can change after construction, through setId, setFilter and clearFilter.
	 */
	private String id;
	private CqnPredicate filter;

	/**
	 * Created only through the refSegment and copy methods.
	 */
	private RefSegmentImpl(String id, CqnPredicate filter) {
		this.id = id;
		this.filter = filter;
	}

	/**
	 * Creates an instance of a path segment element
	 * 
	 * @param id     segment element
	 * @param filter that can be {@code null}
	 * @return an instance
	 */
	public static CqnReference.Segment refSegment(String id, CqnPredicate filter) {
		return new RefSegmentImpl(id, filter);
	}

	/**
	 * Creates an instance of a path segment element
	 *
	 * @param id segment element
	 * @return an instance
	 */
	public static CqnReference.Segment refSegment(String id) {
		// Without a filter, so where() is empty and toJson writes the bare id.
		return new RefSegmentImpl(id, null);
	}

	/**
	 * Creates a copy of the argument.
	 *
	 * @param segment a path segment element to copy
	 * @return a copy object
	 */
	public static CqnReference.Segment copy(CqnReference.Segment segment) {
		// Makes a shallow copy: the id and the same predicate instance are reused, and only the
		// segment object is new.
		return refSegment(segment.id(), segment.filter().orElse(null));
	}

	/**
	 * Creates a copy of the argument.
	 *
	 * @param segments the list of segment elements to copy
	 * @return a copy list
	 */
	public static List<CqnReference.Segment> copy(List<CqnReference.Segment> segments) {
		// Always returns a new mutable list, in the same order; an empty input gives an empty
		// list.
		List<CqnReference.Segment> copy = new ArrayList<>();
		segments.forEach(s -> copy.add(copy(s)));

		return copy;
	}

	@Override
	public Optional<CqnPredicate> where() {
		// Returns empty when no filter was given or after clearFilter.
		return Optional.ofNullable(filter);
	}

	@Override
	public String id() {
		return id;
	}

	/**
	 * Renames this segment in place; copies made before keep the old id.
	 */
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public void setFilter(CqnPredicate filter) {
		// Null removes the filter, just as clearFilter does.
		this.filter = filter;
	}

	@Override
	public String toJson() {
		// A segment without a filter serializes as a bare JSON string, e.g. "books"; with a filter
		// it becomes {"id":…,"where":…}.
		if (filter != null)
			return Jsonizer.object("id", id).put("where", filter).toJson();
		else
			return Jsonizer.json(id);
	}

	public void clearFilter() {
		// Afterwards toJson writes the bare id again.
		filter = null;
	}

}
