/*
 * Builds the SQL fragments for a hierarchy's sort path. The anchor row gets a path that holds its
 * row_number over the sibling order as a 64-bit integer. Each recursive step appends its own row
 * number to the parent's path, which it reads as up.sort_path.
 */
package com.sap.cds.jdbc.generic.hierarchies;

import com.sap.cds.jdbc.spi.FunctionMapper;
import com.sap.cds.jdbc.spi.SortStrategy;
import com.sap.cds.reflect.CdsBaseType;

public class GenericSortByArrayColumnStrategy implements SortStrategy {

    private final FunctionMapper functionMapper;

    public GenericSortByArrayColumnStrategy( FunctionMapper functionMapper ) {
        this.functionMapper = functionMapper;
    }

    @Override
    public String sortPathAnchor( String siblingOrderBy ) {
        return functionMapper.pathOf( orderByWindowFunction(siblingOrderBy), CdsBaseType.INT64 );
    }

    @Override
    public String sortPathRecurse( String siblingOrderBy ) {
        return functionMapper.appendPath( "up.sort_path", orderByWindowFunction(siblingOrderBy) );
    }

    private static String orderByWindowFunction(String siblingOrderBy) {
        return "row_number() over(order by " + siblingOrderBy + ")";
    }

}
