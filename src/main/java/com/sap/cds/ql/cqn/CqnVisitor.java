/*
 * Each accept method picks its overload by the static type it passes. So a numeric, string,
 * temporal or boolean literal reaches its own overload and never visit(CqnLiteral), and only the
 * search-term overload forwards to a broader one. Some tokens skip their parts: a subquery, a
 * match predicate and a structured ref visit only themselves, and an expand visits nothing.
 */
package com.sap.cds.ql.cqn;

/**
 * Visits the parts of a CQN statement or token; each visit does nothing unless it is overridden.
 * Tokens are visited after their parts, statements before theirs.
 */
public interface CqnVisitor {

	default void visit(CqnSelect select) {
	}

	default void visit(CqnInsert insert) {
	}

	default void visit(CqnUpsert upsert) {
	}

	default void visit(CqnUpdate update) {
	}

	default void visit(CqnDelete delete) {
	}

	default void visit(CqnStructuredTypeRef structuredTypeRef) {
	}

	default void visit(CqnElementRef elementRef) {
	}

	default void visit(CqnComparisonPredicate comparisonPredicate) {
	}

	default void visit(CqnConnectivePredicate connectivePredicate) {
	}

	default void visit(CqnNegation negation) {
	}

	default void visit(CqnSearchPredicate searchPredicate) {
	}

	default void visit(CqnInPredicate inPredicate) {
	}

	default void visit(CqnInSubquery inSubquery) {
	}

	default void visit(CqnExistsSubquery existsSubquery) {
	}

	default void visit(CqnBetweenPredicate betweenPredicate) {
	}

	default void visit(CqnContainmentTest containmentTest) {
	}

	/**
	 * Reached by an expression whose type keeps the accept of CqnExpression, after each of its
	 * tokens.
	 */
	default void visit(CqnExpression expression) {
	}

	default void visit(CqnPlain plain) {
	}

	default void visit(CqnFunc func) {
	}

	default void visit(CqnWindowFunc windowFunc) {
	}

	default void visit(CqnParameter parameter) {
	}

	default void visit(CqnListValue listValue) {
	}

	default void visit(CqnSubquery subquery) {
	}

	default void visit(CqnNullValue nullValue) {
	}

	/**
	 * Reached only by literals whose accept is still the one in CqnLiteral.
	 */
	default void visit(CqnLiteral<?> literal) {
	}

	default void visit(CqnBooleanLiteral booleanLiteral) {
	}

	default void visit(CqnNumericLiteral<?> numericLiteral) {
	}

	default void visit(CqnStringLiteral stringLiteral) {
	}

	default void visit(CqnTemporalLiteral<?> temporalLiteral) {
	}

	/**
	 * Forwards, so a visitor that overrides only visit(CqnSearchPredicate) also sees search terms.
	 */
	default void visit(CqnSearchTermPredicate search) {
		visit((CqnSearchPredicate) search);
	}

	default void visit(CqnMatchPredicate match) {
	}

	default void visit(CqnVector vector) {
	}

	default void visit(CqnArithmeticExpression arithmeticExpression) {
	}

	default void visit(CqnStringExpression stringExpression) {
	}

	default void visit(CqnCaseExpression caseExpression) {
	}

	default void visit(CqnSortSpecification sortSpecification) {
	}

}
