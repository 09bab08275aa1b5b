package com.sap.cds;

import java.util.Map;

/**
 * A row of a query result.
 */
public interface Row extends Map<String, Object> {

}
