/*
 * Turns a delete into a SQL DELETE on the entity's table in a document store. Each element ref is
 * written as the column name the SQL mapping gives, with no alias. The condition comes from the
 * shared DeleteStatementBuilder.where rule. Values bound while rendering it collect in params,
 * which the returned statement carries.
 */
package com.sap.cds.impl.docstore;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.impl.sql.DeleteStatementBuilder;
import com.sap.cds.impl.sql.SQLStatementBuilder;
import com.sap.cds.impl.sql.SpaceSeparatedCollector;
import com.sap.cds.impl.sql.TokenToSQLTransformer;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.util.CdsModelUtils;

/**
 * Builds a DELETE of the documents of a collection of a document store.
 */
public class DocStoreDeleteStatementBuilder implements DocStoreStatementBuilder {

	private final CqnDelete delete;
	private final CdsEntity entity;
	private final SqlMapping sqlMapping;
	private final TokenToSQLTransformer toSQL;
	private final List<PreparedCqnStmt.Parameter> params = new ArrayList<>();

	public DocStoreDeleteStatementBuilder(Context context, CqnDelete delete) {
		this.delete = delete;
		this.entity = CdsModelUtils.entity(context.getCdsModel(), delete.ref());
		this.sqlMapping = context.getDbContext().getSqlMapping(entity);
		// Every ref, in any clause, becomes the single column name from the SQL mapping, and the
		// transformer records bound values in params.
		this.toSQL = TokenToSQLTransformer.notCollating(context, (clause, ref) -> Stream.of(sqlMapping.columnName(ref)),
				entity, sqlMapping.tableName(), params);
	}

	@Override
	public SQLStatementBuilder.SQLStatement build() {
		Stream.Builder<String> sql = Stream.builder();
		sql.add("DELETE FROM");
		sql.add(sqlMapping.tableName());
		// When where yields nothing, the WHERE keyword is left out as well.
		DeleteStatementBuilder.where(entity, delete.ref(), delete.where()).map(w -> toSQL.toSQL(entity, w)).ifPresent(w -> sql.add("WHERE").add(w));
		return new SQLStatementBuilder.SQLStatement(sql.build().collect(SpaceSeparatedCollector.joining()), params);
	}

}
