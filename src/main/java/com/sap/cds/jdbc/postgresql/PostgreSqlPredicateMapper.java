/*
 * Rewrites CQN predicates for PostgreSQL. It copies the predicate tree through a modifier that
 * turns IS and IS NOT comparisons against a non-null right side into "is not distinct from" and
 * "is distinct from" expressions. All other comparisons keep their default handling.
 */
package com.sap.cds.jdbc.postgresql;

import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.jdbc.spi.PredicateMapper;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.ql.impl.LeanModifier;

public class PostgreSqlPredicateMapper implements PredicateMapper {

	private static final CqnPlain IS_NOT_DISTINCT_FROM = CqnPlainImpl.plain("is not distinct from");
	private static final CqnPlain IS_DISTINCT_FROM = CqnPlainImpl.plain("is distinct from");
	
	@Override
	public CqnPredicate apply(CqnPredicate pred) {
		Modifier m = new LeanModifier() {
			@Override
			public Predicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
				// A null literal on the right keeps the plain form, so x IS NULL stays unchanged,
				// while x IS y becomes x is not distinct from y.
				if(!rhs.isNullValue()) {
					if(op == CqnComparisonPredicate.Operator.IS) {
						return ExpressionBuilder.create(new CqnToken[] {lhs, IS_NOT_DISTINCT_FROM, rhs}).predicate();
					}
					if(op == CqnComparisonPredicate.Operator.IS_NOT) {
						return ExpressionBuilder.create(new CqnToken[] {lhs, IS_DISTINCT_FROM, rhs}).predicate();
					}
				}
				
				return LeanModifier.super.comparison(lhs, op, rhs); 
			}
		};
		// Returns a modified copy and leaves the given predicate as it was.
		return ExpressionVisitor.copy(pred, m);
	}


}
