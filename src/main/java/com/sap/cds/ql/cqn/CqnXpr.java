package com.sap.cds.ql.cqn;

/**
 * An expression used as a value, written as <code>{"xpr":[...]}</code>.
 */
public interface CqnXpr extends CqnValue, CqnExpression {

}
