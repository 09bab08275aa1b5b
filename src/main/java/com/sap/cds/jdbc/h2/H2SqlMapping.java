/*
 * Translates JSON path access into H2 SQL for the generic SQL mapping. jsonQuery rewrites a
 * "$."-prefixed path into H2 field access on the context item, quoting each name and shifting
 * array indexes from 0-based to 1-based. jsonValue builds on jsonQuery and, for a given CDS base
 * type, wraps the result in a CAST that first strips surrounding double quotes.
 */
package com.sap.cds.jdbc.h2;

import com.sap.cds.CdsDataStoreException;
import com.sap.cds.impl.sql.SQLHelper;
import com.sap.cds.impl.sql.SqlMappingImpl;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class H2SqlMapping extends SqlMappingImpl {
  /**
   * Group 1 matches a run of characters other than '.', '|', '[' and ']' (a name segment); group 2
   * matches a bracketed index, with its digits in group 3.
   */
  private static final Pattern PATTERN = Pattern.compile("([^\\.\\|\\[\\]]+)|(\\[(\\d+)\\])");

  public H2SqlMapping(CdsStructuredType rowType, Function<String, String> casing) {
    super(rowType, casing);
  }

  @Override
  public String jsonQuery(String contextItem, String jsonPath) {
    // Only paths starting with "$." are accepted; "$" alone or "$[0]" throw CdsDataStoreException.
    if (!jsonPath.startsWith("$.")) {
      throw new CdsDataStoreException(
          "Unsupported JSON path: '" + jsonPath + "' must start with '$.'");
    }
    jsonPath = jsonPath.substring(2); // remove leading '$.'

    // transform json path to H2 json path
    Matcher matcher = PATTERN.matcher(jsonPath);
    StringBuilder sb = new StringBuilder();
    int lastEnd = 0;
    // Text between matches, such as the dots, is copied unchanged; e.g. "$.a.b[0]" yields
    // delimited a, ".", delimited b, then "[1]".
    while (matcher.find()) {
      sb.append(jsonPath, lastEnd, matcher.start());
      if (matcher.group(1) != null) { // column or first segment
        sb.append(SQLHelper.delimited(matcher.group(1)));
      } else if (matcher.group(2) != null) { // [i] indexed array
        // H2 index starts with 1 / JSON path index starts with 0
        sb.append('[').append(Integer.parseInt(matcher.group(3)) + 1).append(']');
      }
      lastEnd = matcher.end();
    }
    sb.append(jsonPath, lastEnd, jsonPath.length());

    // The context item is wrapped in parentheses so field access applies to the whole expression,
    // giving e.g. "(ctx)." plus the converted path.
    return "(" + contextItem + ")." + sb.toString();
  }

  @Override
  public String jsonValue(String contextItem, String jsonPath, CdsBaseType type) {
    String jsonValue = jsonQuery(contextItem, jsonPath);
    // Without a type the JSON value is returned uncast, as it is for any base type not listed
    // below.
    if (type == null) {
      return jsonValue;
    }

    return switch (type) {
      case STRING -> cast(jsonValue, "VARCHAR");
      case INTEGER, INT32 -> cast(jsonValue, "INTEGER");
      case INT16 -> cast(jsonValue, "SMALLINT");
      case INT64 -> cast(jsonValue, "BIGINT");
      case DECIMAL -> cast(jsonValue, "DECFLOAT");
      case BOOLEAN -> cast(jsonValue, "BOOLEAN");
      case DATE -> cast(jsonValue, "DATE");
      case TIME -> cast(jsonValue, "TIME WITHOUT TIME ZONE");
      case DATETIME -> cast(jsonValue, "TIMESTAMP(0) WITH TIME ZONE"); // second precision
      case TIMESTAMP -> cast(jsonValue, "TIMESTAMP(7) WITH TIME ZONE"); // 100ns precision
      default -> jsonValue;
    };
  }

  private static String cast(String jsonValue, String type) {
    // TRIM removes double quotes at both ends of the JSON text, e.g. a string value "abc" becomes
    // abc before the cast.
    return "CAST(TRIM(BOTH '\"' FROM " + jsonValue + ") AS " + type + ")";
  }
}
