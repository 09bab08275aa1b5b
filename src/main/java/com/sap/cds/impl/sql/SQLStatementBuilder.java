package com.sap.cds.impl.sql;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt.Parameter;
import com.sap.cds.impl.qat.Ref2Column;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.reflect.CdsEntity;

/**
 * Builds the SQL of a statement.
 */
public interface SQLStatementBuilder {

	SQLStatement build();

	/**
	 * @return the snippets of the items with a comma between each two
	 */
	static <T> Stream<String> commaSeparated(Stream<T> items, Function<T, String> toSql) {
		// Example: a, b, c become a , b , c. skip(1) drops the leading comma, and an empty stream
		// stays empty.
		return items.map(toSql).flatMap(s -> Stream.of(",", s)).skip(1);
	}

	/**
	 * @return the resolver of refs to the columns of the entity's table, without table alias, as in
	 *         an UPDATE or DELETE of a single table
	 */
	static Ref2Column aliasResolver(Context context, CdsEntity entity) {
		// The mapping is looked up once, then reused for every ref. The clause is ignored, since
		// every clause uses the plain column name.
		SqlMapping sqlMapping = context.getDbContext().getSqlMapping(entity);
		return (clause, ref) -> Stream.of(sqlMapping.columnName(ref));
	}

	/**
	 * SQL text with its parameters, in the order of their markers.
	 */
	record SQLStatement(String sql, List<Parameter> params) {
	}

}
