/*
 * Holds a named simple type: its base type, the Java class that base type maps to, and a private
 * property map such as length, precision or scale. The map is read by get and is filled at
 * creation or later through addProperty.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsSimpleType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class CdsSimpleTypeImpl extends CdsAnnotatableImpl implements CdsSimpleType {

	private final String qualifiedName;
	private final CdsBaseType cdsType;

	private final Map<String, Object> properties = new HashMap<>();

	private CdsSimpleTypeImpl(String qualifiedName, CdsBaseType cdsType, Map<String, Object> properties) {
		this.qualifiedName = qualifiedName;
		this.cdsType = cdsType;
		// Entries are copied into this instance's own map, so the caller's map is not kept.
		this.properties.putAll(properties);
	}

	public static CdsSimpleTypeImpl create(String qualifiedName, CdsBaseType cdsType,
			Map<String, Object> properties) {
		return new CdsSimpleTypeImpl(qualifiedName, cdsType, properties);
	}

	@Override
	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public CdsBaseType getType() {
		return cdsType;
	}

	@Override
	public Class<?> getJavaType() {
		return cdsType.javaType();
	}

	@Override
	public Optional<Object> defaultValue() {
		throw new UnsupportedOperationException();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(String property) {
		// Returns null for an absent property; the caller chooses T, so a mismatched T surfaces as
		// a ClassCastException where the result is assigned.
		return (T) properties.get(property);
	}

	void addProperty(String key, Object value) {
		properties.put(key, value);
	}

	@Override
	public String toString() {
		return qualifiedName + " : " + cdsType;
	}

	@Override
	public boolean isSimpleType(CdsBaseType baseType) {
		return this.cdsType == baseType;
	}

}
