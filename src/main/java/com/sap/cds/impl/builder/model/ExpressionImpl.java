/*
 * Static factories that turn maps, element-name collections, search terms and ids into predicates.
 * Several equality predicates are combined with AND, either through join or directly in a
 * Conjunction.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnPredicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExpressionImpl {

	private ExpressionImpl() {
	}

	public static CqnPredicate matching(Map<String, ?> values) {
		List<CqnPredicate> preds = new ArrayList<>();
		// Each entry becomes an equality in map iteration order; an empty map makes join return
		// null.
		values.forEach((k, v) -> preds.add(ElementRefImpl.parse(k).eq(v)));
		return join(preds);
	}

	/**
	 * @return a predicate that is true if each of the elements equals the parameter of its name
	 */
	public static Predicate byParams(Collection<String> elementNames) {
		return new Conjunction(elementNames.stream().map(n -> (CqnPredicate) ElementRefImpl.parse(n).eq(CqnParam.param(n)))
				.collect(Collectors.toList()));
	}

	public static SearchPredicate search(String searchTerm) {
		return new SearchPredicate(searchTerm);
	}

	public static Predicate byId(Object idValue) {
		return ElementRefImpl.key().eq(idValue);
	}

	/**
	 * Returns null for an empty list and the single predicate unwrapped for one element, so
	 * callers must handle a missing predicate.
	 */
	public static CqnPredicate join(List<CqnPredicate> preds) {
		if (preds.size() == 1) {
			return preds.get(0);
		} else if (preds.size() > 1) {
			return new Conjunction(preds);
		}
		return null;
	}

}
