package com.sap.cds.reflect.impl;

import java.util.stream.Stream;

import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

/**
 * Creates elements that are not defined in a model, such as the columns a query computes, and
 * row types made of them.
 */
public final class CdsElementBuilder {

	private final String name;
	/**
	 * Defaults to the undefined simple type, so build() without type() still gives a typed
	 * element.
	 */
	private CdsType type = CdsSimpleTypeBuilder.undefinedType();
	private boolean notNull;

	private CdsElementBuilder(String name) {
		this.name = name;
	}

	public static CdsElementBuilder element(String name) {
		return new CdsElementBuilder(name);
	}

	public CdsElementBuilder type(CdsType type) {
		this.type = type;
		return this;
	}

	public CdsElementBuilder isNotNull(boolean notNull) {
		this.notNull = notNull;
		return this;
	}

	public CdsElementDefinition build() {
		return CdsElementImpl.create(name, type, false, false, notNull);
	}

	/**
	 * @return a structured type with the given name and elements; elements of other types keep
	 *         their declaring type
	 */
	public static CdsStructuredType structuredType(String name, Stream<? extends CdsElementDefinition> elements) {
		CdsStructuredTypeImpl type = CdsStructuredTypeImpl.create(name);
		// Each element must be a CdsElementImpl. Any other implementation of CdsElementDefinition
		// fails this cast.
		elements.forEach(e -> type.addElement((CdsElementImpl<?>) e));
		return type;
	}

}
