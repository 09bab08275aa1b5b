/*
 * Turns a select from a path of two or more segments into a select from the association's target,
 * filtered by an IN subquery over the parent path. The reverse on-condition mapping gives, for
 * each foreign key element of the target, the parent ref it equals. Those target elements form the
 * left-hand list, and the parent refs form the subquery's columns. Columns, order, hints and the
 * where clause carry over. Whatever the analysis cannot express leaves the query unchanged.
 */
package com.sap.cds.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.InSubquery;
import com.sap.cds.impl.builder.model.ListValue;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.SelectListItemBuilder;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

/**
 * Rewrites a query from a path <code>A[f]/b</code> into a query from the target of b whose foreign
 * keys are in a subquery from <code>A[f]</code>.
 */
public final class PathExpressionResolver {

	private PathExpressionResolver() {
	}

	/**
	 * @return the rewritten query, or the query itself if its path cannot be rewritten
	 */
	public static CqnSelect resolvePath(CqnSelect query, CdsModel model) {
		CqnStructuredTypeRef ref = CqnStatementUtils.targetRef(query);
		// A single segment has no association to follow.
		if (ref == null || ref.size() < 2) {
			return query;
		}
		List<Segment> parentPath = ref.segments().subList(0, ref.size() - 1);
		CdsEntity parent = CdsModelUtils.entity(model, parentPath);
		CdsElement assoc = parent.getElement(ref.lastSegment());
		Map<String, CqnValue> fks;
		try {
			fks = new OnConditionAnalyzer(assoc, true).getFkMapping();
		} catch (UnsupportedOperationException e) {
			return query;
		}
		// A constant in the on-condition cannot be a subquery column, so such paths stay
		// unresolved, as do conditions without foreign keys.
		if (fks.isEmpty() || !fks.values().stream().allMatch(CqnValue::isRef)) {
			return query;
		}
		List<CqnValue> fkRefs = new ArrayList<>();
		List<CqnSelectListItem> keys = new ArrayList<>();
		// Both lists are filled in the same loop, so the n-th target element lines up with the
		// n-th subquery column. For example, the mapping author_ID to ID gives (author_ID) in
		// (select ID from A[f]).
		fks.forEach((fk, key) -> {
			// Dotted keys such as author.ID are split back into ref segments.
			fkRefs.add(ElementRefImpl.element(fk.split("\\.")));
			keys.add(SelectListItemBuilder.element(key).build());
		});
		CdsEntity target = parent.getTargetOf(ref.lastSegment());
		CqnSelect parents = SelectBuilder.from(StructuredTypeRefImpl.typeRef(parentPath)).columns(keys);
		SelectBuilder<?> resolved = SelectBuilder.copy(query);
		SelectBuilder<?> result = SelectBuilder.from(StructuredTypeRefImpl.typeRef(
				List.of(com.sap.cds.impl.parser.token.RefSegmentImpl.refSegment(target.getQualifiedName(),
						ref.targetSegment().filter().orElse(null)))));
		result.columns(resolved.columns()).orderBy(resolved.orderBy()).hints(resolved.hints());
		resolved.where().ifPresent(result::where);
		// The IN subquery is added only after the original where has been copied.
		result.filter(InSubquery.in(ListValue.of(fkRefs), parents));
		return result;
	}

}
