package com.sap.cds.jdbc.hana;

import com.sap.cds.impl.sql.SqlMapping;
import com.sap.cds.jdbc.spi.TableNameResolver;
import com.sap.cds.reflect.CdsEntity;

/**
 * Returns the non localized table name of the given entity.
 */
public class HanaNonLocalizedTableNameResolver implements TableNameResolver {

	@Override
	public String tableName(CdsEntity entity) {
		// Uses the plain entity mapping and never a localized view.
		return new SqlMapping(entity).tableName();
	}

}
