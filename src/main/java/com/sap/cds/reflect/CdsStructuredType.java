/*
 * A type made of named elements, such as an entity. Each default method filters a new elements()
 * stream, so every call walks the elements again, and the callers choose between key, association,
 * non-association or concrete elements.
 */
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsStructuredType extends CdsType {

	Stream<CdsElement> elements();

	Optional<CdsElement> findElement(String name);

	CdsElement getElement(String name);

	Optional<CdsElement> findAssociation(String name);

	CdsElement getAssociation(String name);

	default Stream<CdsElement> elements(java.util.function.Predicate<CdsElement> filter) {
		return elements().filter(filter);
	}

	/**
	 * @return true if the type has no name, such as the row type of a query
	 */
	default boolean isAnonymous() {
		// Both a null name and an empty name count as anonymous; isEmpty is reached only when the
		// name is not null.
		return getQualifiedName() == null || getQualifiedName().isEmpty();
	}

	default Stream<CdsElement> keyElements() {
		return elements().filter(CdsElement::isKey);
	}

	default Stream<CdsElement> associations() {
		return elementsOfType(CdsAssociationType.class);
	}

	default Stream<CdsElement> nonAssociationElements() {
		return elements().filter(e -> !e.getType().isAssociation());
	}

	default Stream<CdsElement> concreteNonAssociationElements() {
		// Unlike nonAssociationElements, this also leaves out virtual elements.
		return elements().filter(e -> !e.isVirtual() && !e.getType().isAssociation());
	}

	default Stream<CdsElement> elementsOfType(Class<? extends CdsType> type) {
		return elements().filter(e -> type.isInstance(e.getType()));
	}

	default CdsEntity getTargetOf(String association) {
		// The generic getType infers CdsAssociationType here, so the cast is checked at run time,
		// when the assignment is made.
		CdsAssociationType type = getAssociation(association).getType();
		return type.getTarget();
	}

}
