/*
 * Base for a nested select list, either inline or expand, made of a structured-type reference used
 * as prefix plus a list of items. Items are set through select or selectAll. In the JSON form the
 * item array is keyed by the lowercase list type, as in "inline" or "expand".
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class SelectList implements CqnSelectListItem {


	public enum Type {
		INLINE, EXPAND;

		@Override
		public String toString() {
			return name().toLowerCase(Locale.US);
		}
	}

	private final CqnStructuredTypeRef ref;

	private final List<CqnSelectListItem> items = new ArrayList<>();

	private final Type type;

	SelectList(CqnStructuredTypeRef ref, Type type) {
		// An expand whose ref has no segments is stored with the ref "*" instead. An inline keeps
		// its ref as given.
		this.ref = type == Type.EXPAND && ref.segments().isEmpty() ? StructuredTypeRefImpl.typeRef("*") : ref;
		this.type = type;
	}

	public static SelectList create(CqnStructuredTypeRef ref, Type type) {
		if (type == Type.INLINE)
			return InlineBuilder.inline(ref);
		else
			return ExpandBuilder.expand(ref);
	}

	public Type type() {
		return type;
	}

	public CqnStructuredTypeRef prefix() {
		return ref;
	}

	public List<CqnSelectListItem> items() {
		return Collections.unmodifiableList(items);
	}
	
	public SelectList selectAll() {
		// Clearing first makes selectAll replace any earlier items rather than add a star next to
		// them.
		items.clear();
		items.add(new Star());
		return this;
	}

	public SelectList select(CqnSelectListItem item) {
		items.add(item);
		return this;
	}

	public SelectList select(Iterable<CqnSelectListItem> items) {
		// Unlike select(item), which appends, this overload replaces the current items.
		this.items.clear();
		items.forEach(this.items::add);
		return this;
	}

	/**
	 * Visits the items, as the select list has no token of its own.
	 */
	@Override
	public void accept(CqnVisitor visitor) {
		items.forEach(i -> i.accept(visitor));
	}

	@Override
	public String displayName() {
		throw new IllegalStateException("SelectList does not have a display name");
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("ref", ref.segments());
		cqn.put(type().toString(), items);
		return cqn.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
