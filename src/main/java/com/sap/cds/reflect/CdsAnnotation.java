package com.sap.cds.reflect;

/**
 * Values are typed by the caller: getValue returns whatever type the call site expects, without a
 * check.
 */
public interface CdsAnnotation<T> {

	String getName();

	/**
	 * @return the value, as the type the caller expects
	 */
	<U> U getValue();

}
