package com.sap.cds.reflect.impl;

import java.util.Map;

import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsSimpleType;

/**
 * Creates simple types that are not defined in a model, for elements computed by queries.
 */
public final class CdsSimpleTypeBuilder {

	private CdsSimpleTypeBuilder() {
	}

	public static CdsSimpleType simpleType(CdsBaseType type) {
		// The base type's CDS name becomes the type's name, and the type gets no properties.
		return CdsSimpleTypeImpl.create(type.cdsName(), type, Map.of());
	}

	public static CdsSimpleType undefinedType() {
		return simpleType(CdsBaseType.UNDEFINED);
	}

}
