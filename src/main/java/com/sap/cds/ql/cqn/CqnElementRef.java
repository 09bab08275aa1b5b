/*
 * A ref to an element that also serves as its own select list value: value(), token() and asRef()
 * return itself, it has no alias, and accept visits only itself.
 */
package com.sap.cds.ql.cqn;

import java.util.Optional;

public interface CqnElementRef extends CqnValue, CqnReference, CqnSelectListValue {

	@Override
	default CqnValue value() {
		return this;
	}

	@Override
	default Optional<String> alias() {
		return Optional.empty();
	}

	@Override
	default CqnToken token() {
		return this;
	}

	@Override
	default boolean isRef() {
		return true;
	}

	@Override
	default CqnElementRef asRef() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
