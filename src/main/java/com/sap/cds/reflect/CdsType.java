/*
 * Tells the kind of a type by its runtime subtype: simple, structured, arrayed or association.
 */
package com.sap.cds.reflect;

public interface CdsType extends CdsDefinition {

	default boolean isSimple() {
		return this instanceof CdsSimpleType;
	}

	default boolean isSimpleType(CdsBaseType type) {
		// A non-simple type gives false for any base type.
		return this instanceof CdsSimpleType simple && simple.getType() == type;
	}

	default boolean isStructured() {
		return this instanceof CdsStructuredType;
	}

	default boolean isArrayed() {
		return this instanceof CdsArrayedType;
	}

	default boolean isAssociation() {
		return this instanceof CdsAssociationType;
	}

}
