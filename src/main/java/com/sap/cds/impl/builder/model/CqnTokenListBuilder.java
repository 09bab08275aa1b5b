package com.sap.cds.impl.builder.model;

import com.google.common.collect.Lists;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnSearchPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnValueList;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CqnTokenListBuilder {

	private final List<CqnToken> tokens = new ArrayList<>();

	public List<CqnToken> list() {
		// Returns a copy, so callers cannot change this builder's tokens through the returned
		// list.
		return Lists.newArrayList(tokens);
	}

	public Stream<CqnToken> stream() {
		// Streams over a snapshot, so tokens added later do not appear in a stream already handed
		// out.
		return list().stream();
	}

	public void add(CqnToken token) {
		tokens.add(token);
	}

	public void add(String plain) {
		tokens.add(CqnPlainImpl.plain(plain));
	}

	void addAll(Stream<CqnToken> tokens) {
		this.tokens.addAll(tokens.collect(Collectors.toList()));
	}

	public void addValueList(CqnValueList valueList) {
		tokens.add(valueList);
	}

	@Override
	public String toString() {
		return tokens.toString();
	}

	/**
	 * <p>
	 * Brackets are only added if necessary:
	 * </p>
	 * <ul>
	 * <li><code>a = 4</code> no brackets are needed when e is a comparison
	 * predicate, see below for more details.</li>
	 * <li><code>{entity:'A',treePath:'1.2'}</code> in this case we do have
	 * brackets, because the "composite value" consists of 3 tokens</li>
	 * <li><code>a = b OR c</code> brackets necessary as otherwise "OR" would bind
	 * "c" to the left and not "a = b"</li>
	 * </ul>
	 * <p>
	 * At the moment we only ensure that comparison predicates like "a= b" are added
	 * without brackets, because in the context of "in" predicates and casts, the
	 * brackets do matter. In the long term, to support operator precedence, we need
	 * a parse tree which contains for every token their rank or we need to decide
	 * where brackets belong to on a higher level.
	 * </p>
	 * 
	 * @param e the expression to add
	 */
	public void add(CqnExpression e) {
		// Single tokens and comparison predicates stay unbracketed; for example the three tokens
		// a, OR, c are wrapped as ( a OR c ).
		if (e.tokens().count() == 1 || isComparisonPredicate(e)) {
			addAll(e.tokens());
		} else {
			add("(");
			addAll(e.tokens());
			add(")");
		}
	}

	public void add(CqnValue e) {
		// Values have no comparison exception: any value spanning more than one token is always
		// bracketed.
		if (e.tokens().count() == 1) {
			addAll(e.tokens());
		} else {
			add("(");
			addAll(e.tokens());
			add(")");
		}
	}

	private boolean isComparisonPredicate(CqnExpression e) {
		// a comparison predicate consists of exactly three tokens: lhs, operator, rhs
		if (e.tokens().count() != 3) {
			return false;
		}
		// The anonymous visitor needs a mutable flag it can set. The flag starts true and is
		// cleared by any non-comparison plain token, any function and any search predicate.
		AtomicBoolean isComparisonPredicate = new AtomicBoolean(true);
		CqnVisitor visitor = new CqnVisitor() {

			public void visit(CqnPlain cqnPlain) {
				switch (cqnPlain.plain()) {
				case "=":
				case "<>":
				case "<":
				case "<=":
				case ">":
				case ">=":
					break;
				default:
					isComparisonPredicate.set(false);
					break;
				}
			};

			public void visit(CqnFunc cqnFunc) {
				isComparisonPredicate.set(false);
			};

			public void visit(CqnSearchPredicate cqnSearchPredicate) {
				isComparisonPredicate.set(false);
			};

		};
		// Only plain tokens, functions and search predicates can clear the flag. Other token
		// kinds, such as element refs, leave it set.
		e.accept(visitor);
		return isComparisonPredicate.get();
	}

	public int size() {
		return tokens.size();
	}

}
