package com.sap.cds.impl.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.InSubquery;
import com.sap.cds.impl.builder.model.ListValue;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;

/**
 * Builds a DELETE of the rows of one table. A filter of the ref restricts the rows; a ref or where
 * with a path deletes the rows whose keys the path reaches.
 */
public class DeleteStatementBuilder implements SQLStatementBuilder {

	private final CqnDelete delete;
	private final CdsEntity entity;
	private final String tableName;
	private final TokenToSQLTransformer toSQL;
	private final List<PreparedCqnStmt.Parameter> params = new ArrayList<>();

	public DeleteStatementBuilder(Context context, CqnDelete delete) {
		this.delete = delete;
		this.entity = CdsModelUtils.entity(context.getCdsModel(), delete.ref());
		SqlMapping sqlMapping = context.getDbContext().getSqlMapping(entity);
		this.tableName = sqlMapping.tableName();
		// A DELETE of one table has no alias, so columns are written without a table qualifier.
		this.toSQL = TokenToSQLTransformer.notCollating(context, SQLStatementBuilder.aliasResolver(context, entity),
				entity, tableName, params);
	}

	@Override
	public SQLStatement build() {
		// toSQL fills params while it writes the where. The statement must therefore be created
		// only after the where has been rendered, so the parameters match the markers.
		Stream.Builder<String> builder = Stream.builder();
		builder.add("DELETE FROM");
		builder.add(tableName);
		where(entity, delete.ref(), delete.where()).map(w -> toSQL.toSQL(entity, w)).ifPresent(s -> {
			builder.add("WHERE");
			builder.add(s);
		});
		return new SQLStatement(builder.build().collect(SpaceSeparatedCollector.joining()), params);
	}

	/**
	 * @return the condition on the rows of the entity's table that the ref and the where select;
	 *         with a path in the ref or the where, the keys of the rows that a select of both gives
	 */
	public static Optional<CqnPredicate> where(CdsEntity entity, CqnStructuredTypeRef ref, Optional<CqnPredicate> where) {
		// One segment and no path in the where: the filter and the where apply directly to the
		// table's rows.
		if (ref.size() == 1 && !CqnStatementUtils.containsPathExpression(where)) {
			return Conjunction.and(ref.targetSegment().filter(), where);
		}
		// A path in the ref or the where cannot be written in a single-table DELETE. The target
		// rows are therefore picked by their keys through a subquery.
		return Optional.of(keysIn(entity, ref, where));
	}

	/**
	 * @return the keys of the entity IN a select of the keys along the ref with the where
	 */
	public static CqnPredicate keysIn(CdsEntity entity, CqnStructuredTypeRef ref, Optional<CqnPredicate> where) {
		// Each key gets its own ref in the IN list and in the select list. Example: keys ID,
		// version give (ID, version) IN (SELECT ID, version FROM <ref> WHERE <where>).
		List<CqnValue> keys = new ArrayList<>();
		List<CqnSelectListItem> keyItems = new ArrayList<>();
		CdsModelUtils.concreteKeyNames(entity).forEach(k -> {
			keys.add(ElementRefImpl.element(k));
			keyItems.add(ElementRefImpl.element(k));
		});
		SelectBuilder<?> path = SelectBuilder.from(ref).columns(keyItems);
		where.ifPresent(path::where);
		return InSubquery.in(ListValue.of(keys), path);
	}

}
