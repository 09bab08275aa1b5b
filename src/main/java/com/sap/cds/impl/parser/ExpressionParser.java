/*
 * Static entry points that turn CQN expression JSON into expressions or predicates: each array
 * element becomes one token through TokenParser, and ExpressionBuilder assembles the token list.
 * String inputs go through the base parser's lenient reader, and their root must be an array.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.collect.Lists;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.List;

public class ExpressionParser {
	private ExpressionParser() {

	}

	public static CqnExpression parse(String cqnExpr) {
		ArrayNode expr = (ArrayNode) CqnParser.getDocumentContext(cqnExpr).read("$");
		return ExpressionBuilder.create(parseTokens(expr)).build();
	}

	/**
	 * The node is parsed as one token, so an array passed here is rejected by TokenParser; callers
	 * whose static type is ArrayNode reach the next overload instead.
	 */
	public static CqnExpression parse(JsonNode expr) {
		return ExpressionBuilder.create(TokenParser.parse(expr)).build();
	}

	public static CqnExpression parse(ArrayNode where) {
		if (where != null) {
			return ExpressionBuilder.create(parseTokens(where)).build();
		}
		return null;
	}

	public static CqnPredicate parsePredicate(String cqnExpr) {
		ArrayNode expr = (ArrayNode) CqnParser.getDocumentContext(cqnExpr).read("$");
		return ExpressionBuilder.create(parseTokens(expr)).predicate();
	}

	/**
	 * Chooses at runtime between a token list and one token, so a clause may be an array like
	 * [{ref:['ID']},'=',{val:5}] or a single object; null passes through.
	 */
	public static CqnPredicate parsePredicate(JsonNode expr) {
		if (expr == null) {
			return null;
		} else if (expr.isArray()) {
			return ExpressionBuilder.create(parseTokens((ArrayNode) expr)).predicate();
		}
		return ExpressionBuilder.create(TokenParser.parse(expr)).predicate();
	}

	public static List<CqnToken> parseTokens(ArrayNode arrayNode) {
		List<CqnToken> tokens = Lists.newArrayList();
		if (arrayNode != null) {
			arrayNode.forEach(n -> tokens.add(TokenParser.parse(n)));
		}
		return tokens;
	}
}
