/*
 * Resolves a table name for HANA: a localized entity maps to its localized view name only when the
 * session has a locale; otherwise the plain table name is used.
 */
package com.sap.cds.impl.jdbc.hana;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.impl.qat.TableNameResolver;
import com.sap.cds.impl.sql.SqlMapping;
import com.sap.cds.reflect.CdsEntity;

public class HanaTableNameResolver implements TableNameResolver {

	@Override
	public String tableName(Context context, CdsEntity entity) {
		SqlMapping mapping = new SqlMapping(entity);
		if (LocaleUtils.isLocalized(entity) && null != context.getSessionContext().getLocale()) {
			return mapping.localizedViewName();
		}
		return mapping.tableName();
	}
}
