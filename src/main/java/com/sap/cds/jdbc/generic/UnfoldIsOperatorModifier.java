/*
 * Rewrites IS and IS NOT comparisons into combinations of equals, not-equals and explicit null
 * checks. This gives null-safe results. Every other operator is rebuilt unchanged.
 */
package com.sap.cds.jdbc.generic;

import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.Modifier;

public class UnfoldIsOperatorModifier implements Modifier {

    public CqnPredicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {

        switch (op) {
        case IS:
            // IS is true when both sides are equal and non-null, or when both are null. For lhs =
            // NULL and rhs = 5: equality is unknown and `bothNotNull` is false, so the first part
            // is false; `bothNull` is false too, giving false.
            CqnPredicate bothNotNull = CQL.and(lhs.isNotNull(), rhs.isNotNull());
            CqnPredicate bothNull = CQL.and(lhs.isNull(), rhs.isNull());
            return CQL.or(CQL.and(ComparisonPredicate.eq(lhs, rhs), bothNotNull), bothNull);
        case IS_NOT:
            // IS NOT is true when the sides differ or exactly one is null. For NULL and NULL:
            // `eitherNull` makes the first part true, but `eitherNotNull` is false, giving false.
            // For NULL and 5, both parts are true.
            CqnPredicate eitherNull = CQL.or(lhs.isNull(), rhs.isNull());
            CqnPredicate eitherNotNull = CQL.or(lhs.isNotNull(), rhs.isNotNull());
            return CQL.and(CQL.or(ComparisonPredicate.ne(lhs, rhs), eitherNull), eitherNotNull);
        }

        return CQL.comparison(lhs, op, rhs);
    }

}
