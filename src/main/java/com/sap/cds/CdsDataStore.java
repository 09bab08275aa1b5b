package com.sap.cds;

import java.util.Map;
import java.util.stream.Stream;

import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.reflect.CdsEntity;

/**
 * Runs statements on a database in the session it was connected with.
 */
public interface CdsDataStore {

	/**
	 * @param select the query
	 * @param paramValues the values of the positional parameters, in order
	 */
	Result execute(CqnSelect select, Object... paramValues);

	/**
	 * Runs the query once, binding the named parameters from the map.
	 */
	Result execute(CqnSelect select, Map<String, ?> namedValues);

	/**
	 * Runs the query once for each set of parameter values and gives all rows.
	 */
	Result execute(CqnSelect select, Iterable<? extends Map<String, ?>> valueSets);

	/**
	 * Runs the query with up to maxBatchSize sets of parameter values at once.
	 */
	Result execute(CqnSelect select, Iterable<? extends Map<String, ?>> valueSets, int maxBatchSize);

	/**
	 * Takes no parameter values; the values come from the entries of the insert.
	 */
	Result execute(CqnInsert insert);

	/**
	 * Like insert, the values come from the entries only.
	 */
	Result execute(CqnUpsert upsert);

	/**
	 * The positional values bind the parameters in order, once.
	 */
	Result execute(CqnUpdate update, Object... paramValues);

	Result execute(CqnUpdate update, Map<String, ?> namedValues);

	Result execute(CqnUpdate update, Iterable<? extends Map<String, ?>> valueSets);

	Result execute(CqnDelete delete, Object... paramValues);

	Result execute(CqnDelete delete, Map<String, ?> namedValues);

	Result execute(CqnDelete delete, Iterable<? extends Map<String, ?>> valueSets);

	SessionContext getSessionContext();

	/**
	 * Replaces the session for the statements run afterwards.
	 */
	void setSessionContext(SessionContext session);

	/**
	 * Deletes all rows of the given entities.
	 */
	void deleteAll(Stream<CdsEntity> entities);

}
