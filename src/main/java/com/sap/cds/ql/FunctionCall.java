package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnValue;

public interface FunctionCall<T> extends Value<T>, CqnFunc {

	/**
	 * Returns the call typed as FunctionCall, so building can continue.
	 */
	FunctionCall<T> args(CqnValue... args);

	/**
	 * @return this function, applied over a window of rows
	 */
	WindowFunctionCall<T> over();

}
