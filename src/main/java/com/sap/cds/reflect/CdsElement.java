package com.sap.cds.reflect;

public interface CdsElement extends CdsElementDefinition {

	<D extends CdsDefinition> D getDeclaringType();

	boolean isUnique();

	/**
	 * @return the qualified name of the declaring type and the name of the element, joined by a dot
	 */
	default String getQualifiedName() {
		CdsDefinition declaringType = getDeclaringType();
		return declaringType == null ? getName() : declaringType.getQualifiedName() + "." + getName();
	}

}
