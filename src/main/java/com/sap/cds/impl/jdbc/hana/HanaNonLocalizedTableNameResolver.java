package com.sap.cds.impl.jdbc.hana;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.qat.TableNameResolver;
import com.sap.cds.impl.sql.SqlMapping;
import com.sap.cds.reflect.CdsEntity;

public class HanaNonLocalizedTableNameResolver implements TableNameResolver {

	@Override
	public String tableName(Context context, CdsEntity entity) {
		return new SqlMapping(entity).tableName();
	}
}
