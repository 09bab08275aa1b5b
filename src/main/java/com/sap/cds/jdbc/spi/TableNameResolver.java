package com.sap.cds.jdbc.spi;

import com.sap.cds.reflect.CdsEntity;

/**
 * Gives the name of the table or view an entity is read from.
 */
public interface TableNameResolver {

	/**
	 * The name may be that of a view rather than a table.
	 */
	String tableName(CdsEntity entity);

}
