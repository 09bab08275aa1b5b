package com.sap.cds.jdbc.sqlite;

import com.sap.cds.impl.sql.SQLHelper;
import com.sap.cds.impl.sql.SqlMappingImpl;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.function.Function;

/**
 * A {@link SqlMappingImpl} specialization for SQLite.
 */
public class SqliteSqlMapping extends SqlMappingImpl {

    public SqliteSqlMapping(CdsStructuredType rowType, Function<String, String> casing) {
        super(rowType, casing);
    }

    @Override
    public String jsonQuery(String contextItem, String jsonPath) {
        // The -> operator returns JSON text, keeping the extracted part as JSON.
        return contextItem + " -> " + SQLHelper.literal(jsonPath);
    }

    @Override
    public String jsonValue(String contextItem, String jsonPath, CdsBaseType type) {
        // The ->> operator returns an SQL value rather than JSON.
        String jsonVal = contextItem + " ->> " + SQLHelper.literal(jsonPath);

        // because the value is of type TEXT,
        // we need to convert it to NUMERIC explicitly for numerical comparisons to work
        if (type == CdsBaseType.DECIMAL) {
            jsonVal = "CAST(" + jsonVal + " AS NUMERIC)";
        }
        return jsonVal;
    }
}
