package com.sap.cds.impl.qat;

import java.util.Optional;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsEntity;

/**
 * The target of an association followed in a query; it is joined to its parent.
 */
public final class QatAssociationNode extends QatEntityNode {

	private final QatAssociation association;
	private final boolean inSource;

	public QatAssociationNode(QatNode parent, QatAssociation association, Optional<CqnPredicate> filter,
			boolean inSource) {
		// The node's entity is the target of the association; the parent is the node it is
		// followed from.
		super(parent, association.targetEntity(), filter);
		this.association = association;
		this.inSource = inSource;
	}

	public QatAssociation association() {
		return association;
	}

	public CdsEntity entity() {
		// The target entity, not the entity the association is declared in.
		return association.targetEntity();
	}

	/**
	 * @return true if the target need not be joined; every association followed is joined
	 */
	public boolean skipJoin() {
		return false;
	}

	@Override
	public String name() {
		// The association's name, not the name of its target entity.
		return association.name();
	}

	@Override
	public boolean inSource() {
		return inSource;
	}

	@Override
	public void accept(QatVisitor visitor) {
		// Dispatches to the visit overload for association nodes.
		visitor.visit(this);
	}

}
