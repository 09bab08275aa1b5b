/*
 * Builds an UPDATE statement for a document-store entity from a CQN update. The nested data map is
 * flattened into dotted paths. Each path becomes a SET clause that casts a positional parameter to
 * a HANA type, chosen from the Java class of its value. The optional where clause is rendered by a
 * TokenToSQLTransformer. Data parameters and where-clause parameters share one list, filled in SQL
 * order during build and returned with the SQL text.
 */
package com.sap.cds.impl.docstore;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.impl.sql.SQLStatementBuilder;
import com.sap.cds.impl.sql.SpaceSeparatedCollector;
import com.sap.cds.impl.sql.TokenToSQLTransformer;
import com.sap.cds.impl.sql.UpdateStatementBuilder;
import com.sap.cds.jdbc.spi.SqlMapping;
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

public class DocStoreUpdateStatementBuilder implements DocStoreStatementBuilder {
    private static final String DOUBLEQUOTE = "\"";
    private final CqnUpdate update;
    private final TokenToSQLTransformer toSQL;
    private final SqlMapping sqlMapping;
    private final String tableName;
    private final CdsEntity entity;
    /**
     * Shared with the transformer created in the constructor, so any where-clause parameters it
     * emits are appended here after the data parameters that build adds.
     */
    private final List<PreparedCqnStmt.Parameter> params = new ArrayList<>();

    public DocStoreUpdateStatementBuilder(Context context, CqnUpdate update) {
        entity = context.getCdsModel().getEntity(update.ref().firstSegment());
        this.update = update;
        sqlMapping = context.getDbContext().getSqlMapping(entity);
        tableName = sqlMapping.tableName();
        // Each element ref is mapped to exactly one column name through the entity's SQL mapping,
        // and rendered parameters go into the shared params list.
        toSQL = TokenToSQLTransformer.notCollating(context,
            (clause, ref) -> Stream.of(sqlMapping.columnName(ref)),
            entity, tableName, params);
    }

    /**
     * Nested maps recurse with the joined key as the new prefix, so {a: {b: 1}} yields key "a.b"
     * mapped to INTEGER64. A duplicate flattened key makes toMap or putAll throw or overwrite.
     */
    @VisibleForTesting
    static void flattenDataEntries(Map<String, Object> entries, Map<String, ParamType> parameters, String prefix) {
        // Scalar entries come first: each non-map value is keyed by its dotted path and typed by
        // valueToDocStoreType.
        parameters.putAll(
            entries.keySet().stream()
                .filter(key -> !(entries.get(key) instanceof Map))
                .collect(Collectors.toMap(key -> buildKey(prefix, key), key -> valueToDocStoreType(entries.get(key)))));

        // Each map value then recurses with its own path as prefix, so {a: {b: {c: true}}} ends in
        // key a.b.c typed BOOLEAN.
        entries.keySet().stream()
            .filter(key -> entries.get(key) instanceof Map)
            .forEach(key -> flattenDataEntries((Map<String, Object>) entries.get(key), parameters, buildKey(prefix, key)));
    }

    private static String buildKey(String prefix, String key) {
        // The top level passes an empty prefix so keys there get no leading dot: buildKey("", "a")
        // is a, buildKey("a", "b") is a.b.
        return prefix.isEmpty() ? key : prefix + "." + key;
    }

    /**
     * Quotes each dot-separated segment on its own and doubles embedded double quotes, so a.b
     * becomes "a"."b" and x"y becomes "x""y".
     */
    static String quote(String key) {
        if (key.contains(".")) {
            return Arrays.stream(key.split("\\."))
                .map(element -> DOUBLEQUOTE + element.replace(DOUBLEQUOTE, DOUBLEQUOTE + DOUBLEQUOTE) + DOUBLEQUOTE)
                .collect(Collectors.joining("."));
        }
        return DOUBLEQUOTE + key.replace(DOUBLEQUOTE, DOUBLEQUOTE + DOUBLEQUOTE) + DOUBLEQUOTE;
    }

    /**
     * Maps by exact class name, so subclasses and other numeric types such as Short or BigInteger
     * fall through to NVARCHAR, as does null, which clears the field. BigDecimal becomes DOUBLE,
     * which can lose precision.
     */
    private static ParamType valueToDocStoreType(Object value) {
        // Null maps to the empty name, which matches none of the branches below.
        final String canonicalClassName = value == null ? "" : value.getClass().getCanonicalName();
        if (canonicalClassName.equals("java.lang.Boolean")) {
            return new ParamType(CdsBaseType.BOOLEAN, DocStoreUtils.hanaDocStoreTypeFromCdsBaseType(CdsBaseType.BOOLEAN));
        }
        if (canonicalClassName.equals("java.lang.Float") || canonicalClassName.equals("java.lang.Double")
            || canonicalClassName.equals("java.math.BigDecimal")) {
            return new ParamType(CdsBaseType.DOUBLE, DocStoreUtils.hanaDocStoreTypeFromCdsBaseType(CdsBaseType.DOUBLE));
        }
        if (canonicalClassName.equals("java.lang.Integer") || canonicalClassName.equals("java.lang.Long")) {
            return new ParamType(CdsBaseType.INTEGER64, DocStoreUtils.hanaDocStoreTypeFromCdsBaseType(CdsBaseType.INTEGER64));
        }
        return new ParamType(CdsBaseType.STRING, "NVARCHAR");
    }

    @Override
    public SQLStatementBuilder.SQLStatement build() {
        // Both the parameter list and the SET clauses iterate this same unchanged map, so the i-th
        // placeholder lines up with the i-th DataParam even though HashMap order is unspecified.
        final Map<String, ParamType> flattenedParameterMap = new HashMap<>();
        flattenDataEntries(update.data(), flattenedParameterMap, "");
        flattenedParameterMap.keySet()
            .forEach(param ->
                params.add(new PreparedCqnStmt.DataParam(param, flattenedParameterMap.get(param).cdsBaseType)));

        final Stream.Builder<String> builder = Stream.builder();
        builder.add("UPDATE"); //UPDATE
        builder.add(tableName); // table name
        builder.add("SET"); // SET
        final Stream<String> elements = setClauses(flattenedParameterMap);
        builder.add(UpdateStatementBuilder.commaSeparated(elements));

        // Rendered after the data parameters are added, so WHERE placeholders follow the SET
        // placeholders both in the SQL text and in params.
        update.where().map(w -> toSQL.toSQL(entity, w)).ifPresent(s -> {
            builder.add("WHERE"); //where
            builder.add(s);  // where condition
        });

        // Tokens are joined by spaces, giving e.g. UPDATE T SET "a"."b" = CAST(? AS BIGINT) WHERE
        // ...; the whole comma-separated SET list is one token.
        final String sql = builder.build().collect(SpaceSeparatedCollector.joining());
        return new SQLStatementBuilder.SQLStatement(sql, params);
    }

    private Stream<String> setClauses(final Map<String, ParamType> flattenedParameterMap) {
        // One clause per flattened key: key a.b holding a Long gives "a"."b" = CAST(? AS BIGINT),
        // since INTEGER64 maps to BIGINT.
        return flattenedParameterMap.keySet().stream().map(key -> "%s = CAST(? AS %s)".formatted(quote(key), flattenedParameterMap.get(key).hanaType));
    }


    /**
     * Pairs the CDS type given to each DataParam with the SQL type written into its CAST; equality
     * and hash use both fields.
     */
    @VisibleForTesting
    static class ParamType {
        private final CdsBaseType cdsBaseType;
        private final String hanaType;

        ParamType(CdsBaseType cdsBaseType, String hanaType) {
            this.cdsBaseType = cdsBaseType;
            this.hanaType = hanaType;
        }

        public CdsBaseType getCdsBaseType() {
            return this.cdsBaseType;
        }

        public String getHanaType() {
            return this.hanaType;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ParamType)) {
                return false;
            }
            final ParamType paramType = (ParamType) o;
            return cdsBaseType == paramType.cdsBaseType && hanaType.equals(paramType.hanaType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(cdsBaseType, hanaType);
        }
    }
}
