/*
 * Builds an expand select list: rows reached through a structured type ref, with chosen columns
 * and an optional sort order. toJson writes the ref's segments, then the items under the name of
 * the list type, and orderBy only when it is set. The selection overrides delegate to SelectList
 * and return this for chaining. The function-based overloads apply each function to the entity's
 * type to produce select items or sort specifications. The lazy flag is only stored and reported.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ExpandBuilder<T extends StructuredType<T>> extends SelectList implements Expand<T> {

	/**
	 * Each orderBy call, including the function-based ones, clears this list before adding, so the
	 * order is replaced rather than extended.
	 */
	private final List<CqnSortSpecification> orderBy = new ArrayList<>();
	private final T entity;
	private final boolean lazy;

	private ExpandBuilder(T entity, boolean lazy) {
		// The list is created with type EXPAND, whose toString is used as the JSON key for the
		// items in toJson.
		super(StructuredTypeRefImpl.typeRef(entity), Type.EXPAND);
		this.entity = entity;
		this.lazy = lazy;
	}

	public static ExpandBuilder<StructuredTypeImpl> expand(CqnStructuredTypeRef ref) {
		// A bare ref is wrapped in a StructuredTypeImpl so that the function-based overloads have
		// an entity to apply to; expands made this way are not lazy.
		return new ExpandBuilder<>(StructuredTypeImpl.create(ref), false);
	}

	public static <T extends StructuredType<T>> ExpandBuilder<T> expand(T entity) {
		return expand(entity, false);
	}

	public static <T extends StructuredType<T>> ExpandBuilder<T> expand(T entity, boolean lazy) {
		return new ExpandBuilder<>(entity, lazy);
	}

	@Override
	public ExpandBuilder<T> selectAll() {
		super.selectAll();
		return this;
	}

	@Override
	public ExpandBuilder<T> select(CqnSelectListItem item) {
		super.select(item);
		return this;
	}

	@Override
	public ExpandBuilder<T> select(Iterable<CqnSelectListItem> items) {
		super.select(items);
		return this;
	}

	public ExpandBuilder<T> expand(@SuppressWarnings("unchecked") List<Function<T, CqnSelectListItem>> items) {
		// Each function is applied to the entity's type and the results are added as selections;
		// converting the list to a raw Function array is what needs the unchecked suppression.
		super.select(list(items.toArray(new Function[items.size()])));
		return this;
	}

	public Expand<T> orderBy(List<CqnSortSpecification> sortSpec) {
		orderBy.clear();
		orderBy.addAll(sortSpec);
		return this;
	}

	public Expand<T> orderBy(String... refs) {
		orderBy.clear();
		for (String ref : refs) {
			// Each string is parsed as an element path and turned into a sort specification with
			// no explicit direction set.
			orderBy.add(SortSpecBuilder.by(ElementRefImpl.parse(ref)).build());
		}
		return this;
	}

	public List<CqnSortSpecification> orderBy() {
		return Collections.unmodifiableList(orderBy);
	}

	@Override
	public CqnToken token() {
		return this;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return prefix();
	}

	/**
	 * @return the name the expanded rows are put under: the last segment of the ref
	 */
	@Override
	public String displayName() {
		return prefix().lastSegment();
	}

	public boolean lazy() {
		return lazy;
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("ref", prefix().segments());
		cqn.put(type().toString(), items());
		// When no order is set the key is left out, so an unsorted expand serializes only the ref
		// and the items.
		if (!orderBy.isEmpty()) {
			cqn.put("orderBy", orderBy);
		}
		return cqn.toJson();
	}

	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort) {
		return orderBy(list(sort));
	}

	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2) {
		return orderBy(list(sort1, sort2));
	}

	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2,
			Function<T, CqnSortSpecification> sort3) {
		return orderBy(list(sort1, sort2, sort3));
	}

	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2,
			Function<T, CqnSortSpecification> sort3, Function<T, CqnSortSpecification> sort4) {
		return orderBy(list(sort1, sort2, sort3, sort4));
	}

	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2,
			Function<T, CqnSortSpecification> sort3, Function<T, CqnSortSpecification> sort4,
			Function<T, CqnSortSpecification> sort5) {
		return orderBy(list(sort1, sort2, sort3, sort4, sort5));
	}

	public Expand<T> orderBy(@SuppressWarnings("unchecked") Function<T, CqnSortSpecification>... sortSpec) {
		return orderBy(list(sortSpec));
	}

	@SafeVarargs
	private final <R> List<R> list(Function<T, R>... functions) {
		// Each function receives entity.getType(), and the results keep the order of the
		// arguments.
		return Arrays.stream(functions).map(f -> f.apply(entity.getType())).collect(Collectors.toList());
	}

}
