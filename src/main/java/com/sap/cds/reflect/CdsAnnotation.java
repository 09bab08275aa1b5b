package com.sap.cds.reflect;

public interface CdsAnnotation<T> {

	String getName();

	T getValue();

}
