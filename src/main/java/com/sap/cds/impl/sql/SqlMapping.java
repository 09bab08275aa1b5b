/*
 * Derives SQL table, view, column and JSON path names from a CDS row type and its elements. An
 * explicit persistence-name annotation, when present, is delimited and wins. Otherwise, a
 * qualified name has its dots replaced by underscores, and a structured reference has its segments
 * joined with underscores. The instance methods use the wrapped row type; the static helpers work
 * on a bare name or element.
 */
package com.sap.cds.impl.sql;

import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.docstore.DocStoreUtils;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Contains constants and methods related to SQL data.
 */
public class SqlMapping {

	private static final String CDS_PERSISTENCE_NAME = "cds.persistence.name";

	private final CdsStructuredType rowType;

	public SqlMapping(CdsStructuredType rowType) {
		this.rowType = rowType;
	}

	public String tableName() {
		// asEntity runs first, so a non-entity row type throws even when it has the annotation;
		// without it, my.bookshop.Books becomes my_bookshop_Books, undelimited.
		CdsEntity entity = asEntity();
		return annotatedName()
				.map(SQLHelper::delimited)
				.orElseGet(() -> plainTableName(entity.getQualifiedName()));
	}

	public String localizedViewName() {
		CdsEntity entity = asEntity();
		return annotatedName()
				.filter(n -> !uppercaseOnly(n))
				.map(n -> SQLHelper.delimited(LocaleUtils.localizedEntityName(n)))
				.orElseGet(() -> plainTableName(LocaleUtils.localizedEntityName(entity)));
	}

	private boolean uppercaseOnly(String n) {
		// Locale.US keeps the check independent of the JVM's default locale.
		return n.equals(n.toUpperCase(Locale.US));
	}

	private CdsEntity asEntity() {
		if (!(rowType instanceof CdsEntity)) {
			throw new IllegalStateException(rowType.getQualifiedName() + " is no entity");
		}
		return (CdsEntity) rowType;
	}

	private Optional<String> annotatedName() {
		return rowType
				.findAnnotation(CDS_PERSISTENCE_NAME)
				.map(CdsAnnotation::getValue);
	}

	public static String plainTableName(String qualifiedEntityName) {
		return qualifiedEntityName.replace(".", "_");
	}

	public String columnName(String elementName) {
		return rowType
				.findElement(elementName)
				.map(SqlMapping::columnName)
				.orElseGet(() -> underscoreSeparated(ElementRefImpl.parse(elementName)));
	}

	public String columnName(CqnElementRef ref) {
		// The ref is flattened first, e.g. segments author and name give author_name, which is
		// then looked up as an element name.
		return columnName(underscoreSeparated(ref));
	}

	public String columnName(Stream<? extends CqnReference.Segment> segments) {
		return columnName(underscoreSeparated(segments));
	}

	public static String columnName(CdsElement element) {
		Optional<CdsAnnotation<String>> persistenceName = element.findAnnotation(CDS_PERSISTENCE_NAME);
		if (persistenceName.isPresent()) {
			// Persistence provides exact quoted column name
			return SQLHelper.delimited(persistenceName.get().getValue());
		} else {
			String name = element.getName();
			CdsStructuredType declaringType = element.getDeclaringType();
			// Elements of doc-store types are delimited even without the annotation.
			if (DocStoreUtils.targetsDocStore(declaringType)) {
				return SQLHelper.delimited(name);
			}
			return name;
		}
	}

	private static String underscoreSeparated(CqnElementRef ref) {
		return underscoreSeparated(ref.segments().stream());
	}

	private static String underscoreSeparated(Stream<? extends CqnReference.Segment> segments) {
		return segments.map(CqnReference.Segment::id).collect(Collectors.joining("_"));
	}

	public CdsStructuredType getRowType() {
		return rowType;
	}

	public String jsonObjectPath(CqnElementRef ref) {
		return ref.segments()
			.stream()
			.map(seg -> "\""+seg.id()+"\"")
			.collect(Collectors.joining("."));
	}

}
