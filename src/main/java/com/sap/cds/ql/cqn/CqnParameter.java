package com.sap.cds.ql.cqn;

public interface CqnParameter extends CqnValue {

	String getName();

	default String name() {
		return getName();
	}

	/**
	 * @return true for a parameter without a name, which takes the next positional value
	 */
	default boolean isPositional() {
		// Only the name ? counts; a null name gives false.
		return "?".equals(getName());
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
