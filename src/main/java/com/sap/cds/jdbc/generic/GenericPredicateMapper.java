/*
 * Copies predicates and values through a fresh `GenericPredicateModifier`. The copy has IS and IS
 * NOT comparisons rewritten into plain null-checking logic.
 */
package com.sap.cds.jdbc.generic;

import com.sap.cds.jdbc.spi.PredicateMapper;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.ExpressionVisitor;

public class GenericPredicateMapper implements PredicateMapper {

    @Override
    public CqnPredicate apply(CqnPredicate pred) {
        return ExpressionVisitor.copy(pred, new GenericPredicateModifier());
    }

    @Override
    public CqnValue apply(CqnValue v) {
        return ExpressionVisitor.copy(v, new GenericPredicateModifier());
    }
}
