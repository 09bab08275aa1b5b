package com.sap.cds.impl.sql;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sap.cds.impl.PreparedCqnStmt.DataParam;
import com.sap.cds.impl.PreparedCqnStmt.Parameter;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsSimpleType;

/**
 * Small pieces of SQL text.
 */
public final class SQLHelper {

	private SQLHelper() {
	}

	/**
	 * @return the items in brackets, separated by commas, such as (a, b)
	 */
	public static String commaSeparated(Stream<String> items) {
		// An empty stream gives ().
		return items.collect(Collectors.joining(", ", "(", ")"));
	}

	/**
	 * @return the name in double quotes, with its double quotes doubled
	 */
	public static String delimited(String name) {
		// Example: my"col becomes "my""col". The doubled quotes keep the name from ending early.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * @return the text as SQL string literal, with its single quotes doubled
	 */
	public static String literal(String text) {
		// Example: O'Neil becomes 'O''Neil'.
		return "'" + text.replace("'", "''") + "'";
	}

	/**
	 * @return the parameter for the value of the element at the given path of the data
	 */
	public static Parameter param(String path, CdsElement element) {
		// Elements of a non-simple type give a parameter without a type.
		CdsSimpleType type = element.getType().isSimple() ? element.getType() : null;
		return new DataParam(path, type == null ? null : type.getType());
	}

}
