/*
 * Turns a CQN statement into an SQL statement for a JDBC source by choosing between two families
 * of builders. process asks a DocStoreUtils, built from the context's CDS model, whether the
 * statement targets a doc-store entity. If it does, the configuration is checked and a doc-store
 * builder handles it; otherwise a column-store builder does. Each branch dispatches on the
 * statement kind and builds exactly one statement, and any kind it does not handle throws
 * UnsupportedOperationException.
 */
package com.sap.cds.impl;

import com.sap.cds.impl.docstore.DocStoreDeleteStatementBuilder;
import com.sap.cds.impl.docstore.DocStoreSelectStatementBuilder;
import com.sap.cds.impl.docstore.DocStoreUpdateStatementBuilder;
import com.sap.cds.impl.docstore.DocStoreUtils;
import com.sap.cds.impl.sql.DeleteStatementBuilder;
import com.sap.cds.impl.sql.InsertStatementBuilder;
import com.sap.cds.impl.sql.SQLStatementBuilder.SQLStatement;
import com.sap.cds.impl.sql.SelectStatementBuilder;
import com.sap.cds.impl.sql.UpdateStatementBuilder;
import com.sap.cds.impl.sql.UpsertStatementBuilder;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;

import java.util.ArrayList;

/**
 * {@link SQLDataSourceAdapter} implementation for supporting JDBC data sources.
 */
public class JdbcDataSourceAdapter implements SQLDataSourceAdapter {
    /**
     * Created once at construction from the context's CDS model and used by process to route every
     * statement.
     */
    private final DocStoreUtils docStoreUtils;
    private final Context context;

    public JdbcDataSourceAdapter(Context context) {
        this.context = context;
        this.docStoreUtils = new DocStoreUtils(context.getCdsModel());
    }

    @Override
    public SQLStatement process(CqnStatement statement) {
        if (docStoreUtils.targetsDocStore(statement)) {
            return getDocStoreSqlStatement(statement);
        } else {
            return getColumnStoreSqlStatement(statement);
        }
    }

    private SQLStatement getDocStoreSqlStatement(CqnStatement statement) {
        // The property check runs before the dispatch on statement kind, so any statement on a
        // doc-store entity, even an unsupported kind, fails with the "not enabled" error while the
        // property is off.
        assertThatDocStoreSupportIsEnabled();
        if (statement.isSelect()) {
            return new DocStoreSelectStatementBuilder(context, statement.asSelect()).build();
        } else if (statement.isInsert()) {
            // Doc-store inserts come from a static helper rather than a builder object, and this
            // branch chain has no upsert case, so a doc-store upsert reaches the final else and
            // throws.
            return DocStoreUtils.getDocStoreInsertStatement(statement.asInsert(), context);
        } else if (statement.isUpdate()) {
            return new DocStoreUpdateStatementBuilder(context, statement.asUpdate()).build();
        } else if (statement.isDelete()) {
            return new DocStoreDeleteStatementBuilder(context, statement.asDelete()).build();
        } else {
            throw new UnsupportedOperationException("Unsupported statement type: " + statement);
        }
    }

    private SQLStatement getColumnStoreSqlStatement(CqnStatement statement) {
        if (statement.isSelect()) {
            CqnSelect query = statement.asSelect();
            // Each select gets its own fresh empty list, so nothing is shared between calls.
            return SelectStatementBuilder.forMainQuery(context, new ArrayList<>(), query).build();
        } else if (statement.isInsert()) {
            return new InsertStatementBuilder(context, statement.asInsert()).build();
        } else if (statement.isUpsert()) {
            return new UpsertStatementBuilder(context, statement.asUpsert()).build();
        } else if (statement.isUpdate()) {
            return new UpdateStatementBuilder(context, statement.asUpdate()).build();
        } else if (statement.isDelete()) {
            return new DeleteStatementBuilder(context, statement.asDelete()).build();
        } else {
            throw new UnsupportedOperationException("Unsupported statement type: " + statement);
        }
    }

    /**
     * The property defaults to false, so doc-store handling stays off unless the data store
     * configuration sets "cds.sql.hana.docstore" to true; being public, callers can run the same
     * check themselves.
     */
    public void assertThatDocStoreSupportIsEnabled() {
        if (!context.getDataStoreConfiguration().getProperty("cds.sql.hana.docstore", false)) {
            throw new UnsupportedOperationException(
                    "Can't handle an entity annotated as doc-store enabled: DocStore integration is not enabled.");
        }
    }
}
