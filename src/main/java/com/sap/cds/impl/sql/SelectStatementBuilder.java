/*
 * Builds the SQL text and ordered parameter list of a CQN select, whether a top-level query, a
 * subquery or a CTE body. The constructor extends the outer deque with a QAT root for this select.
 * build then creates the alias resolver and token transformer, collects the CTEs the QAT needs
 * into the shared map, and renders the clauses in SQL order into snippets. Parameters build up in
 * params as the clauses render; when WITH output is on, the prefix is rendered last but placed
 * first, and its parameters come before the clause parameters. Subqueries differ in how columns
 * render, get Collating.OFF and never write hints.
 */
package com.sap.cds.impl.sql;

import com.google.common.collect.Streams;
import com.sap.cds.SessionContext;
import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt.Parameter;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.impl.qat.CTE;
import com.sap.cds.impl.qat.FromClauseBuilder;
import com.sap.cds.impl.qat.QatBuilder;
import com.sap.cds.impl.qat.QatSelectRootNode;
import com.sap.cds.impl.qat.QatSelectableNode;
import com.sap.cds.impl.qat.Ref2QualifiedColumn;
import com.sap.cds.impl.sql.collate.Collating;
import com.sap.cds.impl.sql.collate.Collator;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.jdbc.spi.StatementResolver;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CqnStatementUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class SelectStatementBuilder implements SQLStatementBuilder {
    private final Context context;
    private final CqnSelect select;
    /**
     * Roots of the enclosing queries, with this query's root at the end; shared with the alias
     * resolver, the transformer and the from clause.
     */
    private final Deque<QatSelectableNode> outer;
    private final StatementResolver statementResolver;
    private final SessionContext sessionContext;
    /**
     * Parameters bound by the clauses, appended as each clause renders.
     */
    private final List<Parameter> params;
    /**
     * Created in build and null until then, so every clause method needs build to run first.
     */
    private Ref2QualifiedColumn aliasResolver;
    private TokenToSQLTransformer toSQL;
    private final SqlMapping sqlMapping;
    private final FromClauseBuilder fromClauseBuilder;
    private final LocaleUtils localeUtils;
    private final Collator collator;
    private final CdsStructuredType targetType;
    private final boolean isSubquery;
    /**
     * CTEs by name, shared with FromClauseBuilder and TokenToSQLTransformer and filled by collect
     * in build.
     */
    private final Map<String, CTE> ctes;
    /**
     * When false, CTEs are only collected into ctes and no WITH prefix is written; CTE bodies use
     * this.
     */
    private final boolean withCTEs;

    private SelectStatementBuilder(Context context, List<Parameter> params, CqnSelect select, CdsStructuredType sourceType,
            CdsStructuredType targetType, Deque<QatSelectableNode> outer,
            Collator collator, boolean isSubquery, Map<String, CTE> ctes, boolean withCTEs) {
        this.context = context;
        this.params = params;
        this.select = select;
        // append copies the caller's deque before adding this root, so the enclosing builder's
        // deque is left as it was.
        this.outer = append(outer, new QatBuilder(outer, select, sourceType).create());
        this.statementResolver = context.getDbContext().getStatementResolver();
        this.sessionContext = context.getSessionContext();
        this.ctes = ctes;
        this.withCTEs = withCTEs;
        this.fromClauseBuilder = new FromClauseBuilder(context, params, ctes, select.hints());
        this.localeUtils = new LocaleUtils(context.getCdsModel());
        this.targetType = targetType;
        this.collator = collator;
        this.sqlMapping = context.getDbContext().getSqlMapping(targetType);
        // Reads the caller's deque: when its first node is a select root, the query counts as a
        // subquery even with the flag false.
        this.isSubquery = isSubquery || (outer.peekFirst() instanceof QatSelectRootNode);
    }

    public static SelectStatementBuilder forMainQuery(Context context, List<Parameter> params, CqnSelect select) {
        CdsStructuredType sourceType = sourceType(context, select, null);
        CdsStructuredType targetType = CqnStatementUtils.target(context.getCdsModel(), select, null);
        // A main query starts with no outer roots, a fresh CTE map, a collator chosen for the
        // statement and target, and WITH output on.
        return new SelectStatementBuilder(context, params, select, sourceType, targetType, new ArrayDeque<>(),
                new Collating(context).collatorFor(select, targetType), false, new HashMap<>(),
                true);
    }
    public static SelectStatementBuilder forCTE(Context context, List<Parameter> params, CqnSelect select, Map<String, CTE> ctes) {
        // A CTE body renders as a subquery without WITH, so the CTEs it needs stay in ctes, which
        // is the owning CTE's subCTEs map.
        return forSubquery(context, params, select, ctes, false);
    }

    public static SelectStatementBuilder forSubquery(Context context, List<Parameter> params, CqnSelect select, Map<String, CTE> ctes, boolean withCTEs) {
        return forSubquery(context, params, select, new ArrayDeque<>(), withCTEs, ctes);
    }

    public static SelectStatementBuilder forSubquery(Context context, List<Parameter> params, CqnSelect select,
            Deque<QatSelectableNode> outer, boolean withCTEs, Map<String, CTE> ctes) {
        CdsStructuredType sourceType = sourceType(context, select, outer);
        QatSelectableNode out = outer.peekLast();
        // The target is resolved against the enclosing node's row type when there is one.
        CdsStructuredType targetType = CqnStatementUtils.target(context.getCdsModel(), select, out != null ? out.rowType() : null);
        return new SelectStatementBuilder(context, params, select, sourceType, targetType, outer, Collating.OFF, true, ctes, withCTEs);
    }

    private static CdsStructuredType sourceType(Context context, CqnSelect select, Deque<QatSelectableNode> outer) {
        final CdsStructuredType sourceType;
        if (select.from().isRef()) {
            String root = select.from().asRef().firstSegment();
            // The row type comes from the last node of the enclosing deque.
            if (outer != null && "$outer".equals(root)) { // handle refs to nested sub-selects
                sourceType = outer.peekLast().rowType();
            } else {
                sourceType = context.getCdsModel().getEntity(root);
            }
        } else {
            // A source that is not a ref, such as a subquery, takes its row type from
            // CqnStatementUtils.rowType.
            sourceType = CqnStatementUtils.rowType(context.getCdsModel(), select.from());
        }
        return sourceType;
    }

    @Override
    public SQLStatement build() {
        aliasResolver = new Ref2QualifiedColumn(context.getDbContext()::getSqlMapping, outer, localeUtils);
        toSQL = new TokenToSQLTransformer(context, params, aliasResolver, outer, ctes, false, collator);

        // Runs before from() so that the from clause builder, which holds the same map, sees the
        // collected CTEs.
        CommonTableExpression.collect(ctes, context, outer);

        // Clauses render eagerly here in SQL order, so params fills in text order.
        List<String> snippets = new ArrayList<>();
        snippets.add("SELECT");
        distinct().forEach(snippets::add);
        if (isSubquery) {
            columnsSubquery().forEach(snippets::add);
        } else {
            columnsMainQuery().forEach(snippets::add);
        }
        from().forEach(snippets::add);
        where().forEach(snippets::add);
        groupBy().forEach(snippets::add);
        having().forEach(snippets::add);
        orderBy().forEach(snippets::add);
        limit().forEach(snippets::add);
        lock().forEach(snippets::add);
        // Adds a collation suffix when the collator yields one.
        collator.withCollation().ifPresent(snippets::add);
        if (!isSubquery) {
            hints().forEach(snippets::add);
        }

        List<Parameter> sqlParams = new ArrayList<>();
        // Rendering the WITH prefix adds its parameters to sqlParams before the clause params are
        // appended, matching their place in the text.
        String sql = withCTEs(snippets.stream(), sqlParams).collect(SpaceSeparatedCollector.joining());

        return new SQLStatement(sql, sqlParams);
    }

    private Stream<String> withCTEs(Stream<String> snippets, List<Parameter> sqlParams) {
        if (withCTEs) {
            // CommonTableExpression.with renders at once; only joining the streams is lazy.
            snippets = Stream.concat(CommonTableExpression.with(context, outer, sqlParams, ctes), snippets);
        }
        sqlParams.addAll(params);

        return snippets;
    }

    private Stream<String> distinct() {
        if (select.isDistinct())
            return Stream.of("DISTINCT");
        else
            return Stream.empty();
    }

    private Stream<String> columnsMainQuery() {
        List<CqnSelectListItem> items = select.items();

        // With no select items the query selects the constant 1.
        if (items.isEmpty())
            return Stream.of("1");

        Stream.Builder<String> sql = Stream.builder();
        // Only value items render, since ofValue yields nothing for other kinds of item.
        items.stream()
            .flatMap(CqnSelectListItem::ofValue)
            .forEach(slv -> {
                // A comma goes before every column and skip(1) drops the first one: items a and b
                // give the tokens ",", a, ",", b, and then a, ",", b.
                sql.add(",");
                String column = toSQL.selectColumn(slv.value());
                sql.add(column);
                slv.alias().ifPresent(a -> sql.add("as").add(SQLHelper.delimited(a)));
            });
        return sql.build().skip(1);
    }

    private Stream<String> columnsSubquery() {
        List<CqnSelectListItem> items = select.items();
        if (items.isEmpty()) {
            // Without items the subquery selects every column of its root alias.
            return Stream.of(aliasResolver.rootAlias() + ".*");
        }
        Set<String> displayNames = new HashSet<>();
        Stream.Builder<String> sql = Stream.builder();
        items.stream() //
            .forEach(sli -> {
                if (sli.isStar()) {
                    sql.add(",");
                    sql.add(aliasResolver.rootAlias() + ".*");
                } else if (sli instanceof CqnSelectListValue slv) {
                    CqnValue value = slv.value();
                    if (value instanceof CqnElementRef ref) {
                        String col = toSQL.selectColumn(ref);
                        // A ref that renders to nothing adds no column; the return ends only this
                        // item's lambda.
                        if (col.isEmpty())
                            return;

                        // a ref may render to several columns, each optionally carrying its alias between '#'
                        var columns = col.split(", ");
                        for (String c : columns) {
                            // Example: for a ref aliased a with foreign key author.ID, the part
                            // T0.author_ID#a.ID# becomes column T0.author_ID with alias a.ID,
                            // which toSQL turns into a_ID before casing.
                            var ca = ColumnAlias.of(c, slv);
                            ca = toSQL(ca);
                            String displayName = ca.alias().orElse(ca.column());
                            // Later columns with an already used display name are dropped, so no
                            // name appears twice in the select list.
                            if (displayNames.add(displayName)) {
                                sql.add(",");
                                sql.add(ca.column());
                                ca.alias().ifPresent(a -> sql.add("as").add(a));
                            }
                        }
                    } else {
                        String slvSQL = toSQL.selectColumn(value);
                        sql.add(",");
                        sql.add(slvSQL);
                        // Aliases of expressions are cased here, while aliases of element refs are
                        // cased in toSQL(ColumnAlias).
                        slv.alias().map(sqlMapping::delimitedCasing).ifPresent(a -> sql.add("as").add(a));
                    }
                }
            });
        return sql.build().skip(1);
    }

    /**
     * Dots in the alias become underscores before casing; an alias that the column text already
     * ends with is dropped, since it would only repeat the name.
     */
    private ColumnAlias toSQL(ColumnAlias ca) {
        String column = ca.column();
        Optional<String> alias = ca.alias() //
            .flatMap(a -> {
                String a2 = sqlMapping.delimitedCasing(a.replace('.', '_'));
                return column.endsWith(a2) ? Optional.empty() : Optional.of(a2);
            });
        return new ColumnAlias(column, alias);
    }

    /**
     * A rendered column with its optional alias; a '#' pair inside the column text marks an
     * embedded alias.
     */
    public static record ColumnAlias(String column, Optional<String> alias) {
        public static ColumnAlias of(String column, CqnSelectListValue slv) {
            // A column ending in '#' carries its alias between the two '#' signs; otherwise the
            // select item's own alias applies, and a column without '#' stays whole.
            String[] col = column.split("#");
            Optional<String> alias = column.endsWith("#") ? Optional.of(col[1]) : slv.alias();
            return new ColumnAlias(col[0], alias);
        }

        public static String alias(CqnElementRef ref, CqnElementRef fk) {
            // Example: ref alias a with foreign key path author.ID gives #a.ID#; a ref without an
            // alias gives an empty string.
            return ref.alias().map(a -> "#" + a + fk.path().substring(fk.firstSegment().length()) + "#").orElse("");
        }
    }

    private Stream<String> from() {
        return fromClauseBuilder.sql(outer);
    }

    private Stream<String> where(){
        // Where and search are joined with AND, and a filter on the ref's target segment is added
        // below.
        Optional<CqnPredicate> where = Conjunction.and(select.where(), select.search());

        CqnSource source = select.from();
        if (source.isRef()) {
            CqnStructuredTypeRef ref = source.asRef();
            where = Conjunction.and(where, ref.targetSegment().filter());
        }

        // Collation is switched on in the alias resolver only while the predicate renders;
        // stopCollate runs even when there is no where clause.
        if(collator.usesCollate()) {
            Locale locale = sessionContext.getLocale();
            statementResolver.collate(locale).ifPresent(aliasResolver::startCollate);
        }
        Stream.Builder<String> sql = Stream.builder();
        where.map(w -> toSQL.toSQL(targetType,w)).ifPresent(s ->{
            sql.add("WHERE");
            sql.add(s);
        });
        aliasResolver.stopCollate();
        return sql.build();
    }

    private Stream<String> groupBy(){
        List<CqnValue> groupByTokens = select.groupBy();
        if (groupByTokens.isEmpty())
            return Stream.empty();

        return Streams.concat(Stream.of("GROUP BY"), SQLStatementBuilder.commaSeparated(groupByTokens.stream(),toSQL::apply));
    }

    private Stream<String> having(){
        Optional<CqnPredicate> having = select.having();
        // Uses the same collation bracketing as where.
        if(collator.usesCollate()){
            Locale locale = sessionContext.getLocale();
            statementResolver.collate(locale).ifPresent(aliasResolver::startCollate);
        }
        Stream.Builder<String> sql = Stream.builder();
        having.map(h -> toSQL.toSQL(targetType,h)).ifPresent(s ->{
            sql.add("HAVING");
            sql.add(s);
        });
        aliasResolver.stopCollate();
        return sql.build();
    }

    private Stream<String> orderBy(){
        List<CqnSortSpecification> orderBy = select.orderBy();
        if (orderBy.isEmpty())
            return Stream.empty();

        return Streams.concat(Stream.of("ORDER BY"), SQLStatementBuilder.commaSeparated(orderBy.stream(),toSQL::sortSpec));
    }

    private Stream<String> limit(){
        // A negative top means no limit, and only a skip above zero writes an offset.
        long top = select.top();
        long skip = select.skip();
        Stream.Builder<String> sql = Stream.builder();
        // emulate skip only with top = infinity
        if(top < 0L && skip > 0L){
            top = Integer.MAX_VALUE;
        }
        // Example: top -1 and skip 10 give LIMIT with Integer.MAX_VALUE and OFFSET 10; top 0 still
        // writes LIMIT 0.
        if (top >= 0){
            sql.add("LIMIT");
            sql.add(toSQL.apply(CQL.constant(top)));
        }
        if (skip > 0L){
            sql.add("OFFSET");
            sql.add(toSQL.apply(CQL.val(skip)));
        }
        return sql.build();
    }

    private Stream<String> lock() {
        // With no lock the stream is empty and no clause is written.
        Stream<CqnLock> stream = select.getLock().stream();
        return stream.flatMap(statementResolver::lockClause);
    }

    private Stream<String> hints(){
        Stream.Builder<String> sql = Stream.builder();
        // Adds at most one snippet, only when the resolver produces hints.
        statementResolver.hints(select.hints()).ifPresent(sql::add);
        return sql.build();
    }

    /**
     * Keeps the deque when the new root is already its head; otherwise copies it and adds the root
     * at the end.
     */
    private static Deque<QatSelectableNode> append(Deque<QatSelectableNode> prefix, QatSelectableNode newRoot) {
        if (newRoot == prefix.peek()) {
            return prefix;
        }
        ArrayDeque<QatSelectableNode> roots = new ArrayDeque<>(prefix);
        roots.add(newRoot);
        return roots;
    }
}
