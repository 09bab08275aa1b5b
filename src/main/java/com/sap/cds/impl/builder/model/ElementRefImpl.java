/*
 * Represents a reference to an element as a non-empty list of path segments. It is built from path
 * strings parsed by PathParser, from a structured type ref plus a path, or from a prefix plus
 * another ref. The last segment's id is captured once at construction and serves as the display
 * name. Alias and cast type are set only through elementRef, and json writes the segments under
 * "ref", adding "as" when an alias is present.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.PathParser;
import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class ElementRefImpl<T> extends AbstractValue<T> implements ElementRef<T> {

	private final String lastSegment;
	private String alias;
	private final LinkedList<CqnReference.Segment> segments = new LinkedList<>();

	private ElementRefImpl(List<CqnReference.Segment> segments) {
		// Empty lists are rejected so that getLast below cannot fail with NoSuchElementException.
		if (segments.isEmpty()) {
			throw new CqnSyntaxException("Reference segments must not be empty");
		}
		this.segments.addAll(segments);
		this.lastSegment = this.segments.getLast().id();
	}

	public static <T> ElementRef<T> element(CqnStructuredTypeRef parent, String path) {
		// The result holds the parent's segments followed by those parsed from path, so the new
		// ref starts at the parent's target.
		List<CqnReference.Segment> segments = RefSegmentImpl.copy(parent.segments());
		segments.addAll(PathParser.segments(path));
		return new ElementRefImpl<>(segments);
	}

	public static <T> ElementRef<T> elementRef(String... path) {
		return element(PathParser.segments(path));
	}

	@Override
	public ElementRef<T> as(String alias) {
		// Returns a new ref over the same segments with the given alias and the current cast type;
		// this instance keeps its own alias.
		return elementRef(segments, alias, type().orElse(null));
	}

	public static <T> ElementRef<T> parse(String path) {
		return element(PathParser.segments(path));
	}

	@SuppressWarnings("unchecked")
	public static ElementRef<Object> key() {
		return element("$key");
	}

	@SuppressWarnings("unchecked")
	public static ElementRef<Object> element(String... path) {
		return element(PathParser.segments(path));
	}

	public static ElementRef<Object> element(List<CqnReference.Segment> prefix, CqnElementRef ref) {
		List<CqnReference.Segment> segments = new ArrayList<>(prefix);
		segments.addAll(ref.segments());
		return element(segments);
	}

	public static <T> ElementRef<T> element(List<CqnReference.Segment> segments) {
		return new ElementRefImpl<>(segments);
	}

	/**
	 * @param alias the alias of the ref, or null
	 * @param type the CDS type to cast the value to, or null
	 */
	@SuppressWarnings("unchecked")
	public static <T> ElementRef<T> elementRef(List<? extends CqnReference.Segment> segments, String alias, String type) {
		// The unchecked cast only adapts the element type for the constructor, which adds the
		// elements to its own list.
		ElementRefImpl<T> ref = new ElementRefImpl<>((List<CqnReference.Segment>) segments);
		ref.alias = alias;
		if (type != null) {
			ref.cast(type);
		}
		return ref;
	}

	@Override
	public Optional<String> alias() {
		return Optional.ofNullable(alias);
	}

	@Override
	public CqnSortSpecification asc() {
		return SortSpecBuilder.by(this).asc().build();
	}

	@Override
	public CqnSortSpecification desc() {
		return SortSpecBuilder.by(this).desc().build();
	}

	@Override
	public List<CqnReference.Segment> segments() {
		return Collections.unmodifiableList(segments);
	}

	public List<CqnReference.Segment> accessSegments() {
		// Returns the live mutable list, unlike the read-only view above, so edits through it
		// change this ref's segments and JSON, while displayName keeps the segment captured at
		// construction.
		return segments;
	}

	@Override
	public String displayName() {
		return lastSegment;
	}

	@Override
	protected Jsonizer json() {
		if (alias != null) {
			return Jsonizer.object("ref", segments()).put("as", alias);
		}
		return Jsonizer.object("ref", segments());
	}

}
