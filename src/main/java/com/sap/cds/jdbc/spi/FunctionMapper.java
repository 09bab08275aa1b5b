package com.sap.cds.jdbc.spi;

import java.util.List;

import com.sap.cds.reflect.CdsBaseType;

/**
 * Writes CQN functions as SQL of the database.
 */
public interface FunctionMapper {

	/**
	 * Args are SQL fragments already written; the result is the SQL of the whole call.
	 */
	String toSql(String function, List<String> args);

	/**
	 * @return a hierarchy path that holds the given node id
	 */
	String pathOf(String nodeId, CdsBaseType nodeIdType);

	/**
	 * @return the path with the node id appended
	 */
	String appendPath(String path, String nodeId);

	/**
	 * @return a predicate that is true if the path starts with the prefix path of the given level
	 */
	String pathStartsWith(String path, String prefix, String prefixLevel);

}
