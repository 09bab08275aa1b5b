package com.sap.cds;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The result of a statement: the rows it read or wrote, and the row count of each batch.
 */
public interface Result extends Iterable<Row>, JSONizable {

	/**
	 * @return the only row
	 * @throws EmptyResultException if there is no row
	 * @throws NonUniqueResultException if there is more than one row
	 */
	Row single();

	<T> T single(Class<T> type);

	/**
	 * Empty if there is no row; more rows are not an error.
	 */
	Optional<Row> first();

	<T> Optional<T> first(Class<T> type);

	Stream<Row> stream();

	<T> Stream<T> streamOf(Class<T> type);

	List<Row> list();

	<T> List<T> listOf(Class<T> type);

	/**
	 * @return the number of rows read or written, over all batches
	 */
	long rowCount();

	/**
	 * The rows read or written by the given batch alone.
	 */
	long rowCount(int batch);

	int batchCount();

	/**
	 * @return the number of rows that match the query without its limit, if the query asked for it
	 */
	default long inlineCount() {
		// -1 means the query did not ask for the count.
		return -1;
	}

	@Override
	Iterator<Row> iterator();

}
