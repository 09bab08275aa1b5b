/*
 * The parentless root node for a table function a query reads from, with a row type the caller
 * supplies. It is named after the function and, like the entity root, reports being in the source.
 */
package com.sap.cds.impl.qat;

import com.sap.cds.CqnTableFunction;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * A table function a query reads from.
 */
public final class QatTableFunctionRootNode extends QatSelectableNode {

	private final CqnTableFunction tableFunction;

	public QatTableFunctionRootNode(CqnTableFunction tableFunction, CdsStructuredType rowType) {
		super(null, rowType);
		this.tableFunction = tableFunction;
	}

	public CqnTableFunction tableFunction() {
		return tableFunction;
	}

	@Override
	public String name() {
		return tableFunction.name();
	}

	@Override
	public boolean inSource() {
		return true;
	}

	@Override
	public void accept(QatVisitor visitor) {
		visitor.visit(this);
	}

}
