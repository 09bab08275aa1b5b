/*
 * An EXISTS test on a select. The select is wrapped in a Subquery, which setOuter links to the
 * enclosing query node. The test serializes as the plain token exists followed by the subquery.
 */
package com.sap.cds.impl.builder.model;

import java.util.stream.Stream;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.qat.QatNode;
import com.sap.cds.impl.qat.QatSelectableNode;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;

/**
 * EXISTS (subquery); refs starting with $outer in the subquery refer to the enclosing query.
 */
public class ExistsSubquery extends AbstractPredicate implements CqnExistsSubquery {

	private final Subquery subquery;

	public ExistsSubquery(CqnSelect subquery) {
		this.subquery = new Subquery(subquery);
	}

	@Override
	public CqnSelect subquery() {
		return subquery.query();
	}

	public void setOuter(QatNode outer) {
		// The node is cast to QatSelectableNode, so any other kind of QatNode throws
		// ClassCastException here.
		subquery.setOuter((QatSelectableNode) outer);
	}

	@Override
	public Stream<CqnToken> tokens() {
		return Stream.of(CqnPlainImpl.plain("exists"), subquery);
	}

	@Override
	public void accept(CqnVisitor visitor) {
		// The visitor walks the subquery before it visits this predicate.
		subquery.accept(visitor);
		visitor.visit(this);
	}

}
