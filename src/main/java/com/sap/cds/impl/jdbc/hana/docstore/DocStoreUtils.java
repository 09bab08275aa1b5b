/*
 * Maps CDS base types to the SQL types used in HANA DocStore casts, and builds the cast
 * placeholders that the update builder hands to its SQL transformer. It also builds DocStore
 * inserts, which bind the whole row as one JSON parameter. An instance holds the CDS model and
 * decides whether a statement targets a DocStore collection by reading the entity's
 * "cds.persistence.docstore" annotation. Selects resolve through their source; other statements
 * resolve through their target ref.
 */
package com.sap.cds.impl.jdbc.hana.docstore;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.impl.sql.SQLStatementBuilder;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;

import java.util.Collections;

/**
 * Offers a utility to deduce the correct execution context and DML eventually.
 *
 */
public class DocStoreUtils {

  private final CdsModel model;

  public DocStoreUtils(CdsModel model) {
    this.model = model;
  }

  /**
   * @param cdsBaseType
   * @return The corresponding DocStore datatype
   */
  static String hanaDocStoreTypeFromCdsBaseType(CdsBaseType cdsBaseType) {
    // INTEGER and INTEGER64 both widen to BIGINT, and DECIMAL and DOUBLE both become DOUBLE. Every
    // other base type, such as STRING or DATE, falls through to NVARCHAR.
    switch (cdsBaseType) {
      case INTEGER:
      case INTEGER64:
        return "BIGINT";
      case DECIMAL:
      case DOUBLE:
        return "DOUBLE";
      case BOOLEAN:
        return "BOOLEAN";
      default:
        return "NVARCHAR";
    }
  }

  /**
   * @param param
   * @return The proper (data-frame-like) cast for the given parameter.
   */
  static String valueToParamCastExpression(PreparedCqnStmt.Parameter param) {
    // For example, a parameter of type INTEGER yields "CAST(? AS BIGINT)".
    return String.format("CAST(? AS %s)", hanaDocStoreTypeFromCdsBaseType(param.type()));
  }

  public static SQLStatementBuilder.SQLStatement getDocStoreInsertStatement(CqnInsert insert, Context ctx) {
    CdsEntity entity = CdsModelUtils.entity(ctx.getCdsModel(), insert.ref());
    // A single placeholder takes the whole entity as one JSON document, so no column list is
    // generated.
    String sql = String.format("INSERT INTO %s VALUES(?)", ctx.getTableNameResolver().tableName(entity));
    return new SQLStatementBuilder.SQLStatement(sql, Collections.singletonList(new PreparedCqnStmt.JsonParam()));
  }

  public boolean targetsDocStore(CqnStatement stmt) {
    if (stmt.isSelect()) {
      return targetsDocStore(stmt.asSelect());
    } else {
      return targetsDocStore(stmt.ref());
    }
  }

  private boolean targetsDocStore(CqnStructuredTypeRef ref) {
    CdsEntity entity = CdsModelUtils.entity(model, ref);
    return targetsDocStore(entity);
  }

  boolean targetsDocStore(CqnSelect select) {
    // A select whose source is not a ref, such as a subquery, is reported as not targeting the
    // DocStore.
    if (!select.from().isRef()) {
      return false;
    } else {
      return targetsDocStore(select.ref());
    }
  }

  public boolean targetsDocStore(CdsStructuredType entity) {
    // An entity without the annotation defaults to false and is handled as a regular table.
    return (boolean) entity.getAnnotationValue("cds.persistence.docstore", false);
  }
}
