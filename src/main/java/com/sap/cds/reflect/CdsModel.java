/*
 * The root of a loaded model. It offers streams and name lookups for services, types, entities,
 * actions, functions and events; each find returns an Optional and each get returns the definition
 * itself. It also gives annotations by namespace, meta values by key and a version string.
 */
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsModel {

	Stream<CdsAnnotation<?>> annotations(String namespace);

	Stream<CdsService> services();

	Optional<CdsService> findService(String qualifiedName);

	CdsService getService(String qualifiedName);

	Stream<CdsType> types();

	<T extends CdsType> Optional<T> findType(String qualifiedName);

	<T extends CdsType> T getType(String qualifiedName);

	Stream<CdsEntity> entities();

	Optional<CdsEntity> findEntity(String qualifiedName);

	CdsEntity getEntity(String qualifiedName);

	/**
	 * @return the entity or structured type of the given name
	 */
	default CdsStructuredType getStructuredType(String qualifiedName) {
		// Entities are tried first; if no entity has the name, the lookup falls back to getType,
		// so a name that is neither follows getType's behaviour.
		return findEntity(qualifiedName).map(CdsStructuredType.class::cast).orElseGet(() -> getType(qualifiedName));
	}

	Stream<CdsAction> actions();

	Optional<CdsAction> findAction(String qualifiedName);

	CdsAction getAction(String qualifiedName);

	Stream<CdsFunction> functions();

	Optional<CdsFunction> findFunction(String qualifiedName);

	CdsFunction getFunction(String qualifiedName);

	Stream<CdsEvent> events();

	CdsEvent getEvent(String qualifiedName);

	Optional<CdsEvent> findEvent(String qualifiedName);

	<T> T getMeta(String key);

	String getVersion();

	/**
	 * @return the entities that are not abstract
	 */
	default Stream<CdsEntity> concreteEntities() {
		// A fresh filtered stream on each call.
		return entities().filter(e -> !e.isAbstract());
	}

}
