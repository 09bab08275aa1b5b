/*
 * Turns a select into a SQL SELECT on the entity's table in a document store, resolving refs to
 * mapped column names. build writes the select list, where, order by, limit and offset in that
 * order. Values pass through the transformer, so bound values collect in params, which the
 * returned statement carries.
 */
package com.sap.cds.impl.docstore;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.impl.sql.DeleteStatementBuilder;
import com.sap.cds.impl.sql.SQLStatementBuilder;
import com.sap.cds.impl.sql.SpaceSeparatedCollector;
import com.sap.cds.impl.sql.TokenToSQLTransformer;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.util.CdsModelUtils;

/**
 * Builds a SELECT from a collection of a document store: the fields of the select list, or the
 * whole documents, with where, order by and limit.
 */
public class DocStoreSelectStatementBuilder implements DocStoreStatementBuilder {

	private final CqnSelect select;
	private final CdsEntity entity;
	private final SqlMapping sqlMapping;
	private final TokenToSQLTransformer toSQL;
	private final List<PreparedCqnStmt.Parameter> params = new ArrayList<>();

	public DocStoreSelectStatementBuilder(Context context, CqnSelect select) {
		this.select = select;
		this.entity = CdsModelUtils.entity(context.getCdsModel(), select.ref());
		this.sqlMapping = context.getDbContext().getSqlMapping(entity);
		this.toSQL = TokenToSQLTransformer.notCollating(context, (clause, ref) -> Stream.of(sqlMapping.columnName(ref)),
				entity, sqlMapping.tableName(), params);
	}

	@Override
	public SQLStatementBuilder.SQLStatement build() {
		Stream.Builder<String> sql = Stream.builder();
		sql.add("SELECT");
		List<CqnSelectListItem> items = select.items();
		// An empty select list, or any star item, selects whole rows with *, and all other items
		// are then ignored.
		if (items.isEmpty() || items.stream().anyMatch(CqnSelectListItem::isStar)) {
			sql.add("*");
		} else {
			// Only items that are values contribute; each becomes a column expression, and the
			// expressions are joined with commas.
			sql.add(items.stream().flatMap(CqnSelectListItem::ofValue).map(v -> toSQL.selectColumn(v.value()))
					.collect(Collectors.joining(", ")));
		}
		sql.add("FROM");
		sql.add(sqlMapping.tableName());
		// The condition is built by the same rule used for deletes, so a ref filter or a path
		// becomes part of the WHERE.
		DeleteStatementBuilder.where(entity, select.ref(), select.where()).map(w -> toSQL.toSQL(entity, w)).ifPresent(w -> sql.add("WHERE").add(w));
		if (!select.orderBy().isEmpty()) {
			sql.add("ORDER BY");
			sql.add(select.orderBy().stream().map(toSQL::sortSpec).collect(Collectors.joining(", ")));
		}
		// A top of zero still writes LIMIT 0; the limit is left out only when top is negative.
		if (select.top() >= 0) {
			sql.add("LIMIT").add(toSQL.apply(CQL.val(select.top())));
		}
		// An offset is written only for a positive skip, so a skip of 0 adds nothing, and an
		// offset can appear without a limit.
		if (select.skip() > 0) {
			sql.add("OFFSET").add(toSQL.apply(CQL.val(select.skip())));
		}
		return new SQLStatementBuilder.SQLStatement(sql.build().collect(SpaceSeparatedCollector.joining()), params);
	}

}
