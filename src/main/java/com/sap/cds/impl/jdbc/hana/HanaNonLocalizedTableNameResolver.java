/*
 * Always returns the plain table name from SqlMapping, ignoring any locale, unlike
 * HanaTableNameResolver.
 */
package com.sap.cds.impl.jdbc.hana;

import com.sap.cds.jdbc.spi.TableNameResolver;
import com.sap.cds.impl.sql.SqlMapping;
import com.sap.cds.reflect.CdsEntity;

public class HanaNonLocalizedTableNameResolver implements TableNameResolver {

	@Override
	public String tableName(CdsEntity entity) {
		return new SqlMapping(entity).tableName();
	}
}
