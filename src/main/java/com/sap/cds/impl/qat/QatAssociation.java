package com.sap.cds.impl.qat;

import java.util.Optional;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsEntity;

/**
 * An association followed in a query: its name, its target and the condition that joins it.
 */
public final class QatAssociation {

	private final CdsEntity target;
	private final String name;
	private final CqnPredicate on;

	/**
	 * on may be null; on() then is empty.
	 */
	public QatAssociation(CdsEntity target, String name, CqnPredicate on) {
		this.target = target;
		this.name = name;
		this.on = on;
	}

	public String name() {
		return name;
	}

	public CdsEntity targetEntity() {
		return target;
	}

	public CqnPredicate onCondition() {
		// May be null; on() gives the same condition as an Optional.
		return on;
	}

	public Optional<CqnPredicate> on() {
		return Optional.ofNullable(on);
	}

}
