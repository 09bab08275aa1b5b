/*
 * Turns hierarchy table functions into SQL built on recursive common table expressions (WITH
 * RECURSIVE). Each nested function holds a source, and its renderer returns a TableFunctionMapper
 * whose lambda writes a SQL fragment only when it is called. Renderers share two things: a ctes
 * map, where they register named CommonTableExpressions, and a params list, where bind values are
 * added in the order they are rendered. RecursiveHierarchyGenerator builds the whole tree with
 * level, path, leaf flag and sort path. The other functions compute ancestors, descendants, direct
 * children or per-node aggregates, and they read the node_id, parent_id, hierarchy_path,
 * hierarchy_level and is_leaf columns.
 */
package com.sap.cds.jdbc.generic.hierarchies;

import static java.util.stream.Collectors.joining;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt.Parameter;
import com.sap.cds.impl.PreparedCqnStmt.ValueParam;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.impl.sql.SQLHelper;
import com.sap.cds.impl.sql.CommonTableExpression;
import com.sap.cds.impl.sql.SQLStatementBuilder.SQLStatement;
import com.sap.cds.impl.sql.SelectStatementBuilder;
import com.sap.cds.impl.sql.TokenToSQLTransformer;
import com.sap.cds.jdbc.spi.DbContext;
import com.sap.cds.jdbc.spi.FunctionMapper;
import com.sap.cds.jdbc.spi.SortStrategy;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.jdbc.spi.StartWhereHolder;
import com.sap.cds.jdbc.spi.TableFunctionMapper;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.TableFunction;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnInSubquery;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.hana.CqnHierarchyGenerator;
import com.sap.cds.ql.impl.CqnNormalizer;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.CdsElementBuilder;
import com.sap.cds.reflect.impl.CdsSimpleTypeBuilder;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.transformations.HierarchyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Serves as a namespace for the nested table functions and static helpers. The private constructor
 * prevents instances and prevents subclasses outside this file.
 */
public abstract class RecursiveCteHierarchyFunctions implements TableFunctionMapper {

    private static final String LPAREN = "(";
    private static final String RPAREN = ")";
    /**
     * Used as the type of the hierarchy_path and sort_path elements, whose concrete SQL type is
     * not fixed in this code.
     */
    private static final CdsType UNDEFINED = CdsSimpleTypeBuilder.undefinedType();
    private static final CdsType BOOLEAN = CdsSimpleTypeBuilder.simpleType(CdsBaseType.BOOLEAN);
    private static final CdsType INT32 = CdsSimpleTypeBuilder.simpleType(CdsBaseType.INT32);
    private static final CdsType INT64 = CdsSimpleTypeBuilder.simpleType(CdsBaseType.INT64);

    /**
     * The function name of ComputeDescendantCounts. It appears as the key in that function's JSON
     * form.
     */
    public static final String COMPUTE_DESCENDANTS_COUNT = "computeDescendantCount";

    /**
     * The fixed name of the generator's recursive CTE. The recursive member joins back to it
     * through this name.
     */
    private static final String REC_ROOT_HIERARCHY = "REC_ROOT_HIERARCHY";
    private static final String HIERARCHY_PATH = "hierarchy_path";
    private static final String HIERARCHY_LEVEL = "hierarchy_level";
    private static final String IS_LEAF = "is_leaf";

    /**
     * These three select items are added by addPathElementsToQuery, so that a CTE built from the
     * source exposes the columns that the aggregate and is_leaf SQL refer to.
     */
    private static final CqnSelectListValue HIERARCHY_PATH_SLV = CQL.plain(HIERARCHY_PATH).as(HIERARCHY_PATH);
    private static final CqnSelectListValue SORT_PATH_SLV = CQL.plain("sort_path").as("sort_path");
    private static final CqnSelectListValue IS_LEAF_SLV = CQL.plain(IS_LEAF).as(IS_LEAF);

    private RecursiveCteHierarchyFunctions() {
    }

    /**
     * Chooses the column mapping by the kind of source. An entity ref uses the entity's SqlMapping
     * and table name. A subquery uses its computed row type. A nested table function recurses into
     * its own source until it reaches a ref or a select. Any other source throws
     * IllegalStateException. The params list passed in collects any bind values the transformer
     * renders.
     */
    private static TokenToSQLTransformer toSQLTransformer(
        Context context, List<Parameter> params, CqnSource source) {

        final TokenToSQLTransformer toSQL;
        if (source.isRef()) {
            CqnStructuredTypeRef ref = source.asRef();
            CdsEntity entity = CdsModelUtils.entity(context.getCdsModel(), ref);

            SqlMapping sqlMapping = context.getDbContext().getSqlMapping(entity);
            String tableName = sqlMapping.tableName();
            toSQL = TokenToSQLTransformer.notCollating(context, (clause, r) -> Stream.of(sqlMapping.columnName(r)), entity,
                tableName, params);
        } else if (source.isSelect()) {
            CdsStructuredType rowType = CqnStatementUtils.rowType(context.getCdsModel(), source.asSelect());
            SqlMapping sqlMapping = context.getDbContext().getSqlMapping(rowType);
            toSQL = TokenToSQLTransformer.notCollating(context, (clause, r) -> Stream.of(sqlMapping.columnName(r)),
                source.asSelect(),
                rowType,
                params);
        } else if (source.isTableFunction()) {
            // nested table function: resolve against its own source
            toSQL = toSQLTransformer(context, params, source.asTableFunction().source());
        } else {
            throw new IllegalStateException("Unexpected source " + source);
        }
        return toSQL;
    }

    /**
     * Holds the function name and source. By default the row type equals the source row type and
     * cteName() returns the name. The self type T lets copy return the concrete subclass. renderer
     * is the package-level hook that produces the SQL.
     */
    abstract static class AbstractTableFunction<T extends AbstractTableFunction<T>> implements TableFunction<T> {
        final protected String name;
        final protected Source<?> source;

        AbstractTableFunction(String name, Source<?> source) {
            this.name = name;
            this.source = source;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public CqnSource source() {
            return source;
        }

        @Override
        public StructuredType<?> getType() {
            return source.getType();
        }

        public CdsStructuredType rowType(CdsStructuredType sourceRowType) {
            return sourceRowType;
        }

        /**
         * Has an empty body, so a visitor passed here reaches neither the node nor its source.
         */
        public void accept(CqnVisitor visitor) {
        }

        @Override
        public String toJson() {
            // Produces JSON shaped as {name: {source: ...}}.
            Jsonizer cqn = Jsonizer.object("source", source);
            return Jsonizer.object(name(), cqn).toJson();
        }

        @Override
        public Optional<String> cteName() {
            return Optional.of(name);
        }

        abstract TableFunctionMapper renderer(Context context, Map<String, CommonTableExpression> ctes,
            List<Parameter> params);
    }

    // Generates a RECURSIVE Common Table Expression that lists the tree nodes with level,
    // path, is_leaf and sort_path information.

    public static final class RecursiveHierarchyGenerator extends AbstractTableFunction<RecursiveHierarchyGenerator> implements CqnHierarchyGenerator {

        private static final String HIERARCHY_GENERATOR = "HIERARCHY_GENERATOR";
        /**
         * Defaults to a supplier of an empty list. Because it is a supplier, the sibling order is
         * evaluated again on every orderBy() call and on every rendering.
         */
        private Supplier<List<CqnSortSpecification>> siblingOrderBy = ArrayList::new;
        /**
         * Remains null until asCte is called, and cteName() is then empty. copy passes the current
         * value on.
         */
        private String cteName;

        public RecursiveHierarchyGenerator(Source<?> source) {
            super(HIERARCHY_GENERATOR, source);
        }

        public RecursiveHierarchyGenerator orderBy(Supplier<List<CqnSortSpecification>> siblingOrderBySupplier) {
            this.siblingOrderBy = siblingOrderBySupplier;
            return this;
        }

        public RecursiveHierarchyGenerator asCte(String name) {
            this.cteName = name;
            return this;
        }

        @Override
        public List<CqnSortSpecification> orderBy() {
            return siblingOrderBy.get();
        }

        /**
         * Has no start predicate, so the generated tree always starts from every row whose
         * parent_id is null.
         */
        @Override
        public Optional<CqnPredicate> startWhere() {
            return Optional.empty();
        }

        @Override
        public Integer depth() {
            return null;
        }

        @Override
        public Optional<String> cteName() {
            return Optional.ofNullable(cteName);
        }

        /**
         * Adds four not-null columns after the source elements. Their order matches the column
         * list in the WITH RECURSIVE header the renderer writes.
         */
        @Override
        public CdsStructuredType rowType(CdsStructuredType sourceRowType) {
            CdsElementDefinition hierarchyLevel = CdsElementBuilder.element(HIERARCHY_LEVEL).type(INT32).isNotNull(true).build();
            CdsElementDefinition hierarchyPath = CdsElementBuilder.element(HIERARCHY_PATH).type(UNDEFINED).isNotNull(true).build();
            CdsElementDefinition isLeaf = CdsElementBuilder.element(IS_LEAF).type(BOOLEAN).isNotNull(true).build();
            // sort_path column used for ordering the siblings
            CdsElementDefinition sortPath = CdsElementBuilder.element("sort_path").type(UNDEFINED).isNotNull(true).build();

            CdsStructuredType rowType = CqnStatementUtils.addElementsTo(sourceRowType,
                hierarchyLevel, hierarchyPath, isLeaf, sortPath);
            return rowType;
        }

        @Override
        public RecursiveHierarchyGenerator copy(Source<?> newSource) {
            return new RecursiveHierarchyGenerator(newSource).orderBy(siblingOrderBy).asCte(cteName);
        }

        @Override
        TableFunctionMapper renderer(Context context, Map<String, CommonTableExpression> ctes, List<Parameter> params) {
            CdsModel model = context.getCdsModel();
            SortStrategy sortStrategy = context.getDbContext().getSortStrategy();
            // Builds the SQL lazily. The source, transformer and row type are resolved only when
            // the mapper is invoked.
            return () -> {
                CqnSource source = source();
                TokenToSQLTransformer toSQL = toSQLTransformer(context, params, source);

                CqnSelect subquery = source.asSelect();
                CdsStructuredType rowType = CqnStatementUtils.rowType(model, subquery);

                DbContext dbContext = context.getDbContext();
                SqlMapping sqlMapping = dbContext.getSqlMapping(rowType);

                // Gives the unprefixed column names for the recursive CTE's header. myColumns
                // below holds the same elements in the same order, prefixed with "my.", so the
                // header and the anchor and recursive select lists line up.
                String elementList = rowType.concreteNonAssociationElements()
                    .map(sqlMapping::columnName)
                    .collect(joining(", "));

                String cteName = REC_ROOT_HIERARCHY;

                // Renders the source select, and any bind values it has go into params first. The
                // result becomes the inner SOURCE CTE that both members read.
                SQLStatement stmt = SelectStatementBuilder.forSubquery(context, params, subquery, new HashMap<>(), true).build();

                List<String> myColumns = rowType.concreteNonAssociationElements().map(e -> "my." + sqlMapping.columnName(e)).toList();
                // columnCount + 1 is the position of hierarchy_level in each member's select list.
                // For example, with three source columns it is 4. The sort strategy receives this
                // position together with the sibling order.
                int columnCount = myColumns.size();
                String myElementList = myColumns.stream().collect(joining(", "));
                // Renders each sibling sort item through the transformer, prefixes it with "my."
                // and joins the items with commas. With no order the result is an empty string.
                String mySiblingOrderBy = siblingOrderBy.get().stream().map(s -> "my." + toSQL.sortSpec(s)).collect(joining(", "));
                // Finds the node id element's type and passes its base type to pathOf. When there
                // is no node id element, or its type is not simple, UNDEFINED is used instead.
                Optional<CdsType> type = HierarchyUtils.findNodeId(rowType).map(CdsElementDefinition::getType);
                CdsBaseType nodeIdType = type.filter(CdsType::isSimple)
                    .map(t -> t.as(CdsSimpleType.class).getType())
                    .orElse(CdsBaseType.UNDEFINED);

                FunctionMapper functionMapper = dbContext.getFunctionMapper();
                String sourceSql = stmt.sql();
                // The anchor member selects the roots, meaning rows whose parent_id is null. Each
                // root gets level 1 and a path built from its node_id. It is a leaf when no source
                // row names it as parent.
                String anchorSql =
                    """
                          SELECT
                          %s,
                          1 AS hierarchy_level,
                          %s AS hierarchy_path,
                          NOT EXISTS (SELECT 1 FROM SOURCE sub WHERE sub.parent_id = my.node_id) AS is_leaf,
                          %s AS sort_path
                          FROM SOURCE my
                          WHERE parent_id is NULL
                        """.formatted(
                        myElementList,
                        functionMapper.pathOf("node_id", nodeIdType),
                        sortStrategy.sortPathAnchor(mySiblingOrderBy)
                    );
                // The recursive member joins each source row to its parent row already in the CTE.
                // It adds 1 to the parent's level and appends its own node_id to the parent's
                // path. The sort strategy's optional sibling order clause is appended last, or
                // nothing when that clause is empty.
                String recurseSql =
                    """
                        SELECT
                          %s,
                          up.hierarchy_level + 1 as hierarchy_level,
                          %s AS hierarchy_path,
                          NOT EXISTS (SELECT 1 FROM SOURCE sub WHERE sub.parent_id = my.node_id) AS is_leaf,
                          %s as sort_path
                        FROM SOURCE my JOIN %s up ON my.parent_id = up.node_id
                        %s
                        """.formatted(
                        myElementList,
                        functionMapper.appendPath("up.hierarchy_path", "my.node_id"),
                        sortStrategy.sortPathRecurse(mySiblingOrderBy),
                        cteName,
                        sortStrategy.siblingOrderBy(columnCount + 1, mySiblingOrderBy).orElse("")
                    );

                // SOURCE is defined inside the recursive CTE body so that both members can read
                // it. The outer select list comes from the sort strategy. The whole expression is
                // parenthesised and aliased SQ, so it can stand as a FROM item.
                String sql = """
                    \t(
                    \t\tWITH RECURSIVE %s (
                    \t\t\t%s,
                    \t\t\thierarchy_level,
                    \t\t\thierarchy_path,
                    \t\t\tis_leaf,
                    \t\t\tsort_path
                    \t\t) AS (
                    \t\t\tWITH SOURCE AS (%s)
                    \t\t\t%s

                    \t\t\tUNION ALL

                    \t\t\t%s
                    \t\t)
                    \t\tSELECT
                    \t\t\t%s
                    \t\tFROM
                    \t\t\t%s
                    \t) SQ
                    """.formatted(cteName, elementList, sourceSql, anchorSql, recurseSql, sortStrategy.allAndSortPath(), cteName);

                return new SQLStatement(sql, params).sql();
            };
        }
    }

    /**
     * expression is evaluated over the rows of cte that fall under a node. leafExpression replaces
     * it on leaf rows. alias names the output column.
     */
    record Aggregate(String cte, CqnValue expression, CqnValue leafExpression, String alias) {
        private static final Value<Long> ZERO = CQL.constant(0L);
        private static final Value<Long> ONE = CQL.constant(1L);

        public static Aggregate descendantCount(String cte, String alias) {
            // For inner nodes the count is the number of matching rows minus one; for example,
            // three matching rows give 2. Leaf rows skip the subquery and get the constant 0.
            return new Aggregate(cte, CQL.count().minus(ONE), ZERO, alias);
        }

        /**
         * For a leaf, the value is the function's first argument taken as it is. func must have at
         * least one argument, because List.getFirst throws NoSuchElementException on an empty
         * list.
         */
        public static Aggregate aggregate(String cte, CqnFunc func, String alias) {
            CqnValue val = func.args().getFirst();
            return new Aggregate(cte, func, val, alias);
        }
    }

    /**
     * Reads rows from the CTE named limitedCte under the alias LH. It adds one column per
     * aggregate, each filled by a CASE over that row's leaf flag.
     */
    static final class ComputeDescendantCounts extends AbstractTableFunction<ComputeDescendantCounts> {

        private final String limitedCte;
        private final List<Aggregate> aggregates;

        public ComputeDescendantCounts(Source<?> source, String limitedCte, List<Aggregate> aggregates) {
            super(COMPUTE_DESCENDANTS_COUNT, source);
            this.aggregates = aggregates;
            this.limitedCte = limitedCte;
        }

        @Override
        public CdsStructuredType rowType(CdsStructuredType sourceRowType) {
            // Each aggregate becomes a new element named by its alias. CdsModelUtils.defineElement
            // defines that element from the aggregate's expression, based on the source row type.
            List<CdsElementDefinition> additional = aggregates.stream()
                .map(a -> CdsModelUtils.defineElement(sourceRowType, a.expression, a.alias))
                .toList();
            return CqnStatementUtils.addElementsTo(sourceRowType, additional);
        }

        @Override
        public ComputeDescendantCounts copy(Source<?> newSource) {
            return new ComputeDescendantCounts(newSource, limitedCte, aggregates);
        }

        @Override
        TableFunctionMapper renderer(Context context, Map<String, CommonTableExpression> ctes, List<Parameter> params) {

            // Creates the transformer when the renderer is created. Path columns and the CTE are
            // added only when the mapper runs.
            final TokenToSQLTransformer toSQL = toSQLTransformer(context, params, source);
            return () -> {
                SelectBuilder<?> subquery = (SelectBuilder<?>)source.asSelect();
                // Changes the source select in place, adding hierarchy_path, sort_path and is_leaf
                // before the CTE is registered. The CASE and the path match read those columns
                // from LH.
                addPathElementsToQuery(subquery);

                // Uses putIfAbsent, so the first registration under a name is kept and later
                // renderings do not replace it.
                ctes.putIfAbsent(limitedCte, new CommonTableExpression(context, limitedCte, source.asSelect()));
                FunctionMapper functionMapper = context.getDbContext().getFunctionMapper();
                // The result takes the form (SELECT *, CASE ... END as "alias", ... FROM
                // limitedCte LH), with one CASE per aggregate in list order.
                StringBuilder sql = new StringBuilder("(SELECT *");
                for (Aggregate aggregate : aggregates) {
                    sql.append(", ");
                    String exprSQL = toSQL.selectColumn(aggregate.expression);
                    String leafSQL = toSQL.selectColumn(aggregate.leafExpression);

                    String agg = aggregate(functionMapper, aggregate.cte,exprSQL, leafSQL, aggregate.alias);
                    sql.append(agg);
                }
                sql.append(" FROM ").append(limitedCte).append(" LH)");
                return sql.toString();
            };
        }

        /**
         * Leaf rows take leafSQL directly. Other rows run a correlated subquery over cteName,
         * filtered to rows whose path passes the mapper's pathStartsWith test against LH's path
         * and level.
         */
        private String aggregate(FunctionMapper functionMapper, String cteName, String exprSQL, String leafSQL, String alias) {
            String pathStartsWithPrefix = functionMapper.pathStartsWith(
                "sub." + HIERARCHY_PATH,
                "LH." + HIERARCHY_PATH,
                "LH." + HIERARCHY_LEVEL);

            return "CASE WHEN is_leaf THEN %s ELSE (SELECT %s FROM %s sub WHERE %s) END as %s".formatted(leafSQL, exprSQL, cteName, pathStartsWithPrefix, SQLHelper.delimited(alias));
        }

        @Override
        public Optional<String> cteName() {
            return Optional.ofNullable(limitedCte);
        }
    }

    /**
     * Returns the rows whose parent matches startWhere, with each row's number of children as
     * DescendantCount.
     */
    static final class ComputeDirectDescendants extends AbstractTableFunction<ComputeDirectDescendants> {

        private static final String DIRECT_DESCENDANTS = "DIRECT_DESCENDANTS";

        /**
         * This field is not final because the renderer replaces it with its normalized form each
         * time it runs.
         */
        private CqnPredicate startWhere;
        private final CdsModel model;

        public ComputeDirectDescendants(CdsModel model, Source<?> source, CqnPredicate start) {
            super(DIRECT_DESCENDANTS, source);
            this.startWhere = start;
            this.model = model;
        }

        @Override
        public CdsStructuredType rowType(CdsStructuredType sourceRowType) {
            CdsElementDefinition descendantCount = CdsElementBuilder.element("DescendantCount")
                .type(INT64).isNotNull(true).build();
            return CqnStatementUtils.addElementsTo(sourceRowType, descendantCount);
        }

        @Override
        public ComputeDirectDescendants copy(Source<?> newSource) {
            return new ComputeDirectDescendants(model, newSource, startWhere);
        }

        @Override
        TableFunctionMapper renderer(Context context, Map<String, CommonTableExpression> ctes, List<Parameter> params) {
            return () -> {
                // Registers a shallow copy rather than the source itself as the DIRECT_DESCENDANTS
                // CTE. The transformer below is also built from that copy.
                SelectBuilder<?> src = SelectBuilder.copyShallow(source.asSelect());
                ctes.putIfAbsent(DIRECT_DESCENDANTS, new CommonTableExpression(context, DIRECT_DESCENDANTS, src));

                TokenToSQLTransformer token2SQL = toSQLTransformer(context, params, src);
                startWhere = normalize(context, startWhere);

                // The query reads a CTE named ROOT_HIERARCHY, which this renderer does not add to
                // ctes, so the enclosing statement has to provide it. START_NODES holds the
                // matching node ids, and the inner CTE keeps the rows whose parent is one of them.
                // Each kept row then counts its children in ROOT_HIERARCHY.
                return """
                    (WITH START_NODES AS (
                                SELECT NODE_ID FROM ROOT_HIERARCHY WHERE %s),
                           DIRECT_DESCENDANTS_INNER AS (
                                SELECT * FROM DIRECT_DESCENDANTS WHERE parent_id IN (SELECT NODE_ID FROM START_NODES))
                    SELECT *,
                        (SELECT COUNT(*) FROM ROOT_HIERARCHY WHERE PARENT_ID = DD.NODE_ID) AS %s
                    FROM DIRECT_DESCENDANTS_INNER DD)
                    """.formatted(
                    token2SQL.toSQL(startWhere),
                    SQLHelper.delimited("DescendantCount")
                    );
            };
        }
    }

    /**
     * Only IN-subquery predicates change. Their subquery is normalized against its target type and
     * rebuilt with the same left value. Any other predicate, including null, is returned as it is.
     */
    private static CqnPredicate normalize(Context context, CqnPredicate pred) {
        if (pred instanceof CqnInSubquery in) {
            CqnSelect sq = in.query();

            CdsStructuredType targetType = CqnStatementUtils.targetType(context.getCdsModel(), sq);
            CqnNormalizer normalizer = new CqnNormalizer(context);
            CqnSelect normalizedSubquery = normalizer.normalizeSubquery(sq, targetType);
            pred = CQL.in(in.value(), normalizedSubquery);
        }
        return pred;
    }

    /**
     * Renders to just its name, after registering a CTE under that name from the source select,
     * extended with the path columns.
     */
    static final class FilteredHierarchy extends AbstractTableFunction<FilteredHierarchy> {

        /**
         * "internal" non-SQL function to keep track of the originally filtered hierarchy.
         */

        public FilteredHierarchy(Source<?> source, String filteredCte) {
            super(filteredCte, source);
        }

        @Override
        public FilteredHierarchy copy(Source<?> newSource) {
            // Passes name as the CTE name, so the copy renders and registers under the same name.
            return new FilteredHierarchy(newSource, name);
        }

        @Override
        TableFunctionMapper renderer(Context context, Map<String, CommonTableExpression> ctes, List<Parameter> params) {

            return () -> {
                SelectBuilder<?> subquery = (SelectBuilder<?>)source.asSelect();
                addPathElementsToQuery(subquery);
                ctes.putIfAbsent(name, new CommonTableExpression(context, name, source.asSelect()));
                return name;
            };
        }
    }

    /**
     * Walks from the rows matching startWhere up through their parents. distanceFromStart bounds
     * how many steps are taken, and keepStart decides whether the start rows appear in the result.
     */
    public static final class ComputeAncestors extends AbstractTableFunction<ComputeAncestors> implements StartWhereHolder<ComputeAncestors>{

        private static final String HIERARCHY_ANCESTORS = "HIERARCHY_ANCESTORS";

        private CqnPredicate startWhere;

        /**
         * The number of steps up from the start nodes; a negative number means no limit.
         */
        private final int distanceFromStart;
        /**
         * When false, the rows at distance 0 are filtered out of the final select.
         */
        private final boolean keepStart;

        public ComputeAncestors(Source<?> source, CqnPredicate startWhere, int distanceFromStart, boolean keepStart) {
            super(HIERARCHY_ANCESTORS, source);
            this.startWhere = startWhere;
            this.distanceFromStart = distanceFromStart;
            this.keepStart = keepStart;
        }


        @Override
        public Optional<CqnPredicate> startWhere() {
            return Optional.ofNullable(startWhere);
        }

        @Override
        public ComputeAncestors startWhere(CqnPredicate startWhere) {
            this.startWhere = startWhere;
            return this;
        }

        @Override
        public ComputeAncestors copy(Source<?> newSource) {
            return new ComputeAncestors(newSource, startWhere, distanceFromStart, keepStart);
        }

        @Override
        TableFunctionMapper renderer(Context context, Map<String, CommonTableExpression> ctes, List<Parameter> params) {
            TokenToSQLTransformer toSQL = toSQLTransformer(context, params, source);
            // Passes false for isDescendants, so the recursion follows parents.
            return () -> hierarchySubsetSQL(context, ctes, params, source, name, startWhere, false, distanceFromStart, keepStart, toSQL);
        }
    }

    /**
     * Walks from the rows matching startWhere down through all their children, with no depth
     * bound.
     */
    public static final class ComputeDeepDescendants extends AbstractTableFunction<ComputeDeepDescendants> implements StartWhereHolder<ComputeDeepDescendants> {

        private static final String HIERARCHY_DESCENDANTS = "HIERARCHY_DESCENDANTS";

        private CqnPredicate startWhere;

        private final boolean keepStart;
        public ComputeDeepDescendants(Source<?> source, CqnPredicate startWhere, boolean keepStart) {
            super(HIERARCHY_DESCENDANTS, source);
            this.startWhere = startWhere;
            this.keepStart = keepStart;
        }

        @Override
        public Optional<CqnPredicate> startWhere() {
            return Optional.ofNullable(startWhere);
        }

        @Override
        public ComputeDeepDescendants startWhere(CqnPredicate startWhere) {
            this.startWhere = startWhere;
            return this;
        }


        @Override
        public ComputeDeepDescendants copy(Source<?> newSource) {
            return new ComputeDeepDescendants(newSource, startWhere, keepStart);
        }

        @Override
        TableFunctionMapper renderer(Context context, Map<String, CommonTableExpression> ctes, List<Parameter> params) {
            TokenToSQLTransformer toSQL = toSQLTransformer(context, params, source);
            // A distance of -1 means no limit, so no distance condition and no bind value are
            // added.
            return () -> hierarchySubsetSQL(context, ctes, params, source, name, startWhere, true, -1, keepStart, toSQL);

        }
    }

    /**
     * Builds a recursive CTE that starts from the rows matching startWhere at distance 0 and walks
     * the tree one step per round, up to the distance unless it is negative. With isDescendants it
     * follows children, otherwise parents.
     */
    private static String hierarchySubsetSQL(Context context, Map<String, CommonTableExpression> ctes, List<Parameter> params, Source<?> source, String cteName,
                                             CqnPredicate startWhere, boolean isDescendants, int distance, boolean keepStart, TokenToSQLTransformer toSQL) {
        // Here source is the table function itself, and its own source must be a select. That
        // select is used both as the registered CTE and as the inner SOURCE.
        CqnSource innerSource = source.asTableFunction().source();
        CqnSelect subquery = innerSource.asSelect();

        // Registers a CTE under the same name that the recursive CTE below declares.
        ctes.putIfAbsent(cteName, new CommonTableExpression(context, cteName, innerSource.asSelect()));

        // Bind values are added in text order: first the source select's, then the start
        // predicate's, then the distance value's. This matches the order of their placeholders in
        // the SQL.
        SQLStatement stmt = SelectStatementBuilder.forSubquery(context, params, subquery, new HashMap<>(), true).build();

        startWhere = normalize(context, startWhere);
        String startWhereSql = toSQL.toSQL(startWhere);

        // For descendants, a source row joins when its parent_id is a node already found. For
        // ancestors, it joins when its node_id is the parent of a node already found.
        String mappingDirection = isDescendants ? "my.parent_id = other.node_id" :
            "my.node_id = other.parent_id";

        StringBuilder sql = new StringBuilder();
        sql.append(LPAREN);
        sql.append("WITH RECURSIVE ");
        sql.append(cteName);
        sql.append(LPAREN).append("node_id, parent_id, distance_from_start").append(RPAREN);
        sql.append(" AS ");
        sql.append(LPAREN);
        sql.append("WITH SOURCE AS ").append(LPAREN).append(stmt.sql()).append(RPAREN);
        sql.append(" SELECT ").append("node_id, parent_id, ").append("0 AS distance_from_start")
            .append(" FROM SOURCE ")
            .append("WHERE ")
            .append(startWhereSql);

        sql.append(" UNION ALL ").append(" SELECT my.node_id, my.parent_id, " + "other.distance_from_start + 1 as distance_from_start FROM SOURCE my " + "JOIN " + cteName + " other ON " + mappingDirection);
        // Rows are only extended while their distance is below the limit. For example, with a
        // limit of 1 the start rows at 0 produce rows at 1, and the recursion stops there. With a
        // limit of 0 only the start rows remain, and if keepStart is false the result is empty.
        if (distance >= 0) {
            sql.append(" WHERE other.distance_from_start < ?");
            params.add(new ValueParam(() -> distance).type(CdsBaseType.INTEGER));
        }
        sql.append(" )  ");
        // Leaves the distance column out of the output. Without keepStart, the start rows at
        // distance 0 are dropped.
        sql.append("SELECT node_id, parent_id FROM " + cteName + (keepStart ? "" : " WHERE distance_from_start > 0") + RPAREN);

        return new SQLStatement(sql.toString(), params).sql();
    }


    /**
     * Checks only for an item whose display name is hierarchy_path. If one exists, none of the
     * three items is added, so repeated calls on the same query add nothing more.
     */
    private static void addPathElementsToQuery(SelectBuilder<?> query) {
        if (query.items().stream().noneMatch(i -> i.isValue() && i.asValue().displayName().equals(HIERARCHY_PATH))) {
            query.addItem(HIERARCHY_PATH_SLV);
            query.addItem(SORT_PATH_SLV);
            query.addItem(IS_LEAF_SLV);
        }
    }
}
