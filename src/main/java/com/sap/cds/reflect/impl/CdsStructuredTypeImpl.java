/*
 * Models a structured type whose elements live in a map keyed by element name. Getters look
 * elements up there and throw CdsElementNotFoundException when one is absent. Adding an element
 * also points the element back to this type as its declaring type.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class CdsStructuredTypeImpl extends CdsAnnotatableImpl implements CdsStructuredType {

	/**
	 * A HashMap, so elements() has no defined order, and a second element with the same name
	 * replaces the first.
	 */
	private final Map<String, CdsElement> elements = new HashMap<>();
	private final String qualifiedName;

	protected CdsStructuredTypeImpl(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}

	public static CdsStructuredTypeImpl create(String qualifiedName) {
		return new CdsStructuredTypeImpl(qualifiedName);
	}

	/**
	 * The exception is built only when orElseThrow needs it, e.g. No element with name 'x' in
	 * 'my.Books'.
	 */
	static Supplier<CdsElementNotFoundException> noSuchElement(String type, String name, String context) {
		return () -> new CdsElementNotFoundException(String.format("No %s with name '%s' in '%s'", type, name, context));
	}

	@Override
	public Stream<CdsElement> elements() {
		return elements.values().stream();
	}

	@Override
	public Optional<CdsElement> findElement(String name) {
		return Optional.ofNullable(elements.get(name));
	}

	@Override
	public CdsElement getElement(String name) {
		return findElement(name).orElseThrow(noSuchElement("element", name, getQualifiedName()));
	}

	@Override
	public Optional<CdsElement> findAssociation(String name) {
		// An element that exists but whose type is not an association gives an empty result, and
		// getAssociation then throws.
		return findElement(name).filter(e -> e.getType().isAssociation());
	}

	@Override
	public CdsElement getAssociation(String name) {
		return findAssociation(name).orElseThrow(noSuchElement("association", name, qualifiedName));
	}

	@Override
	public String getQualifiedName() {
		return qualifiedName;
	}

	void addElement(CdsElementImpl<?> e) {
		elements.put(e.getName(), e);
		e.setDeclaringType(this);
	}

	void addElements(List<CdsElementImpl<?>> elements) {
		elements.forEach(this::addElement);
	}

	@Override
	public String toString() {
		return qualifiedName;
	}

}
