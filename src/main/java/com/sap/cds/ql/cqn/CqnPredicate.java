/*
 * Marks expressions used as conditions; it adds no members to CqnExpression.
 */
package com.sap.cds.ql.cqn;

public interface CqnPredicate extends CqnExpression {

}
