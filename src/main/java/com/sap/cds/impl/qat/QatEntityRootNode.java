/*
 * The parentless root node for the entity a query reads from, optionally with a filter. Its name
 * is the entity's qualified name, and it reports being in the source.
 */
package com.sap.cds.impl.qat;

import java.util.Optional;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsEntity;

/**
 * The entity a query reads from.
 */
public final class QatEntityRootNode extends QatEntityNode {

	public QatEntityRootNode(CdsEntity entity) {
		this(entity, Optional.empty());
	}

	public QatEntityRootNode(CdsEntity entity, Optional<CqnPredicate> filter) {
		super(null, entity, filter);
	}

	@Override
	public String name() {
		return rowType().getQualifiedName();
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
