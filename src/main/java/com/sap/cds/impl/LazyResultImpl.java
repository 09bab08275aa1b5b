/*
 * Defers running a select until its rows are first needed. Each Result method goes through
 * result(), which executes the query on the data store once, with no parameters, and caches the
 * outcome. isLoaded reports whether that has happened, and loadData forces it. toJson and toString
 * never trigger it.
 */
package com.sap.cds.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.common.collect.Lists;
import com.sap.cds.CdsDataStore;
import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.ql.cqn.CqnSelect;

/**
 * A result that runs its query on first access and keeps the rows.
 */
public class LazyResultImpl implements Result, Lazy {

	private final CdsDataStore dataStore;
	private final CqnSelect query;
	private Result result;

	public LazyResultImpl(CdsDataStore dataStore, CqnSelect query) {
		this.dataStore = dataStore;
		this.query = query;
	}

	private Result result() {
		if (result == null) {
			// Runs with an empty parameter array. If execute returned null, the next access would
			// run the query again.
			result = dataStore.execute(query, new Object[0]);
		}
		return result;
	}

	@Override
	public boolean isLoaded() {
		return result != null;
	}

	@Override
	public Object loadData() {
		// Copies the rows into a new ArrayList, so adding to or removing from the returned list
		// does not touch the cached result's list.
		return Lists.newArrayList(result().list());
	}

	@Override
	public Row single() {
		return result().single();
	}

	@Override
	public <T> T single(Class<T> type) {
		return result().single(type);
	}

	@Override
	public Optional<Row> first() {
		return result().first();
	}

	@Override
	public <T> Optional<T> first(Class<T> type) {
		return result().first(type);
	}

	@Override
	public Stream<Row> stream() {
		return result().stream();
	}

	@Override
	public <T> Stream<T> streamOf(Class<T> type) {
		return result().streamOf(type);
	}

	@Override
	public List<Row> list() {
		return result().list();
	}

	@Override
	public <T> List<T> listOf(Class<T> type) {
		return result().listOf(type);
	}

	@Override
	public long rowCount() {
		return result().rowCount();
	}

	@Override
	public long rowCount(int batch) {
		return result().rowCount(batch);
	}

	@Override
	public int batchCount() {
		return result().batchCount();
	}

	@Override
	public Iterator<Row> iterator() {
		return result().iterator();
	}

	/**
	 * Does not load the rows: an unloaded result is written as null.
	 */
	@Override
	public String toJson() {
		return result == null ? null : result.toJson();
	}

	@Override
	public String toString() {
		// An unloaded result has a null toString, so logging it does not run the query.
		return toJson();
	}

}
