/*
 * Turns CQN tokens such as predicates, values and sort specifications into SQL text by walking
 * each token with a stack-based visitor. Each visit pops the SQL of the token's children, which
 * were visited first, and pushes its own fragment, so exactly one fragment must remain at the end.
 * Non-constant literals, parameters, vectors and session variables are not inlined: they are added
 * to the shared params list in visit order, and the scalar value resolver supplies the placeholder
 * text. Element references are resolved to columns by Ref2Column according to the current clause.
 * Subqueries are built by SelectStatementBuilder with the same params list and CTE map, with the
 * outer query nodes as correlation scope.
 */
package com.sap.cds.impl.sql;

import static com.sap.cds.reflect.CdsBaseType.VECTOR;
import static com.sap.cds.util.CdsModelUtils.columnsOf;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt.CqnParam;
import com.sap.cds.impl.PreparedCqnStmt.Parameter;
import com.sap.cds.impl.PreparedCqnStmt.ValueParam;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.Subquery;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.qat.CTE;
import com.sap.cds.impl.qat.QatElementNode;
import com.sap.cds.impl.qat.QatEntityNode;
import com.sap.cds.impl.qat.QatEntityRootNode;
import com.sap.cds.impl.qat.QatSelectRootNode;
import com.sap.cds.impl.qat.QatSelectableNode;
import com.sap.cds.impl.qat.Ref2Column;
import com.sap.cds.impl.qat.Ref2Column.Clause;
import com.sap.cds.impl.sql.collate.Collating;
import com.sap.cds.impl.sql.collate.Collator;
import com.sap.cds.impl.util.Stack;
import com.sap.cds.jdbc.spi.DbContext;
import com.sap.cds.jdbc.spi.ScalarValueResolver;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnBetweenPredicate;
import com.sap.cds.ql.cqn.CqnBooleanLiteral;
import com.sap.cds.ql.cqn.CqnCaseExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate.Operator;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnInSubquery;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnNullValue;
import com.sap.cds.ql.cqn.CqnNumericLiteral;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStringExpression;
import com.sap.cds.ql.cqn.CqnStringLiteral;
import com.sap.cds.ql.cqn.CqnSubquery;
import com.sap.cds.ql.cqn.CqnTemporalLiteral;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVector;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.CqnWindowFunc;
import com.sap.cds.ql.cqn.CqnWindowFunc.WindowSpecification;
import com.sap.cds.ql.impl.Xpr;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.SessionUtils;
import com.sap.cds.util.SessionUtils.SessionContextVariable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TokenToSQLTransformer implements Function<CqnToken, String> {
	public static final String SQL_TRUE = "TRUE";
	public static final String SQL_FALSE = "FALSE";

	/**
	 * position of the start argument of substring, which is incremented by one
	 * in the generated SQL
	 */
	private static final int SUBSTRING_START_PARAM = 1;

	private final Context context;
	private final List<Parameter> params;
	private final Ref2Column aliasResolver;
	/**
	 * Enclosing query nodes that are visible to subqueries; the last node is the innermost one and
	 * is the one replaced for correlated subqueries.
	 */
	private final Deque<QatSelectableNode> outer;
	/**
	 * Shared with every subquery builder created here, so CTEs registered in a subquery end up in
	 * the same map.
	 */
	private final Map<String, CTE> ctes;
	private final boolean ctesInSubqueries;
	private final ScalarValueResolver scalarValueResolver;
	private final Collator collator;

	/**
	 * Names positional parameters "0", "1", …; it is never reset, so numbering continues across
	 * all calls on the same instance.
	 */
	private int parameterPosition = 0;

	public TokenToSQLTransformer(Context context, List<Parameter> params, Ref2Column aliasResolver,
			Deque<QatSelectableNode> outer, Map<String, CTE> ctes, boolean ctesInSubqueries, Collator collator) {
		this.context = context;
		this.params = params;
		this.aliasResolver = aliasResolver;
		this.outer = outer;
		this.ctes = ctes;
		this.ctesInSubqueries = ctesInSubqueries;
		this.collator = collator;

		this.scalarValueResolver = context.getDbContext().getScalarValueResolver();
	}

	/**
	 * Every notCollating factory fixes the collator to Collating.OFF; this one keeps the caller's
	 * outer scope and CTE map, and subqueries do not get CTEs.
	 */
	public static TokenToSQLTransformer notCollating(Context context, List<Parameter> params, Ref2Column aliasResolver,
			Deque<QatSelectableNode> outer, Map<String, CTE> ctes) {
		return new TokenToSQLTransformer(context, params, aliasResolver, outer, ctes, false, Collating.OFF);
	}

	/**
	 * Builds a one-node outer scope for the entity, aliased by the table name, plus a fresh CTE
	 * map, and lets subqueries use CTEs.
	 */
	public static TokenToSQLTransformer notCollating(Context context, Ref2Column aliasResolver,
			CdsEntity entity, String tableName, List<Parameter> params) {
		return new TokenToSQLTransformer(context, params, aliasResolver, outerQat(entity, tableName), new LinkedHashMap<>(), true, Collating.OFF);
	}

	public static TokenToSQLTransformer notCollating(Context context, Ref2Column aliasResolver, CqnSelect query,
			CdsStructuredType rowType, List<Parameter> params) {
		return new TokenToSQLTransformer(context, params, aliasResolver, outerQat(query, rowType), new LinkedHashMap<>(), true, Collating.OFF);
	}

	private static Deque<QatSelectableNode> outerQat(CdsEntity entity, String tableName) {
		QatEntityNode root = new QatEntityRootNode(entity);
		// One child per column lets references to the entity's elements resolve against the table
		// alias.
		columnsOf(entity).forEach(e -> root.addChild(new QatElementNode(root, e)));
		root.setAlias(tableName);

		Deque<QatSelectableNode> outer = new ArrayDeque<>();
		outer.add(root);

		return outer;
	}

	private static Deque<QatSelectableNode> outerQat(CqnSelect query, CdsStructuredType rowType) {
		QatSelectRootNode root = new QatSelectRootNode(query, rowType);
		rowType.elements().forEach(e -> root.addChild(new QatElementNode(root, e)));
		// Outer references into this select are resolved against the fixed alias "SQ".
		root.setAlias("SQ");

		Deque<QatSelectableNode> outer = new ArrayDeque<>();
		outer.add(root);

		return outer;
	}

	public String toSQL(CdsStructuredType rowType, CqnPredicate pred) {
		DbContext dbContext = context.getDbContext();

		// Order matters: containment tests must become LIKE before visiting, because visiting a
		// CqnContainmentTest throws, and simplification runs last so it can reduce the result to a
		// boolean literal.
		pred = dbContext.getPredicateMapper().apply(pred);
		pred = ContainsToLike.transform(rowType, dbContext.getFunctionMapper(), pred);
		pred = CqnStatementUtils.simplifyPredicate(rowType, pred);

		// Identity comparison with the constants: an always-true predicate yields null, so callers
		// can omit the condition, and an always-false one yields "1 = 0".
		if (pred == CqnBoolLiteral.TRUE)
			return null;
		else if (pred == CqnBoolLiteral.FALSE)
			return "1 = 0";

		return this.apply(pred);
	}

	public String toSQL(CqnPredicate pred) {
		// Without a row type, the contains rewrite and the simplification get null as their type.
		return toSQL(null, pred);
	}

	public String selectColumn(CqnValue value) {
		// The resolver may replace the value with a form suited to a select list before it is
		// translated.
		value = scalarValueResolver.selectListValue(value);
		return visit(value, Ref2Column.Clause.SELECT);
	}

	public String orderBy(CqnValue value) {
		return visit(value, Ref2Column.Clause.ORDERBY);
	}

	public String sortSpec(CqnSortSpecification sortSpec) {
		return visit(sortSpec, Ref2Column.Clause.ORDERBY);
	}

	@Override
	public String apply(CqnToken token) {
		return visit(token, Ref2Column.Clause.WHERE);
	}

	/**
	 * The clause is passed to Ref2Column and decides how element references turn into column text.
	 */
	private String visit(CqnToken token, Ref2Column.Clause clause) {

		if (token == null)
			throw new IllegalArgumentException("token must not be null");
		ToSQLVisitor visitor = new ToSQLVisitor(clause);
		token.accept(visitor);
		String sql = visitor.get(token);
		/*
		 * strip the outer round brackets of a top-level expression
		 */
		if (token instanceof Xpr) {
			// Relies on visit(CqnExpression) always wrapping its result in parentheses: "(a + b)"
			// becomes "a + b".
			sql = sql.substring(1, sql.length() - 1);
		}
		return sql;
	}

	class ToSQLVisitor implements CqnVisitor {

		/**
		 * Visit methods pop their children's SQL from here, so children are pushed before their
		 * parent's visit runs; the parent then pops them in reverse push order.
		 */
		Stack<String> stack = new Stack<>();

		Clause clause;

		public ToSQLVisitor(Clause clause) {
			this.clause = clause;
		}

		@Override
		public void visit(CqnParameter p) {
			// A positional parameter takes the next counter value as its name, while a named one
			// keeps its own name.
			String name = p.isPositional() ? String.valueOf(parameterPosition++) : p.name();
			Parameter param = new CqnParam(name).type(p.type());

			params.add(param);
			push(scalarValueResolver.parameter(p));
		}

		@Override
		public void visit(CqnFunc cqnFunc) {

			String func = cqnFunc.func().toLowerCase(Locale.US);
			// For substring the start argument is shifted by one: args [name, 0, 3] become [name,
			// "0 + 1", 3] before the function mapper renders them.
			List<String> args = stack.pop(cqnFunc.args().size());
			if ("substring".equals(func)) {
				args.set(SUBSTRING_START_PARAM, args.get(SUBSTRING_START_PARAM) + " + 1");
			}

			push(context.getDbContext().getFunctionMapper().toSql(func, args));
		}

		@Override
		public void visit(CqnSortSpecification sortSpec) {
			// Builds "expr [collation] order", for example "name DESC NULLS LAST" when the
			// collator returns nothing.
			StringBuilder sort = new StringBuilder(stack.pop());
			collator.collate(sortSpec).ifPresent(cc -> {
				sort.append(" " + cc);
			});
			sort.append(" " + sortOrderToSql(sortSpec));
			stack.push(sort.toString());
		}

		/**
		 * Each order gets an explicit null placement; ascending orders omit ASC because it is the
		 * SQL default, and unknown orders fall back to NULLS FIRST.
		 */
		private static String sortOrderToSql(CqnSortSpecification o) {
			String s;
			switch (o.order()) {
			case DESC:
				s = "DESC NULLS LAST";
				break;
			case DESC_NULLS_FIRST:
				s = "DESC NULLS FIRST";
				break;
			case ASC_NULLS_LAST:
				s = "NULLS LAST";
				break;
			case ASC:
			default:
				s = "NULLS FIRST";
			}
			return s;
		}

		@Override
		public void visit(CqnWindowFunc cqnFunc) {
			String func = cqnFunc.func().toLowerCase(Locale.US);
			// Popped in reverse push order, so order-by items come first, then partitions, then
			// arguments; partition a and order b give "func(args) OVER(PARTITION BY a ORDER BY
			// b)".
			List<String> orders = stack.pop(cqnFunc.window().orderBy().size());
			List<String> partitions = stack.pop(cqnFunc.window().partitionBy().size());
			List<String> args = stack.pop(cqnFunc.args().size());

			StringBuilder sql = new StringBuilder(context.getDbContext().getFunctionMapper().toSql(func, args));
			sql.append(" OVER(");
			WindowSpecification ov = cqnFunc.window();
			if (!ov.partitionBy().isEmpty()) {
				sql.append("PARTITION BY ");
				sql.append(partitions.stream().collect(Collectors.joining(", ")));
				if (!ov.orderBy().isEmpty())
					sql.append(" ");
			}

			if (!ov.orderBy().isEmpty()) {
				sql.append("ORDER BY ");
				sql.append(orders.stream().collect(Collectors.joining(", ")));
			}
			sql.append(")");

			push(sql.toString());
		}

		@Override
		public void visit(CqnListValue listValue) {
			// Two values give "(a, b)"; an empty list gives "()".
			int n = (int) listValue.values().count();
			String sql = stack.pop(n).stream().collect(Collectors.joining(", ", "(", ")"));
			push(sql);
		}

		@Override
		public void visit(CqnContainmentTest test) {
			// should already be transformed into LIKE predicate (see toSQL(...))
			throw new IllegalStateException("CQN containment test should be transformed to LIKE predicate");
		}

		@Override
		public void visit(CqnPlain plain) {
			push(plain.plain());
		}

		@Override
		public void visit(CqnBooleanLiteral bool) {
			push(scalarValueResolver.literal(bool));
		}

		@Override
		public void visit(CqnNumericLiteral<?> number) {
			Number val = number.value();
			// Constant numbers are inlined with String.valueOf; all others become bind parameters.
			if (number.isConstant()) {
				push(String.valueOf(val));
			} else {
				pushValueParam(number);
			}
		}

		@Override
		public void visit(CqnStringLiteral literal) {
			if (literal.isConstant()) {
				// A constant string is inlined as a quoted SQL literal by SQLHelper.literal.
				push(SQLHelper.literal(literal.value()));
			} else {
				pushValueParam(literal);
			}
		}

		@Override
		public void visit(CqnTemporalLiteral<?> literal) {
			if (literal.isConstant()) {
				push(context.getDbContext().getScalarValueResolver().literal(literal));
			} else {
				pushValueParam(literal);
			}
		}

		@Override
		public void visit(CqnVector vector) {
			// Vectors are always bound, never inlined, and are typed as VECTOR.
			params.add(new ValueParam(vector::value).type(VECTOR));
			push(scalarValueResolver.parameter(vector));
		}

		@Override
		public void visit(CqnLiteral<?> literal) {
			pushValueParam(literal);
		}

		@Override
		public void visit(CqnNullValue nil) {
			push("NULL");
		}

		@Override
		public void visit(CqnElementRef ref) {
			// A reference to a session variable becomes a bind parameter fed by the variable's
			// value supplier; any other reference is resolved to columns, and a reference that
			// maps to several columns yields a comma-separated list.
			Optional<SessionContextVariable> sParam = SessionUtils.getSessionParameter(ref, context.getSessionContext());
			if (sParam.isPresent()) {
				CdsBaseType type = sParam.get().getType();
				Parameter param = new ValueParam(sParam.get().getValueSupplier()).type(type);
				params.add(param);
				push(scalarValueResolver.parameter(type));
			} else {
				Stream<String> columns = aliasResolver.apply(clause, ref);
				push(columns.collect(Collectors.joining(", ")));
			}
		}

		@Override
		public void visit(CqnSubquery subquery) {
			// The cast relies on every CqnSubquery reaching here being a Subquery, which carries
			// the outer node.
			Subquery sq = (Subquery) subquery;

			Deque<QatSelectableNode> outerNodes = outerNodes(sq.getOuter());
			// The nested builder adds to the same params list, so bind positions stay in the order
			// in which the SQL text is emitted.
			String sqSQL = SelectStatementBuilder
					.forSubquery(context, params, subquery.query(), outerNodes, ctesInSubqueries, ctes).build().sql();
			push("(" + sqSQL + ")");
		}

		@Override
		public void visit(CqnInSubquery in) {
			// The subquery was visited after the tested value, so it is on top of the stack.
			String sq = stack.pop();
			String value = stack.pop();
			push(value + " IN " + sq);
		}

		@Override
		public void visit(CqnExistsSubquery exists) {
			String sq = stack.pop();
			push("EXISTS " + sq);
		}

		private Deque<QatSelectableNode> outerNodes(QatSelectableNode outerQat) {
			Deque<QatSelectableNode> outerNodes;
			// When a correlation node is given, the innermost outer node is swapped for it;
			// otherwise the enclosing scope is reused unchanged.
			if (outerQat != null) {
				// copy, so that the outer deque stays unchanged; its last node is replaced
				outerNodes = new ArrayDeque<>(outer);
				outerNodes.removeLast();
				outerNodes.addLast(outerQat);
			} else {
				outerNodes = outer;
			}
			return outerNodes;
		}

		@Override
		public void visit(CqnExpression xpr) {
			// The expression's tokens are joined with spaces and wrapped in parentheses, which
			// visit() strips again for a top-level expression.
			List<String> snippets = stack.pop(((Xpr) xpr).size());
			push("(" + snippets.stream().collect(SpaceSeparatedCollector.joining()) + ")");
		}

		@Override
		public void visit(CqnBetweenPredicate between) {
			// Popped in reverse order: high was pushed last, value first.
			String high = stack.pop();
			String low = stack.pop();
			String value = stack.pop();
			push(value + " between " + low + " and " + high);
		}

		@Override
		public void visit(CqnArithmeticExpression expr) {
			String right = stack.pop();
			String left = stack.pop();
			push("(" + left + " " + expr.operator().symbol() + " " + right + ")");
		}

		@Override
		public void visit(CqnStringExpression expr) {
			String right = stack.pop();
			String left = stack.pop();
			push("(" + left + " " + expr.operator().symbol() + " " + right + ")");
		}

		@Override
		public void visit(CqnCaseExpression expr) {
			int n = expr.cases().size();
			StringBuilder sql = new StringBuilder("CASE");
			String result = stack.pop();
			// n << 1 is 2n: each case left a condition and a result, and the ELSE result lies
			// above them. With two cases this gives "CASE WHEN c1 THEN r1 WHEN c2 THEN r2 ELSE e
			// END".
			Iterator<String> iter = stack.pop(n << 1).iterator();
			while (iter.hasNext()) {
				sql.append(" WHEN ").append(iter.next());
				sql.append(" THEN ").append(iter.next());
			}
			sql.append(" ELSE ").append(result).append(" END");
			push(sql.toString());
		}

		@Override
		public void visit(CqnComparisonPredicate comparison) {
			String right = stack.pop();
			String left = stack.pop();
			push(left + " " + comparison.operator().symbol + " " + right);
		}

		@Override
		public void visit(CqnConnectivePredicate connective) {
			String symbol = connective.operator().symbol;
			// Under AND, a Disjunction operand is parenthesized because AND binds tighter, which
			// gives "x = 1 AND (y = 2 OR z = 3)"; under OR, operands are joined as they are.
			BiFunction<CqnPredicate, String, String> flattener = connective.operator() == Operator.AND
					? this::flatAnd : this::flatOr;
			List<CqnPredicate> original = connective.predicates();
			List<String> snippets = stack.pop(original.size());
			StringBuilder sql = new StringBuilder();

			for (int i = 0; i < original.size(); i++) {
				if (i > 0) {
					sql.append(" ").append(symbol).append(" ");
				}
				sql.append(flattener.apply(original.get(i), snippets.get(i)));
			}
			push(sql.toString());
		}

		private String flatAnd(CqnPredicate pred, String snippet) {
			return pred instanceof Disjunction ? "(" + snippet + ")" : snippet;
		}

		String flatOr(CqnPredicate pred, String snippet) {
			return snippet;
		}

		@Override
		public void visit(CqnInPredicate in) {
			String valueSet = stack.pop();
			String value = stack.pop();
			push(value + " in " + valueSet);
		}

		@Override
		public void visit(CqnNegation neg) {
			// A connective operand is parenthesized because NOT binds tighter than AND and OR,
			// giving "not (a and b)" rather than "not a and b".
			if (neg.predicate() instanceof CqnConnectivePredicate) {
				push("not (" + stack.pop() + ")");
			} else {
				push("not " + stack.pop());
			}
		}

		/**
		 * The value is taken lazily through literal::value, while the resolver renders the
		 * placeholder text for the literal.
		 */
		private void pushValueParam(CqnLiteral<?> literal) {
			Parameter param = new ValueParam(literal::value).type(literal.type());
			TokenToSQLTransformer.this.params.add(param);
			push(scalarValueResolver.literal(literal));
		}

		private void push(String snippet) {
			stack.push(snippet);
		}

		private String get(CqnToken t) {
			// Any other count means some visit pushed or popped out of balance for this token
			// tree, so the token is rejected.
			if (stack.size() != 1) {
				throw new IllegalStateException("token " + t.toJson() + " can't be mapped");
			}
			return stack.pop();
		}

	}

}
