package com.sap.cds.impl.qat;

import com.sap.cds.reflect.CdsStructuredType;

public abstract class QatStructuredNode extends QatNode {
	
	private final CdsStructuredType rowType;
	
	/**
	 * addChild looks up each next path segment in this row type.
	 */
	public QatStructuredNode(QatNode parent, CdsStructuredType rowType) {
		super(parent);
		this.rowType = rowType;
	}
	
	/**
	 * Returns the row type of this node.
	 * 
	 * @return the row type
	 */
	public CdsStructuredType rowType() {
		return rowType;
	}
	
}
