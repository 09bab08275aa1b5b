/*
 * Turns a CQN hierarchy function into HANA SQL text of the form NAME(SOURCE <source> <clauses>).
 * The static create factory picks the Generator, HierarchySubset or DescendantsAggregate subclass
 * from the hierarchy's kind, and each subclass supplies only its trailing clauses through
 * appendClauses. The source is rendered as a resolved table name, a parenthesized subquery, a CTE
 * name, or the recursively rendered SQL of a nested hierarchy function. Every mapper in one
 * rendering appends to the caller's params list, so that list must be mutable.
 */
package com.sap.cds.jdbc.hana.hierarchies;

import static com.sap.cds.impl.sql.TokenToSQLTransformer.notCollating;
import static com.sap.cds.util.CdsModelUtils.entity;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt.Parameter;
import com.sap.cds.impl.sql.SQLStatementBuilder.SQLStatement;
import com.sap.cds.impl.sql.SelectStatementBuilder;
import com.sap.cds.impl.sql.TokenToSQLTransformer;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.jdbc.spi.TableFunctionMapper;
import com.sap.cds.jdbc.spi.TableNameResolver;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnInSubquery;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.hana.CqnHierarchy;
import com.sap.cds.ql.hana.CqnHierarchyDescendantsAggregate;
import com.sap.cds.ql.hana.CqnHierarchyGenerator;
import com.sap.cds.ql.hana.CqnHierarchySubset;
import com.sap.cds.ql.impl.CqnNormalizer;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CqnStatementUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.OptionalInt;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class HierarchyFunctionMapper<T extends CqnHierarchy> implements TableFunctionMapper {

    private static final String SOURCE = "SOURCE";
    private static final String LPAREN = "(";
    private static final String RPAREN = ")";

    protected final Context context;
    protected final T hierarchyFunction;
    protected final List<Parameter> params;
    /**
     * Renders predicates, sort specs and columns against the source's columns; it is built once in
     * the constructor and used by every appendClauses implementation.
     */
    protected final TokenToSQLTransformer toSQL;
    protected final CdsModel model;

    private HierarchyFunctionMapper(Context context, List<Parameter> params, T hierarchy) {
        this.context = context;
        this.model = context.getCdsModel();
        this.hierarchyFunction = hierarchy;
        this.params = params;
        toSQL = toSQL(context, params, hierarchy.source());
    }

    /**
     * Builds the transformer for the innermost concrete source. An entity ref maps element refs to
     * that entity's column names, and a select maps them through its row type's SQL mapping. A
     * table function source is unwrapped recursively until one of those two is reached, and any
     * other source kind raises IllegalStateException.
     */
    private static TokenToSQLTransformer toSQL(Context context, List<Parameter> params, CqnSource source) {
        if (source.isRef()) {
            CqnStructuredTypeRef ref = source.asRef();
            CdsEntity entity = entity(context.getCdsModel(), ref);
            SqlMapping sqlMapping = context.getDbContext().getSqlMapping(entity);
            String tableName = sqlMapping.tableName();
            return notCollating(context, (clause, r) -> Stream.of(sqlMapping.columnName(r)), entity, tableName, params);
        } else if (source.isSelect()) {
            CdsStructuredType rowType = CqnStatementUtils.rowType(context.getCdsModel(), source.asSelect());
            SqlMapping sqlMapping = context.getDbContext().getSqlMapping(rowType);
            return notCollating(context, (clause, r) -> Stream.of(sqlMapping.columnName(r)), source.asSelect(), rowType, params);
        } else if (source.isTableFunction()) {
            return toSQL(context, params, source.asTableFunction().source());
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Writes the name, "(SOURCE ", the source, the subclass clauses and ")" in that order. For
     * example, a generator over an entity ref with depth 3 and no other options yields
     * HIERARCHY(SOURCE <table> DEPTH 3 NO CACHE).
     */
    @Override
    public String toSQL() {
        StringBuilder sql = new StringBuilder(hierarchyFunction.name());
        sql.append(LPAREN);
        sql.append(SOURCE);
        sql.append(" ");

        CqnSource source = hierarchyFunction.source();
        if (source.isRef()) {
            CqnStructuredTypeRef ref = source.asRef();
            TableNameResolver resolver = context.getTableNameResolver();
            CdsEntity entity = entity(context.getCdsModel(), ref);
            sql.append(resolver.tableName(entity));
        } else if (source.isSelect()) {
            sql.append(LPAREN);
            CqnSelect subquery = source.asSelect();
            // The subquery gets its own statement builder. Its parameters are appended to the
            // shared list before appendClauses runs, which matches their position ahead of the
            // clauses in the text.
            SQLStatement stmt = SelectStatementBuilder.forSubquery(this.context, new ArrayList<>(), subquery,
                    new LinkedHashMap<>(), true).build();
            params.addAll(stmt.params());
            sql.append(stmt.sql());
            sql.append(RPAREN);
        } else if (source instanceof CqnHierarchy inner) {
            String innerSQL;
            // A generator declared as a CTE is referenced only by its name, so its SQL is not
            // repeated inline. Other nested functions are rendered recursively with the same
            // params list.
            if (inner instanceof CqnHierarchyGenerator gf && gf.cteName().isPresent()) {
                innerSQL = gf.cteName().get();
            } else {
                innerSQL = create(this.context, params, inner).toSQL();
            }
            sql.append(innerSQL);
        } else {
            throw new IllegalStateException();
        }

        appendClauses(sql);
        sql.append(RPAREN);
        // Only the SQL text is returned; parameters reach the caller through the shared params
        // list.
        return new SQLStatement(sql.toString(), params).sql();
    }

    /**
     * Row type of the hierarchy function itself, used as the type against which START WHERE and
     * WHERE predicates are rendered.
     */
    protected CdsStructuredType rowType() {
        return CqnStatementUtils.rowType(model, hierarchyFunction);
    }

    /**
     * Appends the function-specific clauses after the source text; each clause begins with a space
     * so it can follow the source directly.
     */
    abstract void appendClauses(StringBuilder sql);

    /**
     * Chooses the mapper subclass from the hierarchy's kind, and the casts to
     * HierarchyFunctionMapper<T> are unchecked. A hierarchy of none of the three kinds raises
     * IllegalStateException.
     */
    public static <T extends CqnHierarchy> HierarchyFunctionMapper<T> create(Context context, List<Parameter> params,
            T hierarchy) {
        if (hierarchy.isGenerator()) {
            return (HierarchyFunctionMapper<T>) new Generator(context, params, hierarchy.asGenerator());
        }
        if (hierarchy.isHierarchySubset()) {
            return (HierarchyFunctionMapper<T>) new HierarchySubset(context, params,
                    hierarchy.asHierarchySubset());
        }
        if (hierarchy.isDescendantsAggregate()) {
            return (HierarchyFunctionMapper<T>) new DescendantsAggregate(context, params,
                    hierarchy.asDescendantsAggregate());
        }
        throw new IllegalStateException();
    }

    private static class Generator extends HierarchyFunctionMapper<CqnHierarchyGenerator> {

        private static final String SIBL_ORDER_BY = "SIBLING ORDER BY";
        private static final String DEPTH = "DEPTH";

        public Generator(Context context, List<Parameter> params, CqnHierarchyGenerator hierarchy) {
            super(context, params, hierarchy);
        }

        @Override
        void appendClauses(StringBuilder sql) {
            List<CqnSortSpecification> siblingOrderBy = hierarchyFunction.orderBy();
            if (!siblingOrderBy.isEmpty()) {
                appendSiblingOrderBy(sql, siblingOrderBy);
            }
            if (hierarchyFunction.depth() != null) {
                sql.append(" ").append(DEPTH).append(" ").append(hierarchyFunction.depth());
            }
            hierarchyFunction.startWhere().map(w -> toSQL.toSQL(rowType(), w))
                    .ifPresent(s -> sql.append(" START WHERE ").append(s));
            sql.append(" NO CACHE");
        }

        private void appendSiblingOrderBy(StringBuilder sql, List<CqnSortSpecification> siblingOrderBy) {
            sql.append(" ").append(SIBL_ORDER_BY).append(" ");
            // Sort specs are joined with ", " in list order, so the first spec is the primary
            // sibling ordering.
            sql.append(siblingOrderBy.stream().map(o -> sort(o)).collect(Collectors.joining(", ")));
        }

        private String sort(CqnSortSpecification o) {
            return toSQL.sortSpec(o);
        }

    }

    private static class HierarchySubset extends HierarchyFunctionMapper<CqnHierarchySubset> {

        public HierarchySubset(Context context, List<Parameter> params, CqnHierarchySubset hierarchyNavigation) {
            super(context, params, hierarchyNavigation);
        }

        @Override
        void appendClauses(StringBuilder sql) {

            // An IN-subquery start condition first has its subquery normalized against that
            // subquery's target type and is then rebuilt as a new IN predicate before rendering.
            // Any other predicate is rendered as given.
            hierarchyFunction.startWhere().map(w -> {
                if (w instanceof CqnInSubquery in) {
                    CqnSelect sq = in.query();

                    CdsStructuredType targetType = CqnStatementUtils.targetType(context.getCdsModel(), sq);
                    CqnSelect normalizedSubquery = new CqnNormalizer(context).normalizeSubquery(sq, targetType);

                    w = CQL.in(in.value(), normalizedSubquery);
                }
                return toSQL.toSQL(rowType(), w);
            }).ifPresent(s -> sql.append(" START WHERE ").append(s));

            final OptionalInt from;
            final OptionalInt to;
            // Sentinel values mean no bound and are left out of the DISTANCE clause. For
            // ancestors, the builder's default from is Integer.MIN_VALUE, and Integer.MIN_VALUE +
            // 1 is also treated as unbounded; a to of 0 is dropped. For descendants, a from of 0
            // and a to of Integer.MAX_VALUE are dropped. Ancestors with from -3 and to 0 therefore
            // give " DISTANCE FROM -3".
            if (hierarchyFunction.isAncestors()) {
                from = hierarchyFunction.from() <= Integer.MIN_VALUE + 1 ? OptionalInt.empty()
                        : OptionalInt.of(hierarchyFunction.from());
                to = hierarchyFunction.to() == 0 ? OptionalInt.empty() : OptionalInt.of(hierarchyFunction.to());
            } else {
                from = hierarchyFunction.from() == 0 ? OptionalInt.empty() : OptionalInt.of(hierarchyFunction.from());
                to = hierarchyFunction.to() == Integer.MAX_VALUE ? OptionalInt.empty()
                        : OptionalInt.of(hierarchyFunction.to());
            }
            // DISTANCE is written only if at least one bound survives; descendants with from 1 and
            // to 2 give " DISTANCE FROM 1 TO 2".
            if (from.isPresent() || to.isPresent()) {
                sql.append(" DISTANCE");
                from.ifPresent(i -> sql.append(" FROM " + i));
                to.ifPresent(i -> sql.append(" TO " + i));
            }
        }

    }

    private static class DescendantsAggregate extends HierarchyFunctionMapper<CqnHierarchyDescendantsAggregate> {

        public DescendantsAggregate(Context context, List<Parameter> params,
                CqnHierarchyDescendantsAggregate hierarchyFunction) {
            super(context, params, hierarchyFunction);
        }

        @Override
        void appendClauses(StringBuilder sql) {
            CdsStructuredType rt = rowType();

            // MEASURES is emitted only when measures exist. Each measure renders as its column SQL
            // followed by AS and its display name, and the measures are joined with ", ".
            if (!hierarchyFunction.measures().isEmpty()) {
                sql.append(" MEASURES (");
                sql.append(hierarchyFunction.measures().stream()
                        .map(m -> toSQL.selectColumn(m.value()) + " AS " + m.displayName()).collect(Collectors.joining(", ")));
                sql.append(")");
            }

            // The optional WHERE is placed after MEASURES and rendered against the row type
            // computed above.
            hierarchyFunction.where().map(w -> toSQL.toSQL(rt, w)).ifPresent(s -> sql.append(" WHERE ").append(s));
        }

    }

}
