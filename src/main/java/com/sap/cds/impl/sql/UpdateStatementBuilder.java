/*
 * Turns a CqnUpdate into one SQL UPDATE string plus its ordered JDBC parameters. The constructor
 * resolves the target entity, its SQL mapping and a token transformer that shares the params list.
 * build then emits "column = ?" pairs for plain data elements, "column = expression" pairs for
 * setters, and an optional WHERE, so parameter order has to follow the order in which the SQL text
 * is produced.
 */
package com.sap.cds.impl.sql;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.qat.Ref2Column;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds a single UPDATE of the rows that the update's ref and where select; it
 * collects parameters in build order, so one instance serves one build only.
 */
public class UpdateStatementBuilder implements SQLStatementBuilder {
	private final CqnUpdate update;
	private final SqlMapping sqlMapping;
	private final String tableName;
	private final TokenToSQLTransformer toSQL;
	/**
	 * Also handed to toSQL, so data-element parameters and whatever the transformer records while
	 * rendering go into this one list.
	 */
	private final List<PreparedCqnStmt.Parameter> params = new ArrayList<>();
	private final CdsEntity entity;

	public UpdateStatementBuilder(Context context, CqnUpdate update) {
		this.update = update;
		this.entity = CdsModelUtils.entity(context.getCdsModel(), update.ref());
		this.sqlMapping = context.getDbContext().getSqlMapping(entity);
		this.tableName = sqlMapping.tableName();
		Ref2Column aliasResolver = SQLStatementBuilder.aliasResolver(context, entity);
		toSQL = TokenToSQLTransformer.notCollating(context, aliasResolver, entity, tableName, params);
	}

	@Override
	public SQLStatement build() {
		Stream.Builder<String> builder = Stream.builder();

		builder.add("UPDATE");
		builder.add(tableName);
		builder.add("SET");
		Set<String> setterElements = update.setters().keySet();
		// Elements that also have a setter are skipped, so each column is assigned once and the
		// setter expression wins over the plain value.
		Stream<String> elements = update.elements(entity).filter(e -> !setterElements.contains(e))
				.map(e -> {
					CqnElementRef ref = ElementRefImpl.parse(e);
					CdsElement cdsEl = CdsModelUtils.element(entity, ref);
					// This runs only when the concatenated stream is joined below, which happens
					// before the where clause is rendered, so data-element parameters come before
					// any recorded for setters or WHERE.
					params.add(SQLHelper.param(e, cdsEl));
					return sqlMapping.columnName(ref) + " = ?";
				});
		Stream<String> setters = update.setters().entrySet().stream()
				.map(s -> expression(ElementRefImpl.parse(s.getKey()), s.getValue()));
		// Joining consumes elements first, then setters. For example, data for price plus a setter
		// stock = stock - 1 gives "price column = ?, stock column = <rendered expression>".
		builder.add(commaSeparated(Stream.concat(elements, setters)));

		// Without a where clause or filter the statement has no WHERE and touches every row.
		DeleteStatementBuilder.where(entity, update.ref(), update.where()).map(w -> toSQL.toSQL(entity, w)).ifPresent(s -> {
			builder.add("WHERE");
			builder.add(s);
		});

		String sql = builder.build().collect(SpaceSeparatedCollector.joining());

		return new SQLStatement(sql, params);
	}

	private String expression(CqnElementRef ref, CqnValue value) {
		return sqlMapping.columnName(ref) + " = " + toSQL.apply(value);
	}

	/**
	 * Joins with ", " and no prefix or suffix; an empty stream yields an empty string.
	 */
	public static String commaSeparated(Stream<String> stream) {
		return stream.collect(Collectors.joining(", ", "", ""));
	}
}
