/*
 * Splits the search string into tokens and gathers the terms up to each OR into an AND group. The
 * groups are then joined with OR into one predicate.
 */
package com.sap.cds.impl.parser.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sap.cds.impl.builder.model.Connective;
import com.sap.cds.impl.builder.model.SearchPredicate;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnConnectivePredicate.Operator;
import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * Parses a search string in HANA's search syntax: terms or "quoted phrases" separated by blanks
 * must all be found, OR separates alternatives, and a leading - excludes a term.
 */
public final class HanaSearchSyntaxParser {

	/**
	 * Group 1 is an optional leading minus; group 2 is either a quoted phrase, quotes included, or
	 * a run of non-blank characters.
	 */
	private static final Pattern TOKEN = Pattern.compile("(-?)(\"[^\"]*\"|\\S+)");

	private HanaSearchSyntaxParser() {
	}

	public static CqnPredicate parse(String searchString) {
		List<CqnPredicate> alternatives = new ArrayList<>();
		List<CqnPredicate> terms = new ArrayList<>();
		Matcher token = TOKEN.matcher(searchString);
		while (token.find()) {
			String term = token.group(2);
			// Only an unnegated OR ends a group, so -OR is searched as a term. A leading or
			// repeated OR adds no group.
			if (token.group(1).isEmpty() && "OR".equals(term)) {
				join(Operator.AND, terms).ifPresent(alternatives::add);
				terms = new ArrayList<>();
				continue;
			}
			// Quotes are stripped from phrases; for example, "a b" OR -c gives search(a b) OR
			// not(search c).
			CqnPredicate search = new SearchPredicate(term.startsWith("\"") ? term.substring(1, term.length() - 1) : term);
			terms.add(token.group(1).isEmpty() ? search : CQL.not(search));
		}
		join(Operator.AND, terms).ifPresent(alternatives::add);
		return join(Operator.OR, alternatives)
				.orElseThrow(() -> new IllegalArgumentException("The search string has no term: " + searchString));
	}

	private static Optional<CqnPredicate> join(Operator operator, List<CqnPredicate> predicates) {
		// A single predicate is returned bare, without a connective. An empty list yields empty,
		// which makes parse throw when no term was found.
		if (predicates.size() <= 1) {
			return predicates.stream().findFirst();
		}
		return Optional.of(Connective.connective(operator, predicates));
	}

}
