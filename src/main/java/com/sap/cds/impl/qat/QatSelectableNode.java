package com.sap.cds.impl.qat;

import com.sap.cds.reflect.CdsStructuredType;

/**
 * A node that stands for a table or subquery in the FROM clause, with its table alias.
 */
public abstract class QatSelectableNode extends QatStructuredNode {

	private String alias;

	/**
	 * The parent is null for a root node. The alias stays null until setAlias is called.
	 */
	protected QatSelectableNode(QatNode parent, CdsStructuredType rowType) {
		super(parent, rowType);
	}

	/**
	 * Null until an alias has been set.
	 */
	public String alias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

}
