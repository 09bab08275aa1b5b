package com.sap.cds.ql.hana;

import java.util.List;
import java.util.function.Supplier;

import com.sap.cds.ql.TableFunction;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSortSpecification;

/**
 * Builds the generator of a hierarchy.
 */
public interface Hierarchy extends CqnHierarchyGenerator, TableFunction<Hierarchy> {

	/**
	 * The orderBy forms set the sibling order from varargs, a lazy supplier, a list or element
	 * names.
	 */
	Hierarchy orderBy(CqnSortSpecification... siblingOrderBy);

	Hierarchy orderBy(Supplier<List<CqnSortSpecification>> siblingOrderBy);

	Hierarchy orderBy(List<CqnSortSpecification> siblingOrderBy);

	Hierarchy orderBy(String... siblingOrderBy);

	/**
	 * Takes an Integer to match the boxed depth of the generator.
	 */
	Hierarchy depth(Integer depth);

	Hierarchy startWhere(CqnPredicate predicate);

	/**
	 * Keeps the rows of the hierarchy in a common table expression of the given name.
	 */
	Hierarchy asCte(String name);

}
