package com.sap.cds.reflect;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface CdsAnnotatable {

	Stream<CdsAnnotation<?>> annotations();

	/**
	 * @param name the name of the annotation, with or without the leading {@code @}
	 * @return the annotation, if present
	 */
	@SuppressWarnings("unchecked")
	default <T> Optional<CdsAnnotation<T>> findAnnotation(String name) {
		// Strips only one leading @, so "@title" and "title" both look up title.
		String n = name.startsWith("@") ? name.substring(1) : name;
		// The first match wins. The cast is unchecked, so a wrong T fails only where the value is
		// used.
		return annotations().filter(a -> a.getName().equals(n)).findFirst().map(a -> (CdsAnnotation<T>) a);
	}

	/**
	 * @return the value of the annotation, or the default value if the annotation is not present
	 */
	default <T> T getAnnotationValue(String name, T defaultValue) {
		// An annotation whose value is null also yields the default, because map turns a null
		// result into empty.
		return this.<T>findAnnotation(name).map(a -> a.<T>getValue()).orElse(defaultValue);
	}

	/**
	 * @return a predicate that is true for definitions annotated with the given annotation
	 */
	static <T extends CdsAnnotatable> Predicate<T> byAnnotation(String name) {
		return a -> a.findAnnotation(name).isPresent();
	}

}
