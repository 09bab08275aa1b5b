/*
 * Parses a SELECT statement in CQN into a Select by reading each clause from its own path under
 * SELECT and passing the results to SelectBuilder. Absent clauses read as null and become an empty
 * list, an empty stream, false or null. Columns are parsed recursively: a reference with an inline
 * or expand array becomes a nested select list whose items go through the same method, while other
 * columns and every orderBy entry become scalar items built from TokenParser tokens with an
 * optional alias.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.impl.builder.model.SelectList;
import com.sap.cds.impl.parser.builder.LimitBuilder;
import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.impl.parser.search.SearchParser;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.SelectListItemBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectParser extends CqnParser {

	private static final Logger logger = LoggerFactory.getLogger(SelectParser.class);

	/**
	 * Unlike the other statement parsers, the constructor parses the text itself, so a syntax
	 * error surfaces from of.
	 */
	private SelectParser(String json) {
		super(getDocumentContext(json));
	}

	public static SelectParser of(String cqn) {
		return new SelectParser(cqn);
	}

	public static Select<StructuredType<?>> parse(String cqn) {
		return of(cqn).parse();
	}

	public Select<StructuredType<?>> parse() {
		return SelectBuilder.from(from()) //
				.distinct(distinct()) //
				.columns(columns()) //
				.excluding(excluding()) //
				.where(where()) //
				.search(search()) //
				.orderBy(orderBy()) //
				.limit(limit()) //
				.having(having()) //
				.groupBy(groupBy());
	}

	/**
	 * Only a ref object yields a proper target; anything else is logged and still handed to
	 * TokenParser.ref, which falls back to one segment built from the node's text.
	 */
	private CqnStructuredTypeRef from() {
		JsonNode from = (JsonNode) cqn.read("$.SELECT.from");
		if (!from.has("ref")) {
			logger.warn("Currently 'joins' are not supported and only references are supported in Select.from");
		}
		return TokenParser.ref(from);
	}

	/**
	 * Each entry must be a value object such as {ref:['genre']}; parseValue rejects plain strings
	 * other than '*'.
	 */
	private List<CqnValue> groupBy() {
		ArrayNode arrayNode = (ArrayNode) cqn.read("$.SELECT.groupBy");
		List<CqnValue> tokens = Lists.newArrayList();
		if (arrayNode != null) {
			for (JsonNode node : arrayNode) {
				tokens.add(TokenParser.parseValue(node));
			}
		}
		return tokens;
	}

	/**
	 * For {rows:{val:10},offset:{val:20}} the limit gets rows 10 and offset 20; offset may be left
	 * out, rows may not.
	 */
	private CqnLimit limit() {
		ObjectNode limitNode = (ObjectNode) cqn.read("$.SELECT.limit");
		if (limitNode == null) {
			return null;
		} else if (!limitNode.has("rows")) {
			throw new CqnSyntaxException("Unsupported limit syntax, 'rows' is mandatory");
		}
		CqnValue limit = TokenParser.parseValue(limitNode.get("rows"));
		LimitBuilder limitBuilder = LimitBuilder.rows(limit);
		if (limitNode.has("offset")) {
			CqnValue offset = TokenParser.parseValue(limitNode.get("offset"));
			limitBuilder.offset(offset);
		}
		return limitBuilder.build();
	}

	/**
	 * A JSON boolean is required: {distinct:true} gives true, while 'true' is read as a text node,
	 * fails the cast and is reported as a CqnSyntaxException.
	 */
	private boolean distinct() {
		try {

			BooleanNode distinct = (BooleanNode) cqn.read("$.SELECT.distinct");
			if (distinct == null) {
				return false;
			}
			return distinct.asBoolean();
		} catch (IllegalArgumentException | ClassCastException e) {
			// The value is read once more, as it was given, for the message.
			Object distinctValue = cqn.read("$.SELECT.distinct");
			throw new CqnSyntaxException("Unsupported distinct syntax '" + distinctValue + "'", e);
		}
	}

	private List<CqnSortSpecification> orderBy() {
		return orderBy((ArrayNode) cqn.read("$.SELECT.orderBy"));
	}

	/**
	 * Static so that expand lists reuse it for their own orderBy. The sort text of an entry is
	 * passed on unchanged when present; without it no order is set here.
	 */
	private static List<CqnSortSpecification> orderBy(ArrayNode arrayNode) {
		List<CqnSortSpecification> orderBy = new ArrayList<>();
		if (arrayNode != null) {
			for (JsonNode node : arrayNode) {
				CqnSelectListItem item = createScalarSelectListItem(node);
				SortSpecBuilder sortSpec = new SortSpecBuilder(item);
				if (node.has("sort")) {
					sortSpec.order(node.get("sort").asText());
				}
				orderBy.add(sortSpec.build());
			}
		}
		return orderBy;
	}

	/**
	 * Items are built when the returned stream is consumed, not when this method runs.
	 */
	private Stream<CqnSelectListItem> columns() {
		ArrayNode cols = (ArrayNode) cqn.read("$.SELECT.columns");
		if (cols == null) {
			return Stream.empty();
		}
		return StreamSupport.stream(cols.spliterator(), false).map(this::createSelectListItem);
	}

	/**
	 * inline is checked before expand, so a node with both becomes an inline list; a ref with
	 * neither is a plain column.
	 */
	private CqnSelectListItem createSelectListItem(JsonNode node) {
		if (node.has("ref")) {
			if (node.has("inline")) {
				return createSelectList(SelectList.Type.INLINE, node);
			} else if (node.has("expand")) {
				return createSelectList(SelectList.Type.EXPAND, node);
			}
		}
		return createScalarSelectListItem(node);
	}

	/**
	 * Nested items are read from the array under the type's string form. A lone '*' selects all
	 * elements; any other content is parsed item by item, recursing for nested lists.
	 */
	private SelectList createSelectList(SelectList.Type type, JsonNode node) {
		CqnStructuredTypeRef prefix = TokenParser.ref(node);
		SelectList selectList = SelectList.create(prefix, type);

		ArrayNode inlineArrayNode = (ArrayNode) node.get(type.toString());
		if (inlineArrayNode.size() == 1 && inlineArrayNode.get(0).asText().equals("*")) {
			selectList.selectAll();
		} else {
			for (JsonNode sli : inlineArrayNode) {
				CqnSelectListItem selectListItem = createSelectListItem(sli);
				selectList.select(selectListItem);
			}
		}

		// Only expand lists take an orderBy; the cast relies on create returning an ExpandBuilder
		// for EXPAND.
		if (type == SelectList.Type.EXPAND && node.has("orderBy")) {
			List<CqnSortSpecification> order = orderBy((ArrayNode) node.get("orderBy"));
			((ExpandBuilder<?>) selectList).orderBy(order);
		}
		return selectList;
	}

	/**
	 * An 'as' key sets the alias, e.g. {ref:['title'],as:'t'}.
	 */
	private static CqnSelectListItem createScalarSelectListItem(JsonNode node) {
		SelectListItemBuilder builder = SelectListItemBuilder.element(TokenParser.parse(node));
		JsonNode alias = node.get("as");
		if (alias != null) {
			builder.as(alias.asText());
		}
		return builder.build();
	}

	/**
	 * Entries are element names, each taken as its text.
	 */
	private List<String> excluding() {
		ArrayNode cols = (ArrayNode) cqn.read("$.SELECT.excluding");
		List<String> columns = Lists.newArrayList();
		if (cols != null) {
			for (JsonNode node : cols) {
				columns.add(node.asText());
			}
		}
		return columns;
	}

	private CqnPredicate where() {
		JsonNode where = (JsonNode) cqn.read("$.SELECT.where");
		return ExpressionParser.parsePredicate(where);
	}

	private CqnPredicate having() {
		JsonNode having = (JsonNode) cqn.read("$.SELECT.having");
		return ExpressionParser.parsePredicate(having);
	}

	/**
	 * The search clause is first read as an ordinary predicate, then its tokens are re-parsed by
	 * SearchParser; an absent search stays null.
	 */
	private CqnPredicate search() {
		JsonNode search = (JsonNode) cqn.read("$.SELECT.search");
		CqnPredicate predicate = ExpressionParser.parsePredicate(search);
		if (predicate != null) {
			return new SearchParser().parse(predicate.tokens());
		}
		return predicate;
	}

}
