package com.sap.cds.impl.qat;

import java.util.Optional;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsEntity;

/**
 * A node for an entity: the root of a query or the target of an association.
 */
public abstract class QatEntityNode extends QatSelectableNode {

	/**
	 * Empty when the segment had no filter.
	 */
	private final Optional<CqnPredicate> filter;

	protected QatEntityNode(QatNode parent, CdsEntity entity, Optional<CqnPredicate> filter) {
		super(parent, entity);
		this.filter = filter;
	}

	@Override
	public CdsEntity rowType() {
		// Narrows the row type to CdsEntity, the type the constructor takes.
		return (CdsEntity) super.rowType();
	}

	/**
	 * @return the infix filter of the ref segment that led to this node
	 */
	public Optional<CqnPredicate> filter() {
		return filter;
	}

}
