/*
 * Maps CDS base types to the SQL types used in HANA document-store casts. It decides from the
 * cds.persistence.docstore annotation whether a statement's target entity is stored there. Its
 * static helpers also build the one-parameter JSON insert and the CAST marker expression that the
 * update builder hands to its SQL transformer.
 */
package com.sap.cds.jdbc.hana.docstore;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt.JsonParam;
import com.sap.cds.impl.PreparedCqnStmt.Parameter;
import com.sap.cds.impl.sql.SQLStatementBuilder.SQLStatement;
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

public class DocStoreUtils {

	private final CdsModel model;

	public DocStoreUtils(CdsModel model) {
		this.model = model;
	}

	/**
	 * INTEGER and INTEGER64 both become BIGINT and DECIMAL becomes DOUBLE. Any other base type
	 * falls through to NVARCHAR.
	 */
	static String hanaDocStoreTypeFromCdsBaseType(CdsBaseType cdsBaseType) {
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

	static String valueToParamCastExpression(Parameter param) {
		// An INTEGER parameter, for example, yields "CAST(? AS BIGINT)".
		return String.format("CAST(? AS %s)", hanaDocStoreTypeFromCdsBaseType(param.type()));
	}

	public static SQLStatement getDocStoreInsertStatement(CqnInsert insert, Context context) {
		CdsEntity entity = CdsModelUtils.entity(context.getCdsModel(), insert.ref());
		// The whole document is bound as one JSON parameter, so the statement has exactly one
		// marker.
		String sql = String.format("INSERT INTO %s VALUES(?)", context.getTableNameResolver().tableName(entity));

		return new SQLStatement(sql, Collections.singletonList(new JsonParam()));
	}

	/**
	 * Checks whether the query shall be executed on HANA Document store.
	 *
	 * @param statement the statement
	 *
	 * @return <code>true</code> if query shall be executed in HANA Document
	 * store. <code>false</code> otherwise
	 */
	public boolean targetsDocStore(CqnStatement statement) {
		// Selects go through their own check because their source may not be a plain entity ref.
		if (statement.isSelect()) {
			return targetsDocStore(statement.asSelect());
		}
		return targetsDocStore(statement.ref());
	}

	private boolean targetsDocStore(CqnStructuredTypeRef ref) {
		CdsEntity entity = CdsModelUtils.entity(model, ref);
		return targetsDocStore(entity);
	}

	boolean targetsDocStore(CqnSelect query) {
		if (!query.from().isRef()) {
			// A non-ref source, such as a subquery or join, is never treated as a document-store
			// target.
			return false;
		}
		return targetsDocStore(query.ref());
	}

	public static boolean targetsDocStore(CdsStructuredType entity) {
		if (entity == null) {
			return false;
		}

		// A null entity or a missing annotation both give false.
		return entity.getAnnotationValue("cds.persistence.docstore", false);
	}

}
