package com.sap.cds.jdbc.generic;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Function;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.jdbc.spi.TableNameResolver;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * With a locale, entities are read from the localized views of that locale, such as
 * localized_de_my_Books, if the locale is one of the supported_locales; other locales read the
 * localized view without locale.
 */
public class LocaleNameTableNameResolver implements TableNameResolver {

	private final Function<CdsStructuredType, SqlMapping> sqlMapping;
	private final DataStoreConfiguration config;
	private final Locale locale;

	public LocaleNameTableNameResolver(Function<CdsStructuredType, SqlMapping> sqlMapping, DataStoreConfiguration config,
			Locale locale) {
		this.sqlMapping = sqlMapping;
		this.config = config;
		this.locale = locale;
	}

	@Override
	public String tableName(CdsEntity entity) {
		// Without a locale, the plain table is read.
		SqlMapping mapping = sqlMapping.apply(entity);
		if (locale == null) {
			return mapping.tableName();
		}
		String language = LocaleUtils.getLocaleString(locale);
		// Entries of supported_locales are separated by commas and trimmed, so "de, fr" also
		// matches fr.
		String supported = config.getProperty("supported_locales", "");
		if (Arrays.stream(supported.split(",")).map(String::trim).anyMatch(language::equals)) {
			// Example: locale de and my.Books give localized_de_my_Books, cased and delimited by
			// the mapping.
			return mapping.delimitedCasing(("localized." + language + "." + entity.getQualifiedName()).replace('.', '_'));
		}
		return mapping.localizedViewName();
	}

}
