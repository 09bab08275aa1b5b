/*
 * Tests whether a value contains a term at the start, at the end or anywhere. It keeps the
 * position, the value, the term and the case flag. It serializes as a single call of the matching
 * scalar function, with value and term as the arguments.
 */
package com.sap.cds.impl.builder.model;

import java.util.Locale;
import java.util.stream.Stream;

import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * Tests if a string contains, starts or ends with a term; written as the function
 * <code>contains</code>, <code>startswith</code> or <code>endswith</code>.
 */
public class ContainmentTest extends AbstractPredicate implements CqnContainmentTest {

	private final Position position;
	private final CqnValue value;
	private final CqnValue term;
	private final boolean caseInsensitive;

	public ContainmentTest(Position position, CqnValue value, CqnValue term, boolean caseInsensitive) {
		this.position = position;
		this.value = value;
		this.term = term;
		this.caseInsensitive = caseInsensitive;
	}

	@Override
	public Position position() {
		return position;
	}

	@Override
	public CqnValue value() {
		return value;
	}

	@Override
	public CqnValue term() {
		return term;
	}

	@Override
	public boolean caseInsensitive() {
		return caseInsensitive;
	}

	@Override
	public Stream<CqnToken> tokens() {
		String func = switch (position) {
		case START -> "startswith";
		case END -> "endswith";
		// Every position other than START or END, including ANY, maps to contains.
		default -> "contains";
		};
		// Lower-casing uses the fixed Locale.US, so the function name does not depend on the
		// default locale.
		return Stream.of(ScalarFunctionCall.create(func.toLowerCase(Locale.US), value, term));
	}

}
