/*
 * A scalar type that rests on one CdsBaseType, with its Java type, an optional default value and
 * named properties read through get.
 */
package com.sap.cds.reflect;

import java.util.Optional;

public interface CdsSimpleType extends CdsType {

	CdsBaseType getType();

	Class<?> getJavaType();

	Optional<Object> defaultValue();

	<T> T get(String property);

	boolean isSimpleType(CdsBaseType type);

}
