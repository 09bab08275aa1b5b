package com.sap.cds.util.transformations;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.transformation.CqnAncestorsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnDescendantsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTopLevelsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CqnStatementUtils;

/**
 * Helpers for hierarchies, whose rows have the elements node_id and parent_id.
 */
public final class HierarchyUtils {

	private static final String NODE_ID = "node_id";
	private static final String PARENT_ID = "parent_id";

	private HierarchyUtils() {
	}

	public static boolean isHierarchical(CqnTransformation transformation) {
		return transformation instanceof CqnTopLevelsTransformation || transformation instanceof CqnAncestorsTransformation
				|| transformation instanceof CqnDescendantsTransformation;
	}

	/**
	 * @return the name of the element whose name equals the given one, case aside; or the given one
	 */
	public static String findCaseInsensitiveName(CdsStructuredType type, String name) {
		return find(type, name).map(CdsElement::getName).orElse(name);
	}

	public static Optional<CdsElement> findNodeId(CdsStructuredType type) {
		return find(type, NODE_ID);
	}

	private static Optional<CdsElement> find(CdsStructuredType type, String name) {
		// Only the element name is lower-cased, so the given name must already be lower case.
		// Element NODE_ID matches "node_id", but "Node_Id" matches nothing. Locale.US keeps
		// lower-casing independent of the default locale.
		return type.elements().filter(e -> e.getName().toLowerCase(Locale.US).equals(name)).findFirst();
	}

	public static CqnSelectListItem nodeIdRef(Select<?> source, String nodeId) {
		return CQL.get(nodeId);
	}

	/**
	 * @return a copy of the query without transformations and excluded elements that selects the
	 *         node and parent ids, as the source of a hierarchy
	 */
	public static Select<?> addNodeAndParentElements(CdsModel model, Select<?> select,
			List<CqnTransformation> transformations) {
		SelectBuilder<?> source = SelectBuilder.copyShallow(select);
		// Transformations are cleared so the source does not apply them again.
		source.transformations().clear();
		// A star select list is left whole.
		if (!CqnStatementUtils.isSelectStar(source.items())) {
			// the excluded elements, such as those that the hierarchy computes, leave the source
			source.columns(source.items().stream()
					.filter(i -> !(i.isRef() && source.excluding().contains(i.asRef().path()))).toList());
			CdsStructuredType rowType = CqnStatementUtils.rowType(model, select.from());
			// Each id is added once, under the spelling the row type uses.
			for (String name : List.of(NODE_ID, PARENT_ID)) {
				String element = findCaseInsensitiveName(rowType, name);
				if (source.items().stream().noneMatch(i -> i.isRef() && i.asRef().path().equals(element))) {
					source.addItem(CQL.get(element));
				}
			}
		}
		return source;
	}

}
