/*
 * Rewrites the column list of a select in place. Each unaliased ref that resolves to a structured
 * element of the target is replaced by refs to the non-structured elements nested under it,
 * recursing through inner structures, while every other item keeps its place. The columns are set
 * on the query only when at least one ref was expanded.
 */
package com.sap.cds.util;

import java.util.ArrayList;
import java.util.List;

import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * Replaces refs to structured elements in a select list by refs to the elements they hold, which
 * are the columns.
 */
public final class NestedStructsResolver {

	private NestedStructsResolver() {
	}

	/**
	 * @param filter selects the elements of the structures to keep
	 */
	public static void resolveNestedStructs(Select<?> query, CdsEntity target, ElementSelector.Filter filter) {
		List<CqnSelectListItem> items = new ArrayList<>();
		boolean changed = false;
		for (CqnSelectListItem item : query.items()) {
			// Only unaliased refs are looked up; aliased refs and non-ref items take the else
			// branch and stay unchanged.
			CdsElement element = item.isRef() && item.asRef().alias().isEmpty()
					? CdsModelUtils.findElement(target, item.asRef()).orElse(null)
					: null;
			if (element != null && element.getType().isStructured()) {
				leaves(item.asRef(), element.getType().as(CdsStructuredType.class), filter, items);
				changed = true;
			} else {
				items.add(item);
			}
		}
		// Without an expansion the query's column list is not replaced.
		if (changed) {
			query.columns(items);
		}
	}

	private static void leaves(CqnElementRef ref, CdsStructuredType struct, ElementSelector.Filter filter,
			List<CqnSelectListItem> items) {
		// Virtual elements are skipped, and associations are kept only when the filter accepts
		// them; all other elements pass regardless of the filter.
		struct.elements().filter(e -> !e.isVirtual() && (!e.getType().isAssociation() || filter.test(e)))
				.forEach(e -> {
					// Each leaf extends the parent's segments, so ref address with element street
					// gives address.street.
					List<Segment> segments = new ArrayList<>(ref.segments());
					segments.add(RefSegmentImpl.refSegment(e.getName()));
					CqnElementRef leaf = ElementRefImpl.element(segments);
					// A structured element recurses with the longer ref, so address.geo ends as
					// address.geo.lat and never as a column itself.
					if (e.getType().isStructured()) {
						leaves(leaf, e.getType().as(CdsStructuredType.class), filter, items);
					} else {
						items.add(leaf);
					}
				});
	}

}
