/*
 * Renders JSON access for PostgreSQL with the path operators #> and #>>. A dotted JSON path is
 * turned into a text-array path literal, and the extracted text can be cast to the SQL type
 * matching a CDS base type.
 */
package com.sap.cds.jdbc.postgresql;

import com.sap.cds.impl.sql.SQLHelper;
import com.sap.cds.impl.sql.SqlMappingImpl;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.Collectors;

public class PostgresSqlMapping extends SqlMappingImpl {

    public PostgresSqlMapping(CdsStructuredType rowType, Function<String, String> casing) {
        super(rowType, casing);
    }

    @Override
    public String jsonQuery(String contextItem, String jsonPath) {
        // #> returns the addressed element as JSON rather than as text.
        return contextItem + " #> " + path(jsonPath);
    }

    @Override
    public String jsonValue(String contextItem, String jsonPath, CdsBaseType type) {
        String jsonValue = contextItem + " #>> " + path(jsonPath);
        if(type != null) {
            // Without a type, the text result of #>> is returned uncast.
            jsonValue = "(" + jsonValue + ")::" + sqlType(type);
        }
        return jsonValue;
    }

    /**
     * For example, "$.a.b" splits into $, a and b. Dropping the first part gives "a,b", and the
     * SQL literal of "{a,b}" is returned.
     */
    private static String path(String jsonPath) {
        // remove $ symbol
        final String path = Arrays.stream(jsonPath.split("\\."))
            .skip(1)
            .collect(Collectors.joining(","));
        return SQLHelper.literal("{" + path + "}");
    }

    private String sqlType(CdsBaseType t) {
        return switch (t) {
            case STRING, UUID -> "varchar";
            case BOOLEAN -> "boolean";
            case INTEGER, INT32 -> "integer";
            case INT16 -> "smallint";
            case INTEGER64, INT64 -> "bigint";
            case DECIMAL -> "decimal";
            // The AT TIME ZONE suffix comes after the cast, so the text is first read as a
            // timestamp and then taken as UTC.
            case TIMESTAMP -> "timestamp(6) at time zone 'UTC'";
            case DATETIME -> "timestamp(0) at time zone 'UTC'";
            case DATE -> "date";
            case TIME -> "time";
            case DOUBLE -> "float8";
            case LARGE_STRING -> "text";
            case BINARY -> "bytea";
            default -> "varchar";
        };
    }

}
