package com.sap.cds.jdbc.spi;

import java.util.stream.Stream;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;

/**
 * The SQL names of a structured type: its table, view and columns.
 */
public interface SqlMapping {

	String tableName();

	String localizedViewName();

	String columnName(String elementName);

	/**
	 * Each overload yields the column of one element, given by name, ref, segment path or element.
	 */
	String columnName(CqnElementRef ref);

	String columnName(Stream<? extends CqnReference.Segment> segments);

	String columnName(CdsElement element);

	/**
	 * @return the name in the casing of the database, delimited
	 */
	String delimitedCasing(String undelimited);

	/**
	 * Name under which the type is used as a common table expression.
	 */
	String cteName();

	/**
	 * jsonQuery yields a JSON fragment; jsonValue yields a scalar of the given CDS type.
	 */
	String jsonQuery(String json, String jsonPath);

	String jsonValue(String contextItem, String jsonPath, CdsBaseType type);

}
