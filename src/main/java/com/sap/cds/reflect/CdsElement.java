package com.sap.cds.reflect;

public interface CdsElement extends CdsAnnotatable {

	String getName();

	<D extends CdsDefinition> D getDeclaringType();

	<T extends CdsType> T getType();

	boolean isKey();

	boolean isVirtual();

	boolean isUnique();

	boolean isNotNull();

}
