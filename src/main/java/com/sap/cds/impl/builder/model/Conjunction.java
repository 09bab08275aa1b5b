package com.sap.cds.impl.builder.model;

import java.util.List;

import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;

public class Conjunction extends Connective {

	public Conjunction(List<CqnPredicate> predicates) {
		super(CqnConnectivePredicate.Operator.AND, predicates);
	}

	public Conjunction(CqnPredicate p1, CqnPredicate p2) {
		super(CqnConnectivePredicate.Operator.AND, p1, p2);
	}

}
