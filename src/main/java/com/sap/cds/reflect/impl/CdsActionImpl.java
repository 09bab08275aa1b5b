/*
 * Holds an action's qualified name, its parameters in the order they were added, and an optional
 * return type. Instances come only from create; the package-private add and set methods fill in
 * parameters and the return type afterwards, and other code reads them through the stream and
 * Optional getters.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class CdsActionImpl extends CdsAnnotatableImpl implements CdsAction {

	private final String qualifiedName;
	private final List<CdsParameter> parameters = new ArrayList<>();
	/**
	 * Stays null until setReturnType is called, and returnType() gives an empty Optional
	 * meanwhile.
	 */
	private CdsType returnType;

	private CdsActionImpl(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}

	public static CdsActionImpl create(String qualifiedName) {
		return new CdsActionImpl(qualifiedName);
	}

	@Override
	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public Stream<CdsParameter> parameters() {
		return parameters.stream();
	}

	@Override
	public Optional<CdsType> returnType() {
		return Optional.ofNullable(returnType);
	}
	
	@Override
	public String toString() {
		return getQualifiedName();
	}

	void addParameter(CdsParameter p) {
		parameters.add(p);
	}
	
	void addParameters(List<CdsParameter> params) {
		// Appends each entry in list order, after any parameters added earlier, so parameters()
		// streams them in that order.
		params.forEach(this::addParameter);
	}
	
	void setReturnType(CdsType returnType) {
		this.returnType = returnType;
	}
}
