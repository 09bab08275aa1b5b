/*
 * Builds a HIERARCHY_DESCENDANTS_AGGREGATE source around a hierarchy source. It holds a list of
 * measures and an optional where predicate, serializes them as JSON under descendantsAggregate,
 * and extends a row type with one element per measure.
 */
package com.sap.cds.jdbc.hana.hierarchies;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.hana.HierarchyDescendantsAggregate;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class HierarchyDescendantsAggregateBuilder extends AbstractHierarchyBuilder
		implements HierarchyDescendantsAggregate {
	/**
	 * The list is replaced by a fresh copy in measures(List) and in copy, although the getter
	 * returns it directly.
	 */
	private List<CqnSelectListValue> measures = new ArrayList<>();
	private CqnPredicate where;

	private HierarchyDescendantsAggregateBuilder(Source<?> source) {
		super(source);
	}

	public static HierarchyDescendantsAggregateBuilder create(Source<?> source) {
		return new HierarchyDescendantsAggregateBuilder(source);
	}

	public static HierarchyDescendantsAggregateBuilder create(Source<?> source, List<CqnSelectListValue> measures) {
		return new HierarchyDescendantsAggregateBuilder(source).measures(measures);
	}

	/**
	 * The copy gets a new list of the same measures; the where predicate is shared, not copied.
	 */
	@Override
	public HierarchyDescendantsAggregateBuilder copy(Source<?> source) {
		HierarchyDescendantsAggregateBuilder copy = new HierarchyDescendantsAggregateBuilder(source);
		copy.measures = new ArrayList<>(measures);
		copy.where = where;
		return copy;
	}

	@Override
	public HierarchyDescendantsAggregateBuilder measures(List<CqnSelectListValue> measures) {
		this.measures = new ArrayList<>(measures);
		return this;
	}

	@Override
	public HierarchyDescendantsAggregateBuilder where(CqnPredicate where) {
		this.where = where;
		return this;
	}

	/**
	 * ANDs the filter with the current where predicate.
	 */
	@Override
	public HierarchyDescendantsAggregateBuilder filter(CqnPredicate filter) {
		return where(CQL.and(where, filter));
	}

	public List<CqnSelectListValue> measures() {
		return measures;
	}

	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	@Override
	public String name() {
		return "HIERARCHY_DESCENDANTS_AGGREGATE";
	}

	/**
	 * Each measure becomes an element named by its display name, defined from its value against
	 * the source row type and appended to that type.
	 */
	public CdsStructuredType rowType(CdsStructuredType sourceRowType) {
		List<CdsElementDefinition> measureElements = new ArrayList<>(measures.size());
		for (CqnSelectListValue measure : measures) {
			CqnValue value = measure.value();
			measureElements.add(CdsModelUtils.defineElement(sourceRowType, value, measure.displayName()));
		}
		return CqnStatementUtils.addElementsTo(sourceRowType, measureElements);
	}

	/**
	 * Measures are written only when present and where only when set; the source is always
	 * written.
	 */
	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("source", source);

		if (!measures.isEmpty()) {
			cqn.put("measures", measures);
		}
		if (where != null) {
			cqn.put("where", where);
		}

		return Jsonizer.object("descendantsAggregate", cqn).toJson();
	}
}
