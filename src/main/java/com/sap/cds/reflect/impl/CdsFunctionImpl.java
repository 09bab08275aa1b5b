/*
 * Holds a function's qualified name, an ordered parameter list and a return type; an instance
 * starts with no parameters and a null return type, and package code fills these in after creation
 * through addParameter, addParameters and setReturnType.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class CdsFunctionImpl extends CdsAnnotatableImpl implements CdsFunction {

	private final String qualifiedName;
	private final List<CdsParameter> parameters = new ArrayList<>();
	/**
	 * Stays null until setReturnType runs, so getReturnType returns null for a function read but
	 * not yet completed.
	 */
	private CdsType returnType;

	private CdsFunctionImpl(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}

	/**
	 * Creates a {@link CdsFunctionImpl} instance.
	 *
	 * @param qualifiedName
	 *            the qualified name of the function
	 * @return the created instance
	 */
	public static CdsFunctionImpl create(String qualifiedName) {
		return new CdsFunctionImpl(qualifiedName);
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
	public CdsType getReturnType() {
		return returnType;
	}

	@Override
	public String toString() {
		return getQualifiedName();
	}

	void addParameter(CdsParameter para) {
		parameters.add(para);
	}

	/**
	 * Appends in list order after any parameters already present; nothing is deduplicated.
	 */
	void addParameters(List<CdsParameter> params) {
		params.forEach(this::addParameter);
	}

	void setReturnType(CdsType returnType) {
		this.returnType = returnType;
	}

}
