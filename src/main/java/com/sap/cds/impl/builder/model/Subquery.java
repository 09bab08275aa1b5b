package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.qat.QatSelectableNode;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSubquery;

/**
 * A query used as a value, with the node of the enclosing query its outer refs resolve against.
 */
public class Subquery implements CqnSubquery {

	private final CqnSelect query;
	/**
	 * Null until setOuter is called; set after construction, so it is not final.
	 */
	private QatSelectableNode outer;

	public Subquery(CqnSelect query) {
		this.query = query;
	}

	@Override
	public CqnSelect query() {
		return query;
	}

	public QatSelectableNode getOuter() {
		return outer;
	}

	public void setOuter(QatSelectableNode outer) {
		this.outer = outer;
	}

	@Override
	public String toJson() {
		// Only the query is written; the outer node is not part of the JSON.
		return query.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

}
