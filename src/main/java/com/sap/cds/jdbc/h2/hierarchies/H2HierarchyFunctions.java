/*
 * Renders hierarchy table functions from CQN into H2 SQL built on recursive and plain common table
 * expressions. `create` picks a renderer by the table function's runtime type and hands it the
 * caller's CTE map and parameter list. The generator labels each node with its level, its
 * root-to-node path, a sort path and a leaf flag. `FilteredHierarchy` and
 * `ComputeDescendantCounts` register selects as named CTEs that read those path columns, and
 * compute descendant counts by matching path prefixes. `HierarchySubset` walks up or down from
 * start rows, and `ComputeDirectDescendants` lists the children of start nodes. Every renderer
 * adds to the same `ctes` map with `putIfAbsent`, so the first definition under a name wins.
 */
package com.sap.cds.jdbc.h2.hierarchies;

import com.sap.cds.CqnTableFunction;
import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.impl.sql.CommonTableExpression;
import com.sap.cds.impl.sql.SQLStatementBuilder;
import com.sap.cds.impl.sql.SelectStatementBuilder;
import com.sap.cds.impl.sql.TokenToSQLTransformer;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.jdbc.spi.TableFunctionMapper;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.TableFunction;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.hana.CqnHierarchy;
import com.sap.cds.ql.hana.CqnHierarchyGenerator;
import com.sap.cds.ql.hana.CqnHierarchySubset;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.CdsElementBuilder;
import com.sap.cds.reflect.impl.CdsSimpleTypeBuilder;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class H2HierarchyFunctions<T extends CqnHierarchy> implements TableFunctionMapper {
    private static final String LPAREN = "(";
    private static final String RPAREN = ")";

    protected final Context context;
    protected final T hierarchyFunction;
    /**
     * CTE definitions by name, shared with the caller; renderers add entries and never replace an
     * existing one.
     */
    protected final Map<String, CommonTableExpression> ctes;
    /**
     * Bind parameter list shared with every transformer and statement builder created here, so
     * parameters from nested selects and predicates end up in one list.
     */
    protected final List<PreparedCqnStmt.Parameter> params;
    /**
     * Translates predicates and sort specs against the hierarchy's source columns; for a
     * table-function source it is built from that function's own source.
     */
    protected final TokenToSQLTransformer toSQL;
    protected final CdsModel model;

    /**
     * Type of the not-null count columns added to row types by the descendant-count functions.
     */
    private static final CdsType INT64 = CdsSimpleTypeBuilder.simpleType(CdsBaseType.INT64);
    public static final String DEFINE_FILTERED_HIERARCHY = "defineFilteredHierarchy";
    public static final String COMPUTE_DESCENDANTS_COUNT = "computeDescendantCount";
    public static final String COMPUTE_DIRECT_DESCENDANTS = "computeDirectDescendants";
    /**
     * CTE name of the generated hierarchy, used both for the recursive definition and its
     * self-join.
     */
    private static final String REC_ROOT_HIERARCHY = "REC_ROOT_HIERARCHY";

    /**
     * Plain SQL columns, not CDS elements; they resolve only against a relation that already has
     * them, such as the generator's output.
     */
    private static final CqnSelectListValue HIERARCHY_PATH = CQL.plain("hierarchy_path").as("hierarchy_path");
    private static final CqnSelectListValue SORT_PATH = CQL.plain("sort_path").as("sort_path");
    private static final CqnSelectListValue IS_LEAF = CQL.plain("is_leaf").as("is_leaf");

    /**
     * Builds the predicate transformer once from the hierarchy's source, so subclasses can render
     * conditions without rebuilding it.
     */
    private H2HierarchyFunctions(Context context, Map<String, CommonTableExpression> ctes, List<PreparedCqnStmt.Parameter> params, T hierarchy) {
        this.context = context;
        this.ctes = ctes;
        this.model = context.getCdsModel();
        this.hierarchyFunction = hierarchy;
        this.params = params;
        this.toSQL = toSQLTransformer(context, params, hierarchy.source());
    }

    /**
     * Chooses the column mapping by source kind: an entity ref uses the entity's table and
     * `SqlMapping`, a select uses its computed row type, and a table function recurses into its
     * own source until it reaches a ref or select. Any other source throws
     * `IllegalStateException`.
     */
    private static TokenToSQLTransformer toSQLTransformer(Context context, List<PreparedCqnStmt.Parameter> params, CqnSource source) {
        if (source.isRef()) {
            CqnStructuredTypeRef ref = source.asRef();
            CdsEntity entity = CdsModelUtils.entity(context.getCdsModel(), ref);
            SqlMapping sqlMapping = context.getDbContext().getSqlMapping(entity);
            String tableName = sqlMapping.tableName();
            return TokenToSQLTransformer.notCollating(context, (m, r) -> Stream.of(sqlMapping.columnName(r)), entity, tableName, params);
        } else if (source.isSelect()) {
            CdsStructuredType rowType = CqnStatementUtils.rowType(context.getCdsModel(), source.asSelect());
            SqlMapping sqlMapping = context.getDbContext().getSqlMapping(rowType);
            return TokenToSQLTransformer.notCollating(context, (m, r) -> Stream.of(sqlMapping.columnName(r)), source.asSelect(), rowType, params);
        } else if (source.isTableFunction()) {
            return toSQLTransformer(context, params, source.asTableFunction().source());
        } else {
            throw new IllegalStateException("Unexpected source " + source);
        }
    }

    @SuppressWarnings("unchecked")
    public static TableFunctionMapper create(Context context, List<PreparedCqnStmt.Parameter> params, CqnTableFunction tableFunction, Map<String, ?> cteMap) {
        // Unchecked cast: callers must pass a map whose values are `CommonTableExpression`
        // instances, or later reads fail with `ClassCastException`.
        var ctes = (Map<String, CommonTableExpression>) cteMap;
        if (tableFunction instanceof CqnHierarchyGenerator hg) {
            return new H2HierarchyFunctions.Generator(context, ctes, params, hg);
        } else if (tableFunction instanceof CqnHierarchySubset s) {
            return new H2HierarchyFunctions.HierarchySubset(context, ctes, params, s);
        } else if (tableFunction instanceof ComputeDescendantCounts cdc) {
            return cdc.renderer(context, ctes);
        } else if (tableFunction instanceof FilteredHierarchy fh) {
            return fh.renderer(context, ctes);
        } else if (tableFunction instanceof ComputeDirectDescendants cdd) {
            return cdd.renderer(context, ctes, params);
        }
        throw new UnsupportedOperationException("Unsupported table function: " + tableFunction);
    }

    /**
     * Accepts every table function; an unrecognized type is rejected only later, inside `create`.
     */
    public static boolean handles(CqnTableFunction tableFunction) {
        return true;
    }

    private static final class Generator extends H2HierarchyFunctions<CqnHierarchyGenerator> {
        public Generator(Context context, Map<String, CommonTableExpression> ctes, List<PreparedCqnStmt.Parameter> params, CqnHierarchyGenerator hierarchy) {
            super(context, ctes, params, hierarchy);
        }

        /**
         * Requires the source to be a select exposing `node_id` and `parent_id`. The anchor takes
         * rows with a null `parent_id` at level 1, and each recursion step joins children to the
         * previous rows. For root A with child B, B gets level 2 and hierarchy_path [A, B].
         * `sort_path` grows by one `row_number` per level, ordered by the generator's sort specs.
         */
        @Override
        public String toSQL() {
            CqnSource source = hierarchyFunction.source();
            CqnHierarchyGenerator generator = hierarchyFunction;
            TokenToSQLTransformer toSQL = toSQLTransformer(context, params, source);
            CqnSelect subquery = source.asSelect();
            CdsStructuredType rowType = CqnStatementUtils.rowType(model, subquery);
            SqlMapping sqlMapping = context.getDbContext().getSqlMapping(rowType);
            // Concrete non-association columns of the source; they serve as the CTE's column list
            // and the anchor's select list, so the output has these columns plus the four computed
            // ones.
            String elementList = rowType.concreteNonAssociationElements().map(sqlMapping::columnName).collect(Collectors.joining(", "));
            String cteName = REC_ROOT_HIERARCHY;
            // Renders the source select on its own so it can be inlined as the SOURCE CTE inside
            // the recursive definition.
            SQLStatementBuilder.SQLStatement stmt = SelectStatementBuilder.forSubquery(context, params, subquery, new ArrayDeque<>(), new HashMap<>(), true).build();

            String siblingOrderBy = generator.orderBy().stream().map(toSQL::sortSpec).collect(Collectors.joining(", "));

            // The recursive step selects from both SOURCE and the CTE, so its columns and sort
            // specs are qualified with the `my` alias; for example, a spec rendered as `x ASC`
            // becomes `my.x ASC`.
            String myElementList = rowType.concreteNonAssociationElements().map(element -> "my."+sqlMapping.columnName(element)).collect(Collectors.joining(", "));
            String mySiblingOrderBy = generator.orderBy().stream().map(s -> "my."+toSQL.sortSpec(s)).collect(Collectors.joining(", "));

            // Nine placeholders, filled in order: the CTE name, the column list twice, the source
            // SQL, the anchor's sort, the prefixed column list, the prefixed sort, and the CTE
            // name twice more for the self-join and the final select.
            String sql = """
            (WITH RECURSIVE %s (%s, hierarchy_level, hierarchy_path, sort_path, is_leaf) AS (
               WITH SOURCE AS (
                 %s)
               SELECT
                 %s,
                 1 AS hierarchy_level,
                 array [node_id] AS hierarchy_path,
                 array [row_number() over(order by %s)] AS sort_path,
                 NOT EXISTS (SELECT 1 FROM SOURCE sub WHERE sub.parent_id = my.node_id) AS is_leaf
               FROM SOURCE my
               WHERE parent_id is NULL

               UNION ALL

               SELECT
                 %s,
                 up.hierarchy_level + 1 as hierarchy_level,
                 up.hierarchy_path || my.node_id hierarchy_path,
                 sort_path || array [row_number() over(order by %s)] as sort_path,
                 NOT EXISTS (SELECT 1 FROM SOURCE sub WHERE sub.parent_id = my.node_id) AS is_leaf
               FROM SOURCE my JOIN %s up ON my.parent_id = up.node_id)
             SELECT * FROM %s)
            """.formatted(cteName, elementList, stmt.sql(), elementList, siblingOrderBy, myElementList, mySiblingOrderBy, REC_ROOT_HIERARCHY, cteName);
            return new SQLStatementBuilder.SQLStatement(sql, params).sql();
        }
    }

    /**
     * Base for the pseudo table functions. Their name doubles as the CTE name returned by
     * `cteName`, and by default the row type passes through unchanged.
     */
    private static abstract class AbstractTableFunction implements TableFunction {
        protected final String name;
        protected final Source<?> source;

        AbstractTableFunction(String name, Source<?> source) {
            this.name = name;
            this.source = source;
        }

        public String name() {
            return this.name;
        }

        @Override
        public CqnSource source() {
            return this.source;
        }

        public StructuredType<?> getType() {
            return this.source.getType();
        }

        public CdsStructuredType rowType(CdsStructuredType sourceRowType) {
            return sourceRowType;
        }

        /**
         * Leaves visitors out of the source, so a traversal of the enclosing statement does not
         * descend into it.
         */
        public void accept(CqnVisitor v) {
            // do nothing
        }

        /**
         * Produces `{name: {source: ...}}`, keyed by the function's name.
         */
        @Override
        public String toJson() {
            Jsonizer cqn = Jsonizer.object("source", this.source);
            return Jsonizer.object(name(), cqn).toJson();
        }

        @Override
        public Optional<String> cteName() {
            return Optional.of(this.name);
        }
    }

     /**
      * Adds two descendant counts per row: `unlimitedElement` is counted over `filteredCte` and
      * `limitedElement` over `limitedCte`. Both counts are taken by path-prefix matching.
      */
     static final class ComputeDescendantCounts extends AbstractTableFunction {
        private final String filteredCte;
        private final String unlimitedElement;
        private final String limitedCte;
        private final String limitedElement;

        public ComputeDescendantCounts(Source<?> source, String filteredCte, String unlimitedElement, String limitedCte, String limitedElement) {
            super(COMPUTE_DESCENDANTS_COUNT, source);
            this.filteredCte = filteredCte;
            this.unlimitedElement = unlimitedElement;
            this.limitedCte = limitedCte;
            this.limitedElement = limitedElement;
        }

        /**
         * Declares both count columns as not-null INT64 on top of the source's row type, matching
         * the two columns the rendered SQL appends.
         */
        @Override
        public CdsStructuredType rowType(CdsStructuredType sourceRowType) {
            CdsElementDefinition unlimited = CdsElementBuilder.element(this.unlimitedElement).type(INT64).isNotNull(true).build();
            CdsElementDefinition limited = CdsElementBuilder.element(this.limitedElement).type(INT64).isNotNull(true).build();
            return CqnStatementUtils.addElementsTo(sourceRowType, unlimited, limited);
        }

        @Override
        public TableFunction copy(Source<?> newSource) {
            return new ComputeDescendantCounts(newSource, this.filteredCte, this.unlimitedElement, this.limitedCte, this.limitedElement);
        }

        /**
         * Mutates the shared source select by adding the path columns, then registers it as
         * `limitedCte`. Only `limitedCte` is registered here; `filteredCte` is referenced by name
         * and must already be defined among the CTEs, as `FilteredHierarchy`'s renderer does under
         * its own name.
         */
        TableFunctionMapper renderer(Context context, Map<String, CommonTableExpression> ctes) {
            return () -> {
                SelectBuilder<?> subquery = (SelectBuilder<?>) source.asSelect();
                addPathElementsToQuery(subquery);
                CdsStructuredType rowType = CqnStatementUtils.rowType(context.getCdsModel(), subquery);
                ctes.putIfAbsent(limitedCte, new CommonTableExpression(context, limitedCte, source.asSelect(), rowType));

                // LH is the alias that both correlated count subqueries use to read the current
                // row's path and level.
                return """
                (SELECT *,
                         %s,
                         %s
                 FROM %s LH)
                """.formatted(descendantCount(this.filteredCte, this.unlimitedElement), descendantCount(this.limitedCte, this.limitedElement), this.limitedCte);

            };
        }

        /**
         * Counts the rows whose first `hierarchy_level` path entries equal this row's path, minus
         * one for the row itself; H2's `array_slice` bounds are 1-based and inclusive. For LH at
         * [A, B] and level 2, rows [A, B], [A, B, D] and [A, B, E] match, giving 3 - 1 = 2. Leaves
         * short-circuit to 0.
         */
        private String descendantCount(String cteName, String elAlias) {
            return "CASE WHEN is_leaf THEN 0 ELSE (SELECT count(*) - 1 FROM %s sub WHERE array_slice(sub.hierarchy_path, 1, LH.hierarchy_level) = LH.hierarchy_path) END as %s".formatted(cteName, elAlias);
        }

        /**
         * Reports `limitedCte` rather than the function's name, because that is the CTE the
         * rendered select reads from.
         */
        @Override
        public Optional<String> cteName() {
            return Optional.ofNullable(this.limitedCte);
        }
    }

    /**
     * Selects the nodes reachable from start rows, either up through parents or down through
     * children, from a source that wraps another table function.
     */
    static final class HierarchySubset extends H2HierarchyFunctions<CqnHierarchySubset> {
        public HierarchySubset(Context context, Map<String, CommonTableExpression> ctes, List<PreparedCqnStmt.Parameter> params, CqnHierarchySubset hierarchyNavigation) {
            super(context, ctes, params, hierarchyNavigation);
        }

        @Override
        public String toSQL() {
            StringBuilder sql = new StringBuilder();

            CqnSource source = hierarchyFunction.source();
            CqnHierarchySubset hSubset = hierarchyFunction;
            // Unwraps one table-function level; the inner source must be a select that provides
            // `NODE_ID` and `PARENT_ID`.
            source = source.asTableFunction().source();

            CqnSelect subquery = source.asSelect();
            // Only these two columns carry through the recursion, so the subset yields node/parent
            // pairs rather than full rows.
            String elementList = "NODE_ID, PARENT_ID";
            String cteName = hierarchyFunction.name();

            sql.append(LPAREN);
            sql.append("WITH RECURSIVE ");
            sql.append(cteName);
            sql.append(LPAREN);
            sql.append(elementList + ", DISTANCE_FROM_START");
            sql.append(RPAREN);
            sql.append(" AS ");

            // CTE definition
            sql.append(LPAREN);

            // CTE that serves as the source for the recursive hierarchy computation
            sql.append("WITH SOURCE AS ");
            sql.append(LPAREN);
            CdsStructuredType rowType = CqnStatementUtils.rowType(model, subquery);
            // Registers the inner select under the subset's name unless that name is already
            // taken.
            ctes.putIfAbsent(cteName, new CommonTableExpression(context, cteName, source.asSelect(), rowType));
            SQLStatementBuilder.SQLStatement stmt = SelectStatementBuilder.forSubquery(context, params, subquery, new ArrayDeque<>(), new HashMap<>(), true).build();
            sql.append(stmt.sql());
            sql.append(") ");

            // Initial CTE row
            sql.append("SELECT ");
            sql.append(elementList + ", 0 AS DISTANCE_FROM_START");
            sql.append(" FROM SOURCE");
            // Without a start condition, every source row is a start row at distance 0.
            hSubset.startWhere().ifPresent(w -> {
                sql.append(" WHERE ");

                // Where condition
                String startWhere = toSQL.toSQL(w);
                sql.append(startWhere);
            });



            // UNION ALL keeps duplicate rows; each recursion step adds one to the distance of the
            // row it joined.
            sql.append(" UNION ALL ");

            //Recursive section
            String prefixedElementList = "my.\"NODE_ID\", my.\"PARENT_ID\"";
            // Default direction finds ancestors: a source row joins when its `node_id` is the
            // `parent_id` of a row already found.
            String mappingDirection = "my.node_id = other.parent_id";
            // For descendants, keeping the start rows depends on from(); for ancestors, it depends
            // on to(). A value of 0 keeps them. Otherwise, the outer select drops the rows at
            // distance 0 from the start.
            boolean keepStart = hSubset.to() == 0;
            if (hSubset.isDescendants()) {
                mappingDirection = "my.parent_id = other.node_id";
                keepStart = hSubset.from() == 0;
            }

            // Each step reaches only rows one edge away from those already in the CTE. For
            // ancestors, starting at C with parent B, the first step adds B at distance 1.
            sql.append(" SELECT " + prefixedElementList + ", other.DISTANCE_FROM_START + 1 FROM SOURCE my JOIN " + cteName + " other ON " + mappingDirection + " ");

            sql.append(") ");

            //Outer select
            sql.append(" SELECT " + elementList + " FROM " + cteName + (keepStart ? "" : " WHERE DISTANCE_FROM_START > 0") + ")");
            return new SQLStatementBuilder.SQLStatement(sql.toString(), params).sql();
        }

    }

    /**
     * Lists the direct children of start nodes, each with a `DescendantCount` of its own children.
     * It reads from CTEs named `ROOT_HIERARCHY` and `DIRECT_DESCENDANTS`.
     */
    static final class ComputeDirectDescendants extends AbstractTableFunction {
        private static final String DIRECT_DESCENDANTS = "DIRECT_DESCENDANTS";
        private CqnPredicate startWhere;
        private final CdsModel model;

        public ComputeDirectDescendants(CdsModel model, Source<?> source, CqnPredicate start) {
            super(DIRECT_DESCENDANTS, source);
            this.startWhere = start;
            this.model = model;
        }

        /**
         * Declares the `DescendantCount` column that the rendered SQL appends, as not-null INT64.
         */
        @Override
        public CdsStructuredType rowType(CdsStructuredType sourceRowType) {
            CdsElementDefinition element = CdsElementBuilder.element("DescendantCount").type(INT64).isNotNull(true).build();
            return CqnStatementUtils.addElementsTo(sourceRowType, element);
        }

        @Override
        public TableFunction copy(Source<?> newSource) {
            return new ComputeDirectDescendants(this.model, newSource, startWhere);
        }

        /**
         * Registers the source select as `DIRECT_DESCENDANTS` unless that name is already present,
         * and builds a transformer over that select to render `startWhere`.
         */
        TableFunctionMapper renderer(Context context, Map<String, CommonTableExpression> ctes, List<PreparedCqnStmt.Parameter> params) {
            return () -> {
                CdsStructuredType rowType = CqnStatementUtils.rowType(this.model, source.asSelect());
                ctes.putIfAbsent(DIRECT_DESCENDANTS, new CommonTableExpression(context, DIRECT_DESCENDANTS, source.asSelect(), rowType));
                TokenToSQLTransformer token2SQL = toSQLTransformer(context, params, source.asSelect());

                // START_NODES holds the `ROOT_HIERARCHY` ids matching `startWhere`, and
                // DIRECT_DESCENDANTS_INNER keeps the rows whose parent is a start node. For start
                // A with children B (two children) and C (none), the result is B with 2 and C with
                // 0.
                return """
                (WITH START_NODES AS (
                            SELECT NODE_ID FROM ROOT_HIERARCHY WHERE %s),
                       DIRECT_DESCENDANTS_INNER AS (
                            SELECT * FROM DIRECT_DESCENDANTS WHERE parent_id IN (SELECT NODE_ID FROM START_NODES))
                SELECT *,
                    (SELECT COUNT(*) FROM ROOT_HIERARCHY WHERE PARENT_ID = DD.NODE_ID) AS %s
                FROM DIRECT_DESCENDANTS_INNER DD)
                """.formatted(token2SQL.toSQL(startWhere), "DescendantCount");
            };
        }
    }

    /**
     * Defines a named filtered view of the hierarchy. The constructor's `filteredCte` becomes the
     * function name, and `ComputeDescendantCounts` reads the view under that name.
     */
    static final class FilteredHierarchy extends AbstractTableFunction {
        public FilteredHierarchy(Source<?> source, String filteredCte) {
            super(filteredCte, source);
        }

        @Override
        public void accept(CqnVisitor v) {
        }

        @Override
        public TableFunction copy(Source<?> newSource) {
            return new FilteredHierarchy(newSource, name);
        }

        /**
         * Adds the path columns, registers the select under its name and returns just that name,
         * so the enclosing query selects straight from the CTE.
         */
        TableFunctionMapper renderer(Context context, Map<String, CommonTableExpression> ctes) {
            return () -> {
                SelectBuilder<?> subquery = (SelectBuilder<?>) source.asSelect();
                addPathElementsToQuery(subquery);
                CdsStructuredType rowType = CqnStatementUtils.rowType(context.getCdsModel(), subquery);
                ctes.putIfAbsent(name, new CommonTableExpression(context, name, source.asSelect(), rowType));
                return name;
            };
        }
    }

    /**
     * Mutates the select in place. Only a value item named `hierarchy_path` is checked, so a
     * select that already has it gets none of the three columns, and repeated renders add no
     * duplicates.
     */
    private static void addPathElementsToQuery(SelectBuilder<?> query) {
        if (query.items().stream().noneMatch(i -> i.isValue() && i.asValue().displayName().equals("hierarchy_path"))) {
            query.addItem(HIERARCHY_PATH);
            query.addItem(SORT_PATH);
            query.addItem(IS_LEAF);
        }
    }
}
