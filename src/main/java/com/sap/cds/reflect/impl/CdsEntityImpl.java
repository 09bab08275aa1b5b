/*
 * Entity with an abstract flag, an optional parsed query and name-keyed maps of bound actions and
 * functions. create parses the query text with Select.cqn. A query that fails to parse is logged
 * as a warning and dropped, so the entity then reports isView() false and an empty query().
 * Actions and functions are added by the package-private add methods and looked up by name, and
 * the get variants throw when the name is missing.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsEntityImpl extends CdsStructuredTypeImpl implements CdsEntity {

	private static final Logger logger = LoggerFactory.getLogger(CdsEntityImpl.class);

	private final boolean isAbstract;
	private final CqnSelect query;
	/**
	 * HashMap, so actions() streams in no set order and a second action with the same name
	 * replaces the first.
	 */
	private final Map<String, CdsAction> actions = new HashMap<>();
	private final Map<String, CdsFunction> functions = new HashMap<>();

	private CdsEntityImpl(String qualifiedName, boolean isAbstract, CqnSelect query) {
		super(qualifiedName);
		this.isAbstract = isAbstract;
		this.query = query;
	}

	public static CdsEntityImpl create(String qualifiedName, boolean isAbstract, String query) {
		CqnSelect select = null;
		if (query != null) {
			try {
				select = Select.cqn(query);
			} catch (RuntimeException e) {
				// The parse failure is not rethrown; the entity is still created, without a query.
				logger.warn(String.format("The view %s has an unrecognized query definition: %s", qualifiedName, query));
			}
		}

		return new CdsEntityImpl(qualifiedName, isAbstract, select);
	}

	@Override
	public boolean isAbstract() {
		return isAbstract;
	}

	@Override
	public boolean isView() {
		// True only when a query was given and parsed.
		return query != null;
	}

	/**
	 * Projection information is not supported, so this method always throws.
	 */
	@Override
	public boolean isProjection() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<CqnSelect> query() {
		return Optional.ofNullable(query);
	}

	/**
	 * Parameters of entities are not read from the model, so an entity has none.
	 */
	@Override
	public Stream<CdsParameter> params() {
		return Stream.empty();
	}

	@Override
	public Stream<CdsAction> actions() {
		return actions.values().stream();
	}

	@Override
	public CdsAction getAction(String name) {
		// Throws the exception supplied by noSuchElement, built from the kind "action", the name
		// and this entity's qualified name.
		return findAction(name).orElseThrow(noSuchElement("action", name, getQualifiedName()));
	}

	@Override
	public Optional<CdsAction> findAction(String name) {
		return Optional.ofNullable(actions.get(name));
	}

	void addAction(CdsAction action) {
		// Keyed by the action's own getName.
		actions.put(action.getName(), action);
	}

	void addActions(List<CdsAction> actions) {
		actions.forEach(this::addAction);
	}

	@Override
	public Stream<CdsFunction> functions() {
		return functions.values().stream();
	}

	@Override
	public CdsFunction getFunction(String name) {
		return findFunction(name).orElseThrow(noSuchElement("function", name, getQualifiedName()));
	}

	@Override
	public Optional<CdsFunction> findFunction(String name) {
		return Optional.ofNullable(functions.get(name));
	}

	void addFunction(CdsFunction function) {
		functions.put(function.getName(), function);
	}

	void addFunctions(List<CdsFunction> functions) {
		functions.forEach(this::addFunction);
	}

}
