package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnValue;

public interface FunctionCall<T> extends Value<T>, CqnFunc {

	FunctionCall<T> args(CqnValue... args);

}
