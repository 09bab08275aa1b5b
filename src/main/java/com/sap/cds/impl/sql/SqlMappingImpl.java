/*
 * Maps a CDS row type and its elements to delimited SQL identifiers for tables, localized views,
 * CTEs and columns. When a persistence-name annotation is present, its value is used as given,
 * with no casing applied. Otherwise the name is built from the qualified CDS name, with dots
 * turned into underscores, and then passed through the injected casing function. Column lookups by
 * string, element reference or segment stream all become an underscore-joined path, which is first
 * looked up as an element of the row type. The JSON query methods always throw.
 */
package com.sap.cds.impl.sql;

import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SqlMappingImpl implements SqlMapping {
	public static final String CDS_PERSISTENCE_NAME = "cds.persistence.name";

	private final CdsStructuredType rowType;
	/**
	 * Applied only to names derived from CDS names; annotated persistence names bypass it, both
	 * for tables and for columns.
	 */
	private final Function<String, String> casing;

	public SqlMappingImpl(CdsStructuredType rowType, Function<String, String> casing) {
		this.rowType = rowType;
		this.casing = casing;
	}

	@Override
	public String tableName() {
		// Called before the annotation is read, so a non-entity row type throws even when it
		// carries a persistence name.
		CdsEntity entity = asEntity();
		return annotatedName()
				.map(SQLHelper::delimited)
				.orElseGet(() -> plainTableName(entity.getQualifiedName()));
	}

	@Override
	public String localizedViewName() {
		CdsEntity entity = asEntity();
		// An annotated name that is all upper case is the plain naming form, whose localized view
		// is the derived name, cased (LOCALIZED_MY_BOOKS); any other annotated name is quoted, and
		// its view is "localized." + that name.
		return annotatedName()
				.filter(n -> !uppercaseOnly(n))
				.map(n -> SQLHelper.delimited(LocaleUtils.localizedEntityName(n)))
				.orElseGet(() -> plainTableName(LocaleUtils.localizedEntityName(entity)));
	}

	private boolean uppercaseOnly(String n) {
		// Locale.US keeps the check independent of the default locale; "MY_BOOKS" passes,
		// "My_Books" does not.
		return n.equals(n.toUpperCase(Locale.US));
	}

	private CdsEntity asEntity() {
		if (!(rowType instanceof CdsEntity)) {
			throw new IllegalStateException(rowType.getQualifiedName() + "is no entity");
		}
		return (CdsEntity) rowType;
	}

	private Optional<String> annotatedName() {
		return rowType.findAnnotation(CDS_PERSISTENCE_NAME).map(CdsAnnotation::getValue);
	}

	/**
	 * For example, "my.Books" becomes "my_Books", is then cased and finally delimited.
	 */
	public String plainTableName(String qualifiedEntityName) {
		return delimitedCasing(qualifiedEntityName.replace(".", "_"));
	}

	@Override
	public String columnName(String elementName) {
		// A name matching an element uses that element's annotation or cased name; otherwise a
		// path such as "author.name" is parsed into segments, joined to "author_name", cased and
		// delimited.
		return rowType.findElement(elementName)
				.map(this::columnName)
				.orElseGet(() -> delimitedCasing(underscoreSeparated(ElementRefImpl.parse(elementName))));
	}

	@Override
	public String columnName(CqnElementRef ref) {
		// The reference is flattened to one underscore-joined name and resolved like a plain
		// element name, so a ref author.ID can match a flattened element "author_ID".
		return columnName(underscoreSeparated(ref));
	}

	@Override
	public String columnName(Stream<? extends CqnReference.Segment> segments) {
		return columnName(underscoreSeparated(segments));
	}

	@Override
	public String columnName(CdsElement element) {
		return SQLHelper.delimited(undelimitedColumnName(element));
	}

	/**
	 * The annotated value is returned unchanged; only the fallback element name goes through
	 * casing.
	 */
	private String undelimitedColumnName(CdsElement element) {
		Optional<CdsAnnotation<String>> persistenceName = element.findAnnotation(CDS_PERSISTENCE_NAME);
		if (persistenceName.isPresent()) {
			return persistenceName.get().getValue();
		} else {
			return casing.apply(element.getName());
		}
	}

	private static String underscoreSeparated(CqnElementRef ref) {
		return underscoreSeparated(ref.stream());
	}

	private static String underscoreSeparated(Stream<? extends CqnReference.Segment> segments) {
		// Segments author and name give "author_name"; an empty stream gives an empty string.
		return segments.map(CqnReference.Segment::id).collect(Collectors.joining("_"));
	}

	public CdsStructuredType getRowType() {
		return rowType;
	}

	@Override
	public String delimitedCasing(String undelimited) {
		return SQLHelper.delimited(casing.apply(undelimited));
	}

	@Override
	public String cteName() {
		// For an entity "my.Books" this gives the cased and delimited form of "my_Books_CTE".
		return plainTableName(rowType.getQualifiedName().concat(".CTE"));
	}

	@Override
	public String jsonQuery(String json, String jsonPath) {
		throw new UnsupportedOperationException("JSON queries are not supported by this data store");
	}

	@Override
	public String jsonValue(String contextItem, String jsonPath, CdsBaseType type) {
		throw new UnsupportedOperationException("JSON value queries are not supported by this data store");
	}
}
