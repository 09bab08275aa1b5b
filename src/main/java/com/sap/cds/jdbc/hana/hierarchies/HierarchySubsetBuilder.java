/*
 * Holds the options of the HANA HIERARCHY_ANCESTORS and HIERARCHY_DESCENDANTS functions; which of
 * the two it is gets fixed by the ancestors or descendants factory. It keeps a START WHERE
 * predicate and a from/to distance range whose defaults are sentinels for no bound, and
 * HierarchyFunctionMapper drops those sentinels when it writes the DISTANCE clause. toJson
 * serializes the same state, and rowType adds the non-null integer column hierarchy_distance.
 */
package com.sap.cds.jdbc.hana.hierarchies;

import static com.sap.cds.reflect.impl.CdsElementBuilder.element;
import static com.sap.cds.reflect.impl.CdsSimpleTypeBuilder.simpleType;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.jdbc.spi.StartWhereHolder;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.hana.HierarchySubset;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CqnStatementUtils;

import java.util.Optional;

public class HierarchySubsetBuilder extends AbstractHierarchyBuilder
        implements HierarchySubset, StartWhereHolder<HierarchySubsetBuilder> {

    private static final CdsType INTEGER = simpleType(CdsBaseType.INT32);
    private static final CdsElementDefinition DISTANCE = element("hierarchy_distance").type(INTEGER).isNotNull(true)
            .build();

    /**
     * Fixed at construction; it decides the function name, the JSON key and how the distance
     * bounds are read.
     */
    private final boolean isAncestors;

    protected CqnPredicate startWhere;
    private int from = 0;
    private int to = 0;

    private HierarchySubsetBuilder(Source<?> source, boolean isAncestors) {
        super(source);
        this.isAncestors = isAncestors;
        // Ancestors lie at negative distances, so from starts at Integer.MIN_VALUE and to at 0.
        // Descendants lie at positive distances, so from starts at 0 and to at Integer.MAX_VALUE.
        if (isAncestors) {
            this.from = Integer.MIN_VALUE;
        } else {
            this.to = Integer.MAX_VALUE;
        }
    }

    public static HierarchySubsetBuilder ancestors(Source<?> source) {
        return new HierarchySubsetBuilder(source, true);
    }

    public static HierarchySubsetBuilder descendants(Source<?> source) {
        return new HierarchySubsetBuilder(source, false);
    }

    @Override
    public HierarchySubsetBuilder copy(Source<?> source) {
        // Fields are copied directly, so the copy keeps the same predicate and bounds, sentinels
        // included.
        HierarchySubsetBuilder impl = new HierarchySubsetBuilder(source, this.isAncestors);
        impl.startWhere = this.startWhere;
        impl.from = this.from;
        impl.to = this.to;
        return impl;
    }

    @Override
    public HierarchySubsetBuilder startWhere(CqnPredicate startWhere) {
        // Only the shared TRUE literal instance is matched, by identity, and stored as null so
        // that no START WHERE is rendered; any other predicate is kept.
        this.startWhere = startWhere == CqnBoolLiteral.TRUE ? null : startWhere;
        return this;
    }

    @Override
    public Optional<CqnPredicate> startWhere() {
        return Optional.ofNullable(this.startWhere);
    }

    public int from() {
        return from;
    }

    public int to() {
        return to;
    }

    @Override
    public HierarchySubsetBuilder from(int from) {
        this.from = from;
        return this;
    }

    @Override
    public HierarchySubsetBuilder to(int to) {
        this.to = to;
        return this;
    }

    @Override
    public HierarchySubsetBuilder distance(int from, int to) {
        this.from = from;
        this.to = to;
        return this;
    }

    /**
     * Converts a step count into a bound pair, where a negative count means unbounded. For
     * ancestors, distance(2, false) gives from -2 to -1, and distance(-1, true) gives from
     * Integer.MIN_VALUE to 0. For descendants, distance(2, false) gives from 1 to 2, and
     * distance(2, true) gives from 0 to 2.
     */
    @Override
    public HierarchySubsetBuilder distance(int distanceFromStart, boolean keepStart) {
        if (isAncestors) {
            return distance(distanceFromStart < 0 ? Integer.MIN_VALUE : -distanceFromStart, keepStart ? 0 : -1);
        }
        return distance(keepStart ? 0 : 1, distanceFromStart < 0 ? Integer.MAX_VALUE : distanceFromStart);
    }

    @Override
    public String toJson() {
        Jsonizer cqn = Jsonizer.object("source", source);
        if (startWhere != null) {
            cqn.put("startWhere", startWhere);
        }
        // Bounds equal to Integer.MIN_VALUE or Integer.MAX_VALUE are omitted. The other defaults,
        // from 0 for descendants and to 0 for ancestors, are still written.
        if (from > Integer.MIN_VALUE && from < Integer.MAX_VALUE) {
            cqn.put("from", from);
        }
        if (to > Integer.MIN_VALUE && to < Integer.MAX_VALUE) {
            cqn.put("to", to);
        }

        String subset = isAncestors ? "ancestors" : "descendants";
        return Jsonizer.object(subset, cqn).toJson();
    }

    @Override
    public boolean isAncestors() {
        return isAncestors;
    }

    @Override
    public boolean isDescendants() {
        return !isAncestors;
    }

    /**
     * Appends hierarchy_distance to the source's row type.
     */
    public CdsStructuredType rowType(CdsStructuredType sourceRowType) {
        return CqnStatementUtils.addElementsTo(sourceRowType, DISTANCE);
    }

    @Override
    public String name() {
        return isAncestors ? "HIERARCHY_ANCESTORS" : "HIERARCHY_DESCENDANTS";
    }
}
