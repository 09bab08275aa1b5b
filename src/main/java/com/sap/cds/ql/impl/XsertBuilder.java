/*
 * Builds CQN INSERT and UPSERT statements with one shared implementation, where the kind field
 * picks the statement name. The static factories create the matching private subclass from a ref
 * or a structured type. Entries are copied as they are added and kept in order. They are served by
 * entries(), merged into a sorted key set by elements(), and serialized by toJson().
 */
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.CdsDataUtils;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.AbstractJSONizable;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.CqnXsert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

public abstract class XsertBuilder extends AbstractJSONizable implements CqnXsert {

	private final CqnXsert.Kind kind;
	private final StructuredType<?> entity;
	private final List<Map<String, Object>> entries = new ArrayList<>();
	private final Map<String, Object> hints = new HashMap<>();

	/**
	 * The constructor is private, so only the two nested builders can extend this class.
	 */
	private XsertBuilder(CqnXsert.Kind kind, StructuredType<?> entity) {
		this.kind = kind;
		this.entity = entity;
	}

	public static Insert insert(CqnStructuredTypeRef ref) {
		return new InsertBuilder(StructuredTypeImpl.create(ref));
	}

	public static Insert insert(StructuredType<?> entity) {
		return new InsertBuilder(entity);
	}

	public static Upsert upsert(CqnStructuredTypeRef ref) {
		return new UpsertBuilder(StructuredTypeImpl.create(ref));
	}

	public static Upsert upsert(StructuredType<?> entity) {
		return new UpsertBuilder(entity);
	}

	/**
	 * Only the ref and entries are taken over from the given statement; its hints are not.
	 */
	public static Insert copy(CqnInsert insert) {
		return insert(insert.ref()).entries(insert.entries());
	}

	public static Upsert copy(CqnUpsert upsert) {
		return upsert(upsert.ref()).entries(upsert.entries());
	}

	public Map<String, Object> hints() {
		return hints;
	}

	/**
	 * Replaces all entries. Each map goes through addEntry, so later changes to the caller's maps
	 * do not reach this builder.
	 */
	protected XsertBuilder setEntries(Iterable<? extends Map<String, ?>> entries) {
		this.entries.clear();
		entries.forEach(this::addEntry);
		return this;
	}

	/**
	 * The pair becomes a new one-key entry. It is not merged into an earlier entry, so two calls
	 * give two rows.
	 */
	protected XsertBuilder addEntry(String key, Object value) {
		addEntry(Collections.singletonMap(key, value));
		return this;
	}

	protected XsertBuilder addEntry(Map<String, ?> entry) {
		entries.add(CdsDataUtils.copyMap(entry));
		return this;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return StructuredTypeRefImpl.typeRef(entity);
	}

	@Override
	public List<Map<String, Object>> entries() {
		return entries;
	}

	@Override
	public Stream<String> elements() {
		// The TreeSet removes duplicate keys and sorts them. For example, entries {b, a} and {a,
		// c} yield a, b, c.
		Set<String> all = new TreeSet<>();
		for (Map<String, ?> map : entries) {
			all.addAll(map.keySet());
		}
		return all.stream();
	}

	@Override
	public String toJson() {
		// The result has the form {"INSERT" or "UPSERT": {"into": ..., "entries": [...]}}. The
		// entries array is written even when it is empty, and hints are not written.
		Jsonizer cqn = Jsonizer.object("into", entity);
		ArrayNode data = cqn.array("entries");
		entries.forEach(data::addPOJO);
		return Jsonizer.object(kind.name(), cqn).toJson();
	}

	private static class InsertBuilder extends XsertBuilder implements Insert {

		public InsertBuilder(StructuredType<?> type) {
			super(CqnXsert.Kind.INSERT, type);
		}

		@Override
		public Insert hints(Map<String, Object> hints) {
			hints().putAll(hints);
			return this;
		}

		@Override
		public Insert entries(Iterable<? extends Map<String, ?>> entries) {
			setEntries(entries);
			return this;
		}

		public Insert entry(Map<String, ?> entry) {
			addEntry(entry);
			return this;
		}

		public Insert entry(String key, Object value) {
			addEntry(key, value);
			return this;
		}

		@Override
		public void accept(CqnVisitor visitor) {
			// The cast selects the CqnInsert overload of visit. Only the statement itself is
			// visited, not its ref or entries.
			visitor.visit((CqnInsert) this);
		}

	}

	private static class UpsertBuilder extends XsertBuilder implements Upsert {

		public UpsertBuilder(StructuredType<?> type) {
			super(CqnXsert.Kind.UPSERT, type);
		}

		@Override
		public Upsert entries(Iterable<? extends Map<String, ?>> entries) {
			setEntries(entries);
			return this;
		}

		public Upsert entry(Map<String, ?> entry) {
			addEntry(entry);
			return this;
		}

		public Upsert entry(String key, Object value) {
			addEntry(key, value);
			return this;
		}

		@Override
		public void accept(CqnVisitor visitor) {
			visitor.visit((CqnUpsert) this);
		}
	}
}
