/*
 * Root node for a query that reads from a nested select. It has no parent, takes its name from the
 * subquery's JSON, and reports itself as in source.
 */
package com.sap.cds.impl.qat;

import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsStructuredType;

public final class QatSelectRootNode extends QatSelectableNode {
	private final CqnSelect select;
	
	public QatSelectRootNode(CqnSelect select, CdsStructuredType rowType) {
		super(null, rowType);
		this.select = select;
	}

	public CqnSelect select() {
		return select;
	}
	
	@Override
	public void accept(QatVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String name() {
		return select.toJson();
	}
	
	@Override
	public boolean inSource() {
		return true;
	}
	
}
