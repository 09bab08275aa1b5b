package com.sap.cds.ql.cqn;

public interface CqnXpr extends CqnValue {

	@Override
	default void accept(CqnVisitor visitor) {
		tokens().forEach(t -> t.accept(visitor));
	}

}
