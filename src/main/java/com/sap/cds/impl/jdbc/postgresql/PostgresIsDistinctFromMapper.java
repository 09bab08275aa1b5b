/*
 * Rewrites comparison predicates for PostgreSQL. An IS or IS NOT comparison whose right side is
 * not the null value becomes a plain "is not distinct from" or "is distinct from" expression, so
 * it treats nulls as comparable values. The rewrite runs through ExpressionVisitor.copy with a
 * Modifier, which is called for each comparison.
 */
package com.sap.cds.impl.jdbc.postgresql;

import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;

import java.util.function.UnaryOperator;

public class PostgresIsDistinctFromMapper implements UnaryOperator<CqnPredicate> {

	private static final CqnPlain IS_NOT_DISTINCT_FROM = CqnPlainImpl.plain("is not distinct from");
	private static final CqnPlain IS_DISTINCT_FROM = CqnPlainImpl.plain("is distinct from");

	@Override
	public CqnPredicate apply(CqnPredicate pred) {
		Modifier m = new Modifier() {
			@Override
			public CqnPredicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
				// A comparison against the null value is left alone, so "x IS NULL" keeps its
				// normal SQL form.
				if (!rhs.isNullValue()) {
					if(op == CqnComparisonPredicate.Operator.IS) {
						return ExpressionBuilder.create(new CqnToken[] { lhs, IS_NOT_DISTINCT_FROM, rhs }).predicate();
					}
					if (op == CqnComparisonPredicate.Operator.IS_NOT) {
						return ExpressionBuilder.create(new CqnToken[] { lhs, IS_DISTINCT_FROM, rhs }).predicate();
					}
				}
				// Every other operator, and IS or IS NOT against null, goes through the default
				// modifier.
				return Modifier.super.comparison(lhs, op, rhs);
			}
		};

		return ExpressionVisitor.copy(pred, m);
	}
}
