/*
 * A ref to an entity with an optional alias; as a source it reports itself as a ref, and accept
 * visits only itself.
 */
package com.sap.cds.ql.cqn;

import java.util.Optional;

public interface CqnStructuredTypeRef extends CqnReference, CqnSource {

	Optional<String> alias();

	@Override
	default boolean isRef() {
		return true;
	}

	@Override
	default CqnStructuredTypeRef asRef() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
