package com.sap.cds.impl.localized;

import java.util.Locale;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;

/**
 * What locales change: the names of localized views and the sorting of strings.
 */
public class LocaleUtils {

	/**
	 * Ends with a dot, so "my.Books" becomes "localized.my.Books".
	 */
	private static final String LOCALIZED = "localized.";

	private final CdsModel model;

	public LocaleUtils(CdsModel model) {
		this.model = model;
	}

	/**
	 * @return the language of the locale, as texts tables hold it, or null for no locale
	 */
	public static String getLocaleString(Locale locale) {
		// Only the language is kept, so Locale.GERMANY and Locale.GERMAN both give "de".
		return locale == null ? null : locale.getLanguage();
	}

	public static String localizedEntityName(String entityName) {
		return LOCALIZED + entityName;
	}

	public static String localizedEntityName(CdsEntity entity) {
		return localizedEntityName(entity.getQualifiedName());
	}

	/**
	 * @return true if the query sorts by strings, so a collation for the locale is needed
	 */
	public boolean requiresCollationClause(CqnSelect select, Locale locale) {
		// Without a locale or without sorting, no collation is needed.
		if (locale == null || select.orderBy().isEmpty()) {
			return false;
		}
		CdsStructuredType target = CqnStatementUtils.targetType(model, select);
		// Refs are looked up as elements of the target; other sort values, such as expressions,
		// count by their inferred type, and a value of unknown type does not count.
		return select.orderBy().stream().anyMatch(o -> o.value().isRef() ? requiresCollate(target, o.value().asRef())
				: CqnStatementUtils.getCdsType(target, o.value()).filter(LocaleUtils::isString).isPresent());
	}

	/**
	 * @return true if the ref reads a string element, which sorts by the locale
	 */
	public boolean requiresCollate(CdsStructuredType type, CqnElementRef ref) {
		// An element that is not found or is not of a simple type, such as a structure or an
		// association, gives false.
		return CdsModelUtils.findElement(type, ref).filter(e -> e.getType().isSimple())
				.map(e -> isString(e.getType().as(CdsSimpleType.class).getType())).orElse(false);
	}

	private static boolean isString(CdsBaseType type) {
		// Only STRING and LARGE_STRING sort by the locale.
		return type == CdsBaseType.STRING || type == CdsBaseType.LARGE_STRING;
	}

}
