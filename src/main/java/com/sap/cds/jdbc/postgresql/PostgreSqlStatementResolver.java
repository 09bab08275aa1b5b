/*
 * Produces PostgreSQL-specific SQL for the generic statement resolver: upserts through INSERT ...
 * ON CONFLICT, row-lock clauses, table truncation, and hierarchy queries rewritten into recursive
 * CTEs.
 */
package com.sap.cds.jdbc.postgresql;

import com.sap.cds.impl.sql.SQLHelper;
import com.sap.cds.jdbc.generic.GenericStatementResolver;
import com.sap.cds.jdbc.generic.hierarchies.RecursiveCteHierarchyResolver;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.reflect.CdsModel;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PostgreSqlStatementResolver extends GenericStatementResolver {

    @Override
    public String upsert(String table, Stream<String> keyColumns,
            Stream<String> upsertColumns, Stream<String> upsertValues) {
        // The columns are collected into a list because they are needed twice, once for the insert
        // and once for the update, and a stream can be read only once.
        List<String> col = upsertColumns.collect(Collectors.toList());
        String columns = SQLHelper.commaSeparated(col.stream());
        String insertValues = SQLHelper.commaSeparated(upsertValues);
        String conflictTarget = SQLHelper.commaSeparated(keyColumns);
        String updateValues = SQLHelper.commaSeparated(col.stream().map(c -> "EXCLUDED." + c));
        
        // The parts are joined with single spaces. On a key conflict every listed column is
        // overwritten from the EXCLUDED row, which holds the values proposed for insertion.
        return Stream
            .of("INSERT INTO", table, columns, "VALUES", insertValues, "ON CONFLICT", conflictTarget, "DO UPDATE SET",
                columns, "= ROW", updateValues)
            .collect(Collectors.joining(" "));
    }

    public String lockMode(CqnLock.Mode mode) {
        // Any mode other than SHARED takes the exclusive lock.
        return (mode == CqnLock.Mode.SHARED) ? "FOR SHARE" : "FOR UPDATE";
    }

    public Optional<String> timeoutClause(int timeoutSeconds) {
        // Only a zero timeout adds NOWAIT. Any other value adds no clause here.
        if (timeoutSeconds == 0) {
            return Optional.of("NOWAIT");
        }
        return Optional.empty();
    }

    @Override
    public String deleteAll(String tableName) {
        // CASCADE also truncates the tables whose foreign keys reference this one.
        return "TRUNCATE TABLE " + tableName + " CASCADE";
    }

    @Override
    public Select<?> applyTransformations(CdsModel model, Select<?> select) {
        RecursiveCteHierarchyResolver resolver = new RecursiveCteHierarchyResolver(model, select);
        resolver.applyTransformations();
        return resolver.get();
    }
}
