package com.sap.cds.ql.cqn;

import java.util.Optional;

public interface CqnStructuredTypeRef extends CqnReference, CqnSource {

	Optional<String> alias();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
