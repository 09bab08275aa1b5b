package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Predicate made of a token's own tokens followed by plain tokens taken from the string forms of
 * arbitrary objects.
 */
public class PlainPredicate extends AbstractPredicate {

	private final CqnToken exp;
	private final List<Object> plain = new ArrayList<>();

	private PlainPredicate(CqnToken exp, Object... plain) {
		this.exp = exp;
		this.plain.addAll(Arrays.asList(plain));
	}

	public static Predicate plain(CqnToken exp, Object... plain) {
		return new PlainPredicate(exp, plain);
	}

	@Override
	public Stream<CqnToken> tokens() {
		CqnTokenListBuilder tokens = new CqnTokenListBuilder();
		tokens.addAll(exp.tokens());
		// Each object is added in argument order as a plain token of its toString text; a null
		// element throws NullPointerException.
		plain.stream().map(Object::toString).forEach(tokens::add);
		return tokens.stream();
	}

}
