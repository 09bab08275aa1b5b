/*
 * Turns CQN element references into SQL column names qualified by a table alias, by walking the
 * query abstraction tree of QatNodes. The constructor fixes the current query's selectable root
 * and, if there is one, the enclosing query's root. apply follows each reference segment through
 * node children, maps the element it reaches to a column via SqlMapping, and prefixes the alias of
 * that element's nearest selectable ancestor. startCollate and stopCollate switch a collation
 * suffix on and off; apply(Clause, ref) appends it to qualifying columns.
 */
package com.sap.cds.impl.qat;

import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.docstore.DocStoreUtils;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnValidationException;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public class Ref2QualifiedColumn implements Ref2Column {

	private final QatSelectableNode root;
	private final QatSelectableNode outer;
	private final String rootName;
	private final SqlMapping sqlMapping;
	private final LocaleUtils localeUtils;
	/**
	 * Collation clause that apply(Clause, ref) appends; it is null while no collation is active.
	 */
	private String collate;

	public Ref2QualifiedColumn(Function<CdsStructuredType, SqlMapping> mapping, Deque<QatSelectableNode> outer,
			LocaleUtils localeUtils) {
		this.localeUtils = localeUtils;
		// The deque's last element is the current query, so the descending iterator yields it
		// first and the enclosing query second.
		Iterator<QatSelectableNode> reverse = outer.descendingIterator();
		// qatRoot descends from the given node through its source children to the selectable node
		// that references are resolved against.
		this.root = qatRoot(reverse.next());
		// qualifiedColumnName compares against this name to recognise a leading segment that
		// repeats the entity name.
		this.rootName = root.rowType().getQualifiedName();
		// Only one enclosing level can be reached through "$outer", descended the same way; this
		// stays null for a top-level query.
		this.outer = reverse.hasNext() ? qatRoot(reverse.next()) : null;
		// The mapping is chosen by the root's row type, and this one mapping also names the
		// columns of $outer references.
		this.sqlMapping = mapping.apply(root.rowType());
	}

	/**
	 * While a collation is started, string columns of the query's root get the collation clause.
	 */
	@Override
	public Stream<String> apply(Clause clause, CqnElementRef ref) {
		String column = apply(ref);
		// Columns reached through $outer never get the collation; for other references,
		// LocaleUtils decides from the root's row type whether the column needs it.
		if (collate != null && !ref.firstSegment().equals("$outer") && localeUtils.requiresCollate(root.rowType(), ref)) {
			column += " " + collate;
		}
		return Stream.of(column);
	}

	public String rootAlias() {
		return root.alias();
	}

	public void startCollate(String collate) {
		this.collate = collate;
	}

	public void stopCollate() {
		this.collate = null;
	}

	public String apply(CqnElementRef t) {
		List<? extends CqnReference.Segment> segments = t.segments();
		// The $outer segment is dropped, and the remaining path is resolved against the enclosing
		// query's root.
		if (t.firstSegment().equals("$outer")) {
			return qualifiedColumnName(segments.subList(1, segments.size()), outer);
		}
		return qualifiedColumnName(segments, root);
	}

	private String qualifiedColumnName(List<? extends CqnReference.Segment> segments, QatNode node) {

		boolean firstSegment = true;
		for (CqnReference.Segment s : segments) {
			// A leading segment equal to the root's qualified name only qualifies the path and
			// does not move in the tree; e.g. with root my.Books, the segments my.Books, title
			// resolve like title alone.
			if (firstSegment && s.id().equals(rootName)) {
				// reference being prefixed with entity name
			} else {
				// Each other segment, together with its filter, selects a child node; if no child
				// matches, the result is null and assertNotNull raises an unresolvable-path error.
				node = node.child(s.id(), s.filter());

				assertNotNull(segments, node);

				firstSegment = false;
			}
		}

		// next node should be an element
		if (node instanceof QatElementNode) {

			String columnName = columnName(node);

			// find the nearest QatSelectableNode ancestor
			do {
				// The table alias comes from the closest selectable ancestor, skipping any
				// structured-element nodes in between.
				node = node.parent();
			} while (node != null && !(node instanceof QatSelectableNode));

			assertNotNull(segments, node);

			String tableAlias = ((QatSelectableNode) node).alias();

			return column(tableAlias, columnName);
		}
		// A path that ends on any node other than an element node is rejected.
		throw new CqnValidationException(node.name() + " does not refer to an element");
	}

	private static String column(String alias, String col) {
		return alias + "." + col;
	}

	private static QatSelectableNode qatRoot(QatNode root) {

		Optional<QatNode> next;
		// Follows the first child marked as in-source until there is none; the cast assumes the
		// final node is selectable.
		while ((next = childInSource(root)).isPresent()) {
			root = next.get();
		}

		return (QatSelectableNode) root;
	}

	private static Optional<QatNode> childInSource(QatNode root) {
		return root.children().stream().filter(QatNode::inSource).findFirst();
	}

	private String columnName(QatNode node) {

		QatElementNode elementNode = (QatElementNode) node;
		// An element nested inside a structured element may need a flattened name instead of its
		// mapped one.
		if (node.parent() instanceof QatStructuredElementNode) {

			CdsElement element = elementNode.element();
			String columnName = sqlMapping.columnName(element);

			if (!element.findAnnotation("cds.persistence.name").isPresent()
					&& !DocStoreUtils.targetsDocStore((CdsStructuredType) element.getDeclaringType())) {
				// without an explicit persistence name and outside of a document store,
				// the column name is derived from the path within the structure
				return structuredColumnName(node);
			}

			return columnName;
		}

		CdsElement cdsElement = elementNode.element();
		return sqlMapping.columnName(cdsElement);
	}

	private String structuredColumnName(QatNode node) {

		// column names for structured elements are computed by the default strategy
		List<String> elementName = new ArrayList<>();
		elementName.add(((QatElementNode) node).element().getName());

		node = node.parent();

		// Climbs through every enclosing structured element, so each extra level of nesting adds
		// one more name part.
		while (node instanceof QatStructuredElementNode) {
			QatStructuredElementNode structNode = (QatStructuredElementNode) node;
			elementName.add(structNode.element().getName());

			node = structNode.parent();
		}
		// For street inside address the list is [street, address]; reversing it and joining with
		// underscores gives address_street, which is then passed through delimitedCasing.
		Collections.reverse(elementName);

		return sqlMapping.delimitedCasing(String.join("_", elementName));
	}

	private static void assertNotNull(List<? extends CqnReference.Segment> segments, QatNode node) {
		if (node == null) {
			// build path expression from segments
			CqnElementRef ref = ElementRefImpl.elementRef(segments, null, null);

			throw new CqnValidationException("Unresolvable path expression: " + ref.toJson());
		}
	}
}
