package com.sap.cds.reflect;

import java.util.Optional;

public interface CdsElement extends CdsElementDefinition {

	<D extends CdsDefinition> D getDeclaringType();

	boolean isUnique();

	/**
	 * @return the value the element gets if an insert gives none
	 */
	default Optional<Object> defaultValue() {
		return Optional.empty();
	}

	/**
	 * @return the qualified name of the declaring type and the name of the element, joined by a dot
	 */
	default String getQualifiedName() {
		CdsDefinition declaringType = getDeclaringType();
		// Without a declaring type only the name is returned; with type a.Books and name title the
		// result is a.Books.title.
		return declaringType == null ? getName() : declaringType.getQualifiedName() + "." + getName();
	}

}
