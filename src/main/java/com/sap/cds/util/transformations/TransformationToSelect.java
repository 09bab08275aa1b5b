/*
 * Walks the query's transformations in their stored order with a visitor. Filter and search become
 * filters on the query held in select, and order-by becomes its order-by. Subclasses hook in
 * before and after the walk, can assign a different query to select, and override the hierarchy
 * steps, which otherwise throw. The transformation list is cleared only while select still is the
 * original query.
 */
package com.sap.cds.util.transformations;

import java.util.List;
import java.util.function.Supplier;

import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.transformation.CqnAncestorsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnDescendantsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnFilterTransformation;
import com.sap.cds.ql.cqn.transformation.CqnOrderByTransformation;
import com.sap.cds.ql.cqn.transformation.CqnSearchTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTopLevelsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformationVisitor;
import com.sap.cds.ql.impl.SelectBuilder;

/**
 * Applies the transformations of a query, in order, as clauses of a plain query; subclasses apply
 * the hierarchy transformations the database supports.
 */
public class TransformationToSelect {

	/**
	 * Kept to read the transformations and to tell whether a subclass replaced select.
	 */
	private final CqnSelect original;

	/**
	 * Starts as the original and is changed in place, unless a subclass assigns another query.
	 */
	protected Select<?> select;

	public TransformationToSelect(Select<?> select) {
		this.original = select;
		this.select = select;
	}

	public void applyTransformations() {
		// The loop reads a copy, so hooks that change or clear the query's transformations do not
		// disturb the iteration.
		List<CqnTransformation> transformations = List.copyOf(original.transformations());
		// before sees the untouched query; after runs once every transformation is applied and the
		// list is cleared.
		before(original);
		transformations.forEach(t -> t.accept(new CqnTransformationVisitor() {
			@Override
			public void visit(CqnFilterTransformation filter) {
				applyFilter(filter::filter);
			}

			@Override
			public void visit(CqnSearchTransformation search) {
				applyFilter(search::search);
			}

			@Override
			public void visit(CqnOrderByTransformation orderBy) {
				applyOrderBy(orderBy::orderBy);
			}

			@Override
			public void visit(CqnTopLevelsTransformation topLevels) {
				applyTopLevels(topLevels);
			}

			@Override
			public void visit(CqnAncestorsTransformation ancestors) {
				applyAncestors(ancestors);
			}

			@Override
			public void visit(CqnDescendantsTransformation descendants) {
				applyDescendants(descendants);
			}
		}));
		// A replacement query built by a subclass is left as it is; the original drops the
		// transformations that were turned into clauses.
		if (select == original) {
			select.transformations().clear();
		}
		after();
	}

	public Select<?> get() {
		return select;
	}

	protected void before(CqnSelect original) {
	}

	protected void after() {
	}

	/**
	 * Both filter and search end here; the cast requires select to be a SelectBuilder, or a
	 * ClassCastException follows.
	 */
	protected void applyFilter(Supplier<CqnPredicate> filter) {
		((SelectBuilder<?>) select).filter(filter.get());
	}

	protected void applyOrderBy(Supplier<List<CqnSortSpecification>> orderBy) {
		select.orderBy(orderBy.get());
	}

	/**
	 * Adds the computed values to the select list.
	 */
	protected void applyCompute(Supplier<List<CqnSelectListValue>> values) {
		// Each value is appended after the existing items, in list order, under the same
		// SelectBuilder cast.
		values.get().forEach(((SelectBuilder<?>) select)::addItem);
	}

	protected void applyTopLevels(CqnTopLevelsTransformation topLevels) {
		// Without an override, the first hierarchy transformation throws after the earlier ones
		// have already been applied to select.
		throw new UnsupportedOperationException("The database does not support hierarchies");
	}

	protected void applyAncestors(CqnAncestorsTransformation ancestors) {
		throw new UnsupportedOperationException("The database does not support hierarchies");
	}

	protected void applyDescendants(CqnDescendantsTransformation descendants) {
		throw new UnsupportedOperationException("The database does not support hierarchies");
	}

}
