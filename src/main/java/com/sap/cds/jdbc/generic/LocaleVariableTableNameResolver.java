package com.sap.cds.jdbc.generic;

import java.util.Locale;
import java.util.function.Function;

import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.jdbc.spi.TableNameResolver;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * With a locale, entities are read from their localized views, which select the texts of the
 * locale that the session variable holds.
 */
public class LocaleVariableTableNameResolver implements TableNameResolver {

	private final Function<CdsStructuredType, SqlMapping> sqlMapping;
	private final Locale locale;

	public LocaleVariableTableNameResolver(Function<CdsStructuredType, SqlMapping> sqlMapping, Locale locale) {
		this.sqlMapping = sqlMapping;
		this.locale = locale;
	}

	@Override
	public String tableName(CdsEntity entity) {
		SqlMapping mapping = sqlMapping.apply(entity);
		// The locale decides only whether the view is read. The view takes its language from the
		// session variable.
		return locale == null ? mapping.tableName() : mapping.localizedViewName();
	}

}
