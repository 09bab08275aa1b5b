/*
 * A typed CQN parameter token, as made by CQL.param.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnParameter;

public interface Parameter<T> extends Value<T>, CqnParameter {

}
