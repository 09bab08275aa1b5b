/*
 * Wraps a select query as a map-like row whose contents are fetched only on first access. Map
 * operations, as, ref and loadData all go through data(), which runs the query once via load().
 * toJson and toString read the row field directly, so they never trigger loading.
 */
package com.sap.cds.impl;

import com.google.common.collect.ForwardingMap;
import com.google.common.collect.Maps;
import com.sap.cds.CdsDataStore;
import com.sap.cds.NonUniqueResultException;
import com.sap.cds.Row;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnSelect;

import java.util.List;
import java.util.Map;

public class LazyRowImpl extends ForwardingMap<String, Object> implements Row, Lazy {

	private final CdsDataStore dataStore;
	private final CqnSelect query;

	private boolean loaded;
	private Row row;

	public LazyRowImpl(CdsDataStore dataStore, CqnSelect query) {
		this.dataStore = dataStore;
		this.query = query;
	}

	public static LazyRowImpl lazyRow(CdsDataStore dataStore, CqnSelect query) {
		return new LazyRowImpl(dataStore, query);
	}

	private Row data() {
		if (!loaded)
			load();
		return row;
	}

	@Override
	public String toJson() {
		// Gives null before loading and when the query found no row.
		return row != null ? row.toJson() : null;
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	protected Map<String, Object> delegate() {
		return data();
	}

	@Override
	public <T> T as(Class<T> type) {
		return data().as(type);
	}

	public void load() {
		List<Row> result = dataStore.execute(query, new Object[0]).list();
		loaded = true;

		int resultSize = result.size();
		// Zero rows leave row null, so loadData then returns null; more than one row throws.
		if (resultSize == 1) {
			row = result.get(0);
		} else if (resultSize > 1) {
			throw new NonUniqueResultException("Query for single-valued association returned multiple rows");
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public Object loadData() {
		Row data = data();
		// Returns a new HashMap copy of the loaded row.
		return data != null ? Maps.newHashMap(data) : null;
	}

	@Override
	public StructuredType<?> ref() {
		return data().ref();
	}

}
