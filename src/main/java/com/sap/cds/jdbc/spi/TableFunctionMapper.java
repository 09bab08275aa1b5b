package com.sap.cds.jdbc.spi;

/**
 * Writes a table function as SQL.
 */
@FunctionalInterface
public interface TableFunctionMapper {

	/**
	 * Returns the complete SQL text of the table function.
	 */
	String toSQL();

}
