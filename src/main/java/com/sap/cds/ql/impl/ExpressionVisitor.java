/*
 * Deep-copies CQN statements, predicates and values by recursion. The static copy methods create a
 * visitor that holds one Modifier; ref, item, predicate and value rebuild each node from its
 * copied children. Refs, comparisons, in-subqueries, match predicates and expands go to the
 * modifier, and what it returns takes the node's place. Selects are handed to SelectBuilder.copy.
 * Inserts, upserts, updates and deletes are rebuilt here around a copied target ref. Node kinds
 * that no branch matches are returned as the same object, so the copy shares them with the source.
 */
package com.sap.cds.ql.impl;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.sap.cds.impl.builder.model.ArithmeticExpression;
import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.Connective;
import com.sap.cds.impl.builder.model.ContainmentTest;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExistsSubquery;
import com.sap.cds.impl.builder.model.InPredicate;
import com.sap.cds.impl.builder.model.InSubquery;
import com.sap.cds.impl.builder.model.ListValue;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.builder.LimitBuilder;
import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnInSubquery;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnWindowFunc;
import com.sap.cds.ql.cqn.CqnXpr;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.reflect.CdsBaseType;

/**
 * Copies statements and expressions, letting a {@link Modifier} change the refs, comparisons and
 * subqueries on the way. Literals, parameters and plain tokens are immutable and kept.
 */
public final class ExpressionVisitor {

	/**
	 * A Modifier with no overrides, so each hook keeps the interface's own default;
	 * copy(predicate) without a modifier uses it.
	 */
	private static final Modifier IDENTITY = new Modifier() {
	};

	private final Modifier modifier;

	ExpressionVisitor(Modifier modifier) {
		this.modifier = modifier;
	}

	public static CqnPredicate copy(CqnPredicate predicate) {
		return copy(predicate, IDENTITY);
	}

	public static CqnPredicate copy(CqnPredicate predicate, Modifier modifier) {
		// A null predicate gives null; otherwise each call builds a new visitor, since the only
		// state it holds is the modifier.
		return predicate == null ? null : new ExpressionVisitor(modifier).predicate(predicate);
	}

	public static CqnValue copy(CqnValue value, Modifier modifier) {
		return value == null ? null : new ExpressionVisitor(modifier).value(value);
	}

	@SuppressWarnings("unchecked")
	public static <S extends CqnStatement> S copy(S statement, Modifier modifier) {
		ExpressionVisitor v = new ExpressionVisitor(modifier);
		if (statement.isSelect()) {
			// A select is copied by SelectBuilder with the same modifier, so the visitor created
			// above takes no part in it.
			return (S) SelectBuilder.copy(statement.asSelect(), modifier);
		}
		// For the four remaining statement kinds, the target ref, with its segment filters, is
		// copied and then passed through the modifier.
		CqnStructuredTypeRef ref = v.ref(statement.ref());
		if (statement.isInsert()) {
			// Insert and upsert entries are passed to the new builder as given; only the ref goes
			// through the visitor.
			return (S) XsertBuilder.insert(ref).entries(((CqnInsert) statement).entries());
		}
		if (statement.isUpsert()) {
			return (S) XsertBuilder.upsert(ref).entries(((CqnUpsert) statement).entries());
		}
		if (statement.isUpdate()) {
			CqnUpdate update = statement.asUpdate();
			UpdateBuilder<?> copy = UpdateBuilder.entity(ref).entries(update.entries());
			// The where clause is copied only when it is present, so an update without one gets
			// none.
			update.where().map(v::predicate).ifPresent(copy::where);
			return (S) copy;
		}
		// Any statement that is not a select, insert, upsert or update reaches this branch as a
		// delete.
		CqnDelete delete = statement.asDelete();
		DeleteBuilder<?> copy = DeleteBuilder.from(ref);
		delete.where().map(v::predicate).ifPresent(copy::where);
		return (S) copy;
	}

	CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
		// Each segment keeps its id and has its filter copied through predicate; a segment without
		// a filter gets null.
		List<Segment> segments = ref.segments().stream()
				.map(s -> RefSegmentImpl.refSegment(s.id(), s.filter().map(this::predicate).orElse(null)))
				.collect(Collectors.toList());
		StructuredTypeRefImpl copy = StructuredTypeRefImpl.typeRef(segments);
		ref.alias().ifPresent(copy::as);
		// The modifier sees the fully copied ref and may return a different one.
		return modifier.ref(copy);
	}

	CqnSelectListItem item(CqnSelectListItem item) {
		if (item.isValue()) {
			CqnSelectListValue slv = item.asValue();
			CqnValue value = value(slv.value());
			// Only values that value() returns untouched, such as window functions or unmatched
			// kinds, are the same object, so in that case the original item is reused.
			if (value == slv.value()) {
				return slv;
			}
			// an item that the modifier left as it was is copied as it was; a changed one keeps the
			// name of the item it replaces
			if (slv.alias().isEmpty() && value instanceof CqnSelectListItem copy
					&& Objects.equals(copy.asValue().displayName(), slv.displayName())) {
				return copy;
			}
			// Otherwise the new value is wrapped in an item named by the old alias, or by the old
			// display name if there is no alias, so the column keeps its name. For example, a
			// changed price * 2 as total stays total.
			return SelectListItemBuilder.element(value).as(slv.alias().orElse(slv.displayName())).build();
		}
		if (item.isExpand()) {
			// Expands are not copied here; the modifier alone decides what replaces them.
			return modifier.expand(item.asExpand());
		}
		// Any other kind of item is returned as the same object.
		return item;
	}

	CqnSortSpecification sortSpec(CqnSortSpecification sortSpec) {
		// The sort item is copied through item, so it is renamed by the same rules; the order is
		// kept.
		return SortSpecBuilder.by(item(sortSpec.item())).order(sortSpec.order()).build();
	}

	CqnLimit limit(CqnLimit limit) {
		// The row count and the offset both go through value; an absent offset is passed on as
		// null.
		return LimitBuilder.rows(value(limit.rows())).offset(limit.offset().map(this::value).orElse(null)).build();
	}

	CqnPredicate predicate(CqnPredicate p) {
		if (p instanceof CqnComparisonPredicate c) {
			CqnValue left = value(c.left());
			CqnValue right = value(c.right());
			// The modifier's comparison hook runs only when both copied sides are builder Values;
			// otherwise a plain ComparisonPredicate is built and the modifier is not consulted.
			if (left instanceof Value<?> l && right instanceof Value<?> r) {
				return modifier.comparison(l, c.operator(), r);
			}
			return new ComparisonPredicate(left, c.operator(), right);
		}
		if (p instanceof CqnConnectivePredicate c) {
			// A connective keeps its operator and copies each operand, in order.
			return Connective.connective(c.operator(), c.predicates().stream().map(this::predicate).collect(Collectors.toList()));
		}
		if (p instanceof CqnNegation n) {
			return Negation.not(predicate(n.predicate()));
		}
		if (p instanceof CqnInSubquery in) {
			// Only the tested value is copied; the subquery object is passed on as it is, inside
			// the new predicate the modifier receives.
			return modifier.in(InSubquery.in(value(in.value()), in.query()));
		}
		if (p instanceof CqnMatchPredicate m) {
			// Match predicates go to the modifier directly, without being copied first.
			return modifier.match(m);
		}
		if (p instanceof CqnExistsSubquery e) {
			// The exists wrapper is new, but its subquery is the same object.
			return new ExistsSubquery(e.subquery());
		}
		if (p instanceof CqnContainmentTest t) {
			return new ContainmentTest(t.position(), value(t.value()), value(t.term()), t.caseInsensitive());
		}
		// Only in-predicates over a literal list are rebuilt; an in over any other value set is
		// not rebuilt here.
		if (p instanceof CqnInPredicate in && in.valueSet() instanceof CqnListValue set) {
			@SuppressWarnings("unchecked")
			Value<Object>[] values = set.values().map(this::value).toArray(Value[]::new);
			return InPredicate.val((Value<Object>) value(in.value())).in(values);
		}
		if (p instanceof Xpr xpr) {
			// A flat token expression that is used as a predicate is rebuilt from its copied
			// tokens.
			return ExpressionBuilder.create(tokens(xpr)).predicate();
		}
		// Any other predicate kind is returned as the same object.
		return p;
	}

	CqnValue value(CqnValue v) {
		if (v instanceof CqnElementRef ref) {
			CqnElementRef copy = ElementRefImpl.element(ref.segments().stream()
					.map(s -> RefSegmentImpl.refSegment(s.id(), s.filter().map(this::predicate).orElse(null)))
					.collect(Collectors.toList()));
			// Element refs are rebuilt segment by segment, filters included, and then the modifier
			// may replace them.
			return modifier.ref(copy);
		}
		// Window functions are checked before the general function case and returned uncopied, so
		// refs inside them never reach the modifier.
		if (v instanceof CqnWindowFunc) {
			return v;
		}
		if (v instanceof CqnFunc f) {
			FunctionCall<?> copy = ScalarFunctionCall.create(f.func(), f.args().stream().map(this::value).collect(Collectors.toList()));
			// The type name is turned into a base type by CdsBaseType.cdsType, which throws
			// CdsException for an unknown name.
			f.type().map(CdsBaseType::cdsType).ifPresent(copy::type);
			return copy;
		}
		if (v instanceof CqnArithmeticExpression a) {
			// Both operands are copied recursively, and the operator is kept.
			return new ArithmeticExpression<>(value(a.left()), a.operator(), value(a.right()));
		}
		if (v instanceof CqnListValue list) {
			return ListValue.of(list.values().map(this::value).collect(Collectors.toList()));
		}
		if (v instanceof CqnXpr xpr) {
			return ExpressionBuilder.xpr(tokens(xpr).stream()).build();
		}
		// Literals, parameters and other unmatched values are returned as they are.
		return v;
	}

	private List<CqnToken> tokens(CqnExpression xpr) {
		// Each token is tried first as a predicate, then as a value, so a token that is both is
		// copied as a predicate; other tokens are kept as they are.
		return xpr.tokens().map(t -> {
			if (t instanceof CqnPredicate p) {
				return (CqnToken) predicate(p);
			}
			return t instanceof CqnValue val ? value(val) : t;
		}).collect(Collectors.toList());
	}

}
