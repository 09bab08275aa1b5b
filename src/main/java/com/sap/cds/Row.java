package com.sap.cds;

import com.sap.cds.ql.StructuredType;

/**
 * A row of a query result.
 */
public interface Row extends CdsData {

	/**
	 * @param type an interface with getters and setters of the row's elements
	 * @return a view of this row as the given type
	 */
	<T> T as(Class<T> type);

	/**
	 * @return a reference to the entity this row was read from
	 */
	default StructuredType<?> ref() {
		// By default rows cannot say where they came from; rows that know their entity override
		// this.
		throw new UnsupportedOperationException("The row does not know the entity it was read from");
	}

}
