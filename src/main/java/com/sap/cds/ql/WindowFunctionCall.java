package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnWindowFunc;

/**
 * A function over a window of rows.
 */
public interface WindowFunctionCall<T> extends Value<T>, CqnWindowFunc {

	/**
	 * Orders the rows within the window; returning the call keeps it usable as a Value.
	 */
	WindowFunctionCall<T> orderBy(CqnSortSpecification... sortSpecs);

}
