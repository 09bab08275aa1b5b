package com.sap.cds.impl.docstore;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.Context;
import com.sap.cds.impl.ContextImpl;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.impl.sql.SQLStatementBuilder;
import com.sap.cds.jdbc.spi.DbContext;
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
 * A collection of utility methods simplifying handling of DocStore entries for the HANA JsonDocStore dialect.
 */
public class DocStoreUtils {

    private final CdsModel model;

    public DocStoreUtils(CdsModel model) {
        this.model = model;
    }

    /**
     * Converts a given <code>CdsBaseType</code> to the corresponding HANA DocStore type as string.
     */
    static String hanaDocStoreTypeFromCdsBaseType(CdsBaseType cdsBaseType) {
        // Unlisted types, including dates and strings, are cast as NVARCHAR.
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
     * Creates a SQL expression to cast the given prepared statement parameter to the corresponding type in the HANA
     * JsonDocStore dialect.
     */
    static String valueToParamCastExpression(PreparedCqnStmt.Parameter param) {
        return "CAST(? AS %s)".formatted(hanaDocStoreTypeFromCdsBaseType(param.type()));
    }

    /**
     * Creates a @link{SQLStatement} for an @link{CqnInsert} on a table targeted by a HANA JsonDocStore dialect.
     */
    public static SQLStatementBuilder.SQLStatement getDocStoreInsertStatement(CqnInsert insert, Context context) {
        // The whole document goes into the single placeholder as one JSON parameter.
        final CdsEntity entity = CdsModelUtils.entity(context.getCdsModel(), insert.ref());
        final String sql = "INSERT INTO %s VALUES(?)".formatted(context.getTableNameResolver().tableName(entity));
        return new SQLStatementBuilder.SQLStatement(sql, Collections.singletonList(new PreparedCqnStmt.JsonParam()));
    }

    public boolean targetsDocStore(CqnStatement statement) {
        if (statement.isSelect()) {
            return targetsDocStore(statement.asSelect());
        } else {
            return targetsDocStore(statement.ref());
        }
    }

    private boolean targetsDocStore(CqnStructuredTypeRef ref) {
        final CdsEntity entity = CdsModelUtils.entity(model, ref);
        return targetsDocStore(entity);
    }

    /**
     * A select from a subquery or join is never treated as DocStore-targeted.
     */
    boolean targetsDocStore(CqnSelect query) {
        if (!query.from().isRef()) {
            return false;
        }
        return targetsDocStore(query.ref());
    }

    /**
     * Determines whether a given<code>CdsEntity</code> targets a HANA DocStore dialect, i.e. whether the entity is annotated
     * with <code>docstore</code>.
     */
    public static boolean targetsDocStore(CdsStructuredType entity) {
        // A null entity, for example one not found in the model, counts as not DocStore.
        if (entity == null) {
            return false;
        }
        return entity.<Boolean>getAnnotationValue("cds.persistence.docstore", false);
    }

    /**
     * Wraps this context with DocStore specific SQL builders.
     */
    public static Context wrap(Context ctx) {
        return wrap(ctx.getCdsModel(), ctx.getSessionContext(), ctx.getDbContext());
    }

    /**
     * Wraps this context with DocStore specific SQL builders.
     */
    public static Context wrap(CdsModel model, SessionContext session, DbContext columnStoreContext) {
        // Derives the JsonDocStore sub-dialect from the given column store context, so the
        // returned context uses the DocStore SQL builders.
        final DbContext docStoredContext = columnStoreContext.subDialect("JsonDocStore");
        return ContextImpl.context(model, docStoredContext, session);
    }
}
