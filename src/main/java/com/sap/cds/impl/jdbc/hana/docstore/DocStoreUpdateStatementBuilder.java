package com.sap.cds.impl.jdbc.hana.docstore;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.impl.sql.SQLStatementBuilder;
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

/**
 * Builds a HANA DocStore UPDATE whose SET clause has one CAST parameter marker per leaf value of
 * the update data, with nested maps addressed by dotted paths.
 */
public class DocStoreUpdateStatementBuilder {
  private static final String DOUBLEQUOTE = "\"";
  private final CqnUpdate update;
  private final TokenToSQLTransformer toSql;
  private final SqlMapping sqlMapping;
  private final String tableName;
  private final CdsEntity entity;
  /**
   * Shared with the TokenToSQLTransformer, so WHERE parameters are appended after the SET
   * parameters added in build().
   */
  private final List<PreparedCqnStmt.Parameter> params = new ArrayList<>();

  public DocStoreUpdateStatementBuilder(Context ctx, CqnUpdate update) {
    this.entity = ctx.getCdsModel().getEntity(update.ref().firstSegment());
    this.update = update;
    this.sqlMapping = new SqlMapping(entity);
    this.tableName = sqlMapping.tableName();
    this.toSql =
        new TokenToSQLTransformer(
            ctx,
            this.sqlMapping::jsonObjectPath,
            entity,
            tableName,
            params,
            DocStoreUtils::valueToParamCastExpression);
  }

  /**
   * Recursively walks the data and builds up a map from composite key (e.g. “address.street”) to
   * the parameter type of its value.
   *
   * @param data to flatten; nested maps are flattened into composite keys.
   * @param parameters map that will be populated.
   * @param prefix used to generate the composite key names. It is empty for the outer call.
   */
  @VisibleForTesting
  static void flattenDataEntries(
      Map<String, Object> data, Map<String, ParamType> parameters, String prefix) {
    // Leaf values first; Collectors.toMap throws on duplicate keys, which can only occur if a
    // literal key contains a dot that collides with a nested path.
    parameters.putAll(
        data.keySet().stream()
            .filter(k -> !(data.get(k) instanceof Map))
            .collect(Collectors.toMap(k -> buildKey(prefix, k), k -> valueToDocStoreType(data.get(k)))));

    // Nested maps recurse with the extended prefix, e.g. {address={street=x}} yields
    // "address.street".
    data.keySet().stream()
        .filter(k -> (data.get(k) instanceof Map))
        .forEach(
            k -> flattenDataEntries((Map<String, Object>) data.get(k), parameters, buildKey(prefix, k)));
  }

  private static String buildKey(String prefix, String key) {
    return prefix.isEmpty() ? key : prefix + "." + key;
  }

  /**
   * Quotes each dotted segment separately, e.g. address.street becomes "address"."street", so the
   * path is read as nested fields rather than one identifier.
   */
  static String quote(String k) {
    if (k.contains(".")) {
      return Arrays.stream(k.split("\\."))
          .map(s -> DOUBLEQUOTE + s + DOUBLEQUOTE)
          .collect(Collectors.joining("."));
    } else {
      return DOUBLEQUOTE + k + DOUBLEQUOTE;
    }
  }

  /**
   * Picks the cast type from the runtime class; null, which clears the field, and any other
   * class, including Short or Byte, is sent as NVARCHAR.
   */
  private static ParamType valueToDocStoreType(Object o) {
    String canonicalClassName = o == null ? "" : o.getClass().getCanonicalName();
    if (canonicalClassName.equals("java.lang.Boolean")) {
      return new ParamType(CdsBaseType.BOOLEAN, DocStoreUtils.hanaDocStoreTypeFromCdsBaseType(CdsBaseType.BOOLEAN));
    } else if (canonicalClassName.equals("java.lang.Float")
        || canonicalClassName.equals("java.lang.Double")
        || canonicalClassName.equals("java.math.BigDecimal")) {
      return new ParamType(CdsBaseType.DOUBLE, DocStoreUtils.hanaDocStoreTypeFromCdsBaseType(CdsBaseType.DOUBLE));
    } else if (canonicalClassName.equals("java.lang.Integer")
        || canonicalClassName.equals("java.lang.Long")) {
      return new ParamType(
          CdsBaseType.INTEGER64, DocStoreUtils.hanaDocStoreTypeFromCdsBaseType(CdsBaseType.INTEGER64));
    } else {
      return new ParamType(CdsBaseType.STRING, "NVARCHAR");
    }
  }

  /**
   * Parameters and SET items are both taken from keySet() of the same unmodified HashMap, so their
   * order matches even though it is not the data's order.
   */
  public SQLStatementBuilder.SQLStatement build() {
    Map<String, ParamType> flattenedParameterMap = new HashMap<>();
    flattenDataEntries(update.data(), flattenedParameterMap, "");
    flattenedParameterMap
        .keySet()
        .forEach(
            p -> params.add(new PreparedCqnStmt.DataParam(p, flattenedParameterMap.get(p).cdsBaseType)));

    Stream.Builder<String> sql = Stream.builder();
    sql.add("UPDATE");
    sql.add(tableName);
    sql.add("SET");
    sql.add(getSetStringWithParameterMarkers(flattenedParameterMap));
    // Rendered after the data parameters are added, keeping WHERE markers after SET markers in
    // params.
    update.where().map(toSql::toSQL).ifPresent(where -> sql.add("WHERE").add(where));

    String s = sql.build().collect(SpaceSeparatedCollector.joining());

    // Calling build() twice would append the data parameters to params again.
    return new SQLStatementBuilder.SQLStatement(s, params);
  }

  /**
   * @return a formatted string to be used in building up the SQL SET clause of an update statement
   */
  private String getSetStringWithParameterMarkers(Map<String, ParamType> flattenedParameterMap) {
    // With an empty data map this yields an empty SET clause.
    return flattenedParameterMap.keySet().stream()
        .map(k -> String.format("%s = CAST(? AS %s)", quote(k), flattenedParameterMap.get(k).hanaType))
        .collect(Collectors.joining(", "));
  }

  /**
   * Pairs a CDS base type with its corresponding HANA DocStore type.
   */
  @VisibleForTesting
  static class ParamType {

    private final CdsBaseType cdsBaseType;
    private final String hanaType;

    ParamType(CdsBaseType cdsType, String hanaType) {
      this.cdsBaseType = cdsType;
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
      if (this == o) return true;
      if (!(o instanceof ParamType)) return false;
      ParamType paramType = (ParamType) o;
      return cdsBaseType == paramType.cdsBaseType && hanaType.equals(paramType.hanaType);
    }

    @Override
    public int hashCode() {
      return Objects.hash(cdsBaseType, hanaType);
    }
  }
}
