/*
 * Holds the options of a HANA HIERARCHY generator function: its source, sibling ordering, depth,
 * START WHERE predicate and an optional CTE name. Setters return the builder for chaining, and
 * HierarchyFunctionMapper reads the values back through the CqnHierarchyGenerator getters to
 * render SQL. toJson serializes every option except the CTE name. rowType extends the source row
 * type with three non-null result columns: rank, level and tree size.
 */
package com.sap.cds.jdbc.hana.hierarchies;

import static com.sap.cds.reflect.impl.CdsElementBuilder.element;
import static com.sap.cds.reflect.impl.CdsSimpleTypeBuilder.simpleType;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.hana.CqnHierarchyGenerator;
import com.sap.cds.ql.hana.Hierarchy;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CqnStatementUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public class HierarchyGeneratorBuilder extends AbstractHierarchyBuilder implements CqnHierarchyGenerator, Hierarchy {

    /**
     * Result column types: rank and tree size are 64-bit integers, and level is a 32-bit integer.
     */
    private static final CdsType BIGINT = simpleType(CdsBaseType.INT64);
    private static final CdsType INTEGER = simpleType(CdsBaseType.INT32);

    private static final CdsElementDefinition RANK = element("hierarchy_rank").type(BIGINT).isNotNull(true).build();
    private static final CdsElementDefinition LEVEL = element("hierarchy_level").type(INTEGER).isNotNull(true).build();
    private static final CdsElementDefinition TREE_SIZE = element("hierarchy_tree_size").type(BIGINT).isNotNull(true)
            .build();

    /**
     * Sibling order is kept as a supplier, so it is evaluated each time orderBy() is read. The
     * default yields a new empty list on every call, which means no SIBLING ORDER BY is written.
     */
    private Supplier<List<CqnSortSpecification>> siblingOrderBy = () -> new ArrayList<>();
    /**
     * Null means no depth limit, and the mapper then omits DEPTH.
     */
    private Integer depth;
    private CqnPredicate startWhere;
    /**
     * When set, a nested use of this generator is rendered as this name instead of its SQL.
     */
    private String cteName;

    private HierarchyGeneratorBuilder(Source<?> source) {
        super(source);
    }

    public static HierarchyGeneratorBuilder create(Source<?> source) {
        return new HierarchyGeneratorBuilder(source);
    }

    /**
     * The select is cast to Source so that a subquery can serve as the hierarchy source.
     */
    public static HierarchyGeneratorBuilder create(CqnSelect source) {
        return new HierarchyGeneratorBuilder((Source<?>) source);
    }

    /**
     * Options left unset are omitted, and an empty sibling order is omitted too. orderBy() is
     * called twice here, so a supplier is evaluated twice.
     */
    @Override
    public String toJson() {
        Jsonizer cqn = Jsonizer.object("source", source);
        if (depth != null) {
            cqn.put("depth", depth);
        }
        if (startWhere != null) {
            cqn.put("startWhere", startWhere);
        }
        if (!orderBy().isEmpty()) {
            cqn.put("siblingOrderBy", orderBy());
        }

        return Jsonizer.object("hierarchy", cqn).toJson();
    }

    @Override
    public List<CqnSortSpecification> orderBy() {
        return this.siblingOrderBy.get();
    }

    @Override
    public Integer depth() {
        return this.depth;
    }

    @Override
    public Optional<String> cteName() {
        return Optional.ofNullable(cteName);
    }

    @Override
    public Optional<CqnPredicate> startWhere() {
        return Optional.ofNullable(this.startWhere);
    }

    @Override
    public HierarchyGeneratorBuilder orderBy(CqnSortSpecification... siblingOrderBy) {
        // List.of copies the varargs into an immutable list and rejects null entries.
        return orderBy(List.of(siblingOrderBy));
    }

    @Override
    public HierarchyGeneratorBuilder orderBy(Supplier<List<CqnSortSpecification>> siblingOrderBySupplier) {
        this.siblingOrderBy = siblingOrderBySupplier;
        return this;
    }

    @Override
    public HierarchyGeneratorBuilder orderBy(List<CqnSortSpecification> siblingOrderBy) {
        // Captures the given list itself, so later changes to that list are seen by orderBy().
        this.siblingOrderBy = () -> siblingOrderBy;
        return this;
    }

    @Override
    public HierarchyGeneratorBuilder orderBy(String... siblingOrderBy) {
        // Each name becomes an ascending sort on the element of that name.
        return orderBy(Arrays.stream(siblingOrderBy).map(o -> CQL.get(o).asc()).toList());
    }

    @Override
    public HierarchyGeneratorBuilder depth(Integer depth) {
        this.depth = depth;
        return this;
    }

    public HierarchyGeneratorBuilder setStartWhere(CqnPredicate startWhere) {
        this.startWhere = startWhere;
        return this;
    }

    /**
     * The copy keeps depth and CTE name and shares this builder's order-by supplier and start
     * predicate; only the source is replaced.
     */
    @Override
    public HierarchyGeneratorBuilder copy(Source<?> source) {
        return create(source).depth(depth).orderBy(siblingOrderBy).setStartWhere(startWhere).asCte(cteName);
    }

    /**
     * Appends hierarchy_rank, hierarchy_level and hierarchy_tree_size to the source's row type.
     */
    public CdsStructuredType rowType(CdsStructuredType sourceRowType) {
        return CqnStatementUtils.addElementsTo(sourceRowType, RANK, LEVEL, TREE_SIZE);
    }

    @Override
    public String name() {
        return "HIERARCHY";
    }

    @Override
    public HierarchyGeneratorBuilder asCte(String name) {
        this.cteName = name;
        return this;
    }

    /**
     * Satisfies the Hierarchy interface by delegating to setStartWhere, which returns this
     * builder.
     */
    @Override
    public Hierarchy startWhere(CqnPredicate predicate) {
        return setStartWhere(predicate);
    }

}
