/*
 * Turns the runtime views, table functions and entities with calculated elements that a query's
 * QAT reaches into SQL common table expressions, and renders them as one WITH prefix. collect
 * walks the QAT and fills a shared map keyed by name with CTE objects. with then renders each CTE,
 * emitting its sub CTEs before it and appending parameters in the same order as their SQL text.
 * Each CTE renders lazily and once, through SelectStatementBuilder.forCTE or a table function
 * mapper, and keeps its own parameter list and the map of further CTEs its body refers to.
 */
package com.sap.cds.impl.sql;

import com.sap.cds.CqnTableFunction;
import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.impl.qat.CTE;
import com.sap.cds.impl.qat.QatAssociationNode;
import com.sap.cds.impl.qat.QatElementNode;
import com.sap.cds.impl.qat.QatEntityNode;
import com.sap.cds.impl.qat.QatEntityRootNode;
import com.sap.cds.impl.qat.QatSelectableNode;
import com.sap.cds.impl.qat.QatTableFunctionRootNode;
import com.sap.cds.impl.qat.QatTraverser;
import com.sap.cds.impl.qat.QatVisitor;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.impl.CqnNormalizer;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnCalculatedElementsSubstitutor;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.ElementSelector;
import com.sap.cds.util.NestedStructsResolver;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class CommonTableExpression implements CTE {
    /**
     * Filled by render with the values bound in this CTE's body; read through params().
     */
    private final List<PreparedCqnStmt.Parameter> parameters = new ArrayList<>();
    /**
     * Filled by render with the CTEs this body refers to, instead of the enclosing query's map;
     * insertion order is kept, so they render in the order they were found.
     */
    private final Map<String, CTE> subCTEs = new LinkedHashMap<>();
    private final String name;
    private final CqnSource source;
    private final Context context;
    /**
     * Null until render runs; after that it holds the full "name AS (...)" text.
     */
    private String sql;

    public CommonTableExpression(Context context, CdsEntity entity, CqnSelect statement){
        // The CTE name comes from the SQL mapping's cteName for the entity.
        this(context, context.getDbContext().getSqlMapping(entity).cteName(), statement);
    }

    public CommonTableExpression(Context context, String name, CqnSource cqn){
        this.context = context;
        this.name = name;
        this.source = cqn;
    }

    /**
     * Fills ctes from the QAT rooted at outer's last node, then renders them; every CTE's
     * parameters are appended to params in text order. Returns an empty stream when no CTE is
     * needed, else a single "WITH a AS (...), b AS (...)" snippet.
     */
    public static Stream<String> with(Context context, Deque<QatSelectableNode> outer, List<PreparedCqnStmt.Parameter> params, Map<String, CTE> ctes) {
        CommonTableExpression.collect(ctes, context, outer);
        if (ctes.isEmpty()) {
            return Stream.empty();
        }
        return CommonTableExpression.with(ctes, params);
    }

    private static Stream<String> with(Map<String, CTE> ctes, List<PreparedCqnStmt.Parameter> params){
        // The LinkedHashMap keeps the order in which entries were rendered, which is both the
        // order they are joined in and the order their parameters went into params.
        var cteSqlMap = new LinkedHashMap<String, String>();
        cte2sql(ctes, cteSqlMap, params);
        if (cteSqlMap.isEmpty())
            return Stream.empty();

        return Stream.of("WITH " + String.join(", ", cteSqlMap.values()));
    }

    /**
     * Depth first: a CTE whose name is already in cteSqlMap is skipped, so a CTE shared by several
     * parents is emitted once and its parameters are added once. Calling subCTEs() first forces
     * that CTE to render, which fills its sub CTE map.
     */
    private static void cte2sql(Map<String, CTE> ctes, LinkedHashMap<String, String> cteSqlMap, List<PreparedCqnStmt.Parameter> params){
        ctes.forEach((e, cte) -> {
            if (!cteSqlMap.containsKey(e)) {
                // first collect the sub CTEs to keep the parametrized values in the right order
                cte2sql(cte.subCTEs(), cteSqlMap, params);
                // computeIfAbsent checks the key again because the recursion above may already
                // have added this name.
                cteSqlMap.computeIfAbsent(e, k -> {
                    // now add parameters
                    params.addAll(cte.params());
                    // add cte sql
                    return cte.toSQL();
                });
            }
        });
    }

    // Collects the CTEs needed for runtime views, entities with calculated elements and table functions.
    public static void collect(Map<String, CTE> ctes, Context context, Deque<QatSelectableNode> outer) {
        final var model = context.getCdsModel();

        // Each visit skips names already in ctes, so calling collect again on the same map adds
        // nothing twice.
        var cteVisitor = new QatVisitor() {
            @Override
            public void visit(QatEntityRootNode root) {
                if (ctes.containsKey(root.rowType().getQualifiedName()))
                    return;

                if (CdsModelUtils.isRuntimeView(model, root.rowType())) {
                    // A runtime view brings in one CTE for each runtime view along its projection
                    // chain.
                    ctes.putAll(resolveRuntimeViewsToCTEs(context, root.rowType()));
                } else if (hasCalculatedElements(root)) {
                    var name = root.rowType().getQualifiedName();
                    ctes.put(name, buildForCalculatedElements(context, root));
                }
            }

            @Override
            public void visit(QatAssociationNode assoc) {
                var targetEntity = assoc.association().targetEntity();
                // An association whose join is skipped needs no CTE for its target.
                if (assoc.skipJoin() || ctes.containsKey(targetEntity.getQualifiedName()))
                    return;

                if (CdsModelUtils.isRuntimeView(model, targetEntity)) {
                    ctes.putAll(resolveRuntimeViewsToCTEs(context, targetEntity));
                } else if (!ctes.containsKey(assoc.rowType().getQualifiedName()) && hasCalculatedElements(assoc)) {
                    // Keyed by the target entity's name, the same key the root visit checks, so
                    // later nodes for that entity reuse this CTE.
                    ctes.put(targetEntity.getQualifiedName(), buildForCalculatedElements(context, assoc));
                }
            }

            @Override
            public void visit(QatTableFunctionRootNode tableFunction) {
                var tf = tableFunction.tableFunction();
                // Steps down through nested table functions until one has a CTE name or its source
                // is not a table function; register adds it only if that function has a CTE name.
                while (tf.cteName().isEmpty() && tf.source().isTableFunction()) {
                    tf = tf.source().asTableFunction();
                }
                register(ctes, context, tf);
            }

            private void register(Map<String, CTE> ctes, Context context, CqnTableFunction tf) {
                tf.cteName().ifPresent(cteName ->
                    ctes.put(cteName, new CommonTableExpression(context, cteName, tf))
                );
            }

            private boolean hasCalculatedElements(QatEntityNode node) {
                var target = node.rowType();
                // Only elements present as QAT children count, so a calculated element the query
                // never touches does not force a CTE; views and anonymous types are excluded.
                return !target.isView() && !target.isAnonymous()
                    && node.children().stream().anyMatch(c -> c instanceof QatElementNode en && en.element().isCalculated());
            }
        };

        // Starts at the root of the current query, which SelectStatementBuilder appends last to
        // outer.
        QatTraverser.take(cteVisitor).traverse(outer.getLast());
    }

    private static Map<String, CTE> resolveRuntimeViewsToCTEs(Context context, CdsEntity view) {
        // Resolves into a fresh map, which the callers merge into theirs with putAll.
        var ctes = new HashMap<String, CTE>();
        resolveRuntimeViews(ctes, context.getCdsModel(), view, context);
        return ctes;
    }

    private static void resolveRuntimeViews(Map<String, CTE> ctes, CdsModel model, CdsEntity view, Context context) {
        // The check here, together with registering the view before recursing, resolves each view
        // in the chain once.
        if (ctes.containsKey(view.getQualifiedName())) return;

        // A runtime view without a query fails with IllegalStateException.
        var projection = view.query().orElseThrow(() -> new IllegalStateException("Entity " + view.getQualifiedName() + " does not have a projection"));
        // Replaces * by the view's elements, filtered with NON_VIRTUAL_NON_DRAFT.
        projection = new ElementSelector(view, ElementSelector.NON_VIRTUAL_NON_DRAFT, false).resolveStar(projection);

        var projectionTarget = CdsModelUtils.entity(model, projection.ref());
        var resolvedProjection = resolveNestedProjections(model, projection, projectionTarget , ElementSelector.TO_ONE_MANAGED);

        var cte = new CommonTableExpression(context, view, resolvedProjection);
        ctes.put(view.getQualifiedName(), cte);

        // A view that projects another runtime view adds that view as a further CTE; for V1 on V2
        // on entity E this yields CTEs for V1 and V2.
        if (CdsModelUtils.isRuntimeView(model, projectionTarget)) {
            resolveRuntimeViews(ctes, model, projectionTarget, context);
        }
    }

    private static CqnSelect resolveNestedProjections(CdsModel model, CqnSelect projection, CdsEntity projectionTarget, ElementSelector.Filter filter) {
        // Works on a CQL.copy because resolveNestedStructs and unfoldInline return nothing and
        // change the query they are given.
        var query = (Select<?>) CQL.copy(projection);
        NestedStructsResolver.resolveNestedStructs(query, projectionTarget, filter);
        query = CqnStatementUtils.resolveExpands(model, query, projectionTarget, filter);
        CqnStatementUtils.unfoldInline(query, projectionTarget);
        return query;
    }

    // Builds a CTE selecting the entity's elements, with calculated elements replaced by their expressions.
    private static CommonTableExpression buildForCalculatedElements(Context context, QatEntityNode node) {
        var target = node.rowType();

        // only non-virtual elements, of the associations only the managed to-one ones
        Predicate<CdsElement> selector = e -> ElementSelector.NON_VIRTUAL.test(e)
                && (!e.getType().isAssociation() || CdsModelUtils.managedToOne(e.getType()));

        // Starts from SELECT * FROM target and expands the star with the selector above.
        var statement = new ElementSelector(target, selector).resolveStar(((Select<?>) Select.from(target)).asSelect());

        // copy the statement, replacing calculated elements with their expressions
        statement = CQL.copy(statement, new CqnCalculatedElementsSubstitutor(target));

        return new CommonTableExpression(context, target, statement);
    }

    @Override
    public String toSQL() {
        render();
        return sql;
    }

    @Override
    public Map<String, CTE> subCTEs() {
        render();
        return subCTEs;
    }

    private void render() {
        // Runs once, so parameters and subCTEs are filled only by this first render.
        if (this.sql == null) {
            if (source.isSelect()) {
                CqnSelect querySpec = source.asSelect();
                CqnNormalizer norm = new CqnNormalizer(context);
                querySpec = norm.normalize(querySpec);
                // forCTE turns off WITH output, so the CTEs this body needs go into subCTEs, and
                // cte2sql emits them at top level rather than nested.
                this.sql = SelectStatementBuilder.forCTE(context, parameters, querySpec, subCTEs).build().sql();
            } else if (source.isTableFunction()) {
                // A table function source is wrapped as SELECT * FROM around the SQL of the
                // mapper.
                this.sql = "SELECT * FROM " + context.getDbContext().getTableFunctionMapper(context, parameters, source.asTableFunction(), subCTEs).toSQL();
            } else {
                throw new UnsupportedOperationException("Unsupported CTE source type: " + source);
            }
            // For name X and body SELECT a FROM T this gives X AS (SELECT a FROM T).
            this.sql = name + " AS (" + this.sql + ")";
        }
    }

    @Override
    public List<PreparedCqnStmt.Parameter> params() {
        return parameters;
    }

    @Override
    public String name() {
        return name;
    }
}
