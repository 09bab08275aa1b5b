/*
 * A query-tree node for a structured element whose row type is the element's type. The cast
 * requires that type to be structured. The node is named after the element and does not report
 * being in the source.
 */
package com.sap.cds.impl.qat;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * An element of a structured type, whose elements are read in a query.
 */
public final class QatStructuredElementNode extends QatStructuredNode {

	private final CdsElement element;

	public QatStructuredElementNode(QatNode parent, CdsElement element) {
		super(parent, (CdsStructuredType) element.getType());
		this.element = element;
	}

	public CdsElement element() {
		return element;
	}

	@Override
	public String name() {
		return element.getName();
	}

	@Override
	public boolean inSource() {
		return false;
	}

	@Override
	public void accept(QatVisitor visitor) {
		visitor.visit(this);
	}

}
