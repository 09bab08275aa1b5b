/*
 * Builds a parameterized SQL INSERT from a CQN insert. The target table comes from the SqlMapping
 * of the entity named by the insert's first ref segment. Each inserted element becomes a column,
 * with one '?' placeholder and one bind parameter, all in the same element order.
 */
package com.sap.cds.impl.sql;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InsertStatementBuilder implements SQLStatementBuilder {

	private final CqnInsert insert;
	private final SqlMapping sqlMapping;
	private final CdsEntity entity;

	public InsertStatementBuilder(Context context, CqnInsert insert) {
		this.insert = insert;
		CqnStructuredTypeRef ref = insert.ref();
		// Only the ref's first segment is used to look up the entity.
		this.entity = context.getCdsModel().getEntity(ref.firstSegment());
		this.sqlMapping = context.getDbContext().getSqlMapping(entity);
	}

	@Override
	public SQLStatement build() {

		List<PreparedCqnStmt.Parameter> params = new ArrayList<>();
		
		String tableName = sqlMapping.tableName();

		// params is filled as a side effect while commaSeparated consumes the mapped stream, so
		// the parameters line up with the columns in element order.
		String columnsString = SQLHelper.commaSeparated(insert.elements().map(e -> {

			CqnElementRef ref = ElementRefImpl.parse(e);
			CdsElement element = CdsModelUtils.element(entity, ref);

			params.add(SQLHelper.param(e, element));

			return sqlMapping.columnName(ref);
		}));

		// elements() is streamed a second time to emit one placeholder per element; e.g. two
		// elements yield two columns, two parameters and two '?'.
		String ps = SQLHelper.commaSeparated(insert.elements().map(c -> "?"));
		
		// The parts are joined by single spaces in the order INSERT INTO, table, columns, VALUES,
		// placeholders.
		String sql = Stream.of("INSERT INTO", tableName, columnsString, "VALUES", ps)
				.collect(Collectors.joining(" "));
		
		return new SQLStatement(sql, params);
	}
}
