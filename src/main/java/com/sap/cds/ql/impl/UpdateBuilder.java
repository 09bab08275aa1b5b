package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.impl.CdsDataUtils;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Builder for CQN update statements.
 */
public class UpdateBuilder<T extends StructuredType<?>> implements Update<T>, FilterableStatementBuilder {

	private final T entity;
	private final List<Map<String, Object>> entries = new ArrayList<>();

	private CqnPredicate where;

	private UpdateBuilder(T entity) {
		this.entity = entity;
	}

	/**
	 * Creates a new update statement builder targeting the given entity.
	 * 
	 * @param entity
	 *            entity the update statement should be performed on
	 * @return a new {@link UpdateBuilder} instance for the given entity
	 */
	public static <T extends StructuredType<?>> UpdateBuilder<T> entity(T entity) {
		return new UpdateBuilder<>(entity);
	}

	/**
	 * Creates a new update statement builder targeting the given reference.
	 * 
	 * @param ref
	 *            reference the update statement should be performed on
	 * @return a new {@link UpdateBuilder} instance for the given reference
	 */
	public static UpdateBuilder<StructuredType<?>> entity(CqnStructuredTypeRef ref) {
		return new UpdateBuilder<>(StructuredTypeImpl.create(ref));
	}

	/**
	 * Creates a update builder based on the given update.
	 * 
	 * @param u
	 *            CQN update
	 * @return a {@link UpdateBuilder}
	 */
	public static UpdateBuilder<StructuredType<?>> copy(CqnUpdate u) {
		UpdateBuilder<StructuredType<?>> update = entity(u.ref());
		// The where clause is copied before the entries; both setters are independent, so the
		// order has no effect on the result.
		u.where().ifPresent(update::where);
		return update.entries(u.entries());
	}

	@Override
	public UpdateBuilder<T> data(Map<String, ?> data) {
		// Replaces all entries with the single given map.
		entries.clear();
		addEntry(data);
		return this;
	}

	@Override
	public UpdateBuilder<T> data(String key, Object value) {
		return data(Collections.singletonMap(key, value));
	}

	@Override
	public UpdateBuilder<T> entries(Iterable<? extends Map<String, ?>> entries) {
		this.entries.clear();
		entries.forEach(this::addEntry);
		return this;
	}

	private void addEntry(Map<String, ?> entry) {
		// Each entry is stored as a copy, so later changes to the caller's map do not reach the
		// statement.
		entries.add(CdsDataUtils.copyMap(entry));
	}

	@Override
	public UpdateBuilder<T> where(Function<T, CqnPredicate> pred) {
		where(pred.apply(entity.getType()));
		return this;
	}

	@Override
	public UpdateBuilder<T> matching(Map<String, ?> values) {
		return where(ExpressionImpl.matching(values));
	}

	@Override
	public UpdateBuilder<T> byId(Object idValue) {
		return where(ExpressionImpl.byId(idValue));
	}

	@Override
	public UpdateBuilder<T> where(CqnPredicate pred) {
		where = SelectBuilder.predicate(pred);
		return this;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return StructuredTypeRefImpl.typeRef(entity);
	}

	@Override
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	public String toJson() {
		Jsonizer cqn = Jsonizer.object("entity", ref());
		// With exactly one entry the JSON carries a "data" object; with zero or several it carries
		// an "entries" array, so an empty update is written as an empty array.
		if (entries.size() == 1) {
			ObjectNode dta = cqn.object("data");
			entries.get(0).forEach(dta::putPOJO);
		} else {
			ArrayNode dta = cqn.array("entries");
			entries.forEach(dta::addPOJO);
		}
		where().ifPresent(w -> cqn.put("where", w));
		return Jsonizer.object("UPDATE", cqn).toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	public Map<String, Object> data() {
		// Returns the first entry only; with no entries this throws IndexOutOfBoundsException.
		return entries.get(0);
	}

	@Override
	public List<Map<String, Object>> entries() {
		// Returns the live list, so callers can change the builder's entries through it.
		return entries;
	}

	@Override
	public Stream<String> elements() {
		// TreeSet merges keys from all entries, without duplicates and in sorted order: entries
		// {b,a} and {a,c} yield a, b, c.
		Set<String> all = new TreeSet<>();
		for (Map<String, ?> map : entries) {
			all.addAll(map.keySet());
		}
		return all.stream();
	}

	/**
	 * @return the values of the entries that are CQN values, such as parameters or expressions
	 */
	@Override
	public Map<String, CqnValue> setters() {
		Map<String, CqnValue> setters = new HashMap<>();
		entries.forEach(entry -> entry.forEach((element, value) -> {
			if (value instanceof CqnValue cqn) {
				setters.putIfAbsent(element, cqn);
			}
		}));
		return setters;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		// Only the target reference and where clause are visited; entry values are not.
		visitor.visit(this);
		ref().accept(visitor);
		where().ifPresent(w -> w.accept(visitor));
	}
}
