/*
 * Rewrites a hierarchical select into a chain of table functions over a recursive common table
 * expression named ROOT_HIERARCHY. When the select is hierarchical, before trims source columns
 * nobody uses, builds the root hierarchy with node and parent ids, and selects from it with
 * DistanceFromRoot added. Each apply method then wraps this.select in a new table function whose
 * input is the previous select. after adds any requested descendant aggregates not yet computed,
 * then restores the original select list. The generator receives the SiblingOrderBy supplier
 * itself, so sort specs added to it after construction are still visible through it.
 */
package com.sap.cds.jdbc.generic.hierarchies;

import com.sap.cds.CqnTableFunction;
import com.sap.cds.impl.builder.model.InSubquery;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.jdbc.generic.hierarchies.RecursiveCteHierarchyFunctions.Aggregate;
import com.sap.cds.jdbc.generic.hierarchies.RecursiveCteHierarchyFunctions.ComputeAncestors;
import com.sap.cds.jdbc.generic.hierarchies.RecursiveCteHierarchyFunctions.ComputeDeepDescendants;
import com.sap.cds.jdbc.generic.hierarchies.RecursiveCteHierarchyFunctions.ComputeDescendantCounts;
import com.sap.cds.jdbc.generic.hierarchies.RecursiveCteHierarchyFunctions.ComputeDirectDescendants;
import com.sap.cds.jdbc.generic.hierarchies.RecursiveCteHierarchyFunctions.FilteredHierarchy;
import com.sap.cds.jdbc.generic.hierarchies.RecursiveCteHierarchyFunctions.RecursiveHierarchyGenerator;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.transformation.CqnAncestorsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnDescendantsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTopLevelsTransformation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.transformations.HierarchyUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class RecursiveCteHierarchyResolver extends GenericHierarchyResolver<RecursiveHierarchyGenerator>
{

    private static final Literal<Number> ZERO = CQL.constant(0);
    private static final Literal<Number> ONE = CQL.constant(1);

    private static final String PARENT_ID = "parent_id";
    private static final String NODE_ID = "node_id";

    /**
     * Specs added later go in front. The default sort from before ends up last, and an order by
     * stashed by applyTopLevels goes ahead of it.
     */
    private SiblingOrderBy siblingOrderBy = new SiblingOrderBy();

    /**
     * Maps an element name to its aggregate expression; it stays empty for non-hierarchical
     * selects and for a select of all columns.
     */
    private Map<String, Value<?>> descendantsAggregates = Map.of();

    public RecursiveCteHierarchyResolver(CdsModel model, Select<?> select)
    {
        super(model, select);
    }

    @Override
    protected void before(CqnSelect original)
    {
        super.before(original);
        if (isHierarchicalSelect) {
            CdsStructuredType sourceRowType = CqnStatementUtils.rowType(model, select);
            // The actual spelling of the node and parent columns is looked up case-insensitively
            // in the source row type.
            nodeId = HierarchyUtils.findCaseInsensitiveName(sourceRowType, NODE_ID);
            parentId = HierarchyUtils.findCaseInsensitiveName(sourceRowType, PARENT_ID);

            // Computed hierarchy columns are always excluded from the source so that they are
            // generated, not read.
            Set<String> excludes = new HashSet<>(COMPUTED_ELEMENTS);

            CdsEntity targetEntity = (CdsEntity) CqnStatementUtils.rowType(model, original.from());
            List<CqnSortSpecification> sortSpecs = defaultSortOrder(targetEntity);

            descendantsAggregates = findDescendantsAggregates(targetEntity, originalItems);

            // if columns are explicitly selected, columns that are not used anywhere are excluded
            if (!originalItems.isEmpty() && originalItems.stream().noneMatch(CqnSelectListItem::isStar)) {

                // either selected
                UsedRefsCollector collect = new UsedRefsCollector(sourceRowType);
                // A column stays in the source only if the select list, an order-by
                // transformation, the default sort or an aggregate expression refers to it; all
                // others are added to the excludes.
                collect.usedBySelectList(originalItems);

                // or used in some transformation
                collect.usedByOrderByTransformation(original.transformations());

                // or used to sort
                collect.usedByOrderBy(sortSpecs);

                // Aggregate expressions keep their input columns, so sum(amount) keeps amount in
                // the source even if amount itself is not selected.
                descendantsAggregates.values().forEach(collect::usedByExpression);

                excludes.addAll(collect.unused());
            }

            select.excluding(excludes);
            hierarchySource = HierarchyUtils.addNodeAndParentElements(model, select, original.transformations());
            // The generator reads the trimmed source after node and parent elements are added, and
            // it is registered as the CTE that later steps name ROOT_HIERARCHY.
            rootHierarchy = new RecursiveHierarchyGenerator(hierarchySource)
                .orderBy(siblingOrderBy)
                .asCte("ROOT_HIERARCHY");
            this.select = Select.from(rootHierarchy)
                .columns(CQL.star(), distanceFromRoot())
                .hints(original.hints());
            // This runs after the generator is built; it still takes effect because the generator
            // holds the same supplier.
            siblingOrderBy.orderBy(sortSpecs);
        }
    }

    @Override
    protected void after() {
        // Runs for every select; with no requested aggregates it returns without changing the
        // select.
        computeAggregatesIfMissing();
        super.after();
        if (isHierarchicalSelect) {
            selectRequestedItems();
        }
    }

    /**
     * Selects the items of the original select list, those computed here by their computation,
     * or, for a select of all, every element but the helper columns of the hierarchy.
     */
    private void selectRequestedItems() {
        // For a select of all columns, only the helper columns of the hierarchy are removed, and
        // computed aliases stay in the result.
        if (CqnStatementUtils.isSelectStar(originalItems)) {
            select.excluding("hierarchy_path", "sort_path", "is_leaf", HIERARCHY_LEVEL);
            return;
        }
        // Collects the aliased computed values by display name, such as DrillState or LimitedRank.
        // Each requested aggregate is then mapped to its _aggregate column under the element's own
        // name, so amount is replaced by amount_aggregate AS amount.
        Map<String, CqnSelectListItem> computed = select.items().stream()
            .filter(i -> i.isValue() && i.asValue().alias().isPresent())
            .collect(Collectors.toMap(i -> i.asValue().displayName(), i -> i));
        descendantsAggregates.keySet().forEach(e -> computed.put(e, CQL.get(aggregateAlias(e)).as(e)));
        // A plain reference is swapped for the computed value of the same path, and every other
        // item is kept unchanged, so the original column order is preserved.
        select.columns(originalItems.stream().map(i -> i.isRef() ? computed.getOrDefault(i.asRef().path(), i) : i).toList());
    }

    protected void applyTopLevels(CqnTopLevelsTransformation topLevels)
    {
        // The select's current order by is moved into the sibling order, so it sorts siblings
        // within the tree rather than the flat result. The steps that follow must run in this
        // sequence: filtered hierarchy, level and expand limiter, then counts.
        siblingOrderBy.orderBy(stashOrderBy());
        defineFilteredHierarchy();
        CqnPredicate f = limiter(topLevels.levels(), topLevels.expandLevels());
        applyFilter(() -> f);
        computeDescendantsCountsAndDrillState();
    }

    private void defineFilteredHierarchy() {
        CqnTableFunction func = new FilteredHierarchy(select, "FILTERED_HIERARCHY");
        this.select = Select.from(func);
    }

    /**
     * DescendantCount is counted over FILTERED_HIERARCHY and LimitedDescendantCount over
     * LIMITED_HIERARCHY, the select after the limiter. Any annotated aggregates are computed over
     * the unfiltered ROOT_HIERARCHY under their _aggregate alias.
     */
    private void computeDescendantsCountsAndDrillState() {
        List<Aggregate> aggregates = new ArrayList<>(2);
        // descendant count
        aggregates.add(Aggregate.descendantCount("FILTERED_HIERARCHY", DESCENDANT_COUNT));
        aggregates.add(Aggregate.descendantCount("LIMITED_HIERARCHY", LIMITED_DESCENDANT_COUNT));

        // other requested aggregates, computed over the root hierarchy
        descendantsAggregates.forEach((as, expr) -> aggregates.add(Aggregate.aggregate("ROOT_HIERARCHY", (CqnFunc)expr, aggregateAlias(as))));

        CqnTableFunction func = new ComputeDescendantCounts(this.select, "LIMITED_HIERARCHY", aggregates);
        this.select = Select.from(func);
        // Drill state and rank are added only after the counts exist, because drillState reads
        // both counts.
        applyCompute(() -> List.of(drillState(), limitedRank()));
        this.select.orderBy(CQL.plain("sort_path").asc());
    }

    private void computeAggregatesIfMissing() {
        CdsStructuredType rowType = CqnStatementUtils.rowType(model, select);
        // Only aggregates whose alias column is missing from the current row type are added. After
        // applyTopLevels they already exist and this step is skipped.
        List<Aggregate> aggregates = descendantsAggregates.entrySet().stream()
            .filter(entry -> rowType.findElement(aggregateAlias(entry.getKey())).isEmpty())
            .map(entry -> Aggregate.aggregate("ROOT_HIERARCHY", (CqnFunc) entry.getValue(), aggregateAlias(entry.getKey()))).toList();
        if (aggregates.isEmpty()) {
            return;
        }

        CqnTableFunction func = new ComputeDescendantCounts(this.select, "LIMITED_HIERARCHY", aggregates);
        this.select = Select.from(func);
        this.select.orderBy(CQL.plain("sort_path").asc());
    }

    /**
     * @return the name of the column of an element's aggregate, apart from the element's own
     */
    private static String aggregateAlias(String element) {
        // For example, amount becomes amount_aggregate.
        return element + "_aggregate";
    }

    private static CqnSelectListValue distanceFromRoot() {
        // A root row has hierarchy_level 1, so its DistanceFromRoot is 0.
        return CQL.get(HIERARCHY_LEVEL).minus(ONE).as(DISTANCE_FROM_ROOT);
    }

    private static CqnSelectListValue limitedRank() {
        // A zero-based rank in sort_path order: the first row gets 0, the second gets 1.
        return CQL.func("row_number").over()
            .orderBy(CQL.plain("sort_path").asc())
            .minus(ONE)
            .type(CdsBaseType.INT64)
            .as(LIMITED_RANK);
    }

    /**
     * The first matching case wins. A row marked is_leaf, or one with no descendants at all, is a
     * leaf. A row with, say, 3 descendants but none inside the limited hierarchy is collapsed. Any
     * other row is expanded.
     */
    private CqnSelectListValue drillState()
    {
        // leaf if marked as leaf or without descendants, collapsed if no descendants within the limited hierarchy
        CqnPredicate isLeaf = ExpressionBuilder.create(CQL.plain("is_leaf")).predicate();
        CqnPredicate noDescUnlimited = DESCENDANT_COUNT_REF.eq(ZERO);
        CqnPredicate noDescLimited = LIMITED_DESCENDANT_COUNT_REF.eq(ZERO);
        // in any case the case returns a string
        Value<?> drillState = CQL.when(isLeaf).then(LEAF).when(noDescUnlimited).then(LEAF).when(noDescLimited).then(COLLAPSED)
                        .orElse(EXPANDED);
        return drillState.type(CdsBaseType.STRING).as(DRILL_STATE);
    }

    protected void applyAncestors(CqnAncestorsTransformation ancestorsTrafo)
    {
        CqnPredicate startNodes = startNodes(ancestorsTrafo);
        if (ancestorsTrafo.keepStart() && startNodes == CQL.TRUE) {
            return; // short-cut to keep everything
        }

        // Ancestors are looked up in the full root hierarchy, not in the current select, starting
        // from the matching start nodes.
        CqnTableFunction ancestors = new ComputeAncestors(this.rootHierarchy, startNodes, ancestorsTrafo.distanceFromStart(),
                ancestorsTrafo.keepStart());

        // select only the node ids and filter by them
        CqnSelect subquery = Select.from(ancestors).columns(nodeId).distinct().hints(select.hints());
        applyFilter(() -> InSubquery.in(CQL.get(nodeId), subquery));
    }

    protected void applyDescendants(CqnDescendantsTransformation transformation)
    {
        // The input is validated before any table function is built.
        checkDescendantsInput(transformation);
        CqnPredicate startNodes = startNodes(transformation);

        // compute the direct descendants of the start nodes
        CqnTableFunction directDescendants =
                        new ComputeDirectDescendants(model, this.select, startNodes);
        this.select = Select.from(directDescendants);

        // Only one level below the start nodes is returned, so a row is collapsed when it has
        // descendants and a leaf otherwise, and it is never expanded.
        CqnSelectListValue drillState = CQL.when(CQL.get(DESCENDANT_COUNT).gt(ZERO)).then(COLLAPSED).orElse(LEAF).type(CdsBaseType.STRING).as(DRILL_STATE);
        applyCompute(() -> List.of(drillState));
    }

    @Override
    protected Predicate filterDeepDescendantsOf(List<Object> ids) {
        // An empty list gives FALSE, so the OR in expandFilter adds nothing and no
        // deep-descendants function is built.
        if (ids.isEmpty()) {
            return CQL.FALSE;
        }

        // Deep descendants of the ids are searched in the root hierarchy, and the result becomes
        // node_id IN (their node ids).
        CqnTableFunction deepDescendants = new ComputeDeepDescendants(this.rootHierarchy, CQL.get(nodeId).in(ids), true);
        return CQL.get(nodeId).in(Select.from(deepDescendants).columns(nodeId));
    }

    private List<CqnSortSpecification> stashOrderBy() {
        // The order by is copied, cleared on the select and returned, so it now orders siblings
        // and no longer sorts the outer result, which is later ordered by sort_path.
        List<CqnSortSpecification> sob = List.copyOf(this.select.orderBy());
        this.select.orderBy(List.of());
        return sob;
    }

    /**
     * get returns the live list rather than a copy, so anyone holding the supplier sees every
     * later orderBy call.
     */
    private static class SiblingOrderBy implements Supplier<List<CqnSortSpecification>> {
        LinkedList<CqnSortSpecification> sortSpecs = new LinkedList<>();

        @Override
        public List<CqnSortSpecification> get() {
            return sortSpecs;
        }

        public void orderBy(List<CqnSortSpecification> specs) {
            // New specs are put in front: [node_id asc] followed by orderBy([name desc]) gives
            // [name desc, node_id asc].
            sortSpecs.addAll(0, specs);
        }

    }

}
