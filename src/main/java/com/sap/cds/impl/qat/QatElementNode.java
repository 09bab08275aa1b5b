/*
 * A query-tree node for an element read in a query. It is named after the element, does not report
 * being in the source, and is dispatched to the visitor's matching visit method.
 */
package com.sap.cds.impl.qat;

import com.sap.cds.reflect.CdsElement;

/**
 * An element read in a query.
 */
public final class QatElementNode extends QatNode {

	private final CdsElement element;

	public QatElementNode(QatNode parent, CdsElement element) {
		super(parent);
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
