/*
 * Lets callers test which of the three hierarchy function kinds an object is, and then cast it to
 * that kind. Each is-method is an instanceof check and each as-method is a plain cast.
 */
package com.sap.cds.ql.hana;

import com.sap.cds.CqnTableFunction;

/**
 * A hierarchy function: a generator, a subset or an aggregate of descendants.
 */
public interface CqnHierarchy extends CqnTableFunction {

	default boolean isGenerator() {
		return this instanceof CqnHierarchyGenerator;
	}

	default boolean isHierarchySubset() {
		return this instanceof CqnHierarchySubset;
	}

	default boolean isDescendantsAggregate() {
		return this instanceof CqnHierarchyDescendantsAggregate;
	}

	/**
	 * Throws ClassCastException unless isGenerator is true; the other two casts follow the same
	 * rule with their own is-method.
	 */
	default CqnHierarchyGenerator asGenerator() {
		return (CqnHierarchyGenerator) this;
	}

	default CqnHierarchySubset asHierarchySubset() {
		return (CqnHierarchySubset) this;
	}

	default CqnHierarchyDescendantsAggregate asDescendantsAggregate() {
		return (CqnHierarchyDescendantsAggregate) this;
	}

}
