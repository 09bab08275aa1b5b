/*
 * Converts single CQN JSON nodes into query tokens and values for ExpressionParser and the
 * statement parsers. Strings become plain tokens, and objects are classified by the first key that
 * matches in a fixed order, which decides what a node with several keys becomes. Values nest
 * through xpr, func and list, and reference segments call back into ExpressionParser for their
 * filters, so the two classes recurse into each other.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.sap.cds.impl.builder.model.AbstractValue;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.builder.model.ValueList;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.builder.RefSegmentBuilder;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnNumLiteral;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.CqnStrLiteral;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnValueList;
import com.sap.cds.ql.cqn.CqnXpr;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenParser {

	private static final Logger logger = LoggerFactory.getLogger(TokenParser.class);

	private TokenParser() {

	}

	/**
	 * For [{ref:['ID']},'=',{val:5}] the object yields an element reference, '=' a plain token and
	 * {val:5} a number literal; arrays, numbers, booleans and null are rejected.
	 */
	public static CqnToken parse(JsonNode node) {
		switch (node.getNodeType()) {
		case STRING:
			return CqnPlainImpl.plain(node.asText());
		case OBJECT:
			return parseValue(node);
		default:
			throw new CqnSyntaxException("invalid CQN: " + node.toString());
		}
	}

	static CqnValue parseValue(JsonNode node) {
		// param must be boolean true; since this check comes first, {ref:['x'],param:true} becomes
		// a parameter named x, not an element reference.
		if (node.has("param") && node.get("param").booleanValue()) {
			return param(node);
		} else if (node.has("ref")) {
			return elementRef(node);
		} else if (node.has("val")) {
			return val(node);
		} else if (node.has("xpr")) {
			return xpr(node);
		} else if (node.has("func")) {
			return func(node);
		} else if (node.has("list")) {
			return valList(node.get("list"));
		} else if (node.getNodeType() == JsonNodeType.STRING && "*".equals(node.asText())) {
			return CqnPlainImpl.star();
		} else {
			throw new CqnSyntaxException("invalid CQN: " + node.toString());
		}
	}

	private static CqnParameter param(JsonNode objNode) {
		return CqnParam.param(objNode.get("ref").get(0).asText());
	}

	public static CqnValue val(JsonNode node) {
		JsonNode valNode = node.get("val");
		return parseLiteral(valNode);
	}

	/**
	 * Each entry is read through val, so {list:[{val:1},{val:2}]} gives a list of two number
	 * literals.
	 */
	private static CqnValueList valList(JsonNode node) {
		List<CqnValue> values = new ArrayList<>();
		node.forEach(a -> values.add(val(a)));
		return ValueList.of(values);
	}

	/**
	 * Arguments keep their order and go through parseValue, so each must be a value; without an
	 * args key the call has no arguments. A cast beside func is applied to the result.
	 */
	public static CqnFunc func(JsonNode node) {
		FunctionCall<Object> func = ScalarFunctionCall.create(node.get("func").asText());
		if (node.has("args")) {
			ArrayNode jsonArray = (ArrayNode) node.get("args");
			CqnValue[] args = new CqnValue[jsonArray.size()];
			int i = 0;
			for (JsonNode arg : jsonArray) {
				args[i] = parseValue(arg);
				i++;
			}
			func.args(args);
		}
		handleCast(node, func);
		return func;
	}

	/**
	 * Feed an optional <code>cast</code> operation onto the provided
	 * {@link Value}.<br>
	 * The provided {@link JsonNode} needs to be at the level where the
	 * <code>cast</code> operation would be found (not <code>node.cast</code>).
	 * 
	 * @param node
	 * @param value
	 */
	private static void handleCast(JsonNode node, Value<?> value) {
		if (node.has("cast")) {
			String cdsType = ((ObjectNode) node.get("cast")).get("type").asText();
			((AbstractValue) value).cast(cdsType);
		}
	}

	/**
	 * The body may be a token array or one node; either way its tokens are wrapped into a new xpr
	 * value.
	 */
	public static CqnXpr xpr(JsonNode node) {
		JsonNode xprNode = node.get("xpr");
		CqnExpression expression;
		if (xprNode.isArray()) {
			expression = ExpressionParser.parse((ArrayNode) xprNode);
		} else {
			expression = ExpressionParser.parse(xprNode);
		}
		return ExpressionBuilder.xpr(expression.tokens()).build();
	}

	/**
	 * Numbers keep the type Jackson read, e.g. 5 as an Integer; JSON null maps to the CqnNull
	 * instance, and objects or arrays are rejected.
	 */
	public static CqnValue parseLiteral(JsonNode value) {
		switch (value.getNodeType()) {
		case STRING:
			return new CqnStrLiteral(value.asText());
		case NUMBER:
			return new CqnNumLiteral<Number>(value.numberValue());
		case BOOLEAN:
			return new CqnBoolLiteral(value.asBoolean());
		case NULL:
			return CqnNull.getInstance();
		default:
			throw new CqnSyntaxException("invalid CQN: " + value.toString());

		}
	}

	public static StructuredTypeRefImpl ref(JsonNode objNode) {
		return StructuredTypeRefImpl.typeRef(segments(objNode));
	}

	public static CqnElementRef elementRef(JsonNode objNode) {
		return ElementRefImpl.element(segments(objNode));
	}

	/**
	 * Text entries become plain segments and object entries carry an id with an optional filter,
	 * so {ref:[{id:'Books',where:[...]},'author']} gives two segments, the first filtered. A node
	 * without ref is logged and turned into a single segment from its text.
	 */
	private static List<CqnReference.Segment> segments(JsonNode objNode) {
		if (objNode.has("ref")) {
			List<CqnReference.Segment> refObjects = Lists.newArrayList();
			ArrayNode jsonArray = (ArrayNode) objNode.get("ref");
			for (JsonNode node : jsonArray) {
				if (node.isTextual()) {
					refObjects.add(RefSegmentImpl.refSegment(node.asText()));
				} else {
					refObjects.add(parseExpRefObject(node));
				}
			}
			return refObjects;
		} else {
			logger.warn("The ObjectNode is not a reference: " + objNode);
			List<CqnReference.Segment> refObjects = Lists.newArrayList();
			refObjects.add(RefSegmentImpl.refSegment(objNode.asText()));
			return refObjects;
		}
	}

	private static CqnReference.Segment parseExpRefObject(JsonNode node) {
		RefSegmentBuilder builder = RefSegmentBuilder.create(node.get("id").asText());
		if (node.has("where")) {
			builder.where(ExpressionParser.parsePredicate(node.get("where")));
		}
		return builder.build();
	}

}
