/*
 * Immutable parameter model that pairs a name with its CDS type; instances come only from the
 * static create factory, and annotations come from the inherited annotatable base.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

public class CdsParameterImpl extends CdsAnnotatableImpl implements CdsParameter {

	private final String name;
	private final CdsType type;

	private CdsParameterImpl(String name, CdsType type) {
		this.name = name;
		this.type = type;
	}

	public static CdsParameterImpl create(String name, CdsType type) {
		return new CdsParameterImpl(name, type);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public CdsType getType() {
		return type;
	}

}
