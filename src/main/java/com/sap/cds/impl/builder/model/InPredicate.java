/*
 * Models "value IN list": a left-hand value and a growing list of candidates that can be extended
 * across several in calls. tokens emits the value's tokens, a plain IN, then all candidates as one
 * value-list token.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnXpr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InPredicate<T> extends AbstractPredicate implements CqnInPredicate {

	private final CqnValue value;
	private final List<CqnValue> in = new ArrayList<>();

	private InPredicate(CqnValue value) {
		this.value = value;
	}

	public static <T> InPredicate<T> val(Value<T> value) {
		return new InPredicate<>(value);
	}

	/**
	 * @return a predicate that the values of the refs are the values of the keys in one of the rows
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static InPredicate<Object> in(List<String> refs, List<? extends Map<String, ?>> rows, List<String> keys) {
		// A single ref becomes an element ref and several become a ListValue. For example, refs
		// [a, b] with keys [x, y] and rows {x:1, y:2} and {x:3, y:4} compare the list (a, b)
		// against the lists (1, 2) and (3, 4).
		Value lhs = refs.size() == 1 ? ElementRefImpl.parse(refs.get(0))
				: ListValue.of(refs.stream().map(ElementRefImpl::parse).collect(Collectors.toList()));
		// A key absent from a row reads as null from Map.get and is passed on to
		// AbstractValue.value.
		Value[] values = rows.stream().map(row -> keys.size() == 1 ? AbstractValue.value(row.get(keys.get(0)))
				: ListValue.of(keys.stream().map(k -> AbstractValue.value(row.get(k))).collect(Collectors.toList())))
				.toArray(Value[]::new);
		return ((InPredicate<Object>) val(lhs)).in(values);
	}

	@SuppressWarnings("unchecked")
	@SafeVarargs
	public final InPredicate<T> in(Value<T>... e) {
		// Every argument is checked before any is added, so a rejected call leaves the candidate
		// list unchanged.
		if (Arrays.stream(e).anyMatch(v -> v instanceof CqnXpr || v instanceof ArithmeticExpression)) {
			throw new UnsupportedOperationException("Expressions are not yet supported in IN predicate");
		}
		in.addAll(Arrays.asList(e));
		return this;
	}

	@SuppressWarnings("unchecked")
	@SafeVarargs
	public final InPredicate<T> in(T... v) {
		// Raw values are wrapped by LiteralImpl.literal according to their runtime class, so a
		// type it does not handle raises CqnSyntaxException.
		in.addAll(Arrays.asList(v).stream().map(LiteralImpl::literal).collect(Collectors.toList()));
		return this;
	}

	@Override
	public CqnValue value() {
		return value;
	}

	@Override
	public CqnValue valueSet() {
		return ValueList.of(in);
	}

	public List<? super CqnValue> getPredicates() {
		return Collections.unmodifiableList(in);
	}

	@Override
	public Stream<CqnToken> tokens() {
		CqnTokenListBuilder tokens = new CqnTokenListBuilder();
		tokens.addAll(value.tokens());
		tokens.add("IN");
		tokens.addValueList(ValueList.of(in));
		return tokens.stream();
	}

}
