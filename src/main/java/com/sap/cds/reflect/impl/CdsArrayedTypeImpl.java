/*
 * Array type with a qualified name and an items type, given either at construction or later
 * through setItemsType; getItemsType returns null until one is set.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsType;

public class CdsArrayedTypeImpl extends CdsAnnotatableImpl implements CdsArrayedType {

	private final String qualifiedName;
	private CdsType itemsType;

	public CdsArrayedTypeImpl(String qualifiedName, CdsType itemsType) {
		this.qualifiedName = qualifiedName;
		this.itemsType = itemsType;
	}

	public CdsArrayedTypeImpl(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}

	@Override
	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public CdsType getItemsType() {
		return itemsType;
	}
	
	public void setItemsType(CdsType type) {
		itemsType = type;
	}
}
