package com.sap.cds.impl.qat;

import com.sap.cds.impl.PreparedCqnStmt;

import java.util.List;
import java.util.Map;

public interface CTE {

	/**
	 * Returns the name of the CTE.
	 *
	 * @return the name
	 */
	String name();

	/**
	 * Generates SQL for the CTE
	 *
	 * @return the SQL statement
	 */
	String toSQL();

	/**
	 * Returns the SQL parameters.
	 *
	 * @return the parameters
	 */
	List<PreparedCqnStmt.Parameter> params();

	/**
	 * Returns all CTEs used by this CTE.
	 *
	 * @return the sub CTEs
	 */
	default Map<String, CTE> subCTEs() {
		return Map.of();
	}
}
