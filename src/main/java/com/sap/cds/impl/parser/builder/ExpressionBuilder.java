/*
 * Collects CQN tokens in order in a list, seeded by the static factories and extended by the
 * fluent methods, each of which appends one token and returns the same builder. build() copies the
 * current tokens into an expression, returned bare for the create factories or wrapped as an xpr
 * node for the xpr factories. value() always wraps, and predicate() yields a predicate over the
 * same tokens. Each result takes its own copy of the list, so tokens added later do not change
 * results already built.
 */
package com.sap.cds.impl.parser.builder;

import com.google.common.collect.Lists;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.parser.token.AbstractJSONizable;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnNumLiteral;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.CqnStrLiteral;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnXpr;
import com.sap.cds.ql.impl.Xpr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ExpressionBuilder<T> {

	private final List<CqnToken> tokens = new ArrayList<>();
	/**
	 * True only for builders made by the xpr factories; build() uses it to decide whether to wrap
	 * the expression in CqnXprImpl.
	 */
	private final boolean asNode;

	public static ExpressionBuilder<CqnExpression> create(Iterable<CqnToken> tokens) {
		return new ExpressionBuilder<>(tokens, false);
	}

	public static ExpressionBuilder<CqnExpression> create(Stream<CqnToken> tokens) {
		return new ExpressionBuilder<>(tokens.collect(Collectors.toList()), false);
	}

	public static ExpressionBuilder<CqnExpression> create(CqnToken... tokens) {
		return new ExpressionBuilder<>(Lists.newArrayList(tokens), false);
	}

	public static ExpressionBuilder<CqnXpr> xpr(CqnToken... tokens) {
		return new ExpressionBuilder<>(Lists.newArrayList(tokens), true);
	}

	public static ExpressionBuilder<CqnXpr> xpr(Stream<CqnToken> tokens) {
		return new ExpressionBuilder<>(tokens.collect(Collectors.toList()), true);
	}

	private ExpressionBuilder(Iterable<CqnToken> where, boolean asNode) {
		this.asNode = asNode;

		// evaluate tokens
		tokens.clear();
		for (CqnToken token : where) {
			tokens.add(token);
		}
	}

	public ExpressionBuilder<T> ref(String path) {
		tokens.add(ElementRefImpl.parse(path));
		return this;
	}

	public ExpressionBuilder<T> ref(CqnElementRef ref) {
		tokens.add(ref);
		return this;
	}

	public ExpressionBuilder<T> val(boolean value) {
		tokens.add(new CqnBoolLiteral(value));
		return this;
	}

	/**
	 * Adds a numeric literal.
	 *
	 * @param value
	 *            the number
	 * @return builder
	 */
	public <N extends Number> ExpressionBuilder<T> val(N value) {
		tokens.add(new CqnNumLiteral(value));
		return this;
	}

	public ExpressionBuilder<T> val(String value) {
		tokens.add(new CqnStrLiteral(value));
		return this;
	}

	public ExpressionBuilder<T> plain(String plain) {
		tokens.add(CqnPlainImpl.plain(plain));
		return this;
	}

	public ExpressionBuilder<T> param(String param) {
		tokens.add(CqnParam.param(param));
		return this;
	}

	/**
	 * Adds a literal that is written into the SQL text.
	 */
	public ExpressionBuilder<T> constant(Object value) {
		tokens.add(CQL.constant(value));
		return this;
	}

	public ExpressionBuilder<T> token(CqnToken token) {
		tokens.add(token);
		return this;
	}

	/**
	 * Alias of token(CqnToken), with the same effect.
	 */
	public ExpressionBuilder<T> add(CqnToken token) {
		return token(token);
	}

	/**
	 * @return the tokens as a value
	 */
	public CqnValue value() {
		// Wraps whatever asNode says, so value() always serializes several tokens as an xpr
		// object.
		return new CqnXprImpl<>(new CqnExpressionImpl(tokens));
	}

	@SuppressWarnings("unchecked")
	public T build() {
		// The constructor copies the tokens, so the builder can keep growing after build() without
		// affecting this result.
		CqnExpressionImpl _xpr = new CqnExpressionImpl(tokens);
		if (asNode) {
			// The unchecked cast holds because only the xpr factories set asNode, and they fix T
			// to CqnXpr.
			return (T) new CqnXprImpl<T>(_xpr);
		}
		else {
			return (T) _xpr;
		}
	}

	public Predicate predicate() {
		return new CqnPredicateImpl(tokens);
	}

	/**
	 * Holds a private copy of the token list; a null list gives an empty expression rather than
	 * failing.
	 */
	private static class CqnExpressionImpl extends AbstractJSONizable implements Xpr {

		private final List<CqnToken> tokens = new ArrayList<>();

		public CqnExpressionImpl(List<CqnToken> tokens) {
			if (tokens != null) {
				this.tokens.addAll(tokens);
			}
		}

		@Override
		public Stream<CqnToken> tokens() {
			return tokens.stream();
		}

		@Override
		public String toJson() {
			// A single token serializes as that token alone, so an expression holding just one ref
			// gives the ref's own JSON rather than a one-element array.
			if(tokens.size() == 1){
				return tokens.get(0).toJson();
			}
			return Jsonizer.json(tokens);
		}
	}

	/**
	 * implementation of CqnXpr interface
	 */
	private static class CqnXprImpl<T> extends AbstractJSONizable implements CqnXpr, Xpr {

		private final CqnExpressionImpl _xpr;

		public CqnXprImpl(CqnExpressionImpl _xpr) {
			this._xpr = _xpr;
		}

		@Override
		public Stream<CqnToken> tokens() {
			return _xpr.tokens.stream();
		}

		@Override
		public String toJson() {
			final List<CqnToken> tokens = tokens().collect(Collectors.toList());
			if(tokens.size() == 1){
				return tokens.get(0).toJson();
			}
			// Two or more tokens become an object with an xpr key holding the token array; one
			// token is unwrapped as in CqnExpressionImpl.
			return Jsonizer.object("xpr", tokens).toJson();
		}
	}

	/**
	 * Adds no behaviour of its own: copying and JSON output come from CqnExpressionImpl, and only
	 * the Predicate type is added.
	 */
	private static class CqnPredicateImpl extends CqnExpressionImpl implements Predicate {

		public CqnPredicateImpl(List<CqnToken> tokens) {
			super(tokens);
		}
	}
}
