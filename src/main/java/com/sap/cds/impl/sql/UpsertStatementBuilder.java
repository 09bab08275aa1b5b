/*
 * Builds an upsert by collecting, for each element in the upsert's data, its column name and a
 * parameter, plus the entity's key columns and one "?" marker per element. These go to the
 * database-specific StatementResolver, which writes the SQL text. The entity is looked up from the
 * first segment of the ref only.
 */
package com.sap.cds.impl.sql;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.jdbc.spi.StatementResolver;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class UpsertStatementBuilder implements SQLStatementBuilder {
	private final CqnUpsert upsert;
	private final SqlMapping sqlMapping;
	private final CdsEntity entity;
	private final StatementResolver statementResolver;

	public UpsertStatementBuilder(Context context, CqnUpsert upsert) {
		this.upsert = upsert;
		this.entity = context.getCdsModel().getEntity(upsert.ref().firstSegment());
		this.sqlMapping = context.getDbContext().getSqlMapping(entity);
		this.statementResolver = context.getDbContext().getStatementResolver();
	}

	@Override
	public SQLStatement build() {
		List<PreparedCqnStmt.Parameter> params = new ArrayList<>();
		String tableName = sqlMapping.tableName();
		Stream<String> upsertColumnNames;
		Stream<String> keyColumnNames;
		Stream<String> paramMarkers;

		// Materialized once because it feeds two streams, column names and markers, which must
		// agree in length and order.
		List<String> elements = upsert.elements(entity).toList();
		upsertColumnNames = elements.stream()
			.map(e -> {
				CqnElementRef ref = ElementRefImpl.parse(e);
				CdsElement element = CdsModelUtils.element(entity, ref);
				// Streams are lazy, so parameters are recorded only as upsertColumnNames is
				// consumed, in the same order as the column names.
				params.add(SQLHelper.param(e, element));
				return sqlMapping.columnName(ref);
			});
		// Key columns are passed separately from the data columns, as mapped column names of the
		// concrete keys.
		keyColumnNames = CdsModelUtils.concreteKeyNames(entity).stream().map(sqlMapping::columnName);
		paramMarkers = elements.stream().map(c -> "?");

		String sql = statementResolver.upsert(tableName, keyColumnNames, upsertColumnNames, paramMarkers);

		return new SQLStatement(sql, params);
	}
}
