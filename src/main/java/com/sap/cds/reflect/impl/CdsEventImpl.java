/*
 * Event with a qualified name and elements looked up by name. addElement stores each element under
 * its name and marks this event as its declaring type, unless the element already has one.
 * getElement throws through CdsStructuredTypeImpl.noSuchElement when the name is missing.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class CdsEventImpl extends CdsAnnotatableImpl implements CdsEvent {

	private final String qualifiedName;
	/**
	 * HashMap keyed by element name, so a later element with the same name replaces the earlier
	 * one.
	 */
	private final Map<String, CdsElement> elements = new HashMap<>();

	private CdsEventImpl(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}

	public static CdsEventImpl event(String qualifiedName) {
		return new CdsEventImpl(qualifiedName);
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
		return findElement(name).orElseThrow(CdsStructuredTypeImpl.noSuchElement("element", name, getQualifiedName()));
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
