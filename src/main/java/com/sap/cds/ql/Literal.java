/*
 * A typed CQN literal: CQL.val makes one that is bound, and CQL.constant makes one that is
 * inlined.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnLiteral;

public interface Literal<T> extends Value<T>, CqnLiteral<T> {

}
