/*
 * Contract for builders that produce document-store SQL text with its parameters.
 */
package com.sap.cds.impl.docstore;

import com.sap.cds.impl.sql.SQLStatementBuilder;

public interface DocStoreStatementBuilder {

    SQLStatementBuilder.SQLStatement build();

}
