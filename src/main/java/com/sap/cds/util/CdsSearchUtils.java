package com.sap.cds.util;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import com.sap.cds.impl.builder.model.ContainmentTest;
import com.sap.cds.impl.builder.model.Connective;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSearchPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * Turns the search of a query into predicates over its searchable elements.
 */
public final class CdsSearchUtils {

	/**
	 * How a search term matches the value of an element, case aside: as a part of it or as all of
	 * it.
	 */
	public enum TermMatching {
		SUBSTRING, EXACT
	}

	private CdsSearchUtils() {
	}

	/**
	 * @return the elements the query names as searchable; else the searchable elements of the
	 *         target entity
	 */
	public static Collection<CqnElementRef> getSearchableElements(CqnSelect select, CdsStructuredType targetType) {
		// Names set on the query take precedence over the model. The cast needs a SelectBuilder,
		// so other CqnSelect implementations fail here.
		Collection<String> names = ((SelectBuilder<?>) select).searchableElements();
		if (!names.isEmpty()) {
			return names.stream().map(ElementRefImpl::parse).collect(Collectors.toList());
		}
		return searchableElementRefs(targetType);
	}

	/**
	 * @return the searchable elements of the entity; none of another type
	 */
	public static Collection<CqnElementRef> searchableElementRefs(CdsStructuredType rowType) {
		// Query row types and other non-entity types have no searchable elements, so a search on
		// them resolves to FALSE.
		if (!(rowType instanceof CdsEntity entity)) {
			return List.of();
		}
		return CdsModelUtils.searchableElementRefs(entity).stream().map(CqnElementRef.class::cast)
				.collect(Collectors.toList());
	}

	/**
	 * @return true if the search term has a wildcard: * for any characters or ? for one
	 */
	public static boolean hasWildcards(String searchTerm) {
		return searchTerm.indexOf('*') >= 0 || searchTerm.indexOf('?') >= 0;
	}

	/**
	 * @return the search expression with each search term replaced by a predicate that is true if
	 *         the term matches any of the elements; false if there is none
	 */
	public static CqnPredicate resolveSearchPredicate(Collection<CqnElementRef> refs, CqnPredicate expression,
			TermMatching matching) {
		return resolveSearchPredicate(refs, expression, matching, false);
	}

	/**
	 * @param negated whether the expression is negated, so that a match must be false, not NULL,
	 *                for a NULL value, which does not contain the term
	 */
	private static CqnPredicate resolveSearchPredicate(Collection<CqnElementRef> refs, CqnPredicate expression,
			TermMatching matching, boolean negated) {
		if (expression instanceof CqnSearchPredicate search) {
			// Under NOT, each match becomes "ref is not null and match", so a NULL value yields
			// true after negation instead of NULL.
			List<CqnPredicate> matches = refs.stream().map(ref -> negated
					? CQL.and(CQL.get(ref.segments()).isNotNull(), matches(ref, search.searchTerm(), matching))
					: matches(ref, search.searchTerm(), matching)).collect(Collectors.toList());
			// One element gives its match alone and several give an OR. For refs title and descr
			// with term x, this is "title contains x or descr contains x".
			return matches.isEmpty() ? CqnBoolLiteral.FALSE
					: matches.size() == 1 ? matches.get(0) : Connective.connective(CqnConnectivePredicate.Operator.OR, matches);
		}
		if (expression instanceof CqnConnectivePredicate c) {
			// The operator is kept and each operand is resolved, so AND and OR over several terms
			// keep their structure.
			return Connective.connective(c.operator(), c.predicates().stream()
					.map(p -> resolveSearchPredicate(refs, p, matching, negated)).collect(Collectors.toList()));
		}
		if (expression instanceof CqnNegation n) {
			// Once set, negated stays true for everything below, even under a second NOT.
			return CQL.not(resolveSearchPredicate(refs, n.predicate(), matching, true));
		}
		// Other predicates, such as plain comparisons, pass through unchanged.
		return expression;
	}

	private static CqnPredicate matches(CqnElementRef ref, String term, TermMatching matching) {
		if (matching == TermMatching.EXACT) {
			// Both sides are lowercased, so Foo matches foo, but a partial value does not.
			return CQL.func("tolower", ref).eq(CQL.func("tolower", CQL.val(term)));
		}
		// Position.ANY lets the term match anywhere in the value.
		return new ContainmentTest(CqnContainmentTest.Position.ANY, ref, CQL.val(term), true);
	}

	/**
	 * Adds the filter to the where clause of the query and removes its search.
	 */
	public static void moveSearchToWhere(CqnSelect select, CqnPredicate filter) {
		((SelectBuilder<?>) select).filter(filter).search((CqnPredicate) null);
	}

}
