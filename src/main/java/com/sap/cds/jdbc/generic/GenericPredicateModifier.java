/*
 * Rewrites IS and IS NOT comparisons. Each one is unfolded with `CqnStatementUtils.unfold`, and
 * the result is copied through `UnfoldIsOperatorModifier`. All other comparisons are rebuilt
 * unchanged.
 */
package com.sap.cds.jdbc.generic;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.util.CqnStatementUtils;

public class GenericPredicateModifier implements Modifier {

    public CqnPredicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
        switch (op) {
        case IS:
        case IS_NOT:
            // The comparison is rebuilt before unfolding because the modifier receives its
            // operands separately.
            CqnPredicate unfolded = CqnStatementUtils.unfold(CQL.comparison(lhs, op, rhs));
            return CQL.copy(unfolded, new UnfoldIsOperatorModifier());
        default:
            return CQL.comparison(lhs, op, rhs);
        }

    }
}
