package com.sap.cds.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.AssociationAnalyzer;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.Xpr;
import com.sap.cds.reflect.CdsElement;

/**
 * Tells which elements of an association's on-condition hold foreign keys and which values they
 * must have. Forward, the foreign keys are elements of the source and the values come from the
 * target; reverse, the foreign keys are elements of the target and the values come from the
 * source.
 */
public class OnConditionAnalyzer {

	private final CdsElement association;
	private final boolean reverse;

	public OnConditionAnalyzer(CdsElement association, boolean reverse) {
		this.association = association;
		this.reverse = reverse;
	}

	public OnConditionAnalyzer(CdsElement association, boolean reverse, SessionContext session) {
		this(association, reverse);
	}

	/**
	 * @return the foreign key elements, each with the ref or value it equals
	 * @throws UnsupportedOperationException if the on-condition is more than a conjunction of
	 *             equalities
	 */
	public Map<String, CqnValue> getFkMapping() {
		CqnPredicate on = new AssociationAnalyzer().getOnCondition(association);
		String name = association.getName();
		Map<String, CqnValue> mapping = new HashMap<>();
		for (CqnComparisonPredicate c : equalities(on)) {
			CqnValue target = isTargetRef(c.left(), name) ? c.left() : c.right();
			CqnValue source = target == c.left() ? c.right() : c.left();
			if (!isTargetRef(target, name) || isTargetRef(source, name)) {
				throw new UnsupportedOperationException("Unsupported on-condition " + on.toJson());
			}
			CqnElementRef targetRef = target.asRef();
			String targetElement = String.join(".", targetRef.segments().subList(1, targetRef.size()).stream()
					.map(s -> s.id()).toList());
			if (reverse) {
				mapping.put(targetElement, source);
			} else if (source.isRef()) {
				mapping.put(source.asRef().path(), targetRef);
			}
		}
		return mapping;
	}

	private static boolean isTargetRef(CqnValue value, String association) {
		return value.isRef() && value.asRef().size() > 1 && value.asRef().firstSegment().equals(association);
	}

	private static List<CqnComparisonPredicate> equalities(CqnPredicate on) {
		if (on instanceof CqnComparisonPredicate c && c.operator() == CqnComparisonPredicate.Operator.EQ) {
			return List.of(c);
		}
		if (on instanceof CqnConnectivePredicate c && c.operator() == CqnConnectivePredicate.Operator.AND) {
			return c.predicates().stream().flatMap(p -> equalities(p).stream()).toList();
		}
		if (on instanceof Xpr xpr) {
			return equalities(xpr.tokens().toList());
		}
		throw new UnsupportedOperationException("Unsupported on-condition " + on.toJson());
	}

	/**
	 * Reads a token list of the form a = b and c = d, brackets aside.
	 */
	private static List<CqnComparisonPredicate> equalities(List<CqnToken> tokens) {
		List<CqnToken> plain = tokens.stream().filter(t -> !isPlain(t, "(") && !isPlain(t, ")")).toList();
		List<CqnComparisonPredicate> result = new java.util.ArrayList<>();
		for (int i = 0; i < plain.size(); i += 4) {
			if (i + 2 >= plain.size() || !isPlain(plain.get(i + 1), "=") || !(plain.get(i) instanceof CqnValue l)
					|| !(plain.get(i + 2) instanceof CqnValue r)
					|| (i + 3 < plain.size() && !isPlain(plain.get(i + 3), "and"))) {
				throw new UnsupportedOperationException("Unsupported on-condition " + tokens);
			}
			result.add(new com.sap.cds.impl.builder.model.ComparisonPredicate(l, CqnComparisonPredicate.Operator.EQ, r));
		}
		return result;
	}

	private static boolean isPlain(CqnToken token, String text) {
		return token instanceof CqnPlain p && p.plain().equalsIgnoreCase(text);
	}

}
