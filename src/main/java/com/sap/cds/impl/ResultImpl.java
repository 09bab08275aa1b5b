package com.sap.cds.impl;

import com.google.common.collect.Lists;
import com.sap.cds.EmptyResultException;
import com.sap.cds.NonUniqueResultException;
import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.impl.parser.token.Jsonizer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

@SuppressWarnings("squid:S1192") // string duplication
public class ResultImpl implements Result {

	private final Iterable<Row> rows;
	/**
	 * One entry per batch. The total row count is their sum.
	 */
	private final long[] rowCount; 

	private long inlineCount = -1;

	private ResultImpl(Iterable<Row> rows, long[] rowCount) {
		this.rows = rows;
		this.rowCount = rowCount;
	}

	/**
	 * Creates an empty result.
	 *
	 * @return an empty result
	 */
	public static Result empty() {
		// Zero batches: rowCount() is 0, batchCount() is 0 and rowCount(int) throws for any index.
		return new ResultImpl(Collections.emptyList(), new long[0]);
	}

	/**
	 * Creates a new result for the given data.
	 *
	 * @param rows a list of rows, whose {@link Collection#size() size} is taken as the {@link #rowCount() row count} for this result
	 * @note The rows are not copied, but simply held on to. Callers must not modify the given list afterwards.
	 * @return a result wrapping the data
	 */
	public static Result query(Collection<Row> rows) {
		// A single batch counting all rows, e.g. 3 rows give {3}.
		return new ResultImpl(rows, new long[] { rows.size() });
	}

	/**
	 * @return a result of the rows, which a query with inline count read, and the number of rows
	 *         that match the query without its limit
	 */
	public static Result query(Collection<Row> rows, long inlineCount) {
		ResultImpl result = new ResultImpl(rows, new long[] { rows.size() });
		result.inlineCount = inlineCount;
		return result;
	}

	@Override
	public long inlineCount() {
		return inlineCount;
	}

	/**
	 * Creates a new result for the given inserted rows.
	 *
	 * @param rows a list of rows, each of which is counted as a batch with a row count of one
	 *
	 * @note The row maps are not copied, but simply held on to. Callers must not modify them afterwards.
	 * @return a result wrapping the inserted rows
	 */
	public static Result insert(Collection<? extends Map<String,Object>> rows) {
		// all have one row each.
		long[] rowCount = new long[rows.size()];
		// e.g. 3 inserted rows give {1, 1, 1}, so rowCount() is 3 and batchCount() is 3.
		Arrays.fill(rowCount, 1);

		// Each map is wrapped in a RowImpl without being copied.
		return new ResultImpl(rows.stream().map(RowImpl::new).collect(Collectors.toList()), rowCount);
	}

	public static Result rowCount(int[] rc) {
		// Counts are widened to long. Such a result has no rows.
		return new ResultImpl(Collections.emptyList(), Arrays.stream(rc).asLongStream().toArray());
	}

	public static Result rowCount(long[] rc) {
		// Copied so later changes to the caller's array do not affect this result.
		return new ResultImpl(Collections.emptyList(), Arrays.copyOf(rc, rc.length));
	}

	@Override
	public String toJson() {
		return Jsonizer.json(rows);
	}
	
	@Override
	public String toString() {
		return toJson();
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	@Override
	public Row single() {
		Iterator<Row> iterator = iterator();
		
		if (!iterator.hasNext()) {
			throw new EmptyResultException("Result is empty");
		}
		
		Row row = iterator.next();
		
		// A second row means the result is not unique.
		if (iterator.hasNext()) {
			throw new NonUniqueResultException("Result contains more than one row");
		}
		
		return row;
	}
	
	@Override
	public <T> T single(Class<T> type) {
		return single().as(type);
	}

	@Override
	public Optional<Row> first() {
		return stream().findFirst();
	}
	
	@Override
	public <T> Optional<T> first(Class<T> type) {
		return stream().findFirst().map(row -> row.as(type));
	}

	@Override
	public Stream<Row> stream() {
		// Sequential, and each call starts a new iteration over the rows.
		return StreamSupport.stream(rows.spliterator(), false);
	}
	
	@Override
	public <T> Stream<T> streamOf(Class<T> type) {
		return stream().map(row -> row.as(type));
	}

	@Override
	public List<Row> list() {
		// A new list on each call. Changing it does not change the result.
		return Lists.newArrayList(rows.iterator());
	}
	
	@Override
	public <T> List<T> listOf(Class<T> type) {
		return streamOf(type).collect(Collectors.toList());
	}

	@Override
	public long rowCount() {
		return Arrays.stream(rowCount).sum();
	}

	@Override
	public long rowCount(int batch) {
		// An index outside 0 to batchCount() - 1 throws ArrayIndexOutOfBoundsException.
		return rowCount[batch];
	}

	@Override
	public int batchCount() {
		return rowCount.length;
	}

}
