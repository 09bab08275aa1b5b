package com.sap.cds.reflect;

import java.util.function.Predicate;

public interface CdsDefinition extends CdsAnnotatable {

	String getQualifiedName();

	/**
	 * @return the name without namespace, i.e. the last segment of the qualified name
	 */
	default String getName() {
		String qualifiedName = getQualifiedName();
		// Without a dot, lastIndexOf returns -1 and the whole qualified name is kept.
		return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
	}

	@SuppressWarnings("unchecked")
	default <T extends CdsDefinition> T as(Class<T> type) {
		return (T) this;
	}

	/**
	 * @param namespace the namespace
	 * @return a predicate that tests if a definition lies within the given namespace
	 */
	static <T extends CdsDefinition> Predicate<T> byNamespace(String namespace) {
		// The added dot keeps namespace my from matching my2.Books.
		return d -> d.getQualifiedName().startsWith(namespace + ".");
	}

}
