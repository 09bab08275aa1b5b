/*
 * Builds a CASE expression step by step. when() starts a case list. Each When.then adds a
 * condition and value pair to that same list and returns Cases. Cases either starts another When
 * or ends the chain with orElse, which creates the expression. json() writes case, then when c
 * then v for each pair, then else d and end, as one xpr token list.
 */
package com.sap.cds.impl.builder.model;

import java.util.ArrayList;
import java.util.List;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnCaseExpression;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * CASE WHEN condition THEN value ... ELSE default END, built with
 * {@code when(c).then(v).when(c2).then(v2).orElse(d)}.
 */
public class CaseExpression<T> extends AbstractValue<T> implements CqnCaseExpression {

	private final List<Case> cases;
	private final CqnValue defaultValue;

	/**
	 * The case list is shared with the When and Cases objects that built it, not copied. Adding
	 * more cases through a Cases object after orElse therefore also changes this expression.
	 */
	private CaseExpression(List<Case> cases, CqnValue defaultValue) {
		this.cases = cases;
		this.defaultValue = defaultValue;
	}

	public static When when(CqnPredicate condition) {
		return new When(new ArrayList<>(), condition);
	}

	@Override
	public List<Case> cases() {
		return cases;
	}

	@Override
	public CqnValue defaultValue() {
		return defaultValue;
	}

	@Override
	protected Jsonizer json() {
		List<CqnToken> tokens = new ArrayList<>();
		CqnTokenListBuilder xpr = new CqnTokenListBuilder();
		xpr.add("case");
		// Cases are written in insertion order. For example, two pairs give case when c1 then v1
		// when c2 then v2 else d end.
		cases.forEach(c -> {
			xpr.add("when");
			xpr.add(c.condition());
			xpr.add("then");
			xpr.add(c.value());
		});
		xpr.add("else");
		// The default value always comes from AbstractValue.value in orElse, so else is always
		// followed by a value, the null value when orElse got null.
		xpr.add(defaultValue);
		xpr.add("end");
		tokens.addAll(xpr.list());
		return Jsonizer.object("xpr", tokens);
	}

	private record CaseImpl(CqnPredicate condition, CqnValue value) implements Case {
	}

	/**
	 * A condition that waits for its value.
	 */
	public static final class When {

		private final List<Case> cases;
		private final CqnPredicate condition;

		private When(List<Case> cases, CqnPredicate condition) {
			this.cases = cases;
			this.condition = condition;
		}

		public Cases then(Object value) {
			// The value goes through AbstractValue.value, so raw objects become literals and null
			// becomes the null value.
			cases.add(new CaseImpl(condition, AbstractValue.value(value)));
			return new Cases(cases);
		}

	}

	/**
	 * The cases so far; more follow, or the default value ends the expression.
	 */
	public static final class Cases {

		private final List<Case> cases;

		private Cases(List<Case> cases) {
			this.cases = cases;
		}

		public When when(CqnPredicate condition) {
			return new When(cases, condition);
		}

		public <T> Value<T> orElse(Object value) {
			return new CaseExpression<>(cases, AbstractValue.value(value));
		}

	}

}
