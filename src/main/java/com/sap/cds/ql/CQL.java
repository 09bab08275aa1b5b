/*
 * Static shortcuts for building CQN tokens. Most of them delegate to the support object of the
 * CqnBuilder the service loader supplies, while others construct implementation tokens directly.
 * The refs, literals, parameters, functions and predicates made here combine into statements. The
 * copy methods duplicate a predicate or a statement through ExpressionVisitor and can rewrite it
 * on the way with a Modifier.
 */
package com.sap.cds.ql;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import com.sap.cds.CdsVector;
import com.sap.cds.impl.builder.model.CaseExpression;
import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.InSubquery;
import com.sap.cds.impl.builder.model.ListValue;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.RealVector;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.builder.model.Star;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;

/**
 * Static helpers to build CQN tokens.
 */
public final class CQL {

	/**
	 * The predicate that is always true.
	 */
	public static final Predicate TRUE = CqnBoolLiteral.TRUE;

	/**
	 * The predicate that is never true.
	 */
	public static final Predicate FALSE = CqnBoolLiteral.FALSE;

	private CQL() {
	}

	/**
	 * Delegates to the support object of the loaded CqnBuilder, so the first call to any such
	 * helper triggers the loading of the builder implementation.
	 */
	public static <T> ElementRef<T> get(String path) {
		return CqnBuilder.get().support().get(path);
	}

	public static <T> ElementRef<T> get(List<? extends Segment> segments) {
		// List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
		// reach the ref. It throws on a null list or a null segment.
		return ElementRefImpl.element(List.copyOf(segments));
	}

	public static StructuredType<?> to(String path) {
		return CqnBuilder.get().support().to(path);
	}

	public static StructuredType<?> to(List<? extends Segment> segments) {
		return StructuredTypeImpl.create((CqnStructuredTypeRef) StructuredTypeRefImpl.typeRef(segments));
	}

	public static StructuredType<?> entity(String qualifiedName) {
		return CqnBuilder.get().support().entity(qualifiedName);
	}

	public static Segment refSegment(String id) {
		return RefSegmentImpl.refSegment(id);
	}

	public static <T> Parameter<T> param(String name) {
		return CqnParam.param(name);
	}

	/**
	 * @return a literal that is bound as a parameter
	 */
	public static <T> Literal<T> val(T value) {
		return LiteralImpl.literal(value);
	}

	/**
	 * @return a literal that is written into the SQL text
	 */
	public static <T> Literal<T> constant(T value) {
		// Builds the literal as val does and then switches it to constant; the cast is needed to
		// reach that method.
		return ((LiteralImpl<T>) LiteralImpl.literal(value)).constant();
	}

	/**
	 * @return a vector of the floats, bound as a parameter
	 */
	public static Value<CdsVector> vector(float... floats) {
		return RealVector.vector(floats);
	}

	public static Value<?> plain(String text) {
		return CqnPlainImpl.plain(text);
	}

	public static CqnSelectListItem star() {
		return new Star();
	}

	public static <T> FunctionCall<T> func(String name, CqnValue... args) {
		return ScalarFunctionCall.create(name, args);
	}

	public static FunctionCall<Long> count() {
		// Writes count(*): the star is passed as a plain token and is the only argument.
		return func("count", CqnPlainImpl.star());
	}

	public static <T> FunctionCall<T> sum(CqnValue value) {
		return func("sum", value);
	}

	public static Value<?> list(List<? extends CqnValue> values) {
		return ListValue.of(values);
	}

	public static Predicate comparison(CqnValue lhs, CqnComparisonPredicate.Operator op, CqnValue rhs) {
		return new ComparisonPredicate(lhs, op, rhs);
	}

	public static Predicate in(CqnValue value, CqnSelect subquery) {
		return InSubquery.in(value, subquery);
	}

	public static CaseExpression.When when(CqnPredicate condition) {
		return CaseExpression.when(condition);
	}

	/**
	 * A null operand counts as absent, as the where of a statement that has none.
	 */
	public static Predicate and(CqnPredicate p1, CqnPredicate p2) {
		// For and(p, null) the list is [p], and for and(null, null) it is empty. What a one- or
		// zero-element list turns into is left to connect.
		return CqnBuilder.get().support().connect(CqnConnectivePredicate.Operator.AND,
				Stream.of(p1, p2).filter(Objects::nonNull).toList());
	}

	public static Predicate or(CqnPredicate p1, CqnPredicate p2) {
		// Unlike and, nulls are not filtered out here: Arrays.asList hands both operands to
		// connect as they are given.
		return CqnBuilder.get().support().connect(CqnConnectivePredicate.Operator.OR, Arrays.asList(p1, p2));
	}

	public static Predicate not(CqnPredicate p) {
		return CqnBuilder.get().support().not(p);
	}

	public static Predicate copy(CqnPredicate predicate) {
		// ExpressionVisitor.copy returns a general type, so the cast relies on the copied
		// predicate implementing Predicate.
		return (Predicate) ExpressionVisitor.copy(predicate);
	}

	public static Predicate copy(CqnPredicate predicate, Modifier modifier) {
		return (Predicate) ExpressionVisitor.copy(predicate, modifier);
	}

	public static <S extends CqnStatement> S copy(S statement) {
		// Passes an anonymous Modifier that overrides nothing, so only Modifier's default methods
		// take part in the copy.
		return ExpressionVisitor.copy(statement, new Modifier() {
		});
	}

	public static <S extends CqnStatement> S copy(S statement, Modifier modifier) {
		return ExpressionVisitor.copy(statement, modifier);
	}

}
