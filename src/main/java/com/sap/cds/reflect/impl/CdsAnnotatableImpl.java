/*
 * Keeps a list of name/value annotations for a model element and lets subclasses and readers add
 * to it. addAnnotation strips one leading "@" before storing, while addAnnotations stores the
 * given annotations as they are; annotations() streams them in insertion order, duplicates
 * included.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAnnotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Stream;

public class CdsAnnotatableImpl implements CdsAnnotatable {

	/**
	 * ArrayList keeps insertion order and does not merge two annotations with the same name.
	 */
	private final Collection<CdsAnnotation<?>> annotations = new ArrayList<>();

	@Override
	public Stream<CdsAnnotation<?>> annotations() {
		return annotations.stream();
	}

	/**
	 * @return the annotation name without its leading "@"
	 */
	public static String removeAt(String name) {
		return name.startsWith("@") ? name.substring(1) : name;
	}

	public void addAnnotations(Collection<CdsAnnotation<?>> annotations) {
		this.annotations.addAll(annotations);
	}
	
	<T> void addAnnotation(String name, T value) {
		// Only one "@" is removed, so "@@x" is stored as "@x".
		if(name.startsWith("@")) {
			name = name.substring(1);
		}
		annotations.add(new CdsAnnotationImpl<>(name, value));
	}

	/**
	 * Immutable pair of annotation name and value, where the value may be any object the reader
	 * produced.
	 */
	public static class CdsAnnotationImpl<T> implements CdsAnnotation<T> {

		private final String name;
		private final T value;

		public CdsAnnotationImpl(String name, T value) {
			super();
			this.name = name;
			this.value = value;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public T getValue() {
			return value;
		}

	}

}
