package com.sap.cds.ql;

import java.util.Arrays;

import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * Static helpers to build CQN tokens.
 */
public final class CQL {

	private CQL() {
	}

	public static <T> ElementRef<T> get(String path) {
		return CqnBuilder.get().support().get(path);
	}

	public static StructuredType<?> to(String path) {
		return CqnBuilder.get().support().to(path);
	}

	public static Predicate and(CqnPredicate p1, CqnPredicate p2) {
		return CqnBuilder.get().support().connect(CqnConnectivePredicate.Operator.AND, Arrays.asList(p1, p2));
	}

	public static Predicate or(CqnPredicate p1, CqnPredicate p2) {
		return CqnBuilder.get().support().connect(CqnConnectivePredicate.Operator.OR, Arrays.asList(p1, p2));
	}

	public static Predicate not(CqnPredicate p) {
		return CqnBuilder.get().support().not(p);
	}

}
