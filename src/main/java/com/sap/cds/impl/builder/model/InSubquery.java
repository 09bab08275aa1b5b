/*
 * Models a predicate that tests whether a value is among the rows of a select. The select is
 * wrapped in a Subquery, so an outer node can be attached to it later. tokens emits the value, the
 * keyword in, then the subquery. accept visits both operands before it visits the predicate
 * itself.
 */
package com.sap.cds.impl.builder.model;

import java.util.stream.Stream;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.cqn.CqnInSubquery;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;

/**
 * value IN (subquery).
 */
public class InSubquery extends AbstractPredicate implements CqnInSubquery {

	private final CqnValue value;
	private final Subquery subquery;

	private InSubquery(CqnValue value, CqnSelect subquery) {
		this.value = value;
		this.subquery = new Subquery(subquery);
	}

	public static InSubquery in(CqnValue value, CqnSelect subquery) {
		return new InSubquery(value, subquery);
	}

	@Override
	public CqnValue value() {
		return value;
	}

	@Override
	public CqnSelect query() {
		return subquery.query();
	}

	@Override
	public Stream<CqnToken> tokens() {
		return Stream.of(value, CqnPlainImpl.plain("in"), subquery);
	}

	@Override
	public void accept(CqnVisitor visitor) {
		value.accept(visitor);
		subquery.accept(visitor);
		visitor.visit(this);
	}

}
