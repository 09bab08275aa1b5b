/*
 * Model element with a name, a type and key, virtual and not-null flags fixed at creation. The
 * declaring type is set once when the element is added to a containing definition, and the reader
 * sets the localized flag after creation. isUnique is not supported and always throws.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsType;

public class CdsElementImpl<T extends CdsType> extends CdsAnnotatableImpl implements CdsElement {

	private final String name;
	private final T type;
	private final boolean isKey;
	private final boolean isVirtual;
	private final boolean isNotNull;
	/**
	 * Null until setDeclaringType is first called.
	 */
	private CdsDefinition declaringType;
	private boolean isLocalized;

	private CdsElementImpl(String name, T type, boolean isKey, boolean isVirtual, boolean isNotNull) {
		this.name = name;
		this.type = type;
		this.isKey = isKey;
		this.isVirtual = isVirtual;
		this.isNotNull = isNotNull;
	}

	public static <T extends CdsType> CdsElementImpl<T> create(String name, T type, boolean isKey, boolean isVirtual, boolean isNotNull) {
		return new CdsElementImpl<>(name, type, isKey, isVirtual, isNotNull);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <D extends CdsDefinition> D getDeclaringType() {
		// Unchecked cast, so a caller asking for the wrong definition type gets a
		// ClassCastException where the result is assigned.
		return (D) declaringType;
	}

	@Override
	public T getType() {
		return type;
	}

	void setDeclaringType(CdsDefinition declaringType) {
		// The first caller wins; later calls leave the original declaring type in place.
		if (this.declaringType == null) {
			this.declaringType = declaringType;
		}
	}

	@Override
	public boolean isKey() {
		return isKey;
	}

	@Override
	public boolean isVirtual() {
		return isVirtual;
	}

	@Override
	public boolean isUnique() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isNotNull() {
		return isNotNull;
	}

	@Override
	public boolean isLocalized() {
		return isLocalized;
	}

	void setLocalized(boolean isLocalized) {
		this.isLocalized = isLocalized;
	}

	@Override
	public String toString() {
		return name;
	}

}
