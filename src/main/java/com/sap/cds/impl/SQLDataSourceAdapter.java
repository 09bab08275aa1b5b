package com.sap.cds.impl;

import com.sap.cds.impl.sql.SQLStatementBuilder.SQLStatement;
import com.sap.cds.ql.cqn.CqnStatement;

/**
 * <em>Internal:</em> Interface allowing data source-specific transformation of a CQN statement to a {@link SQLStatement}.
 */
public interface SQLDataSourceAdapter {

    /**
     * Returns a data source-specific {@link SQLStatement} for the given CQN statement.
     * 
     * @param statement A CQN statement.
     * @return The corresponding SQLStatement.
     */
    public SQLStatement process(CqnStatement statement);
    
    /**
     * Returns only the SQL text and drops the parameters produced by process.
     */
    default String toNative(CqnStatement statement) {
        return process(statement).sql();
    }
    
}
