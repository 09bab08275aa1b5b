/*
 * Turns the hierarchy transformations of a select into plain predicates, sort specifications and
 * aggregate expressions that a concrete resolver assembles into SQL. before records the original
 * select list and whether any transformation is hierarchical. The helpers here read nodeId,
 * parentId, hierarchySource and rootHierarchy, so a subclass must set these before the helpers
 * run; the recursive CTE resolver does this in its own before. limiter combines a level bound with
 * per-node expand levels. startNodes turns the filter and search steps of a subset transformation
 * into an IN subquery over the hierarchy source, and computing deep descendants is left to the
 * subclass.
 */
package com.sap.cds.jdbc.generic.hierarchies;

import com.sap.cds.impl.builder.model.InSubquery;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.transformation.CqnDescendantsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnFilterTransformation;
import com.sap.cds.ql.cqn.transformation.CqnHierarchySubsetTransformation;
import com.sap.cds.ql.cqn.transformation.CqnSearchTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformationVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.transformations.HierarchyUtils;
import com.sap.cds.util.transformations.TransformationToSelect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Abstract base class to factor common functionality for processing hierarchical queries.
 */
public abstract class GenericHierarchyResolver<S extends Source<?>> extends TransformationToSelect {

    /**
     * Expand level that opens the whole subtree below a node; expandFilter compares the map values
     * against it.
     */
    private static final long LEVELS_ALL = -1;

    public static final String PARENT_ID = "parent_id";
    public static final String NODE_ID = "node_id";

    // SAP extension aliases
    public static final String DESCENDANT_COUNT = "DescendantCount";

    public static final String LIMITED_DESCENDANT_COUNT = "LimitedDescendantCount";

    public static final String DISTANCE_FROM_ROOT = "DistanceFromRoot";

    public static final String DRILL_STATE = "DrillState";

    public static final String LIMITED_RANK = "LimitedRank";

    protected static final String HIERARCHY_LEVEL = "hierarchy_level";

    protected static final ElementRef<Number> DESCENDANT_COUNT_REF = CQL.get(DESCENDANT_COUNT);

    protected static final ElementRef<Number> LIMITED_DESCENDANT_COUNT_REF = CQL.get(LIMITED_DESCENDANT_COUNT);

    protected static final String RANK = "Rank";

    /**
     * Columns the resolver computes itself; the recursive resolver excludes them from the source
     * select so they are never read from the data.
     */
    protected static final Set<String> COMPUTED_ELEMENTS =
                    Set.of( DISTANCE_FROM_ROOT
                          , LIMITED_DESCENDANT_COUNT
                          , DESCENDANT_COUNT
                          , DRILL_STATE
                          , RANK
                          , LIMITED_RANK );

    protected static final Literal<String> COLLAPSED = CQL.constant("collapsed");
    protected static final Literal<String> EXPANDED = CQL.constant("expanded");
    protected static final Literal<String> LEAF = CQL.constant("leaf");

    protected final CdsModel model;

    /**
     * Set in before; the recursive subclass rewrites the select into a hierarchy query only when
     * this is true.
     */
    protected boolean isHierarchicalSelect;

    protected List<CqnSelectListItem> originalItems;
    protected S rootHierarchy;
    protected String nodeId;
    protected String parentId;
    protected Select<?> hierarchySource;

    protected GenericHierarchyResolver(CdsModel model, Select<?> select)
    {
        super((Select<?>) select);
        this.model = model;
    }

    @Override
    protected void before(CqnSelect original)
    {
        originalItems = original.items();
        // True as soon as one transformation counts as hierarchical for HierarchyUtils.
        isHierarchicalSelect = original.transformations().stream().anyMatch(HierarchyUtils::isHierarchical);
    }

    /**
     * Make sure the input is valid. Requires keepStart = false and distanceFromStart = 1.
     */
    protected void checkDescendantsInput(CqnDescendantsTransformation transformation) {
        if (transformation.keepStart()) {
            throw new IllegalStateException("keep start must be false for descendants");
        }
        if (transformation.distanceFromStart() != 1) {
            throw new IllegalStateException("distance from start must be 1 for descendants");
        }
    }

    /**
     * With levels > 0, the result keeps rows down to that depth. When the from clause is a
     * subselect, the zero-based DistanceFromRoot must be below levels; otherwise the one-based
     * hierarchy_level must be at most levels. For example, levels 2 keeps distances 0 and 1, or
     * levels 1 and 2. With levels 0 or below the limiter stays TRUE, and TRUE ORed with the expand
     * filter keeps every row.
     */
    protected CqnPredicate limiter(long levels, Map<Object, Long> expandLevels) {
        Predicate limiter = CQL.TRUE;
        if (levels > 0) {
            limiter = select.from().isSelect()
                            ? limiter.and(CQL.get(DISTANCE_FROM_ROOT).lt(levels))
                            : limiter.and(CQL.get(HIERARCHY_LEVEL).le(levels));
        }
        return limiter.or(expandFilter(expandLevels));
    }

    /**
     * The result starts with the order by of the entity's defining query, if it has one, and ends
     * with node id ascending as the final tie breaker.
     */
    protected List<CqnSortSpecification> defaultSortOrder(CdsEntity target) {
        List<CqnSortSpecification> sortSpecs = new ArrayList<>();
        target.query().ifPresent( q -> {
            sortSpecs.addAll(q.orderBy());
        });

        sortSpecs.add(CQL.get(nodeId).asc()); // ensure deterministic order

        return sortSpecs;
    }

    /**
     * Returns aggregates which are required for descendant computing (indicated by the "@cds.java.descendants.aggregate" annotations)
     */
    protected static Map<String, Value<?>> findDescendantsAggregates(CdsStructuredType sourceRowType, List<CqnSelectListItem> originalItems) {
        // select *?
        if (CqnStatementUtils.isSelectStar(originalItems)) {
            // With a select of all columns, no descendant aggregate is computed.
            return Map.of();
        }

        // these columns are used
        Set<String> referencedItems = originalItems.stream().flatMap(CqnSelectListItem::ofRef)
                        .map(CqnReference::path).collect(Collectors.toSet());

        // annotated aggregates that are referenced
        return annotatedAggregates(sourceRowType)
                        .filter(e -> referencedItems.contains(e.getName()))
                        .collect(Collectors.toMap(CdsElementDefinition::getName,
                                        v -> v.getAnnotationValue("@cds.java.descendants.aggregate", (Object) true) instanceof Value<?> aggregate
                                                        ? aggregate : CQL.sum(CQL.get(v.getName()))));
    }

    /**
     * Elements of the row type that carry the descendants aggregate annotation, in the type's
     * element order.
     */
    protected static Stream<CdsElement> annotatedAggregates(CdsStructuredType sourceRowType) {
        return sourceRowType.elements(CdsAnnotatable.byAnnotation("@cds.java.descendants.aggregate"));
    }

    /**
     * Expand filter for mixed expansion level hierarchies.
     * 0: the node itself
     * 1: the node and its direct children
     * -1 (all levels): the whole subtree below the node
     *
     * Predicate has 3 parts:
     * - node itself gets in
     * - direct childs of the node
     * - (all deeper) childs of the node
     */
    private Predicate expandFilter(Map<Object, Long> ids)
    {
        // Ids are grouped by their requested level. An id whose level is not 0, 1 or -1 (for
        // example 2) lands in no group and adds nothing. For example, {A:0, B:1, C:-1} yields
        // node_id IN (A, B), OR parent_id IN (B), OR the deep-descendants predicate for C.
        List<Object> expandIdsOfLevelZero = getExpandIdsOfLevel(ids, 0);
        List<Object> expandIdsOfLevelOne = getExpandIdsOfLevel(ids, 1);
        List<Object> expandIdsOfLevelAll = getExpandIdsOfLevel(ids, GenericHierarchyResolver.LEVELS_ALL);

        // Nodes of level 0 and of level 1 are both admitted themselves; only level-1 nodes also
        // bring their children.
        List<Object> nodesAndDirectChildrenIds = Stream.concat(expandIdsOfLevelZero.stream(), expandIdsOfLevelOne.stream()).toList();

        CqnPredicate expandNodesFilter = filterNodesOf(nodesAndDirectChildrenIds);
        CqnPredicate expandOneLevelFilter = filterDirectDescendantsOf(expandIdsOfLevelOne);
        CqnPredicate expandAllLevelsFilter = filterDeepDescendantsOf(expandIdsOfLevelAll);

        return CQL.or(expandNodesFilter, CQL.or(expandOneLevelFilter, expandAllLevelsFilter));
    }
    private List<Object> getExpandIdsOfLevel(Map<Object, Long> ids, long level)
    {
        return ids.entrySet().stream()
                .filter(id -> id.getValue() == level)
                .map(Map.Entry::getKey)
                .toList();
    }

    /**
     * Returns the predicate for the rows below the given ids; the recursive subclass returns FALSE
     * for an empty list.
     */
    protected abstract Predicate filterDeepDescendantsOf(List<Object> ids);

    private Predicate filterDirectDescendantsOf(List<Object> expandIds)
    {
        return CQL.get(parentId).in(expandIds);
    }

    private Predicate filterNodesOf(List<Object> expandIds)
    {
        return CQL.get(nodeId).in(expandIds);
    }

    protected CqnPredicate startNodes(CqnHierarchySubsetTransformation subsetTrafo)
    {
        // The identity check works because startWhere hands back the visitor's untouched CQL.TRUE
        // when the subset has no filter or search steps, meaning every node is a start node.
        CqnPredicate startWhere = startWhere(subsetTrafo);
        if (startWhere == CQL.TRUE)
            return CQL.TRUE;

        // The start condition is applied to a shallow copy of the hierarchy source rather than to
        // the current select. The copy projects only the node id, so the result is node_id IN (ids
        // of matching source rows).
        CqnSelect sq = SelectBuilder.copyShallow(hierarchySource)
                        .filter(startWhere)
                        .columns(HierarchyUtils.nodeIdRef(hierarchySource, nodeId));

        return InSubquery.in(CQL.get(nodeId), sq);
    }

    /**
     * Only filter and search steps of the subset contribute; they are ANDed in the order they
     * appear.
     */
    protected CqnPredicate startWhere(CqnHierarchySubsetTransformation subsetTrafo) {
        TrafoPredicatedVisitor v = new TrafoPredicatedVisitor();
        subsetTrafo.transformations().forEach( t -> t.accept(v) );
        return v.predicate;
    }

    /**
     * Accumulates a single predicate while the subset's transformations are visited one by one.
     */
    private static class TrafoPredicatedVisitor implements CqnTransformationVisitor {
        CqnPredicate predicate = CQL.TRUE;

        @Override
        public void visit(CqnFilterTransformation filter) {
            predicate = CQL.and(predicate, filter.filter());
        }

        @Override
        public void visit(CqnSearchTransformation search) {
            predicate = CQL.and(predicate, search.search());
        }

    }

}
