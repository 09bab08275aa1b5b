/*
 * Stores a model's definitions in separate maps keyed by qualified name, one per kind (entities,
 * services, actions, functions, events, types), plus free-form meta values and per-context
 * annotation collections. Package code fills the maps through the add methods, while the public
 * side offers a stream per kind, a find method returning an Optional, and a get method that throws
 * CdsDefinitionNotFoundException when the name is absent. Adding under a key that already exists
 * replaces the earlier value, so the last definition with a given name wins.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinitionNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class CdsModelImpl implements CdsModel {

	private final Map<String, CdsEntity> entities = new HashMap<>();
	private final Map<String, CdsService> services = new HashMap<>();
	private final Map<String, CdsAction> actions = new HashMap<>();
	private final Map<String, CdsFunction> functions = new HashMap<>();
	private final Map<String, CdsEvent> events = new HashMap<>();
	private final Map<String, CdsType> types = new HashMap<>();
	private final Map<String, Object> meta = new HashMap<>();
	/**
	 * Keyed by the name given to addAnnotations; annotations(namespace) looks up that exact key
	 * and yields an empty stream when it is absent.
	 */
	private final Map<String, Collection<CdsAnnotation<?>>> contextAnnotations = new HashMap<>();

	private CdsModelImpl() {
	}

	public static CdsModelImpl create() {
		return new CdsModelImpl();
	}

	/**
	 * Meta is added first, then each collection in turn, each item keyed by its own
	 * getQualifiedName; two items with the same name leave only the last. Events and types go in
	 * separately through the package-level methods.
	 */
	public static CdsModelImpl create(Map<String, Object> meta,
									  Collection<CdsEntity> entities,
									  Collection<CdsService> services,
									  Collection<CdsAction> actions,
									  Collection<CdsFunction> functions) {
		CdsModelImpl model = create();
		model.addMeta(meta);
		entities.stream().forEach(model::addEntity);
		services.stream().forEach(model::addService);
		actions.stream().forEach(model::addAction);
		functions.stream().forEach(model::addFunction);
		return model;
	}

	@Override
	public Stream<CdsAnnotation<?>> annotations(String namespace) {
		return contextAnnotations.getOrDefault(namespace, Collections.emptyList()).stream();
	}

	/**
	 * Replaces any collection already stored under the key instead of merging with it.
	 */
	void addAnnotations(String key, Collection<CdsAnnotation<?>> annotations) {
		contextAnnotations.put(key, annotations);
	}

	void addAnnotations(Map<String, Collection<CdsAnnotation<?>>> annotations) {
		contextAnnotations.putAll(annotations);
	}

	@Override
	public Stream<CdsService> services() {
		return services.values().stream();
	}

	@Override
	public Optional<CdsService> findService(String qualifiedName) {
		return Optional.ofNullable(services.get(qualifiedName));
	}

	@Override
	public CdsService getService(String qualifiedName) {
		return findService(qualifiedName).orElseThrow(notFound("service", qualifiedName));
	}

	@Override
	public Stream<CdsType> types() {
		return types.values().stream();
	}

	@Override
	public <T extends CdsType> Optional<T> findType(String qualifiedName) {
		// Searches types first and falls back to entities, so an entity registered only as
		// 'my.Books' is also returned here. The cast is unchecked: asking for the wrong subtype
		// fails with ClassCastException where the caller uses the value, not here.
		return (Optional<T>) Optional.ofNullable(types.getOrDefault(qualifiedName, entities.get(qualifiedName)));
	}

	@Override
	public <T extends CdsType> T getType(String qualifiedName) {
		return this.<T>findType(qualifiedName).orElseThrow(notFound("type", qualifiedName));
	}

	@Override
	public Stream<CdsEntity> entities() {
		return entities.values().stream();
	}

	@Override
	public Optional<CdsEntity> findEntity(String qualifiedName) {
		return Optional.ofNullable(entities.get(qualifiedName));
	}

	@Override
	public CdsEntity getEntity(String qualifiedName) {
		return findEntity(qualifiedName).orElseThrow(notFound("entity", qualifiedName));
	}

	@Override
	public Stream<CdsAction> actions() {
		return actions.values().stream();
	}

	@Override
	public Optional<CdsAction> findAction(String qualifiedName) {
		return Optional.ofNullable(actions.get(qualifiedName));
	}

	@Override
	public CdsAction getAction(String qualifiedName) {
		return findAction(qualifiedName).orElseThrow(notFound("action", qualifiedName));
	}

	@Override
	public Stream<CdsFunction> functions() {
		return functions.values().stream();
	}

	@Override
	public Optional<CdsFunction> findFunction(String qualifiedName) {
		return Optional.ofNullable(functions.get(qualifiedName));
	}

	@Override
	public CdsFunction getFunction(String qualifiedName) {
		return findFunction(qualifiedName).orElseThrow(notFound("function", qualifiedName));
	}

	@Override
	public Stream<CdsEvent> events() {
		return events.values().stream();
	}

	@Override
	public CdsEvent getEvent(String qualifiedName) {
		return findEvent(qualifiedName).orElseThrow(notFound("event", qualifiedName));
	}

	@Override
	public Optional<CdsEvent> findEvent(String qualifiedName) {
		return Optional.ofNullable(events.get(qualifiedName));
	}

	@Override
	public <T> T getMeta(String key) {
		// Unchecked cast chosen by the caller's T; a missing key yields null, and a type mismatch
		// surfaces as ClassCastException at the caller.
		return (T) meta.get(key);
	}

	@Override
	public String getVersion() {
		// Null unless a 'version' entry was added, as CdsModelReader does from the CSN field
		// version.csn.
		return getMeta("version");
	}

	void addTypes(Map<String, CdsType> types) {
		this.types.putAll(types);
	}

	void addType(String key, CdsType type) {
		this.types.put(key, type);
	}

	void addEntity(CdsEntity entity) {
		// Keys by the entity's own qualified name; the two-argument form lets a caller store it
		// under a different key.
		addEntity(entity.getQualifiedName(), entity);
	}

	void addEntity(String key, CdsEntity entity) {
		entities.put(key, entity);
	}

	void addEvent(CdsEvent event) {
		addEvent(event.getQualifiedName(), event);
	}

	void addEvent(String key, CdsEvent event) {
		events.put(key, event);
	}

	public void addService(CdsService service) {
		addService(service.getQualifiedName(), service);
	}

	void addService(String key, CdsService service) {
		services.put(key, service);
	}

	void addFunction(CdsFunction function) {
		addFunction(function.getQualifiedName(), function);
	}

	void addFunction(String key, CdsFunction function) {
		functions.put(key, function);
	}

	void addAction(CdsAction action) {
		addAction(action.getQualifiedName(), action);
	}

	void addAction(String key, CdsAction action) {
		actions.put(key, action);
	}

	void addMeta(String key, Object value) {
		meta.put(key, value);
	}

	void addMeta(Map<String, Object> meta) {
		this.meta.putAll(meta);
	}

	/**
	 * Returns a supplier so the exception and message are built only when a lookup is empty;
	 * notFound("entity", "a.B") yields "Cannot find entity a.B".
	 */
	private static Supplier<CdsDefinitionNotFoundException> notFound(String type, String qualifiedName) {
		return () -> new CdsDefinitionNotFoundException(String.format("Cannot find %s %s", type, qualifiedName));
	}
}
