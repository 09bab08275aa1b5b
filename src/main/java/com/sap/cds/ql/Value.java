package com.sap.cds.ql;

import java.util.Collection;

import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsBaseType;

/**
 * A value in a CQN statement, with the predicates and expressions that can be built from it.
 *
 * @param <T> the Java type of the value
 */
public interface Value<T> extends CqnValue {

	Predicate eq(T value);

	Predicate eq(Value<T> value);

	Predicate ne(T value);

	Predicate ne(Value<T> value);

	Predicate lt(T value);

	Predicate lt(Value<T> value);

	Predicate le(T value);

	Predicate le(Value<T> value);

	Predicate gt(T value);

	Predicate gt(Value<T> value);

	Predicate ge(T value);

	Predicate ge(Value<T> value);

	/**
	 * Builds an IS comparison instead of the = of eq; see CqnComparisonPredicate.Operator.
	 */
	Predicate is(T value);

	Predicate is(Value<T> value);

	Predicate isNot(T value);

	Predicate isNot(Value<T> value);

	Predicate isNull();

	Predicate isNotNull();

	/**
	 * Suppressed because a generic varargs array is created at each call site.
	 */
	@SuppressWarnings("unchecked")
	Predicate in(T... values);

	@SuppressWarnings("unchecked")
	Predicate in(Value<T>... values);

	/**
	 * The elements of the collection are not bound to T, unlike the varargs forms.
	 */
	Predicate in(Collection<?> values);

	/**
	 * @param subquery a query that selects one column
	 * @return a predicate that is true if the value is one of the rows of the subquery
	 */
	Predicate in(CqnSelect subquery);

	/**
	 * Arithmetic results are typed as Number, whatever T is.
	 */
	Value<Number> plus(Value<? extends Number> value);

	Value<Number> minus(Value<? extends Number> value);

	Value<Number> times(Value<? extends Number> value);

	Value<Number> dividedBy(Value<? extends Number> value);

	/**
	 * These three differ only in the position of the term: START, END or ANY in
	 * CqnContainmentTest.
	 */
	Predicate startsWith(String prefix);

	Predicate endsWith(String suffix);

	Predicate contains(String substring);

	Value<String> toLower();

	Value<String> toUpper();

	/**
	 * @param type the CDS type to cast the value to
	 * @return this value
	 */
	Value<T> type(CdsBaseType type);

	/**
	 * Wraps this value as a select list item under the alias.
	 */
	CqnSelectListValue as(String alias);

	CqnSortSpecification asc();

	CqnSortSpecification desc();

}
