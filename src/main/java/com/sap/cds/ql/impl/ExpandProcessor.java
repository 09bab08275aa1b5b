/*
 * Loads the rows of a to-many expand with a second query and merges them into parent rows that
 * were already fetched. create picks an expand method and derives a mapping from the association's
 * foreign-key elements to parent element paths. addMappingKeys runs against the parent select
 * before that select executes, so the parent columns the mapping needs are selected. expand and
 * inlineCount then query the combined path and join results back to parents through
 * mappingAliases. mappingAliases is the caller's map, and addMappingKeys and addFks both fill it
 * in place.
 */
package com.sap.cds.ql.impl;

import com.google.common.base.Joiner;
import com.sap.cds.CdsDataStore;
import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.impl.builder.model.InPredicate;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.DataUtils;
import com.sap.cds.util.OnConditionAnalyzer;
import com.sap.cds.util.PathExpressionResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils to handle structured result rows for a query with expands. A
 * ExpandProcessor object provides all relevant information to expand rows after
 * execution of the expanded query.
 */
public class ExpandProcessor {

	/**
	 * The logger for {@code ExpandProcessor}.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ExpandProcessor.class);

	/**
	 * @cds.java.expand.using parent-keys
	 */
	private static final String EXPAND_USING_PARENT_KEYS = "parent-keys";

	/**
	 * @cds.java.expand.using load-single
	 */
	private static final String EXPAND_USING_LOAD_SINGLE = "load-single";

	/**
	 * @cds.java.expand.using join
	 */
	private static final String EXPAND_USING_JOIN = "join";

	/**
	 * @cds.java.expand.using subquery
	 */
	private static final String EXPAND_USING_SUBQUERY = "subquery";

	/**
	 * The annotation "@cds.java.expand.using" selects the expand method.
	 */
	private static final String EXPAND_USING = "@cds.java.expand.using";

	/**
	 * Prefix for FK mappings in expand query rows.
	 */
	private static final String FK_PREFIX = "@cds4j:fk:";

	private final CdsModel model;
	private final CqnStructuredTypeRef parentRef;
	private final CqnStructuredTypeRef expandRef;
	private final ExpandBuilder<?> expand;
	private final long queryTop;
	private final long querySkip;
	private final Map<String, Object> queryHints;
	/**
	 * Maps element paths to the column alias they carry in result rows; paths without an entry
	 * appear under their own name.
	 */
	private final Map<String, String> mappingAliases;

	/**
	 * Mapping of expanded fk element to parent element
	 */
	private Map<String, String> elementMapping;

	/**
	 * Type of to-many expand
	 */
	private String expandMethod;

	/**
	 * Keeps the passed alias map by reference, so aliases added later are visible to the caller.
	 */
	private ExpandProcessor(CdsModel model, CqnStructuredTypeRef parentRef, Map<String, String> mappingAliases,
			CqnExpand expand, String expandMethod, long queryTop, long querySkip, Map<String, Object> queryHints) {
		this.model = model;
		this.expand = (ExpandBuilder<?>) expand;
		this.expandRef = expand.ref();
		this.parentRef = parentRef;
		this.mappingAliases = mappingAliases;
		this.expandMethod = expandMethod;
		this.queryTop = queryTop;
		this.querySkip = querySkip;
		this.queryHints = queryHints;
	}

	/**
	 * Parent-keys is forced for to-one paths and for non-path expands; computeElementMapping may
	 * still switch a path method to parent-keys.
	 */
	public static ExpandProcessor create(CqnSelect query, CdsModel model, CqnStructuredTypeRef parentRef, CdsStructuredType parentType,
			Map<String, String> parentKeyAliases, CqnExpand expand, boolean pathExpand) {
		boolean toOne = CqnStatementUtils.isToOnePath(parentType, expand.ref().segments());
		CdsElement assoc = CdsModelUtils.element(parentType, expand.ref().segments());
		String expandMethod = determinExpandMethod(parentRef, parentType, expand, assoc, toOne || !pathExpand);
		ExpandProcessor expandProcessor = new ExpandProcessor(model, parentRef, parentKeyAliases, expand, expandMethod, query.top(),
				query.skip(), query.hints());
		expandProcessor.computeElementMapping(assoc);
		return expandProcessor;
	}

	public Map<String, String> getMappingAliases() {
		return mappingAliases;
	}

	/**
	 * Parent-keys wins if requested, if the expand has a limit, if it is lazy, or if the parent
	 * ref has a where-exists filter. Otherwise the association's annotation value is used as
	 * given. Without the annotation, one-to-many paths use join and all others use subquery.
	 */
	private static String determinExpandMethod(CqnStructuredTypeRef parentRef, CdsStructuredType type, CqnExpand expand, CdsElement assoc, boolean parentKeys) {
		if (parentKeys || expand.hasLimit() || ((ExpandBuilder<?>) expand).lazy() || CqnStatementUtils.hasWhereExistsFilter(parentRef)) {
			return EXPAND_USING_PARENT_KEYS;
		} else {
			return (String) assoc.findAnnotation(EXPAND_USING).map(CdsAnnotation::getValue)
					.orElseGet(() -> pathExpandMethod(type, expand));
		}
	}

	private static String pathExpandMethod(CdsStructuredType type, CqnExpand expand) {
		if (CqnStatementUtils.isOneToManyPath(type, expand.ref().segments())) {
			return EXPAND_USING_JOIN;
		} else {
			return EXPAND_USING_SUBQUERY;
		}
	}

	/**
	 * With no usable mapping, rows can't be matched by foreign key, so join and subquery fall back
	 * to parent-keys; other methods are kept.
	 */
	private void computeElementMapping(CdsElement assoc) {
		elementMapping = fkMapping(expandRef, assoc);
		if (elementMapping.isEmpty()) {
			logger.debug("Missing element mapping for expanding {}", assoc.getQualifiedName());
			if (isPathExpand()) {
				logger.debug("Fallback to expand using '{}'", EXPAND_USING_PARENT_KEYS);
				expandMethod = EXPAND_USING_PARENT_KEYS;
			}
		}
	}

	/**
	 * Builds each parent path by replacing the last expand segment with the parent-side element of
	 * the on-condition. For example, expand ref author.books with a condition value ref ending in
	 * ID yields author.ID. Non-ref values and context elements are skipped. An
	 * UnsupportedOperationException from the analyzer leaves the mapping empty, which triggers the
	 * fallback above.
	 */
	private static Map<String, String> fkMapping(CqnStructuredTypeRef ref, CdsElement toManyAssoc) {
		Map<String, String> mapping = new HashMap<>();
		try {
			new OnConditionAnalyzer(toManyAssoc, true).getFkMapping()
					.forEach((k, val) -> {
						List<String> segments = ref.stream().map(CqnReference.Segment::id).collect(Collectors.toList());
						// omit context elements and don't add them to the element mapping
						if (val.isRef() && !CdsModelUtils.isContextElementRef(val.asRef())) {
							segments.set(segments.size() - 1, val.asRef().lastSegment());
							mapping.put(k, Joiner.on('.').join(segments));
						}
					});
		} catch (UnsupportedOperationException e) {
			// No mapping
		}
		return mapping;
	}

	/**
	 * True only for join and subquery.
	 */
	public boolean isPathExpand() {
		boolean result;
		switch (expandMethod) {
		case EXPAND_USING_JOIN:
		case EXPAND_USING_SUBQUERY:
			result = true;
			break;
		default:
			result = false;
		}
		return result;
	}

	public boolean isLoadSingle() {
		return EXPAND_USING_LOAD_SINGLE.equals(expandMethod);
	}

	public ExpandBuilder<?> getExpand() {
		return expand;
	}

	public boolean hasCountAndLimit() {
		return expand.hasInlineCount() && expand.hasLimit();
	}

	/**
	 * Adds only parent paths that have no alias yet. Columns are not added to distinct or
	 * aggregating selects, since extra columns would change which rows those selects return.
	 */
	public void addMappingKeys(CqnSelect select) {
		if (!elementMapping.isEmpty()) {
			List<String> missing = elementMapping.values().stream()
					.filter(e -> !mappingAliases.containsKey(e)).toList();
			if (!missing.isEmpty()) {
				boolean addMissing = !select.isDistinct() && CqnStatementUtils.isNoAggregation(select);
				mappingAliases.putAll(CqnStatementUtils.selected(missing, select, addMissing));
			}
		}
	}

	/**
	 * Counts are merged here only without a limit; with both count and limit, hasCountAndLimit
	 * reports the case that needs the separate grouped count query.
	 */
	public void expand(List<Map<String, Object>> rows, CdsDataStore dataStore, Map<String, Object> paramValues) {
		if (logger.isDebugEnabled()) {
			logger.debug("Expand to-many {} using {}", expand.ref(), expandMethod);
		}
		CqnSelect query = pathExpandQuery(rows);
		List<Row> expResult = dataStore.execute(query, paramValues).list();
		boolean addCount = expand.hasInlineCount() && !expand.hasLimit();
		Map<String, String> mapping = aliasedMapping();
		DataUtils.merge(rows, expResult, expand.displayName(), mapping, "@cds4j:", addCount);
	}

	public void inlineCount(List<Map<String, Object>> rows, CdsDataStore dataStore, Map<String, Object> paramValues) {
		CqnSelect countQuery = countQuery();
		Result counts = dataStore.execute(countQuery, paramValues);
		DataUtils.addCounts(rows, counts.list(), expand.displayName(), aliasedMapping());
	}

	/**
	 * Rewrites both sides of elementMapping into row column names, e.g. an fk alias on the expand
	 * side and a parent key alias on the parent side.
	 */
	private Map<String, String> aliasedMapping() {
		Map<String, String> mapping = new HashMap<>(elementMapping.size());
		elementMapping.forEach((k, v) -> {
			mapping.put(mappingAliases.getOrDefault(k, k), mappingAliases.getOrDefault(v, v));
		});
		return mapping;
	}

	/**
	 * Parents are restricted by foreign key only when the parent result may be a page. Example:
	 * with top 10 and 10 rows returned, more parents may exist, so the filter is added; with skip
	 * 0 and 7 rows, every parent is present and no IN list is needed. The subquery method rewrites
	 * the path into a subquery before execution.
	 */
	private CqnSelect pathExpandQuery(List<Map<String, Object>> rows) {
		List<CqnSelectListItem> expItems = addFks(expand.items());
		StructuredType<?> target = to(parentRef, expand.ref());
		CqnSelect expQuery = Select.from(target).columns(expItems).orderBy(expand.orderBy()).hints(queryHints);
		if ((querySkip > 0) || rows.size() == queryTop) {
			((Select<?>) expQuery).where(fkFilter(rows));
		}
		if (EXPAND_USING_SUBQUERY.equals(expandMethod)) {
			expQuery = PathExpressionResolver.resolvePath(expQuery, model);
		}
		return expQuery;
	}

	/**
	 * Reads parent key values from the rows under their aliases and builds an IN over the fk
	 * columns; an empty mapping yields TRUE, i.e. no restriction.
	 */
	private CqnPredicate fkFilter(List<Map<String, Object>> rows) {
		List<String> refList = new ArrayList<>(elementMapping.keySet());
		if (refList.isEmpty()) {
			return CQL.TRUE;
		}
		List<String> parentKeys = refList.stream()
				.map(fk -> mappingAliases.get(elementMapping.get(fk))).toList();
		return InPredicate.in(refList, rows, parentKeys);
	}

	/**
	 * Grouping columns are taken before the count item is appended, so the count itself is not
	 * grouped.
	 */
	private CqnSelect countQuery() {
		List<CqnSelectListItem> items = addFks(new ArrayList<>());
		List<CqnValue> groupingColumns = items.stream().map(v -> v.asValue().value()).toList();
		items.add(CQL.count().as("count"));
		StructuredType<?> target = to(parentRef, expand.ref());
		return Select.from(target).columns(items).groupBy(groupingColumns);
	}

	/**
	 * Copies the input so expand.items() is not changed. computeIfAbsent gives each fk the
	 * prefixed alias on first use and stores it in mappingAliases, so aliasedMapping later
	 * resolves the same column name.
	 */
	private List<CqnSelectListItem> addFks(List<CqnSelectListItem> expItems) {
		List<CqnSelectListItem> items = new ArrayList<>(expItems);
		elementMapping.keySet().forEach(fk -> {
			String alias = mappingAliases.computeIfAbsent(fk, v -> FK_PREFIX + v);
			items.add(CQL.get(fk).as(alias));
		});
		return items;
	}

	/**
	 * Concatenates parent and expand segments into one path, e.g. Orders followed by items targets
	 * Orders.items.
	 */
	private static StructuredType<?> to(CqnReference parentRef, CqnReference expandRef) {
		List<CqnReference.Segment> segments = new ArrayList<>(parentRef.segments().size() + expandRef.size());
		segments.addAll(parentRef.segments());
		segments.addAll(expandRef.segments());
		return CQL.to(segments);
	}

	public Map<String, Object> getQueryHints() {
		return queryHints;
	}

}
