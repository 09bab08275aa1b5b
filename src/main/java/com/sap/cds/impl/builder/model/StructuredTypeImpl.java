/*
 * Builds references to entities and their elements along navigation paths. A root instance parses
 * element paths on their own. The to(...) method yields non-root instances whose ref is this ref's
 * segments plus the path, so their element refs carry that prefix. Filters attach to the last
 * segment of the ref, and expand or inline wrap the type in a nested select list. Lambdas passed
 * to filter, expand and inline receive the shared empty builder instance, so the element refs they
 * create have no prefix.
 */
package com.sap.cds.impl.builder.model;

import com.google.common.annotations.Beta;
import com.sap.cds.impl.parser.PathParser;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

@SuppressWarnings("unchecked")
public class StructuredTypeImpl implements StructuredType<StructuredTypeImpl> {

	private final CqnStructuredTypeRef ref;

	// if true, element paths are parsed on their own instead of being prefixed with this type's ref
	private final boolean isRoot;

	/**
	 * Shared root with no segments, handed to lambdas through getType. It has no last segment that
	 * could hold a filter.
	 */
	private static final StructuredTypeImpl BUILDER = new StructuredTypeImpl(StructuredTypeRefImpl.typeRef(Collections.emptyList()), true);

	private StructuredTypeImpl(CqnStructuredTypeRef ref, boolean isRoot) {
		this.ref = ref;
		this.isRoot = isRoot;
	}

	public static StructuredTypeImpl builder() {
		return BUILDER;
	}

	public static StructuredTypeImpl create(String entityName) {
		return new StructuredTypeImpl(StructuredTypeRefImpl.typeRef(entityName), true);
	}

	public static StructuredTypeImpl create(CqnStructuredTypeRef ref) {
		return new StructuredTypeImpl(ref, true);
	}

	public final <E> ElementRef<E> get(String path) {
		// For example, on a root for "Books", get("author.name") parses the path alone. After
		// to("author"), the element is built from the ref Books, author together with the path.
		if (isRoot)
			return ElementRefImpl.parse(path);
		else
			return ElementRefImpl.element(ref, path);
	}

	@Override
	public final <E> ElementRef<E> get(String path, Class<E> type) {
		return get(path);
	}

	public <T extends StructuredType<T>> T to(String path, Class<T> type) {
		return StructuredTypeProxy.create(to(path), type);
	}

	@Override
	public StructuredTypeImpl to(String path) {
		return to(PathParser.segments(path));
	}

	private StructuredTypeImpl to(Iterable<CqnReference.Segment> path) {
		// Builds a fresh segment list from RefSegmentImpl.copy of each existing segment, then
		// appends each parsed path segment the same way. The result is non-root, so its element
		// refs get this prefix.
		List<CqnReference.Segment> segments = RefSegmentImpl.copy(ref.segments());
		path.forEach(seg -> segments.add(RefSegmentImpl.copy(seg)));
		return new StructuredTypeImpl(StructuredTypeRefImpl.typeRef(segments), false);
	}

	@Override
	public final StructuredTypeImpl filter(CqnPredicate pred) {
		// Sets the predicate on the ref's last segment in place and returns this same instance, so
		// every holder of this instance sees the filter.
		ref.segments().get(ref.segments().size() - 1).setFilter(pred);
		return this;
	}

	@Override
	public final StructuredTypeImpl filter(Function<StructuredTypeImpl, CqnPredicate> p) {
		return filter(p.apply(getType()));
	}
	
	@Override
	public StructuredTypeImpl matching(Map<String, ?> values) {
		return filter(ExpressionImpl.matching(values));
	}

	@Override
	public StructuredTypeImpl filterByParams(Collection<String> elementNames) {
		return filter(ExpressionImpl.byParams(elementNames));
	}

	@Beta
	public final Expand<StructuredTypeImpl> lazy() {
		// The true flag is passed to ExpandBuilder along with this type, and the items default to
		// all elements.
		return ExpandBuilder.expand(this, true).selectAll();
	}

	public final Expand<StructuredTypeImpl> expand() {
		return ExpandBuilder.expand(this).selectAll();
	}

	public final Expand<StructuredTypeImpl> expand(List<Function<StructuredTypeImpl, CqnSelectListItem>> items) {
		List<CqnSelectListItem> slis = items.stream().map(f -> f.apply(getType())).collect(Collectors.toList());
		return expand(slis);
	}

	public final Expand<StructuredTypeImpl> expand(String... refs) {
		List<CqnSelectListItem> slis = Arrays.stream(refs).map(ElementRefImpl::parse).collect(Collectors.toList());
		return expand(slis);
	}

	public Expand<StructuredTypeImpl> expand(CqnSelectListItem... items) {
		return expand(Arrays.asList(items));
	}
	
	public Expand<StructuredTypeImpl> expand(Iterable<CqnSelectListItem> items) {
		return ExpandBuilder.expand(this).select(items);
	}

	@Override
	public final SelectList inline() {
		// Inline lists are built from this ref only, while expand lists are built from the whole
		// instance.
		return InlineBuilder.inline(ref).selectAll();
	}

	@Override
	public final SelectList inline(List<Function<StructuredTypeImpl, CqnSelectListItem>> items) {
		List<CqnSelectListItem> slis = items.stream().map(f -> f.apply(getType())).collect(Collectors.toList());
		return inline(slis);
	}

	@Override
	public final SelectList inline(String... refs) {
		List<CqnSelectListItem> slis = Arrays.stream(refs).map(ElementRefImpl::parse).collect(Collectors.toList());
		return inline(slis);
	}

	@Override
	public SelectList inline(CqnSelectListItem... items) {
		return inline(Arrays.asList(items));
	}
	
	public SelectList inline(Iterable<CqnSelectListItem> items) {
		return InlineBuilder.inline(ref).select(items);
	}

	@Override
	public final StructuredTypeImpl getType() {
		return BUILDER;
	}

	public final CqnSelectListItem _all() {
		return new Star();
	}

	@Override
	public void accept(CqnVisitor visitor) {
		ref.accept(visitor);
	}

	@Override
	public String toJson() {
		return ref.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

	CqnStructuredTypeRef ref() {
		return ref;
	}

	@Override
	public StructuredTypeRef asRef() {
		// Reuses the ref when it already is a StructuredTypeRef. Otherwise it wraps the segments
		// and alias, turning an absent alias into null.
		return ref instanceof StructuredTypeRef r ? r : StructuredTypeRefImpl.typeRef(ref.segments(), ref.alias().orElse(null));
	}
}
