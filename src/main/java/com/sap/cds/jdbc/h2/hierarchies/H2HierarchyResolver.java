/*
 * Rewrites a hierarchical CQN select for H2 by turning its source into a hierarchy CTE and then
 * wrapping the select in table functions or filters, one per hierarchy transformation. before()
 * builds the ROOT_HIERARCHY CTE and sets nodeId and parentId. The apply methods then replace the
 * select field or add a node_id IN subquery filter over rootHierarchy. Sibling order is held in
 * one shared SiblingOrderBy that several steps add to.
 */
package com.sap.cds.jdbc.h2.hierarchies;

import com.sap.cds.CqnTableFunction;
import com.sap.cds.impl.builder.model.InSubquery;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.jdbc.generic.hierarchies.GenericHierarchyResolver;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnEntitySelector;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.transformation.CqnAncestorsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnDescendantsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnFilterTransformation;
import com.sap.cds.ql.cqn.transformation.CqnHierarchySubsetTransformation;
import com.sap.cds.ql.cqn.transformation.CqnSearchTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTopLevelsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformationVisitor;
import com.sap.cds.ql.hana.HANA;
import com.sap.cds.ql.hana.Hierarchy;
import com.sap.cds.ql.hana.HierarchySubset;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.transformations.HierarchyUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

public class H2HierarchyResolver extends GenericHierarchyResolver {

	private static final Literal<Number> ZERO = CQL.constant(0);
	private static final Literal<Number> ONE = CQL.constant(1);

	private static final String PARENT_ID = "parent_id";
	private static final String NODE_ID = "node_id";
	private static final String HIERARCHY_TREE_SIZE = "hierarchy_tree_size";
	private static final String HIERARCHY_RANK = "hierarchy_rank";

	/**
	 * Handed to the hierarchy as a Supplier, so specs added later by applyDefaultOrder and
	 * applyTopLevels land in the same list object the hierarchy was given.
	 */
	private SiblingOrderBy siblingOrderBy = new SiblingOrderBy();

	public H2HierarchyResolver(CdsModel model, Select<?> select) {
		super(model, select);
	}

	@Override
	protected void before(CqnSelect original) {
		super.before(original);
		if (isHierarchicalSelect) {
			// row type of the source before hierarchy columns are added
			var sourceRowType = CqnStatementUtils.rowType(model, select);
			// exclude computed hierarchy elements
			select.excluding(COMPUTED_ELEMENTS);
			// always add node_id & parent_id, used for hierarchy & sub-queries
			Select<?> hierarchySource = HierarchyUtils.addNodeAndParentElements(model, select, original.transformations());
			// definite order needed for siblings for transformers
			rootHierarchy = HANA.hierarchy(hierarchySource).orderBy(siblingOrderBy).asCte("ROOT_HIERARCHY");
			// The outer select reads every CTE column plus DistanceFromRoot, hides the tree size
			// and rank columns, and keeps the original hints.
			select = Select.from(rootHierarchy)
					.columns(CQL.star(), distanceFromRoot())
					.excluding(HIERARCHY_TREE_SIZE, HIERARCHY_RANK)
					.hints(original.hints());
			// node_id & parent_id might be lowercase in data source => find definition
			nodeId = findCaseInsensitive(sourceRowType, NODE_ID);
			// The row type is taken before node and parent elements are added, so if the source
			// has no such element the lowercase constant name is used.
			parentId = findCaseInsensitive(sourceRowType, PARENT_ID);
			// The target entity's own query supplies the default sibling order below.
			var targetEntity = (CdsEntity) CqnStatementUtils.rowType(model, original.from());
			// add order by from entity 'order by'
			applyDefaultOrder(targetEntity);
		}
	}

	@Override
	protected void copySelectList(List<CqnSelectListItem> slis) {
		// Non-hierarchical selects keep the generic copy of the whole select list.
		if (!isHierarchicalSelect) {
			super.copySelectList(slis);
			return;
		}
		// keep the current columns
		var all = new ArrayList<CqnSelectListItem>(select.items());
		// and append the expands of the given select list
		var expands = slis.stream().filter(sli -> sli.isExpand()).toList();
		// Only expands are taken from the given list, because before() already set the hierarchy
		// columns and plain columns would replace them.
		all.addAll(expands);
		select.columns(all);
	}

	/**
	 * node_id asc goes in first and the entity's order by is prepended ahead of it, giving for
	 * example [name asc, node_id asc], so node_id only breaks ties.
	 */
	private void applyDefaultOrder(CdsEntity target) {
		// always make ordering definite
		siblingOrderBy.orderBy(CQL.get(NODE_ID));
		// order by of the entity's query takes precedence
		target.query().map(CqnEntitySelector::orderBy)
				.ifPresent(siblingOrderBy::orderBy);

	}

	// element names may differ in case => use the name as defined in the row type
	private static String findCaseInsensitive(CdsStructuredType type, String name) {
		// falls back to the given name if no element matches
		return type.elements()
				.map(CdsElementDefinition::getName)
				.filter(name::equalsIgnoreCase).findFirst()
				.orElse(name);
	}

	@Override
	protected void applyTopLevels(CqnTopLevelsTransformation topLevels) {
		// The outer order by moves into the sibling order, ahead of the defaults, and is cleared
		// on the outer select.
		siblingOrderBy.orderBy(stashOrderBy());
		defineFilteredHierarchy();

		// The limiter predicate is built from the requested levels and the expandLevels entries.
		CqnPredicate f = limiter(topLevels.levels(), topLevels.expandLevels());
		applyFilter(() -> f);

		// compute descendant counts and drill state
		computeDescendantsCountsAndDrillState();
	}

	private void defineFilteredHierarchy() {
		// The current select becomes the input of a FilteredHierarchy table function named
		// FILTERED_HIERARCHY, which later steps refer to by that name.
		CqnTableFunction func = new H2HierarchyFunctions.FilteredHierarchy(select, "FILTERED_HIERARCHY");
		select = Select.from(func);
	}

	private void computeDescendantsCountsAndDrillState() {
		// Adds DescendantCount over the full filtered hierarchy and LimitedDescendantCount over
		// the level-limited one, which drillState compares.
		CqnTableFunction func = new H2HierarchyFunctions.ComputeDescendantCounts(select, "FILTERED_HIERARCHY",
				"DescendantCount", "LIMITED_HIERARCHY", "LimitedDescendantCount");
		select = Select.from(func);
		applyCompute(() -> List.of(drillState(), limitedRank()));
		select.orderBy(CQL.plain("sort_path").asc());
	}

	private static CqnSelectListValue distanceFromRoot() {
		// hierarchy_level starts at 1 for roots, so a root gets 0 and its children 1.
		return CQL.get("hierarchy_level").minus(ONE).as("DistanceFromRoot");
	}

	private static CqnSelectListValue limitedRank() {
		// Zero-based position in sort_path order: the first row gets 0.
		return CQL.func("row_number").over().orderBy(CQL.plain("sort_path").asc()).minus(ONE).type(CdsBaseType.INT64).as("LimitedRank");
	}

	private CqnSelectListValue drillState() {
		CqnPredicate isLeaf = ExpressionBuilder.create(CQL.plain("is_leaf")).predicate();
		CqnPredicate noDescUnlimited = DESCENDANT_COUNT_REF.eq(ZERO);
		CqnPredicate noDescLimited = LIMITED_DESCENDANT_COUNT_REF.eq(ZERO);

		// Cases are checked in order: a node with DescendantCount 3 and LimitedDescendantCount 0
		// is COLLAPSED, and with LimitedDescendantCount 2 it is EXPANDED.
		CqnSelectListValue drillState = CQL.when(isLeaf).then(LEAF)
		.when(noDescUnlimited).then(LEAF)
		.when(noDescLimited).then(COLLAPSED)
		.orElse(EXPANDED)
		.<String>type(CdsBaseType.STRING)
		.as("DrillState");
		return drillState;
	}

	@Override
	protected void applyAncestors(CqnAncestorsTransformation trafo) {
		subSet(trafo, HANA::ancestors);
	}

	@Override
	protected void applyDescendants(CqnDescendantsTransformation trafo) {
		checkDescendantsInput(trafo);

		CqnPredicate startWhere = startWhere(trafo);
		// The table function yields the direct children of nodes that match startWhere.
		CqnTableFunction directDescendants = new H2HierarchyFunctions.ComputeDirectDescendants(model, select, startWhere);

		select = Select.from(directDescendants);

		// add drill state
		CqnSelectListValue drillState = CQL.when(CQL.get("DescendantCount").gt(ZERO)).then(COLLAPSED).orElse(LEAF)
				.<String>type(CdsBaseType.STRING).as("DrillState");
		applyCompute(() -> List.of(drillState));
	}

	private List<CqnSortSpecification> stashOrderBy() {
		// Copied before clearing, so the returned specs survive the reset below.
		List<CqnSortSpecification> sob = List.copyOf(select.orderBy());
		// clear order by
		select.orderBy(List.of());
		return sob;
	}

	private void subSet(CqnHierarchySubsetTransformation subsetTrafo, Function<Hierarchy, HierarchySubset> factory) {
		CqnPredicate startWhere = startWhere(subsetTrafo);
		// With keepStart and no filter or search there is nothing to restrict. The reference check
		// works because startWhere returns CQL.TRUE itself in that case.
		if (subsetTrafo.keepStart() && startWhere == CQL.TRUE) {
			return;
		}
		HierarchySubset subset = factory.apply(rootHierarchy);
		subset.distance(subsetTrafo.distanceFromStart(), subsetTrafo.keepStart());

		subset.startWhere(startWhere);

		// The subset is taken over rootHierarchy, so distinct node ids of the matching nodes
		// restrict the current select through the filter below.
		Select<?> subquery = Select.from(subset).columns(nodeId).distinct().hints(select.hints());
		// clear default order, but remember
		List<CqnSortSpecification> sob = stashOrderBy();
		applyFilter(() -> InSubquery.in(CQL.get(nodeId), subquery));
		// Only descendants get the stashed order back; for ancestors it stays cleared.
		if (subset.isDescendants()) {
			select.orderBy(sob);
		}
	}

	private CqnPredicate startWhere(CqnHierarchySubsetTransformation subsetTrafo) {
		// Starts from CQL.TRUE and ANDs in each filter and search predicate in order.
		var v = new TrafoPredicatedVisitor();
		subsetTrafo.transformations().forEach(t -> t.accept(v));
		return v.predicate;
	}

	private static class TrafoPredicatedVisitor implements CqnTransformationVisitor {

		CqnPredicate predicate = CQL.TRUE;

		@Override
		public void visit(CqnFilterTransformation trafo) {
			predicate = CQL.and(predicate, trafo.filter());
		}

		@Override
		public void visit(CqnSearchTransformation trafo) {
			predicate = CQL.and(predicate, trafo.search());
		}

	}

	// sort specifications added later take precedence over earlier ones
	private static class SiblingOrderBy implements Supplier<List<CqnSortSpecification>> {

		LinkedList<CqnSortSpecification> sortSpecs = new LinkedList<>();

		@Override
		public List<CqnSortSpecification> get() {
			return sortSpecs;
		}

		public void orderBy(List<CqnSortSpecification> specs) {
			// Prepending gives new specs precedence: [node_id asc] plus [name asc] becomes [name
			// asc, node_id asc].
			sortSpecs.addAll(0, specs);
		}

		public void orderBy(ElementRef<Object> ref) {
			orderBy(ref.asc());
		}

		public void orderBy(CqnSortSpecification sortSpec) {
			orderBy(List.of(sortSpec));
		}
	}

}
