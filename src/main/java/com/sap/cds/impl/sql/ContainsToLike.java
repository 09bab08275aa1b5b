/*
 * Rewrites a predicate tree so that each containment test becomes a call of contains, startswith
 * or endswith. It recurses through connectives and negations and returns every other predicate
 * unchanged.
 */
package com.sap.cds.impl.sql;

import java.util.List;
import java.util.stream.Collectors;

import com.sap.cds.impl.builder.model.Connective;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.jdbc.spi.FunctionMapper;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * Replaces containment tests by the functions contains, startswith and endswith, which the
 * function mapper of the database writes as LIKE or its own string functions.
 */
public final class ContainsToLike {

	private ContainsToLike() {
	}

	public static CqnPredicate transform(CdsStructuredType rowType, FunctionMapper functionMapper, CqnPredicate pred) {
		if (pred instanceof CqnContainmentTest test) {
			String func = switch (test.position()) {
			case START -> "startswith";
			case END -> "endswith";
			// Any position other than START or END is treated as contains.
			default -> "contains";
			};
			CqnValue value = test.value();
			CqnValue term = test.term();
			// For a case-insensitive test, both sides are wrapped in tolower, giving for example
			// contains(tolower(name), tolower('Ab')).
			if (test.caseInsensitive()) {
				value = ScalarFunctionCall.create("tolower", value);
				term = ScalarFunctionCall.create("tolower", term);
			}
			return ExpressionBuilder.create(ScalarFunctionCall.create(func, value, term)).predicate();
		}
		if (pred instanceof CqnConnectivePredicate c) {
			List<CqnPredicate> operands = c.predicates().stream().map(p -> transform(rowType, functionMapper, p))
					.collect(Collectors.toList());
			// When no operand changed, the list equals the original operands and the original
			// predicate is returned, keeping untouched subtrees as they are.
			return operands.equals(c.predicates()) ? pred : Connective.connective(c.operator(), operands);
		}
		if (pred instanceof CqnNegation n) {
			CqnPredicate inner = transform(rowType, functionMapper, n.predicate());
			// A new negation is built only when the inner predicate was replaced by a different
			// object.
			return inner == n.predicate() ? pred : Negation.not(inner);
		}
		return pred;
	}

}
