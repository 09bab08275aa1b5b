package com.sap.cds.reflect;

/**
 * An element with its name, type and properties, whether or not it belongs to a type yet.
 */
public interface CdsElementDefinition extends CdsAnnotatable {

	String getName();

	<T extends CdsType> T getType();

	boolean isKey();

	boolean isVirtual();

	boolean isNotNull();

	/**
	 * @return true if the element has texts in several languages
	 */
	default boolean isLocalized() {
		return false;
	}

	/**
	 * @return true if the value of the element is computed from an expression
	 */
	default boolean isCalculated() {
		return false;
	}

}
