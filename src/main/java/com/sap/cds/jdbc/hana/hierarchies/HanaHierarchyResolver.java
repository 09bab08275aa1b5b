/*
 * Rewrites a hierarchical CQN select into HANA hierarchy functions. before() trims the select
 * list, builds a ROOT_HIERARCHY CTE over the node and parent elements, optionally wraps it in a
 * descendants aggregate, and selects derived columns from it. The transformation hooks then narrow
 * the fields select and rootHierarchy further. after() adds drill state and a rank fallback order.
 * The fields transformations and filtered carry state between these calls: subSet raises filtered
 * for ancestors so that a later applyTopLevels pushes that filter into its own hierarchy.
 */
package com.sap.cds.jdbc.hana.hierarchies;

import com.sap.cds.impl.builder.model.InSubquery;
import com.sap.cds.jdbc.generic.hierarchies.GenericHierarchyResolver;
import com.sap.cds.jdbc.generic.hierarchies.UsedRefsCollector;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Selectable;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.transformation.CqnAncestorsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnDescendantsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnHierarchySubsetTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTopLevelsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.ql.hana.HANA;
import com.sap.cds.ql.hana.Hierarchy;
import com.sap.cds.ql.hana.HierarchySubset;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.transformations.HierarchyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class HanaHierarchyResolver extends GenericHierarchyResolver<Hierarchy> {

	/**
	 * Shared literals for converting the one-based hierarchy columns and for the zero checks in
	 * drillState.
	 */
	private static final Literal<Number> ZERO = CQL.constant(0);
	private static final Literal<Number> ONE = CQL.constant(1);

	/**
	 * Raw columns produced by the HANA hierarchy function; each is exposed only through a derived
	 * column that subtracts one, and is excluded otherwise.
	 */
	private static final String HIERARCHY_TREE_SIZE = "hierarchy_tree_size";
	private static final String HIERARCHY_LEVEL = "hierarchy_level";
	private static final String HIERARCHY_RANK = "hierarchy_rank";

	/**
	 * Set only in before() for hierarchical selects; after() reads it back to find the last
	 * descendants transformation.
	 */
	private List<CqnTransformation> transformations;

	/**
	 * Raised by subSet for ancestors with a real start condition and read by applyTopLevels;
	 * nothing resets it.
	 */
	private boolean filtered;

	public HanaHierarchyResolver(CdsModel model, Select<?> select) {
		super(model, select);
	}

	@Override
	protected void before(CqnSelect original) {
		super.before(original);

		if (isHierarchicalSelect) {
			this.transformations = original.transformations();

			// extract node / parent ids
			CdsStructuredType sourceRowType = CqnStatementUtils.rowType(model, select);
			// Matching is case-insensitive; if no element matches, the lower-case name itself is
			// used.
			this.nodeId = findCaseInsensitive(sourceRowType, "node_id");
			this.parentId = findCaseInsensitive(sourceRowType, "parent_id");

			// Computed elements are excluded from the base select because they are recomputed from
			// the hierarchy columns further down.
			Set<String> excludes = new HashSet<>(COMPUTED_ELEMENTS); // we'll get to them later...
			// check for sibling order
			CdsEntity targetEntity = (CdsEntity) CqnStatementUtils.rowType(model, original.from());
			List<CqnSortSpecification> sortSpecs = defaultSortOrder(targetEntity);

			List<CqnSelectListItem> allSelectListItems = new ArrayList<>(originalItems);
			Map<String, Value<?>> selectedAggregates = findDescendantsAggregates(sourceRowType, originalItems);
			// Unused elements are trimmed only for an explicit select list without a star; an
			// empty or star list keeps every element except computed and annotated aggregate ones.
			if (!allSelectListItems.isEmpty() && allSelectListItems.stream().noneMatch(CqnSelectListItem::isStar)) {
				UsedRefsCollector collect = new UsedRefsCollector(sourceRowType);
				collect.usedBySelectList(allSelectListItems);
				collect.usedByOrderByTransformation(transformations);
				collect.usedByOrderBy(sortSpecs);
				collect.usedByExpression(selectedAggregates.values());
				excludes.addAll(collect.unused());
			}
			// Annotated aggregate elements are excluded whatever the select list contains.
			excludes.addAll(annotatedAggregates(sourceRowType).map(CdsElementDefinition::getName).toList());

			select.excluding(excludes);

			// The hierarchy source is built from the trimmed select, so exclusions must be applied
			// before this call.
			hierarchySource = HierarchyUtils.addNodeAndParentElements(model, select, transformations);

			Hierarchy hanaHierarchy = HANA.hierarchy(hierarchySource).orderBy(CQL.get("node_id").asc())
					.asCte("ROOT_HIERARCHY");
			rootHierarchy = hanaHierarchy;
			// limit depth for plain top levels
			if (!transformations.isEmpty() && transformations.getFirst() instanceof CqnTopLevelsTransformation tl 
					&& tl.levels() > 0 
					&& tl.expandLevels().isEmpty()
					&& selectedAggregates.isEmpty()) {
				hanaHierarchy.depth((int) tl.levels() + 1);
			}

			CqnSource source = rootHierarchy;

			// DescendantCount, DistanceFromRoot and Rank are derived from the raw columns, which
			// the excluding call below then hides.
			List<Selectable> selectList = new ArrayList<>(List.of(CQL.star(), descendantCount(), distanceFromRoot(), 
					rank()));
			Map<String, Object> hints = new HashMap<>(original.hints());

			// With aggregates the root hierarchy is wrapped in a descendants aggregate carrying
			// one measure per aggregate, aliased by element name.
			if (!selectedAggregates.isEmpty()) {
				List<CqnSelectListValue> measures = selectedAggregates.entrySet()
						.stream()
						.map(e -> e.getValue().as(e.getKey()))
						.toList();

				source = HierarchyDescendantsAggregateBuilder.create(hanaHierarchy)
						.measures(measures);
				// disable HEX plan for descendants aggregate
				hints.put("hana.USE_HEX_PLAN", false);
				hints.put("hdb.NO_USE_HEX_PLAN", true);
			}

			// The rewritten select replaces the field, so later hooks build on this hierarchy
			// select rather than on the entity.
			select = SelectBuilder.from(source)
					.columns(selectList)
					.excluding(HIERARCHY_TREE_SIZE, HIERARCHY_LEVEL, HIERARCHY_RANK).hints(hints);

			// The entity's default sort order becomes the order of the new select, which later
			// hooks stash as sibling order.
			applyOrderBy(() -> sortSpecs);
		}
	}

	private static String findCaseInsensitive(CdsStructuredType type, String name) {
		return type.elements()
				.map(CdsElementDefinition::getName)
				.filter(name::equalsIgnoreCase)
				.findFirst()
				.orElse(name);
	}

	/**
	 * The loop walks backwards, so only the last descendants transformation gets a drill state
	 * column.
	 */
	@Override
	protected void after() {
		if (isHierarchicalSelect) {
			// add drill state for descendant trafos
			ListIterator<CqnTransformation> iter = transformations.listIterator(transformations.size());
			while (iter.hasPrevious()) {
				if (iter.previous() instanceof CqnDescendantsTransformation d) {
					addDescendantsDrillState((SelectBuilder<?>) select, d);
					break;
				}
			}
			// hierarchy subsets do not guarantee sibling order
			if (select.orderBy().isEmpty()) {
				select.orderBy(HIERARCHY_RANK);
			}
		}
	}

	/**
	 * Wraps the current select in a LIMITED_HIERARCHY filtered by the limiter, then maps virtual
	 * columns onto it. When an ancestors filter is pending, the rows are first rebuilt as
	 * FILTERED_HIERARCHY, so DescendantCount counts only the filtered rows.
	 */
	protected void applyTopLevels(final CqnTopLevelsTransformation topLevels) {
		// push down current filter
		if (filtered) {
			List<CqnSortSpecification> sob = stashOrderBy();
			Hierarchy hierarchy = HANA.hierarchy(select.excluding(HIERARCHY_TREE_SIZE, HIERARCHY_LEVEL, HIERARCHY_RANK, 
					"DescendantCount"))
				.asCte("FILTERED_HIERARCHY");
			hierarchy.orderBy(sob);
			select = Select.from(hierarchy).columns(CQL.star(), descendantCount())
					.excluding(HIERARCHY_TREE_SIZE, HIERARCHY_LEVEL, HIERARCHY_RANK);
		}
		CqnPredicate f = limiter(topLevels.levels(), topLevels.expandLevels());
		// The order is stashed before filtering so that it becomes the sibling order of the new
		// hierarchy, not an order on the outer select.
		List<CqnSortSpecification> siblingOrderBy = stashOrderBy();

		applyFilter(() -> f);

		Hierarchy hierarchy = HANA.hierarchy(select).orderBy(siblingOrderBy).asCte("LIMITED_HIERARCHY");

		select = Select.from(hierarchy).columns(computeVirtual(originalItems)); 
	}

	/**
	 * An empty select list yields star, LimitedDescendantCount and DrillState; otherwise only the
	 * virtual refs are replaced.
	 */
	private List<CqnSelectListItem> computeVirtual(List<CqnSelectListItem> slis) {
		if (slis.isEmpty()) {
			List<CqnSelectListItem> selectList = new ArrayList<>(3);
			selectList.add(CQL.star());
			selectList.add(limitedDescendantCount());
			selectList.add(drillState());

			return selectList;
		}

		return slis.stream().map(this::computeVirtual).toList();
	}

	/**
	 * Only refs whose path exactly matches a virtual name are replaced; other items pass through
	 * unchanged.
	 */
	private CqnSelectListItem computeVirtual(CqnSelectListItem sli) {
		if (sli.isRef()) {
			String path = sli.asRef().path();
			return switch (path) {
			case "LimitedDescendantCount" -> limitedDescendantCount();
			case "LimitedRank" -> limitedRank();
			case "DrillState" -> drillState();
			default -> sli;
			};
		}

		return sli;
	}

	/**
	 * The root has hierarchy_level 1, so its DistanceFromRoot is 0.
	 */
	private static CqnSelectListValue distanceFromRoot() {
		return CQL.get(HIERARCHY_LEVEL).minus(ONE).as("DistanceFromRoot");
	}

	/**
	 * A leaf has hierarchy_tree_size 1 because the size counts the node itself, which gives a
	 * DescendantCount of 0.
	 */
	private static CqnSelectListValue descendantCount() {
		return CQL.get(HIERARCHY_TREE_SIZE).minus(ONE).as("DescendantCount");
	}

	private static CqnSelectListValue limitedDescendantCount() {
		return limitedDescendantCountVal().as("LimitedDescendantCount");
	}

	/**
	 * Evaluated over LIMITED_HIERARCHY, so it counts only descendants within the level limit.
	 */
	private static Value<Number> limitedDescendantCountVal() {
		return CQL.get(HIERARCHY_TREE_SIZE).minus(ONE);
	}

	private static CqnSelectListValue rank() {
		return CQL.get(HIERARCHY_RANK).minus(ONE).as("Rank");
	}

	private static CqnSelectListValue limitedRank() {
		return CQL.get(HIERARCHY_RANK).minus(ONE).as("LimitedRank");
	}

	/**
	 * A node with no descendants at all is a leaf. One whose descendants all fall outside the
	 * limit is collapsed, for example DescendantCount 5 with a limited count of 0. Any other node
	 * is expanded.
	 */
	private CqnSelectListItem drillState() {
		CqnPredicate noDescUnlimited = DESCENDANT_COUNT_REF.eq(ZERO);
		CqnPredicate noDescLimited = limitedDescendantCountVal().eq(ZERO);

		Value<?> drillState = CQL.when(noDescUnlimited).then(LEAF).when(noDescLimited).then(COLLAPSED)
				.orElse(EXPANDED);
		return drillState.type(CdsBaseType.STRING).as("DrillState");
	}

	/**
	 * A drill state is added only when start nodes are dropped and the distance is at most 1; a
	 * tree size above 1 then means the node has children that are not shown.
	 */
	private static void addDescendantsDrillState(SelectBuilder<?> select, CqnDescendantsTransformation d) {
		int v = d.distanceFromStart();
		if (v <= 1 && !d.keepStart()) {
			// start nodes excluded and at most one level: collapsed unless leaf
			CqnSelectListValue drillState = CQL.when(CQL.get(HIERARCHY_TREE_SIZE).gt(ONE)).then(COLLAPSED).orElse(LEAF)
					.type(CdsBaseType.STRING).as("DrillState");
			select.addItem(drillState);
		}
	}

	protected void applyAncestors(final CqnAncestorsTransformation transformation) {
		subSet(transformation, HANA::ancestors);
	}

	protected void applyDescendants(final CqnDescendantsTransformation transformation) {
		checkDescendantsInput(transformation);
		subSet(transformation, HANA::descendants);
	}

	/**
	 * Returns the ids of all descendants of the given ids, the ids included, taken from
	 * ROOT_HIERARCHY with unlimited distance.
	 */
	@Override
	protected Predicate filterDeepDescendantsOf(final List<Object> ids) {
		if (ids.isEmpty()) {
			return CQL.FALSE; // no descendants of nothing
		}
		// unlimited distance, start nodes included
		HierarchySubset descendants = HANA.descendants(rootHierarchy)
				.startWhere(CQL.get(nodeId).in(ids))
				.distance(Integer.MAX_VALUE, true);
		Select<?> select = Select.from(descendants).columns(nodeId);
		return CQL.get(nodeId).in(select);
	}

	/**
	 * Returns the current order and leaves the select unordered, so that a filter or a hierarchy
	 * wrap is not ordered twice.
	 */
	private List<CqnSortSpecification> stashOrderBy() {
		List<CqnSortSpecification> sob = List.copyOf(select.orderBy());
		select.orderBy(List.of());
		return sob;
	}

	/**
	 * Filters the select to the distinct node ids of an ancestors or descendants subset of
	 * ROOT_HIERARCHY, keeping the select's hints. The stashed order is restored only for
	 * descendants.
	 */
	private void subSet(CqnHierarchySubsetTransformation subsetTrafo, Function<Hierarchy, HierarchySubset> factory) {
		CqnPredicate startNodes = startNodes(subsetTrafo);
		// When start nodes are kept and the start condition is the CQL.TRUE constant itself
		// (compared by reference), every node qualifies and no filter is added.
		if (subsetTrafo.keepStart() && startNodes == CQL.TRUE) {
			return;
		}
		HierarchySubset subset = factory.apply(rootHierarchy);
		subset.distance(subsetTrafo.distanceFromStart(), subsetTrafo.keepStart());
		subset.startWhere(startNodes);
		CqnSelect subquery = Select.from(subset).columns(nodeId).distinct().hints(select.hints());
		// stash order by from select stmt
		List<CqnSortSpecification> sob = stashOrderBy();
		applyFilter(() -> InSubquery.in(CQL.get(nodeId), subquery));
		if (subset.isAncestors() && startNodes != CQL.TRUE) {
			// filter gets pushed down in applyTopLevels
			filtered = true;
		}
		if (subset.isDescendants()) {
			select.orderBy(sob);
		}
	}

}
