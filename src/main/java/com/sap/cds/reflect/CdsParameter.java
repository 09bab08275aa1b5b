/*
 * A parameter with a name and a type; its default value is empty unless an implementation
 * overrides it.
 */
package com.sap.cds.reflect;

public interface CdsParameter extends CdsAnnotatable {

	String getName();

	CdsType getType();

	default java.util.Optional<Object> getDefaultValue() {
		return java.util.Optional.empty();
	}

}
