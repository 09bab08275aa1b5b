/*
 * Base for value tokens in the query builder. Each comparison, IN, containment, arithmetic and
 * string-function method wraps this value and its operand into a new predicate or value node. Only
 * cast and type change the object itself. Operands pass through value(), which turns raw Java
 * objects into literals and null into the shared null value. Subclasses supply only json(), and
 * toJson adds the optional cast to it.
 */
package com.sap.cds.impl.builder.model;

import java.util.Collection;
import java.util.Optional;

import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator;
import com.sap.cds.ql.cqn.CqnContainmentTest.Position;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.SelectListItemBuilder;
import com.sap.cds.reflect.CdsBaseType;

/**
 * Base of the value tokens: builds predicates and expressions from the value and writes it as CQN,
 * with its cast if one is set.
 */
public abstract class AbstractValue<T> implements Value<T> {

	/**
	 * Null means no cast. When set, the type is written into the JSON as a cast object.
	 */
	private String castType;

	protected abstract Jsonizer json();

	public void cast(String cdsType) {
		this.castType = cdsType;
	}

	@Override
	public Value<T> type(CdsBaseType type) {
		cast(type.cdsName());
		return this;
	}

	@Override
	public Optional<String> type() {
		return Optional.ofNullable(castType);
	}

	@Override
	public String toJson() {
		// The cast entry is added only when a cast type is set. With no cast, the output is just
		// the subclass's JSON.
		Jsonizer json = json();
		if (castType != null) {
			json.object("cast").put("type", castType);
		}
		return json.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

	/**
	 * Raw values become literals, null becomes the null value, and values are taken as they are.
	 */
	static CqnValue value(Object value) {
		// Null maps to the single CqnNull instance, so eq(null) compares against the null value
		// instead of failing. A CqnValue, including another builder value, is used as it is.
		// Anything else, for example 5 or "abc", becomes a literal through LiteralImpl.
		if (value == null) {
			return CqnNull.getInstance();
		}
		return value instanceof CqnValue ? (CqnValue) value : LiteralImpl.literal(value);
	}

	private Predicate compare(Operator op, Object value) {
		return new ComparisonPredicate(this, op, value(value));
	}

	@Override
	public Predicate eq(T value) {
		return compare(Operator.EQ, value);
	}

	@Override
	public Predicate eq(Value<T> value) {
		return compare(Operator.EQ, value);
	}

	@Override
	public Predicate ne(T value) {
		return compare(Operator.NE, value);
	}

	@Override
	public Predicate ne(Value<T> value) {
		return compare(Operator.NE, value);
	}

	@Override
	public Predicate lt(T value) {
		return compare(Operator.LT, value);
	}

	@Override
	public Predicate lt(Value<T> value) {
		return compare(Operator.LT, value);
	}

	@Override
	public Predicate le(T value) {
		return compare(Operator.LE, value);
	}

	@Override
	public Predicate le(Value<T> value) {
		return compare(Operator.LE, value);
	}

	@Override
	public Predicate gt(T value) {
		return compare(Operator.GT, value);
	}

	@Override
	public Predicate gt(Value<T> value) {
		return compare(Operator.GT, value);
	}

	@Override
	public Predicate ge(T value) {
		return compare(Operator.GE, value);
	}

	@Override
	public Predicate ge(Value<T> value) {
		return compare(Operator.GE, value);
	}

	@Override
	public Predicate is(T value) {
		return compare(Operator.IS, value);
	}

	@Override
	public Predicate is(Value<T> value) {
		return compare(Operator.IS, value);
	}

	@Override
	public Predicate isNot(T value) {
		return compare(Operator.IS_NOT, value);
	}

	@Override
	public Predicate isNot(Value<T> value) {
		return compare(Operator.IS_NOT, value);
	}

	@Override
	public Predicate isNull() {
		// isNull builds the IS comparison with the null value. eq(null) builds the EQ comparison
		// with the same null value.
		return compare(Operator.IS, null);
	}

	@Override
	public Predicate isNotNull() {
		return compare(Operator.IS_NOT, null);
	}

	@Override
	@SafeVarargs
	public final Predicate in(T... values) {
		// Both array overloads pass the values to InPredicate as they are. Only the Collection
		// overload turns an empty input into FALSE in this class.
		return InPredicate.val(this).in(values);
	}

	@Override
	@SafeVarargs
	public final Predicate in(Value<T>... values) {
		return InPredicate.val(this).in(values);
	}

	/**
	 * An empty collection gives a predicate that is false, as SQL has no empty value list.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Predicate in(Collection<?> values) {
		// A null collection throws NullPointerException here.
		if (values.isEmpty()) {
			return CqnBoolLiteral.FALSE;
		}
		// Each element goes through value(), so raw objects become literals and null elements
		// become the null value. For example, List.of(1, 2) gives two literals in the value list.
		return InPredicate.val(this).in(values.stream().map(AbstractValue::value).toArray(Value[]::new));
	}

	@Override
	public Predicate in(CqnSelect subquery) {
		return InSubquery.in(this, subquery);
	}

	@Override
	public Value<Number> plus(Value<? extends Number> value) {
		// Each arithmetic method returns a new Number-typed expression with this value on the
		// left, for example a.plus(b) for a + b. The operand is not passed through value(), so it
		// must already be a value.
		return new ArithmeticExpression<>(this, CqnArithmeticExpression.Operator.ADD, value);
	}

	@Override
	public Value<Number> minus(Value<? extends Number> value) {
		return new ArithmeticExpression<>(this, CqnArithmeticExpression.Operator.SUB, value);
	}

	@Override
	public Value<Number> times(Value<? extends Number> value) {
		return new ArithmeticExpression<>(this, CqnArithmeticExpression.Operator.MUL, value);
	}

	@Override
	public Value<Number> dividedBy(Value<? extends Number> value) {
		return new ArithmeticExpression<>(this, CqnArithmeticExpression.Operator.DIV, value);
	}

	@Override
	public Predicate startsWith(String prefix) {
		// These containment tests are built case sensitive. The term goes through value(), so a
		// null prefix becomes the null value.
		return new ContainmentTest(Position.START, this, value(prefix), false);
	}

	@Override
	public Predicate endsWith(String suffix) {
		return new ContainmentTest(Position.END, this, value(suffix), false);
	}

	@Override
	public Predicate contains(String substring) {
		return new ContainmentTest(Position.ANY, this, value(substring), false);
	}

	@Override
	public Value<String> toLower() {
		// The scalar function is named tolower, and toupper for the upper-case variant.
		return ScalarFunctionCall.create("tolower", this);
	}

	@Override
	public Value<String> toUpper() {
		return ScalarFunctionCall.create("toupper", this);
	}

	@Override
	public CqnSelectListValue as(String alias) {
		// Wraps this value as a select list element with the alias, and casts the builder's result
		// to CqnSelectListValue.
		return (CqnSelectListValue) SelectListItemBuilder.element(this).as(alias).build();
	}

	@Override
	public CqnSortSpecification asc() {
		// Makes a select list element from this value and uses it as the sort key.
		return SortSpecBuilder.by(SelectListItemBuilder.element(this).build()).asc().build();
	}

	@Override
	public CqnSortSpecification desc() {
		return SortSpecBuilder.by(SelectListItemBuilder.element(this).build()).desc().build();
	}

}
