package com.sap.cds.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.AssociationAnalyzer;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnLiteral;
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
			// The target side is the ref of more than one segment that starts with the association
			// name. For example, in author.ID = author_ID the left side is the target.
			CqnValue target = isTargetRef(c.left(), name) ? c.left() : c.right();
			CqnValue source = target == c.left() ? c.right() : c.left();
			// Exactly one side must point into the target. Both sides or neither side throws.
			if (!isTargetRef(target, name) || isTargetRef(source, name)) {
				throw new UnsupportedOperationException("Unsupported on-condition " + on.toJson());
			}
			CqnElementRef targetRef = target.asRef();
			// The association segment is dropped: author.address.ID gives address.ID.
			String targetElement = String.join(".", targetRef.segments().subList(1, targetRef.size()).stream()
					.map(s -> s.id()).toList());
			// Reverse maps each target element to its source value, which may be a literal.
			// Forward maps only source refs, so equalities with literals are dropped. For example,
			// author_ID maps to ref author.ID.
			if (reverse) {
				mapping.put(targetElement, source);
			} else if (source.isRef()) {
				mapping.put(source.asRef().path(), targetRef);
			}
		}
		// If two equalities name the same key, the later one wins. HashMap gives no order.
		return mapping;
	}

	/**
	 * @param data the data of the side the values come from: the source if reverse, else the target
	 * @return the values of the foreign keys; missing values are null
	 */
	public Map<String, Object> getFkValues(Map<String, Object> data) {
		return getFkValues(data, true);
	}

	/**
	 * @param includeMissing false to leave out foreign keys whose values are not in the data
	 */
	public Map<String, Object> getFkValues(Map<String, Object> data, boolean includeMissing) {
		Map<String, Object> values = new HashMap<>();
		getFkMapping().forEach((fk, value) -> {
			// A literal gives its value; any other non-ref value gives null.
			if (!value.isRef()) {
				values.put(fk, value instanceof CqnLiteral<?> l ? l.value() : null);
				return;
			}
			CqnElementRef ref = value.asRef();
			// Reverse reads source refs by their full path. Forward reads target refs without the
			// association segment: author.ID reads "ID".
			String path = reverse ? ref.path() : String.join(".", ref.segments().subList(1, ref.size()).stream()
					.map(s -> s.id()).toList());
			Object v = get(data, path);
			// A key present with a null value counts as missing.
			if (v != null || includeMissing) {
				values.put(fk, v);
			}
		});
		return values;
	}

	/**
	 * @return the keys of the target that the foreign keys of a forward association hold
	 */
	public Set<String> fwdAssocKeys() {
		Set<String> keys = new HashSet<>();
		// A forward analyzer is used whatever this one's direction is.
		new OnConditionAnalyzer(association, false).getFkMapping().values().stream().filter(CqnValue::isRef)
				.map(v -> v.asRef().segments().subList(1, v.asRef().size()).stream().map(s -> s.id()).toList())
				.forEach(path -> keys.add(String.join(".", path)));
		return keys;
	}

	@SuppressWarnings("unchecked")
	private static Object get(Map<String, Object> data, String path) {
		Object current = data;
		// For example, "address.ID" reads data.get("address").get("ID"). A non-map on the way
		// yields null.
		for (String segment : path.split("\\.")) {
			current = current instanceof Map ? ((Map<String, Object>) current).get(segment) : null;
		}
		return current;
	}

	private static boolean isTargetRef(CqnValue value, String association) {
		return value.isRef() && value.asRef().size() > 1 && value.asRef().firstSegment().equals(association);
	}

	/**
	 * Only EQ and AND are accepted; nested ANDs are flattened and anything else throws.
	 */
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
		// Brackets are dropped, so grouping is ignored. For example, (a = b) and (c = d) becomes
		// seven tokens read in steps of four from 0 and 4. An empty token list yields no
		// equalities.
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
		// Case is ignored, so AND and and both match.
		return token instanceof CqnPlain p && p.plain().equalsIgnoreCase(text);
	}

}
