/*
 * Builds a parameterized SQL UPDATE for an entity whose rows live in the HANA document store.
 * build flattens the update's nested data map into dotted paths, each paired with a CDS base type
 * and a HANA cast type. It adds one DataParam per path to the params list and writes a "path =
 * CAST(? AS type)" pair for each. The WHERE clause comes from the TokenToSQLTransformer made in
 * the constructor, which shares that same params list.
 */
package com.sap.cds.jdbc.hana.docstore;

import static com.sap.cds.reflect.CdsBaseType.BOOLEAN;
import static com.sap.cds.reflect.CdsBaseType.DOUBLE;
import static com.sap.cds.reflect.CdsBaseType.INTEGER64;
import static com.sap.cds.reflect.CdsBaseType.STRING;
import static java.lang.String.format;
import static java.util.stream.Collectors.joining;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt.DataParam;
import com.sap.cds.impl.PreparedCqnStmt.Parameter;
import com.sap.cds.impl.sql.SQLStatementBuilder.SQLStatement;
import com.sap.cds.impl.sql.SpaceSeparatedCollector;
import com.sap.cds.impl.sql.SqlMapping;
import com.sap.cds.impl.sql.TokenToSQLTransformer;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DocStoreUpdateStatementBuilder {

	private static final String DOUBLEQUOTE = "\"";
	private final CqnUpdate update;
	private final TokenToSQLTransformer toSql;
	private final SqlMapping sqlMapping;
	private final String tableName;
	private final CdsEntity entity;
	/**
	 * Shared with toSql and filled only inside build, so a second build call on the same builder
	 * would append the data parameters again.
	 */
	private final List<Parameter> params = new ArrayList<>();

	public DocStoreUpdateStatementBuilder(Context context, CqnUpdate update) {
		// The entity is resolved from the first segment of the ref only.
		this.entity = context.getCdsModel().getEntity(update.ref().firstSegment());
		this.update = update;
		this.sqlMapping = new SqlMapping(this.entity);
		this.tableName = sqlMapping.tableName();
		toSql = new TokenToSQLTransformer(context, sqlMapping::jsonObjectPath, this.entity, tableName, params,
				DocStoreUtils::valueToParamCastExpression);
	}

	/**
	 * Walks the map depth first: non-map values, null included, get an entry under their full
	 * path, and map values are recursed into with the path extended. For example {"a": 1, "b":
	 * {"c": true}} gives "a" as INTEGER64/BIGINT and "b.c" as BOOLEAN/BOOLEAN.
	 */
	@VisibleForTesting
	static void flattenDataEntries(Map<String, Object> entries, Map<String, ParamType> parameters, String prefix) {
		// Only non-map values become parameters.
		parameters.putAll(entries.keySet().stream()
				.filter(key -> !(entries.get(key) instanceof Map<?, ?>))
				.collect(
						Collectors.toMap(key -> buildKey(prefix, key), key -> valueToDocStoreType(entries.get(key)))));
		entries.keySet().stream().filter(key -> entries.get(key) instanceof Map<?, ?>)
				.forEach(key -> flattenDataEntries((Map<String, Object>) entries.get(key), parameters,
						buildKey(prefix, key)));
	}

	private static String buildKey(String prefix, String key) {
		// An empty prefix marks the top level, so top-level keys get no leading dot.
		return prefix.isEmpty() ? key : prefix + "." + key;
	}

	/**
	 * Each dot-separated segment is quoted on its own and embedded quotes are doubled, so a.b"c
	 * becomes "a"."b""c", a path into the nested document.
	 */
	static String quote(String key) {
		if (key.contains(".")) {
			return Arrays.stream(key.split("\\."))
					.map(element -> DOUBLEQUOTE + escapeQuotes(element) + DOUBLEQUOTE)
					.collect(joining("."));
		} else {
			return DOUBLEQUOTE + escapeQuotes(key) + DOUBLEQUOTE;
		}
	}

	private static String escapeQuotes(String identifier) {
		return identifier.replace(DOUBLEQUOTE, DOUBLEQUOTE + DOUBLEQUOTE);
	}

	/**
	 * Matching is by exact class name, so subclasses and other numeric types such as Short or
	 * BigInteger fall through to STRING/NVARCHAR, as does null, which clears the field.
	 */
	private static ParamType valueToDocStoreType(Object value) {
		String canonicalClassName = value == null ? "" : value.getClass().getCanonicalName();

		if (canonicalClassName.equals("java.lang.Boolean")) {
			return new ParamType(BOOLEAN, DocStoreUtils.hanaDocStoreTypeFromCdsBaseType(BOOLEAN));
		}
		if (canonicalClassName.equals("java.lang.Float")
				|| canonicalClassName.equals("java.lang.Double")
				|| canonicalClassName.equals("java.math.BigDecimal")) {
			return new ParamType(DOUBLE, DocStoreUtils.hanaDocStoreTypeFromCdsBaseType(DOUBLE));
		}
		if (canonicalClassName.equals("java.lang.Integer")
				|| canonicalClassName.equals("java.lang.Long")) {
			return new ParamType(INTEGER64, DocStoreUtils.hanaDocStoreTypeFromCdsBaseType(INTEGER64));
		}
		// Strings and every unmatched class are cast as NVARCHAR, the same name
		// hanaDocStoreTypeFromCdsBaseType gives STRING.
		return new ParamType(STRING, "NVARCHAR");
	}

	public SQLStatement build() {
		Map<String, ParamType> flattenedParameterMap = new HashMap<>();

		flattenDataEntries(update.data(), flattenedParameterMap, "");
		// Parameters are added in keySet order, and getSetStringWithParameterMarkers iterates the
		// same unmodified HashMap. So the n-th SET marker lines up with the n-th DataParam even
		// though HashMap order is unspecified.
		flattenedParameterMap.keySet().forEach(param -> params.add(new DataParam(param,
				flattenedParameterMap.get(param).getCdsBaseType())));

		Stream.Builder<String> builder = Stream.builder();
		builder.add("UPDATE");
		builder.add(tableName);
		builder.add("SET");
		builder.add(getSetStringWithParameterMarkers(flattenedParameterMap));

		// The WHERE clause is rendered only after the data parameters are in params, so whatever
		// the transformer adds to the shared list follows them. This matches the WHERE markers
		// coming after the SET markers in the SQL.
		update.where().map(toSql::toSQL).ifPresent(whereSql -> {
			builder.add("WHERE");
			builder.add(whereSql);
		});

		String sql = builder.build().collect(SpaceSeparatedCollector.joining());

		return new SQLStatement(sql, params);
	}

	private String getSetStringWithParameterMarkers(Map<String, ParamType> flattenedParameterMap) {
		// For key "b.c" with a Boolean value this yields "b"."c" = CAST(? AS BOOLEAN); pairs are
		// comma-joined, and empty data yields an empty string.
		return flattenedParameterMap.keySet().stream()
				.map(key -> format("%s = CAST(? AS %s)", quote(key), flattenedParameterMap.get(key).getHanaType()))
				.collect(Collectors.joining(", "));
	}

	@VisibleForTesting
	static class ParamType {
		private final CdsBaseType cdsBaseType;
		private final String hanaType;

		ParamType(CdsBaseType cdsBaseType, String hanaType) {
			this.cdsBaseType = cdsBaseType;
			this.hanaType = hanaType;
		}

		public CdsBaseType getCdsBaseType() {
			return cdsBaseType;
		}

		public String getHanaType() {
			return hanaType;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof ParamType)) {
				return false;
			}
			ParamType paramType = (ParamType) o;
			return cdsBaseType == paramType.cdsBaseType &&
					hanaType.equals(paramType.hanaType);
		}

		@Override
		public int hashCode() {
			return Objects.hash(cdsBaseType, hanaType);
		}
	}
}
