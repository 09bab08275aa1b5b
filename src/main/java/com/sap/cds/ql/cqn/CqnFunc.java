/*
 * A call of a named function; accept visits the arguments in order, then the call.
 */
package com.sap.cds.ql.cqn;

import java.util.List;

public interface CqnFunc extends CqnValue {

	String func();

	List<CqnValue> args();

	@Override
	default void accept(CqnVisitor visitor) {
		args().forEach(a -> a.accept(visitor));
		visitor.visit(this);
	}

}
