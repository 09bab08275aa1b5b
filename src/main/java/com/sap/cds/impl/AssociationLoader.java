/*
 * Loads expanded associations for parent rows that were already selected and writes the results
 * into those row maps. For an eager expand it builds one parameterized query. It then runs that
 * query once per parent row, or once in bulk over all parents, grouping the results by parent key
 * values that were added as extra "@@" columns. For a lazy expand it puts into each row an object
 * built from a query on that row's own key values. queryByParams must run before pkFilter and
 * execAndGroupByParentKeys, because it refills pk2Element, which both of them read.
 */
package com.sap.cds.impl;

import static com.sap.cds.impl.parser.token.RefSegmentImpl.refSegment;
import static com.sap.cds.impl.qat.QatBuilder.ROOT_ALIAS;
import static com.sap.cds.ql.CQL.TRUE;
import static com.sap.cds.ql.CQL.and;
import static com.sap.cds.ql.CQL.comparison;
import static com.sap.cds.ql.CQL.get;
import static com.sap.cds.ql.CQL.list;
import static com.sap.cds.ql.CQL.param;
import static com.sap.cds.util.CdsModelUtils.element;
import static com.sap.cds.util.CdsModelUtils.isReverseAssociation;
import static com.sap.cds.util.CdsModelUtils.isSingleValued;
import static com.sap.cds.util.CdsModelUtils.target;
import static com.sap.cds.util.DataUtils.countName;
import static com.sap.cds.util.DataUtils.getPathOrElseThrow;
import static com.sap.cds.util.DataUtils.putPath;

import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsDataStoreException;
import com.sap.cds.CdsException;
import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.jdbc.spi.DbContext;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.ExpandProcessor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.OnConditionAnalyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssociationLoader {

	private static final Logger logger = LoggerFactory.getLogger(AssociationLoader.class);

	/**
	 * Prefix for the extra key columns added to bulk queries. Result rows are grouped on these
	 * columns, and clean strips them again before the rows reach the parent.
	 */
	private static final String PK_PREFIX = "@@";

	/**
	 * Callback that stores one parent row's matched child rows into that parent: as a single row
	 * for to-one, and as a list for to-many.
	 */
	private interface Mapper {
		void map(Map<String, Object> row, List<Row> mappedData);
	}

	private final CdsDataStore dataStore;
	private final CdsStructuredType root;
	/**
	 * Concrete key names of the root, in a fixed order. Every key list built below uses this
	 * order, so parent keys and child keys can be compared with List.equals.
	 */
	private final List<String> keyNames;
	/**
	 * Maps each root key name to the element that holds its value in the expand query. That is the
	 * key itself when the query navigates from the root, or the target's foreign key when
	 * filteredTarget is used. It is rebuilt on every queryByParams call.
	 */
	private final Map<String, String> pk2Element = new HashMap<>();
	private final SqlMapping sqlMapping;

	public AssociationLoader(CdsDataStore dataStore, DbContext dbCtx, CdsStructuredType root) {
		this.dataStore = dataStore;
		this.root = root;
		this.keyNames = new ArrayList<>(CdsModelUtils.concreteKeyNames(root));
		this.sqlMapping = dbCtx.getSqlMapping(root);
	}

	public void expand(ExpandProcessor expandProcessor, List<Map<String, Object>> rows) {
		ExpandBuilder<?> expand = expandProcessor.getExpand();

		// Without a data store or parent rows there is nothing to load, and the rows are left
		// unchanged.
		if (dataStore == null || rows.isEmpty())
			return;

		if (logger.isDebugEnabled())
			logger.debug("Expand {} using parent-keys", expand.ref());

		boolean lazy = expand.lazy();
		boolean addCount = expand.hasInlineCount();
		CqnStructuredTypeRef ref = expand.ref();
		Map<String, String> mappingAliases = expandProcessor.getMappingAliases();

		if (lazy)
			expandLazy(expand, ref, mappingAliases, rows, expandProcessor.getQueryHints());
		else
			expandEager(expand, ref, mappingAliases, addCount, rows, expandProcessor.isLoadSingle(),
					expandProcessor.getQueryHints());
	}

	private void expandEager(CqnExpand expand, CqnStructuredTypeRef ref, Map<String, String> mappingAliases,
			boolean addCount, List<Map<String, Object>> rows, boolean enforceLoadSingle, Map<String, Object> queryHints) {
		boolean singleValued = singleValued(root, expand.ref());
		// Building the query also refills pk2Element, which loadBulk later relies on.
		CqnSelect query = queryByParams(ref, expand.items(), expand.orderBy(), expand.top(), expand.skip(), mappingAliases, queryHints, addCount);
		String path = expand.alias().orElse(ref.lastSegment());

		// One row, or a forced single load, runs the query per row. A to-one runs once in bulk. A
		// to-many with a limit runs per row, because a single bulk limit would cap all parents
		// together. Any other to-many runs once in bulk, so 50 parents give one execution, not 50.
		if (rows.size() == 1 || enforceLoadSingle)
			rows.forEach(row -> loadSingle(row, query, path, singleValued, addCount));
		else if (singleValued)
			loadBulk(rows, query, mappingAliases, (row, list) -> putOne(row, path, list));
		else if (expand.hasLimit()) // top/skip apply per parent row
			rows.forEach(row -> loadSingle(row, query, path, singleValued, addCount));
		else
			loadBulk(rows, query, mappingAliases, (row, list) -> {
				putMany(row, path, list);
				// In bulk mode each parent's count is the size of its own grouped list.
				if (addCount)
					putPath(row, countName(path), Long.valueOf(list.size()));
			});
	}

	private void loadSingle(Map<String, Object> row, CqnSelect query, String path, boolean singleValued,
			boolean addCount) {
		// Runs the query with the parent row as its parameter values, so parameters named by the
		// key aliases read this parent's keys.
		Result result = dataStore.execute(query, row);
		if (singleValued) {
			Row map = result.first().orElse(null);
			// When no row is found, null is stored and putPath's flag is false.
			putPath(row, path, map, map != null);
		} else {
			List<Row> list = result.list();
			putMany(row, path, list);

			// Here the count comes from the query's inline count rather than the list size, so it
			// can exceed the list when top/skip apply.
			if (addCount)
				putPath(row, countName(path), Long.valueOf(result.inlineCount()));
		}
	}

	private void loadBulk(List<Map<String, Object>> rows, CqnSelect query, Map<String, String> mappingAliases,
			Mapper mapper) {
		// A single execution covers all parents. Each parent then looks up its own key, read
		// through mappingAliases because the projection may rename keys. Parents without children
		// get an empty list.
		Map<List<Object>, List<Row>> keyToData = execAndGroupByParentKeys(rows, query);
		for (Map<String, Object> row : rows) {
			List<Object> key = keyValuesInResultData(row, mappingAliases);
			List<Row> list = keyToData.getOrDefault(key, Collections.emptyList());
			// Strips the @@ helper columns so they do not appear in the expanded data.
			list.forEach(AssociationLoader::clean);
			mapper.map(row, list);
		}
	}

	private void putOne(Map<String, Object> row, String path, List<Row> list) {
		// More than one child row for a to-one association cannot be mapped and fails the whole
		// expand.
		Map<String, Object> map = switch (list.size()) {
			case 0 -> null;
			case 1 -> clean(list.getFirst());
			default -> throw new CdsDataStoreException("Failed to map result of expand " + path);
		};
		putPath(row, path, map, map != null);
	}

	private void putMany(Map<String, Object> row, String path, List<? extends Map<String, Object>> list) {
		putPath(row, path, list, !list.isEmpty());
	}

	private Map<List<Object>, List<Row>> execAndGroupByParentKeys(List<Map<String, Object>> rows, CqnSelect query) {
		// Adds one select item per root key: the root alias's column for pk2Element's element,
		// aliased as @@key (key ID gives @@ID). The cast requires the query to be a SelectBuilder,
		// which is what queryByParams returns.
		keyNames.forEach(k -> {
			String el = pk2Element.get(k);
			String columnName = sqlMapping.columnName(el);
			CqnSelectListValue slv = CQL.plain(ROOT_ALIAS + "." + columnName).as(pkAlias(k));
			((SelectBuilder) query).addItem(slv);
		});

		Result result;
		// Both branches run the query over the whole list of parent rows; when the query has an
		// order by, the row count is passed as well.
		if (query.orderBy().isEmpty())
			result = dataStore.execute(query, rows);
		else
			result = dataStore.execute(query, rows, rows.size());

		// Groups child rows by their @@ key values; children with @@ID 7, 7 and 9 form the groups
		// [7] and [9].
		return result.stream().collect(Collectors.groupingBy(this::keyValuesInResultRow));
	}

	private static String pkAlias(String k) {
		return PK_PREFIX + k;
	}

	private List<Object> keyValuesInResultRow(Map<String, Object> row) {
		return keyNames.stream().map(k -> row.get(pkAlias(k))).toList();
	}

	/**
	 * A parent row missing any key fails with CdsDataStoreException rather than silently matching
	 * no children.
	 */
	private List<Object> keyValuesInResultData(Map<String, Object> row, Map<String, String> aliases) {
		return keyNames.stream().map(k -> {
			String alias = aliases.getOrDefault(k, k);
			return getPathOrElseThrow(row, alias,
					() -> new CdsDataStoreException(
							"Failed to map expand result to parent rows. Missing value for " + alias));
		}).toList();
	}

	private static Map<String, Object> clean(Map<String, Object> r) {
		// Changes the given map in place and returns that same map.
		r.keySet().removeIf(k -> k.startsWith(PK_PREFIX));
		return r;
	}

	private void expandLazy(CqnExpand expand, CqnStructuredTypeRef ref, Map<String, String> mappingAliases,
			List<Map<String, Object>> rows, Map<String, Object> queryHints) {
		// Each row gets its own injector, because the key values differ from row to row.
		for (Map<String, Object> row : rows)
			injector(row, mappingAliases, queryHints).injectInto(row, ref, expand.items(), expand.orderBy(), expand.top(),
					expand.skip(), expand.alias());
	}

	private LazyAssociationLoaderInjector injector(Map<String, Object> row, Map<String, String> mappingAliases, Map<String, Object> queryHints) {
		Map<String, Object> pkValues = new HashMap<>();
		// Keys missing from the row stay absent, so the lazy query rejects them.
		root.keyElements().forEach(k -> {
			String keyName = k.getName();
			String displayName = mappingAliases.getOrDefault(keyName, keyName);
			if (row.containsKey(displayName))
				pkValues.put(keyName, row.get(displayName));
		});
		// The cast requires the root to be an entity for lazy expands.
		return new LazyAssociationLoaderInjector((CdsEntity) root, pkValues, queryHints);
	}

	private class LazyAssociationLoaderInjector {

		private CdsEntity entity;
		private Map<String, Object> keyValues;
		private Map<String, Object> queryHints;

		LazyAssociationLoaderInjector(CdsEntity entity, Map<String, Object> keyValues, Map<String, Object> queryHints) {
			this.entity = entity;
			this.keyValues = keyValues;
			this.queryHints = queryHints;
		}

		private void injectInto(Map<String, Object> row, CqnStructuredTypeRef path, List<CqnSelectListItem> slis,
				List<CqnSortSpecification> orderBy, long top, long skip, Optional<String> alias) {
			// The query is not executed here; the stored object is built from the data store and
			// the query.
			CqnSelect query = queryByValues(path, slis, orderBy, top, skip, keyValues);
			Object o = singleValued(entity, path) ? LazyRowImpl.lazyRow(dataStore, query)
					: new LazyResultImpl(dataStore, query);
			String displayName = alias.orElse(path.lastSegment());
			putPath(row, displayName, o);
		}

		private CqnSelect queryByValues(CqnStructuredTypeRef path, List<CqnSelectListItem> slis,
				List<CqnSortSpecification> orderBy, long top, long skip, Map<String, Object> keyValues) {
			// Every concrete key of the root must be present, so that the root filter singles out
			// this one parent.
			if (!keyValues.keySet().containsAll(CdsModelUtils.concreteKeyNames(root)))
				throw new CdsException("Missing key values for entity " + root.getQualifiedName()
						+ ". Please add all keys to the projection.");

			List<Segment> segments = new ArrayList<>();
			// Unlike queryByParams, the key values go into the filter as values rather than
			// parameters, so the query needs no parameter row to run.
			segments.add(refSegment(root.getQualifiedName(), ExpressionImpl.matching(keyValues)));
			segments.addAll(path.segments());

			return SelectBuilder.from(StructuredTypeRefImpl.typeRef(segments, null))
					.columns(slis)
					.orderBy(orderBy)
					.limit(top, skip)
					.hints(queryHints);
		}
	}

	/**
	 * Walks the path's associations starting from entity, and the last association decides the
	 * result: a path author.books gives true only if books is to-one. An empty path leaves
	 * association null and throws.
	 */
	private boolean singleValued(CdsStructuredType entity, CqnStructuredTypeRef path) {
		CdsStructuredType e = entity;
		CdsElement association = null;
		for (Segment seg : path.segments()) {
			String assocName = seg.id();
			association = e.getAssociation(assocName);
			e = e.getTargetOf(assocName);
		}

		if (association == null)
			throw new CdsException(
					"Missing association for Entity " + e.getName() + ", under Path " + path.toJson() + ".");

		return isSingleValued(association.getType());
	}

	private CqnSelect queryByParams(CqnStructuredTypeRef path, List<CqnSelectListItem> items,
			List<CqnSortSpecification> orderBy, long top, long skip, Map<String, String> aliases,
			Map<String, Object> queryHints, boolean addCount) {
		// Loads the target directly by foreign key when fkMapping applies; otherwise it navigates
		// from the root, filtered by the root's keys.
		CqnStructuredTypeRef target = fkMapping(path).map(m -> filteredTarget(m, path, aliases))
				.orElseGet(() -> pathFromRoot(path, aliases));

		Select<?> query = Select.from(target)
				.columns(items)
				.orderBy(orderBy)
				.limit(top, skip)
				.hints(queryHints);
		if (addCount)
			query.inlineCount();
		return query;
	}

	/**
	 * Gives the target's foreign-key-to-value map only for a single-segment reverse association
	 * whose ON condition the analyzer supports and whose single-segment refs name exactly the root
	 * keys. Root key ID with {parent_ID: ref ID} qualifies; refs that miss a key or name a non-key
	 * give an empty result.
	 */
	private Optional<Map<String, CqnValue>> fkMapping(CqnStructuredTypeRef path) {
		if (path.size() != 1)
			return Optional.empty(); // only direct associations of the root

		CdsElement assoc = element(root, path.segments());
		if (!isReverseAssociation(assoc))
			return Optional.empty(); // not a reverse association -> load via path from parents

		OnConditionAnalyzer analyzer = new OnConditionAnalyzer(assoc, true);
		Map<String, CqnValue> fkMapping;
		try {
			fkMapping = analyzer.getFkMapping();
		} catch (UnsupportedOperationException ex) {
			return Optional.empty(); // some unsupported ON condition -> load from parents
		}

		Map<String, CqnValue> fk2Val = new HashMap<>(fkMapping.size());
		Set<String> referencedPks = new HashSet<>();
		fkMapping.forEach((fk, val) -> {
			if (val.isRef() && val.asRef().size() == 1) {
				referencedPks.add(val.asRef().firstSegment());
			}
			fk2Val.put(fk, val);
		});

		// Equal size, and every key contained, means the referenced names are exactly the set of
		// keys.
		if (referencedPks.size() != keyNames.size())
			return Optional.empty();

		if (keyNames.stream().anyMatch(k -> !referencedPks.contains(k)))
			return Optional.empty();

		return Optional.of(fk2Val);
	}

	private CqnStructuredTypeRef pathFromRoot(CqnStructuredTypeRef path, Map<String, String> aliases) {
		List<Segment> segments = new ArrayList<>(path.segments().size() + 1);
		pk2Element.clear();
		keyNames.forEach(k -> pk2Element.put(k, k));
		// Root Books with key ID, alias bookId and path author gives Books[ID = :bookId]/author.
		segments.add(refSegment(root.getQualifiedName(), pkFilter(aliases)));
		segments.addAll(path.segments());
		return StructuredTypeRefImpl.typeRef(segments);
	}

	private CqnStructuredTypeRef filteredTarget(Map<String, CqnValue> fkMapping, CqnStructuredTypeRef ref,
			Map<String, String> aliases) {
		Map<String, String> fkAliases = new HashMap<>();
		Map<String, CqnValue> valFilter = new HashMap<>();
		pk2Element.clear();
		// Refs become parameters named by the parent's alias for the referenced root element, and
		// pk2Element records which foreign key holds that key. Any other value becomes a constant
		// filter.
		fkMapping.forEach((fk, val) -> {
			if (val.isRef()) {
				String paramName = aliases.getOrDefault(val.asRef().path(), val.asRef().path());
				fkAliases.put(fk, paramName);
				pk2Element.put(val.asRef().path(), fk);
			} else {
				valFilter.put(fk, val);
			}
		});

		CdsStructuredType targetEntity = target(root, ref.segments());
		// The association segment's own filter is kept and ANDed with the key filter; {parent_ID:
		// ref ID} with alias bookId gives Target[parent_ID = :bookId].
		CqnPredicate filter = and(pkFilter(fkAliases), ref.rootSegment().filter().orElse(TRUE));
		if (!valFilter.isEmpty())
			filter = and(filter, ExpressionImpl.matching(valFilter));
		return StructuredTypeRefImpl.typeRef(refSegment(targetEntity.getQualifiedName(), filter));
	}

	/**
	 * No keys give no filter, one key gives a plain equality, and several keys give a tuple
	 * comparison such as (a, b) = (:a, :b).
	 */
	private CqnPredicate pkFilter(Map<String, String> aliases) {
		return switch (keyNames.size()) {
			case 0 -> TRUE;
			case 1 -> pkFilterSingle(aliases);
			default -> pkFilterList(aliases);
		};
	}

	private CqnPredicate pkFilterSingle(Map<String, String> pkAliases) {
		String pk = keyNames.getFirst();
		String el = pk2Element.get(pk);
		// filteredTarget keys its aliases by foreign key and pathFromRoot by key name, so el finds
		// the right parameter name in both cases.
		return comparison(get(el), CqnComparisonPredicate.Operator.EQ, param(pkAliases.getOrDefault(el, el)));
	}

	private CqnPredicate pkFilterList(Map<String, String> aliases) {
		int n = keyNames.size();
		List<CqnElementRef> fkRefs = new ArrayList<>(n);
		List<CqnParameter> pkParams = new ArrayList<>(n);
		keyNames.forEach(pk -> {
			String el = pk2Element.get(pk);
			fkRefs.add(get(el));
			pkParams.add(param(aliases.getOrDefault(el, el)));
		});
		return comparison(list(fkRefs), CqnComparisonPredicate.Operator.EQ, list(pkParams));
	}
}
