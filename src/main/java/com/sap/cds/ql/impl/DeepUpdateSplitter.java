/*
 * Turns one deep UPDATE or UPSERT statement into a flat EntityOperations list for the caller to
 * execute. It first settles which root rows the statement touches, taking them from the data or
 * from queries on the data store, and adds a root operation for each. It then walks the
 * associations that appear in the data. For to-one and to-many links it pre-reads the existing
 * targets, compares them with the new data, and adds insert, update, upsert, delete or FK-nulling
 * operations as the cascade annotations allow. The fields entity, operations and deepUpsert hold
 * the state of one call and are shared by every helper, so the walk reads and writes them
 * throughout.
 */
package com.sap.cds.ql.impl;

import static com.sap.cds.impl.RowImpl.row;
import static com.sap.cds.ql.CQL.plain;
import static com.sap.cds.reflect.CdsAnnotatable.byAnnotation;
import static com.sap.cds.util.CdsModelUtils.isCascading;
import static com.sap.cds.util.CdsModelUtils.managedToOne;
import static com.sap.cds.util.CdsModelUtils.CascadeType.DELETE;
import static com.sap.cds.util.CdsModelUtils.CascadeType.INSERT;
import static com.sap.cds.util.CdsModelUtils.CascadeType.UPDATE;
import static com.sap.cds.util.DataUtils.copyMap;
import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonList;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.sap.cds.CdsData;
import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsList;
import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.SessionContext;
import com.sap.cds.impl.Cascader;
import com.sap.cds.impl.EntityCascader;
import com.sap.cds.impl.EntityCascader.EntityData;
import com.sap.cds.impl.EntityCascader.EntityKeys;
import com.sap.cds.impl.EntityCascader.EntityKeys.Factory;
import com.sap.cds.impl.EntityCascader.EntityOperation;
import com.sap.cds.impl.EntityCascader.EntityOperations;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefBuilder;
import com.sap.cds.impl.parser.token.RefSegmentBuilder;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.RefBuilder;
import com.sap.cds.ql.RefBuilder.RefSegment;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnEtagPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CdsModelUtils.CascadeType;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.DataUtils;
import com.sap.cds.util.OccUtils;
import com.sap.cds.util.OnConditionAnalyzer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeepUpdateSplitter {
	private static final Logger logger = LoggerFactory.getLogger(DeepUpdateSplitter.class);

	private final CdsDataStore dataStore;
	private final SessionContext session;
	/**
	 * Root target entity of the current call. Nested cascades also read it for the OCC version
	 * parameter, so it always means the root, never the current child.
	 */
	private CdsEntity entity;
	/**
	 * Collects every operation the helpers append. Its entries() hold the statement's data maps,
	 * which several steps change in place by adding key values.
	 */
	private EntityOperations operations;
	/**
	 * Switches to upsert rules: entries holding all keys skip the store read, to-one children are
	 * upserted instead of compared, and the stream existence check in xsert is skipped.
	 */
	private boolean deepUpsert;

	public DeepUpdateSplitter(CdsDataStore dataStore) {
		this.dataStore = dataStore;
		this.session = dataStore.getSessionContext();
	}

	/**
	 * targetKeys are the key values already known from the statement's ref or where clause. They
	 * are merged into the entries later.
	 */
	public EntityOperations computeOperations(CdsEntity targetEntity, CqnUpdate update, Map<String, Object> targetKeys) {
		StructuredType<?> path = targetRef(update);
		return computeOps(EntityOperation.Operation.UPDATE, path, targetEntity, targetKeys, update.entries());
	}

	public EntityOperations computeOperations(CdsEntity targetEntity, CqnUpsert upsert, Map<String, Object> targetKeys) {
		// Must be set before computeOps, because determineEntries, toOne, toMany and xsert branch
		// on it.
		this.deepUpsert = true;

		// copy path to exclude possible ETag value for OCC
		StructuredType<?> path = CQL.to(RefSegmentBuilder.copy(upsert.ref().segments()));
		return computeOps(EntityOperation.Operation.UPSERT, path, targetEntity, targetKeys, upsert.entries());
	}

	private EntityOperations computeOps(EntityOperation.Operation op, StructuredType<?> path, CdsEntity targetEntity,
			Map<String, Object> targetKeys, List<Map<String, Object>> entries) {
		// Resets the per-call state. All later helpers append to this fresh operations object.
		entity = targetEntity;
		operations = new EntityOperations();
		operations.entries(entries);

		// An empty result means no root row matched. Then no root operations are added and no
		// cascade runs.
		List<EntityData> updateEntries = determineEntries(targetKeys, path);
		if (!updateEntries.isEmpty()) {
			// Runs before the root operations are built so that each root entry already carries
			// the version value, or lacks it, when it is wrapped.
			moveETagToEntries(updateEntries, path);
		}

		EntityKeys.Factory keysFactory = EntityKeys.of(entity);
		for (EntityData entry : updateEntries) {
			// Keys are taken from the entry itself, which determineEntries has completed with all
			// key values.
			EntityKeys entityId = keysFactory.keys(entry);
			operations.add(EntityOperation.root(entityId, op, session).update(entry));
		}

		if (!updateEntries.isEmpty()) {
			// Each association is handled on its own. cascade ignores associations that no entry
			// carries data for.
			entity.associations().forEach(assoc -> cascade(path, assoc, updateEntries));
		}
		return operations;
	}

	/**
	 * Example: if the target segment filter holds an ETag predicate with exactly one concrete
	 * value v, every entry gets version = v. If the filter has neither an ETag predicate nor the
	 * old-version param, the version element is removed from every entry.
	 */
	private void moveETagToEntries(List<EntityData> updateEntries, StructuredType<?> path) {
		// overwrite updateEntries ETag value with value from path ref (if present)
		Optional<CdsElement> eTagElement = OccUtils.getVersionElement(entity);
		eTagElement.ifPresent(el -> {
			Optional<CqnPredicate> filter = path.asRef().targetSegment().filter();
			Optional<CqnEtagPredicate> eTagPredicate = filter.flatMap(OccUtils::eTagPredicate);
			boolean oldVersionParam = filter.map(p -> OccUtils.containsVersionParam(p, el)).orElse(false);
			// Skipped when the filter only holds the old-version param without an ETag predicate.
			// Then the entries keep whatever version value they have.
			if (eTagPredicate.isPresent() || !oldVersionParam) {
				List<Object> values = eTagPredicate.map(OccUtils::concreteEtagValues).orElse(List.of());
				// Zero or several concrete values give no single value to write, so the else
				// branch drops the element.
				if (values.size() == 1) {
					Object versionValue = values.getFirst();
					updateEntries.forEach(e -> e.put(el.getName(), versionValue));
				} else {
					updateEntries.forEach(e -> e.remove(el.getName())); // no single ETag value
				}
			}
		});
	}

	/**
	 * Returns the root entries to process in one of three ways: the entries as they stand (upsert
	 * only), keys read from the store for a single entry, or only the entries whose keys the path
	 * filter actually matches.
	 */
	private List<EntityData> determineEntries(Map<String, Object> targetKeys, StructuredType<?> path) {
		Set<String> keyElements = CdsModelUtils.concreteKeyNames(entity);

		// With an infix filter, the entries cannot be taken as they stand even if they hold all
		// keys. The filter must be run against the store to learn which entities it really
		// selects. An update must also learn which entities exist, so that nothing is written
		// below a missing one.
		if (deepUpsert && !CqnStatementUtils.hasInfixFilter(path.asRef())) {
			// add key values of the target ref to the update entries
			operations.entries().forEach(e -> addKeyValues(entity, targetKeys, e));

			// This shortcut needs every entry to hold every concrete key, after the ref keys were
			// merged in. Otherwise the upsert falls through to the store-based paths below.
			if (entriesContainValuesFor(keyElements)) {
				return operations.entries().stream().map(EntityData::of).toList();
			}
		}

		// key values are needed if any association element is updated or if keys of update entity are incomplete
		Set<String> targetKeyElements = targetKeys.keySet();
		// Live view of the key names not given by the ref. Example: keys {ID, locale} with
		// targetKeys {ID} gives missingKeys {locale}.
		Set<String> missingKeys = Sets.filter(keyElements, key -> !targetKeyElements.contains(key));

		// If any entry lacks a missing key, the keys are queried. This works only for a single
		// entry.
		if (!entriesContainValuesFor(missingKeys)) {
			return selectKeyValues(path, missingKeys);
		} else {
			// evaluate filter to determine the updated entities
			return evaluateFilter(path, targetKeys, keyElements);
		}
	}

	/**
	 * True when every entry holds all given names. It is also true for an empty set and for an
	 * empty entry list.
	 */
	private boolean entriesContainValuesFor(Set<String> elements) {
		return operations.entries().stream().allMatch(e -> e.keySet().containsAll(elements));
	}

	/**
	 * Reads the missing key columns along the path. With 1 row, the keys are merged into the entry
	 * itself. With more rows, each row becomes its own entry, carrying a copy of the data. With 0
	 * rows the result is empty and nothing is updated.
	 */
	private List<EntityData> selectKeyValues(StructuredType<?> path, Set<String> missingKeys) {
		if (operations.entries().size() == 1) {
			logger.warn("Update data is missing key values of entity {}. Executing query to determine key values.", entity.getQualifiedName());
			Select<?> select = Select.from(path).columns( missingKeys.stream().map(CQL::get) );
			Result result = dataStore.execute(select);

			Map<String, Object> singleEntry = operations.entries().getFirst();
			List<EntityData> updateEntries = new ArrayList<>();
			if (result.rowCount() == 1) {
				Row keyValues = result.single();
				// Mutates the original entry, so operations.entries() also sees the keys.
				singleEntry.putAll(keyValues); // add keys to single entry
				updateEntries.add(EntityData.of(singleEntry));

			} else if (result.rowCount() > 1){
				// duplicate entry for each updated entity
				result.forEach(row -> row.putAll(copyMap(singleEntry)));
				result.stream().map(EntityData::of).forEach(updateEntries::add);
			}
			return updateEntries;

		} else {
			// With several entries there is no way to match the queried rows to the entries, so
			// the statement is rejected.
			throw new CdsDataException("Update data is missing key values "+ missingKeys +" of entity " + entity);
		}
	}

	/**
	 * Runs one parameterised select per entry that combines key equality with the path's own
	 * filter. Only the entries whose keys come back are returned, so a row that does not exist is
	 * never updated and nothing is written below it.
	 */
	private List<EntityData> evaluateFilter(StructuredType<?> path, Map<String, Object> targetKeys,
			Set<String> keyElements) {
		logger.debug("Executing query to evaluate update filter condition {}", path);

		// The ref keys must be merged first, so that each entry holds the full key used by the
		// parameters and by index().
		if (!targetKeys.isEmpty()) {
			// add key values of the target ref to the update entries
			operations.entries().forEach(e -> addKeyValues(entity, targetKeys, e));
		}

		List<EntityData> updateEntries = new ArrayList<>();

		Map<String, Row> entityKeys = selectKeysMatchingPathFilter(path, keyElements, operations.entries());
		// Entries are indexed by the same key string as the result rows. Two entries with the same
		// key make toMap throw IllegalStateException.
		Map<String, EntityData> updateData = operations.entries().stream().collect(Collectors.toMap(row -> index(row, keyElements), EntityData::of));
		// The order follows the map of selected rows, not the order of the input entries.
		entityKeys.forEach((hash, key) -> updateEntries.add(updateData.get(hash)));

		logger.debug("Update filter condition fulfilled by {} entities", entityKeys.size());
		return updateEntries;
	}

	/**
	 * Copies the ref's key values into target. A differing non-null value already in the data
	 * throws. A null or missing value is simply overwritten. Example: ref ID=5 with data ID=5
	 * passes, while data ID=6 throws.
	 */
	private static void addKeyValues(CdsEntity entity, Map<String, Object> keyValues, Map<String, Object> target) {
		keyValues.forEach((key, valInRef) -> {
			Object valInData = target.put(key, valInRef);
			if(valInData != null && !valInData.equals(valInRef)) {
				throw new CdsDataException("Values for key element '" + key + "' in update data do not match values in update ref or where clause");
			}
		});
		// add concrete key values (no struct) to update entry
		target.putAll(Maps.filterValues(DataUtils.keyValues(entity, target), v -> !Objects.isNull(v)));
	}

	private static StructuredType<?> targetRef(CqnUpdate update) {
		// A path expression in the where clause cannot be turned into the single ref used for the
		// pre-reads, so such updates are refused.
		if (!CqnStatementUtils.containsPathExpression(update.where())) {
			return CqnStatementUtils.targetRef(update);
		}
		throw new UnsupportedOperationException("Deep updates with path in where clause are not supported");
	}

	private Map<String, Row> selectKeysMatchingPathFilter(StructuredType<?> path, Set<String> keys, List<Map<String, Object>> keyValueSets) {
		// Uses one parameter per key name. The store runs the select once for each parameter set
		// in keyValueSets.
		Select<?> select = Select.from(filteredPath(path, keys)).columns( keys.stream().map(CQL::get) );
		// Adds the old-version parameter to each set, so the OCC condition in the path filter can
		// bind to it.
		List<Map<String, Object>> params = OccUtils.addOldVersionParam(entity, keyValueSets); // OCC
		Result entries = dataStore.execute(select, params);
		// Rows are indexed by the sorted key string. This lets them be matched against entries
		// whose maps iterate in a different order.
		return entries.stream().collect(Collectors.toMap(row -> index(row, keys), Function.identity()));
	}

	/**
	 * Copies the ref, so the caller's path object keeps its original filter.
	 */
	private CqnStructuredTypeRef filteredPath(StructuredType<?> path, Set<String> filterParams) {
		RefBuilder<StructuredTypeRef> refBuilder = StructuredTypeRefBuilder.copy(path.asRef());
		RefSegment targetSegment = refBuilder.targetSegment();
		// Example: params {ID} and the existing filter name = 'x' give ID = :ID and name = 'x'.
		CqnPredicate filter = ExpressionImpl.byParams(filterParams).and(targetSegment.filter().orElse(null));
		targetSegment.filter(filter);
		return (CqnStructuredTypeRef) refBuilder.build();
	}

	private void cascade(StructuredType<?> path, CdsElement assoc, List<EntityData> entries) {
		// Only entries carrying the association's element take part. An entry without it leaves
		// that association untouched.
		List<EntityData> updateEntries = entries.stream().filter(e -> e.containsKey(assoc.getName())).toList();

		if (!updateEntries.isEmpty()) { // empty if no entry contains data for the association
			CdsEntity targetEntity = assoc.getType().as(CdsAssociationType.class).getTarget();
			if( CdsModelUtils.isSingleValued(assoc.getType()) ) {
				toOne(path, assoc, targetEntity, updateEntries);
			} else {
				toMany(path, assoc, targetEntity, updateEntries);
			}
		}
	}

	//
	// to-one
	//

	private void toOne(StructuredType<?> path, CdsElement assoc, CdsEntity child, List<EntityData> parentEntries) {
		// forward mapped means FKs are on parent entry
		CdsEntity parent = (CdsEntity) assoc.getDeclaringType();
		// Forward means the FKs sit on the parent row. Reverse means they sit on the target.
		boolean forward = !CdsModelUtils.isReverseAssociation(assoc);
		boolean composition = assoc.getType().as(CdsAssociationType.class).isComposition();
		Set<String> parentKeys = CdsModelUtils.concreteKeyNames(parent);

		// Existing targets indexed by parent key. For an update this covers every parent. For an
		// upsert it covers only forward parents that have no child data.
		Map<String, Row> preRead = selectForDelete(path, assoc, forward, parentKeys, parentEntries);

		List<EntityData> childEntries = new ArrayList<>(parentEntries.size());

		for (EntityData parentEntry : parentEntries) {
			EntityData childEntry = EntityData.of(getDataFor(assoc, parentEntry));
			if ( this.deepUpsert ) {
				if (childEntry == null) { // to-one: no child data
					Map<String, Object> existingChildKey;
					// Assigns and tests in one step. If the pre-read found the current child of a
					// forward link, that child is removed by its own keys. Otherwise it is removed
					// through the parent's association path.
					if ( forward && (existingChildKey = resolveChildKey(preRead, parentEntry, parentKeys, assoc)) != null ) {
						// remove the existing child found by the pre-read
						remove(assoc, forward, child, singletonList(existingChildKey), null);
					} else {
						// remove the child via the association path of the parent
						remove(assoc, forward, parent, singletonList(parentEntry.withFKs()), assoc.getName());
					}
				} else {
					upsertToOne(child, assoc, forward, composition, parentEntry, childEntry, childEntries);
				}
			} else {
				updateToOne(parent, child, assoc, forward, composition, parentKeys, preRead, parentEntry, childEntry, childEntries);
			}
		}

		// Recurses with the path extended by the association name. Only children collected in
		// childEntries are visited, so a child that was merely trimmed or left alone is not
		// walked.
		child.associations().forEach(a -> cascade(path.to(assoc.getName()), a, childEntries));
	}

	private Map<String, Row> selectForDelete(StructuredType<?> path, CdsElement assoc, boolean forward, Set<String> parentKeys, List<EntityData> parentEntries) {
		// An update always pre-reads, because it must compare the old target with the new one.
		if ( !this.deepUpsert )
			return selectPathExpandToOneTargetKeys(path, assoc, forward, parentKeys, parentEntries);
		if ( !forward ) // no pre-read needed for backward associations
			return Collections.emptyMap();
		// forward: pre-read only for parent entries without child data
		List<EntityData> nullChildEntries = parentEntries.stream().filter(e -> getDataFor(assoc, e) == null).toList();
		return nullChildEntries.isEmpty() ? Collections.emptyMap() : selectPathExpandToOneTargetKeys(path, assoc, forward, parentKeys, nullChildEntries);
	}

	private Map<String, Object> resolveChildKey(Map<String, Row> preRead, EntityData parentEntry, Set<String> parentKeys, CdsElement assoc) {
		// Looks up the parent's pre-read row and returns its expanded association map, or null if
		// the parent was not read.
		Row expanded = preRead.get(index(parentEntry.withFKs(), parentKeys));
		return expanded != null ? getDataFor(assoc, expanded) : null;
	}

	private void upsertToOne(CdsEntity child, CdsElement assoc, boolean forward, boolean composition, EntityData parentEntry, EntityData childEntry, List<EntityData> childEntries) {
		// Upsert needs either cascade to write the child. Without cascade, a forward association
		// only keeps its FK values and a composition data entry is left as it is.
		if ( isCascading(INSERT, assoc) || isCascading(UPDATE, assoc) ) {
			childEntries.add(childEntry);
			operations.add( xsert(parentEntry, assoc, forward, child, childEntry, false) );
		} else if ( forward && !composition ) {
			// a non-@cascade to-one association may only change FKs, any child data is invalid
			removeNonFkValues(assoc, childEntry);
		}
	}

	private void updateToOne(CdsEntity parentEntity, CdsEntity targetEntity, CdsElement assoc, boolean forward, boolean composition,
			Set<String> parentKeys, Map<String, Row> expandedParentEntries, EntityData parentUpdateEntry, EntityData targetUpdateEntry, List<EntityData> targetUpdateEntries) {
		// A parent missing from the pre-read gets an empty row. That makes targetEntry null and
		// leads to the insert branch.
		Row parentEntry = expandedParentEntries.getOrDefault(index(parentUpdateEntry.withFKs(), parentKeys), row(Map.of()));
		Map<String, Object> targetEntry = getDataFor(assoc, parentEntry);

		if (targetEntry != null && !targetEntry.isEmpty()) {
			// The data sets the association to null, so the existing target is removed or
			// unlinked.
			if (targetUpdateEntry == null) {
				// remove target entity and dissolve association: set FKs to null
				remove(assoc, forward, targetEntity, singletonList(targetEntry), null);

			} else if ( targetChange(assoc, forward && !composition, targetEntity, targetEntry, targetUpdateEntry) ) {
				if ( isCascading(INSERT, assoc) || isCascading(UPDATE, assoc) ) {
					// other target entity: update association to point to target (via update target key)
					operations.add( xsert(parentUpdateEntry, assoc, forward, targetEntity, targetUpdateEntry, composition) );
					targetUpdateEntries.add(targetUpdateEntry);
				} else {
					// a non-@cascade to-one association may only change FKs, any child data is invalid
					removeNonFkValues(assoc, targetUpdateEntry);
				}
				// After a replacement the old target of a composition is deleted, even when the
				// new one was only trimmed to FKs.
				if (composition) {
					// delete the previous target of the composition
					delete(targetEntity, targetEntry, null);
				}
			} else if ( isCascading(UPDATE, assoc) ) {
				operations.add( update(targetEntity, targetEntry, targetUpdateEntry) );
				targetUpdateEntries.add(targetUpdateEntry);
			}

		} else {
			if (targetUpdateEntry != null) {
				if ( forward && !composition && !isCascading(INSERT, assoc) ) {
					// a non-@cascade to-one association may only change FKs, any child data is invalid
					removeNonFkValues(assoc, targetUpdateEntry);

				} else {
					// Fills missing UUID keys in the data and reports whether any key was
					// generated.
					boolean generatedKey = DataUtils.generateUuidKeys(targetEntity, targetUpdateEntry.data());
					// A new key on a forward link has to reach the parent's FK columns, so a
					// separate update on the parent is added.
					if( forward && generatedKey ) {
						// write the generated key to the FKs of the parent for forward associations
						Map<String, Object> parentKeyValues = EntityKeys.of(parentEntity).keys(parentUpdateEntry);
						Map<String, Object> targetRefValues = fkValues(assoc, false, targetUpdateEntry);
						operations.add( update(parentEntity, parentKeyValues, EntityData.ofFKs(targetRefValues)) );
					}

					// A generated key cannot already exist, so only an insert is used.
					// Compositions are inserted too.
					boolean insertOnly = composition || generatedKey;
					operations.add( xsert(parentUpdateEntry, assoc, forward, targetEntity, targetUpdateEntry, insertOnly) );
					targetUpdateEntries.add(targetUpdateEntry);
				}
			}
		}
	}

	/**
	 * Example: old FK author_ID=1 and new 2 gives true. A new value that is null or absent is
	 * ignored, so partial data never counts as a change.
	 */
	private static boolean targetChange(CdsElement assoc, boolean forward, CdsEntity targetEntity, Map<String, Object> oldEntry, Map<String, Object> newEntry) {
		// for forward associations FK on parent side, for backward FK on target side
		Set<String> refElements = forward ? refElements(assoc, forward) : CdsModelUtils.concreteKeyNames(targetEntity);
		return refElements.stream().anyMatch( k -> {
			Object newVal = newEntry.get(k);
			return newVal != null && !newVal.equals(oldEntry.get(k));
		});
	}

	private static void removeNonFkValues(CdsElement assoc, Map<String, Object> data) {
		// a non-@cascade to-one association may only change FKs, any child data is invalid
		Set<String> assocKeys = refElements(assoc, true);
		// Changes the map in place. Example: {ID:1, name:'x'} with ref element ID becomes {ID:1}.
		data.keySet().retainAll(assocKeys);
	}

	private Map<String, Row> selectPathExpandToOneTargetKeys(StructuredType<?> path, CdsElement assoc, boolean forwardMapped, Set<String> parentKeys, List<EntityData> keyValueSets) {
		logger.debug("Executing query to determine target entity of {}", assoc.getQualifiedName());
		List<CqnSelectListItem> slis = parentKeys.stream().map(CQL::get).collect(Collectors.toList());
		// Returns a fresh HashSet, so adding the target keys does not touch anything shared.
		Set<String> refElements = refElements(assoc, forwardMapped);
		refElements.addAll(CdsModelUtils.targetKeys(assoc)); // target keys need for delete
		// The expand returns, per parent, the ref elements needed for comparison and the target
		// keys needed for a later delete.
		slis.add( CQL.to(assoc.getName()).expand(refElements.toArray(new String[refElements.size()])) ); // navigation gives target keys
		CqnSelect select = Select.from( filteredPath(path, parentKeys) ).columns(slis);
		List<Map<String, Object>> list = keyValueSets.stream().map(EntityData::withFKs).toList();
		Iterable<Map<String, Object>> params = OccUtils.addOldVersionParam(entity, list);
		Result targetEntries = dataStore.execute(select, params);
		// Results are indexed by parent key. Two rows with the same parent key make toMap throw.
		return targetEntries.stream().collect(Collectors.toMap(row -> index(row, parentKeys), Function.identity()));  // index by parent keys
	}

	private Map<String, Object> fkValues(CdsElement assoc, boolean reverseMapped, EntityData data) {
		// Reads the FK values from the data including its FKs. The flag picks the mapping
		// direction, and toMany passes true to get the values a child needs.
		return new OnConditionAnalyzer(assoc, reverseMapped, session).getFkValues(data.withFKs());
	}

	//
	// to-many
	//

	private void toMany(StructuredType<?> path, CdsElement assoc, CdsEntity targetEntity, List<EntityData> parentEntries) {
		boolean composition = assoc.getType().as(CdsAssociationType.class).isComposition();
		Set<String> parentKeys = CdsModelUtils.concreteKeyNames((CdsStructuredType) assoc.getDeclaringType());
		Set<String> targetKeys = CdsModelUtils.targetKeys(assoc);
		// Existing children of all non-delta parents, indexed by target key. Every child found in
		// the new data is taken out. Whatever is left is removed after the loop.
		Map<String, Row> fullSetTargetEntries = selectTargetEntries(assoc, parentKeys, targetKeys, parentEntries);

		List<EntityData> updateEntries = new ArrayList<>(parentEntries.size());

		for (EntityData parentEntry : parentEntries) {
			List<Map<String, Object>> targetUpdateEntries = getDataFor(assoc, parentEntry);
			if(targetUpdateEntries == null)
				throw new CdsDataException("Value for to-many association '" + assoc.getDeclaringType() + "." + assoc + "' must not be null.");
			// Values each child must hold to point back to its parent. A null means the parent's
			// data cannot supply them, so the statement fails.
			Map<String, Object> parentRefValues = fkValues(assoc, true, parentEntry);
			if (parentRefValues.containsValue(null)) {
				throw new CdsDataException("Values of ref elements " + parentRefValues.keySet() + " for mapping " + targetEntity + " to " + assoc.getDeclaringType() + " cannot be determined from update data.");
			}

			// A delta list changes only the listed children. Entries marked for removal are
			// removed, and children not in the list stay untouched.
			boolean delta = isDelta(targetUpdateEntries);

			Factory keysFactory = EntityKeys.of(targetEntity);
			for (Map<String, Object> entry : targetUpdateEntries) {
				EntityData updateEntry = EntityData.of(entry);
				updateEntry.putFKs(parentRefValues); // ==> backward mapping FK from parent to child
				EntityOperation operation;

				if ( delta ) {
					if ( isRemove(updateEntry) ) {
						remove(assoc, false, targetEntity, singletonList(updateEntry.withFKs()), null);
						continue; // no further cascading needed
					} else {
						operation = xsert(assoc, targetEntity, updateEntry, false);
					}
				} else {
					// Removing the match marks the child as kept. A child present in the data but
					// absent in the store gives false.
					boolean targetPresent = fullSetTargetEntries.remove(index(updateEntry.withFKs(), targetKeys)) != null;
					if ( deepUpsert ) {
						operation = xsert(assoc, targetEntity, updateEntry, false);
					} else {
						// Keys are generated only for new children. An existing child keeps its
						// key.
						boolean generatedKey = !targetPresent && DataUtils.generateUuidKeys(targetEntity, updateEntry.data());
						EntityKeys targetId = keysFactory.keys(updateEntry);
						if (generatedKey) {
							operation = EntityOperation.insert(targetId, updateEntry, session);
						} else if (targetPresent) {
							// An existing child is updated in place, with no insert fallback.
							operation = EntityOperation.nop(targetId, null, session).update(updateEntry, emptyMap());
						} else {
							operation = xsert(assoc, targetEntity, updateEntry, composition);
						}
					}
				}

				// Checks the operation's kind against the association's cascade settings and
				// throws if it is not allowed. A nop passes.
				assertCascading(operation, assoc);
				operations.add(operation);
				updateEntries.add(updateEntry);
			}
		}

		// Existing children missing from a full (non-delta) list are deleted, or unlinked by
		// nulling their FK. Delta parents were never read, so nothing is removed for them.
		remove(assoc, false, targetEntity, fullSetTargetEntries.values(), null);
		targetEntity.associations().forEach(a -> cascade(path.to(assoc.getName()), a, updateEntries));
	}

	private static boolean isDelta(List<Map<String, Object>> entries) {
		// Only a CdsList can be marked as delta. Any other list is treated as the full set of
		// children.
		if (entries instanceof CdsList list) {
			return list.isDelta();
		}
		return false;
	}

	private static boolean isRemove(EntityData entry) {
		if (entry.data() instanceof CdsData data)
			return data.isForRemoval();
		return false;
	}

	private Map<String, Row> selectTargetEntries(CdsElement assoc, Set<String> parentKeys, Set<String> targetKeys, List<EntityData> keyValueSets) {
		logger.debug("Executing query to determine target entity of {}", assoc.getQualifiedName());
		// The path Parent[keys = params].assoc reads a parent's children through the association,
		// once per parameter set.
		StructuredType<?> path = CQL.entity(assoc.getDeclaringType().getQualifiedName()).filterByParams(parentKeys).to(assoc.getName());
		CqnSelect select = Select.from(path).columns( targetKeys.stream().map(CQL::get) );
		Result targetEntries = dataStore.execute(select, keyValueSets.stream()
				.filter(entry -> !isDelta((List<Map<String, Object>>) getDataFor(assoc, entry))) // read only entries in non-delta mode
				.map(EntityData::withFKs).toList()
		);
		return targetEntries.stream().collect(Collectors.toMap(row -> index(row, targetKeys), Function.identity()));
	}

	private EntityOperation update(CdsEntity target, Map<String, Object> entry, EntityData updateData) {
		// Wraps the existing row's keys as a nop and attaches the update data.
		EntityOperation op = EntityOperation.nop( EntityKeys.keys(target, entry), null, entry, session ).update(updateData);
		// The target's keys are copied into the update data, so deeper levels can derive their FKs
		// from it.
		updateData.putAll( op.targetKeys() ); // propagate target keys to the update data for further deep statements
		return op;
	}

	private void remove(CdsElement association, boolean forwardMapped, CdsEntity targetEntity, Collection<? extends Map<String, Object>> keyValues, String path) {
		// An empty collection adds no operation.
		if (keyValues.isEmpty())
			return;
		if (isCascading(DELETE, association)) {
			keyValues.forEach( k -> delete(targetEntity, k, path) );
		} else if (!forwardMapped) {
			// backward association needs to be dissolved by setting the target FK to null on all entries to be removed
			assertCascading(UPDATE, association);
			Set<String> parentRefElements = refElements(association, forwardMapped);
			Factory keysFactory = EntityKeys.of(targetEntity);
			keyValues.forEach( k -> operations.add( EntityOperation.nop(keysFactory.keys(k), path, session).updateToNull(parentRefElements) ) );
		}
	}

	private void delete(CdsEntity entity, Map<String, Object> data, String path) {
		EntityKeys rootKey = EntityKeys.keys(entity, data);
		CdsEntity target = entity;
		if ( path != null )
			target = entity.getTargetOf(path);
		boolean cascaded = Cascader.create(DELETE, target).from(path)
				.cascade(p -> operations.add( EntityOperation.delete(rootKey, p.asRef().path(), session) ));
		if ( !cascaded )
			EntityCascader.cascadeDelete(dataStore, rootKey, path).forEach(operations::add);
		// The root delete is added after its dependents.
		operations.add(EntityOperation.delete(rootKey, path, session));
	}

	private EntityOperation xsert(EntityData parentData, CdsElement association, boolean forwardMapped, CdsEntity entity, EntityData entityData, boolean insertOnly) {
		if ( !forwardMapped )
			entityData.putFKs(fkValues(association, true, parentData)); // FK from parent to child is computed from the association's mapping
		return xsert(association, entity, entityData, insertOnly);
	}

	private EntityOperation xsert(CdsElement association, CdsEntity entity, EntityData entityData, boolean insertOnly) {
		EntityKeys targetEntity = EntityKeys.keys(entity, entityData);
		boolean insert = isCascading(INSERT, association);
		// insertOnly suppresses the update even when the association cascades it.
		boolean update = !insertOnly && isCascading(UPDATE, association);

		// With streams in the data and both cascades allowed, an existence query decides between a
		// pure update and a pure insert. Example: one row found gives update=true and
		// insert=false.
		if ( !deepUpsert && insert && update && containsStream(entityData) ) {
			// data contains streams: determine by query whether the target exists to either update or insert
			CqnSelect select = Select.from(entity)
					.columns(List.of(plain("1").as("1")))
					.matching(targetEntity);
			update = dataStore.execute(select).rowCount() > 0;
			insert = !update;
		}

		if ( insert && update ) {
			// Uses updateOrInsert instead of upsert when the data lacks an element that has a
			// default value or @cds.on.insert.
			if ( !deepUpsert && hasDefaultValues(entity, entityData) ) {
				// entity data lacks elements with default values
				return EntityOperation.updateOrInsert( targetEntity, entityData, session );
			} else {
				return EntityOperation.upsert( targetEntity, entityData, session );
			}
		} else if ( insert ) {
			return EntityOperation.insert( targetEntity, entityData, session );
		} else if ( update ) {
			return EntityOperation.nop( targetEntity, null, session ).update( entityData );
		} else if ( managedToOne(association.getType()) && DataUtils.isFkUpdate(association, entityData, session) ) {
			// FK update only
			return EntityOperation.nop(targetEntity, null, session);
		}
		CdsEntity target = association.getType().as(CdsAssociationType.class).getTarget();
		throw new CdsDataException(String.format("UPSERT entity '%s' via association '%s.%s' is not allowed. The association does not cascade insert or update.", target, association.getDeclaringType(), association));
	}

	private static boolean containsStream(Map<String, Object> entityData) {
		// Searches nested maps recursively. Streams inside lists are not found.
		return entityData.values().stream()
				.anyMatch(v -> v instanceof InputStream || v instanceof Map m && containsStream(m));
	}

	private static boolean hasDefaultValues(CdsEntity entity, Map<String, Object> entityData) {
		// True if any concrete non-association element with a default value is missing from the
		// data.
		boolean defaultValue = entity.concreteNonAssociationElements()
				.filter(e -> e.defaultValue().isPresent())
				.anyMatch(e -> !entityData.containsKey(e.getName()));

		// also consider elements annotated with @cds.on.insert
		return defaultValue || entity.concreteNonAssociationElements()
				.filter(byAnnotation("cds.on.insert"))
				.anyMatch(e -> !entityData.containsKey(e.getName()));
	}

	private static void assertCascading(EntityOperation op, CdsElement association) {
		// UPSERT and UPDATE_OR_INSERT need both UPDATE and INSERT cascade. Any other kind, such as
		// a nop, is not checked.
		switch( op.operation() ) {
		case INSERT:
			assertCascading(CascadeType.INSERT, association);
			break;
		case UPDATE:
			assertCascading(CascadeType.UPDATE, association);
			break;
		case DELETE:
			assertCascading(CascadeType.DELETE, association);
			break;
		case UPDATE_OR_INSERT:
		case UPSERT:
			assertCascading(UPDATE, association);
			assertCascading(INSERT, association);
			break;
		default:
			break;
		}
	}

	private static void assertCascading(CascadeType cascadeType, CdsElement association) {
		// Throws a CdsDataException naming the operation, the target entity and the association.
		if( !isCascading(cascadeType, association) ) {
			CdsEntity target = association.getType().as(CdsAssociationType.class).getTarget();
			throw new CdsDataException(String.format("%s entity '%s' via association '%s.%s' is not allowed. The association does not cascade %s.",
					cascadeType.name(), target, association.getDeclaringType(), association, cascadeType));
		}
	}

	private static Set<String> refElements(CdsElement assoc, boolean forwardMapped) {
		Map<String, String> mapping = new HashMap<>();
		// The analyzer is built for the opposite direction of forwardMapped, which matches the
		// flag meaning used in fkValues.
		OnConditionAnalyzer onCondAnalyzer = new OnConditionAnalyzer(assoc, !forwardMapped);

		onCondAnalyzer.getFkMapping().forEach( (fk, val) -> {
			// Only plain refs count. Refs starting with $ such as $self and non-ref values are
			// skipped.
			if ( val.isRef() && !val.asRef().firstSegment().startsWith("$") ) // exclude refs starting with $ (e.g. $self)
				mapping.put(fk, val.asRef().lastSegment());
		});
		// Forward returns the last segments of the mapped refs. Backward returns the FK names.
		// Example: a mapping a_ID to a ref ending in ID gives {ID} forward and {a_ID} backward.
		if (forwardMapped) {
			return new HashSet<>(mapping.values());
		} else {
			return new HashSet<>(mapping.keySet());
		}
	}

	public static <T> T getDataFor(CdsElement assoc, Map<String, Object> data) {
		// Returns null when the element is absent. The unchecked cast adopts whatever type the
		// caller assigns to, so a mismatch shows up only where the value is used.
		return (T) DataUtils.getOrDefault(data, assoc.getName(), null);
	}

	/**
	 * Builds an order-independent key string. Example: {b:2, a:1, c:3} with keys {a, b} gives
	 * "a:1-b:2". Keys absent from the map are skipped, and a null value prints as "null".
	 */
	public static String index(Map<String, Object> values, Set<String> keys) {
		return values.entrySet().stream()
				.filter(e -> keys.contains(e.getKey()))
				.map(e -> e.getKey() + ":" + e.getValue())
				.sorted()
				.collect(Collectors.joining("-"));
	}
}
