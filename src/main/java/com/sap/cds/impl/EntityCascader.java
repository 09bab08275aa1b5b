/*
 * Walks associations outward from a root entity by querying the data store and collects the keys
 * of the entity rows it reaches, for cascading operations such as delete. It also holds the map
 * types that describe per-entity writes: keys, data split from foreign keys, and operations that
 * track which fields changed. A caller sets up a cascader with from, where and with, then calls
 * cascade. Each level selects target keys along a path filtered by the parent's filter, then
 * recurses per target with a filter matching its keys. A shared visited set stops repeat visits
 * and is returned.
 */
package com.sap.cds.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ForwardingMap;
import com.google.common.collect.Maps;
import com.sap.cds.CdsDataStore;
import com.sap.cds.Result;
import com.sap.cds.SessionContext;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CdsModelUtils.CascadeType;
import com.sap.cds.util.DataUtils;
import com.sap.cds.util.OccUtils;
import com.sap.cds.util.OnConditionAnalyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The returned set holds only rows reached through associations, never the root rows themselves.
 * The visited set is not cleared, so repeated cascade calls on one instance add to the same set.
 */
public class EntityCascader {

  private final CdsDataStore dataStore;
  private final CdsEntity rootEntity;
  /**
   * Used only for the root-level selects; every nested level passes an empty parameter map because
   * its filter is built from concrete key values.
   */
  private final Map<String, Object> paramValues = new HashMap<>();
  // entities that where touched by the cascading process:
  private final Set<EntityKeys> visited = new HashSet<>();
  // filter to be applied to the root entity
  private CqnPredicate rootFilter;

  private EntityCascader(CdsDataStore dataStore, CdsEntity rootEntity) {
    this.dataStore = dataStore;
    this.rootEntity = rootEntity;
  }

  public static EntityCascader from(CdsDataStore dataStore, CdsEntity entity) {
    return new EntityCascader(dataStore, entity);
  }

  /**
   * An empty Optional sets the root filter to null.
   */
  public EntityCascader where(Optional<CqnPredicate> pred) {
    return where(pred.orElse(null));
  }

  public EntityCascader where(CqnPredicate pred) {
    rootFilter = pred;
    return this;
  }

  /**
   * Replaces any earlier parameters rather than merging with them.
   */
  public EntityCascader with(Map<String, Object> paramValues) {
    this.paramValues.clear();
    this.paramValues.putAll(paramValues);
    return this;
  }

  public Set<EntityKeys> cascade(CascadeType cascadeType) {
    return cascade(cascadeType, null);
  }

  /**
   * With a non-null path, only that association of the root is followed, and it is taken without
   * testing cascadeType; cascadeType is checked only from the next level down, where the path is
   * null.
   */
  public Set<EntityKeys> cascade(CascadeType cascadeType, String path) {
    cascadeRoot(path, (d, a) -> CdsModelUtils.isCascading(cascadeType, a), Collections.emptyMap());
    return Collections.unmodifiableSet(visited);
  }

  /**
   * Chooses associations by their type alone and ignores the data argument.
   */
  @VisibleForTesting
  public Set<EntityKeys> cascade(Predicate<CdsAssociationType> assocFilter) {
    cascadeRoot(null, (d, a) -> assocFilter.test((CdsAssociationType) a.getType()),
        Collections.emptyMap());
    return Collections.unmodifiableSet(visited);
  }

  /**
   * Restricts the root to exactly the given key values, cascades deletes along the path, and turns
   * each reached row into a non-root DELETE with no path. Its order follows the visited HashSet,
   * so it is unordered.
   */
  public static Stream<EntityOperation> cascadeDelete(CdsDataStore dataStore,
      EntityKeys targetEntity, String path) {
    return from(dataStore, targetEntity.entity).where(ExpressionImpl.matching(targetEntity))
        .cascade(CascadeType.DELETE, path).stream()
        .map(k -> EntityOperation.delete(k, null, dataStore.getSessionContext()));
  }

  private void cascadeRoot(String path, BiPredicate<Map<String, Object>, CdsElement> assocFilter,
      Map<String, Object> data) {
    cascade(rootEntity, rootFilter, paramValues, path, assocFilter, data);
  }

  /**
   * A null path means every association that passes assocFilter; a non-null path selects one named
   * association and bypasses the filter.
   */
  private void cascade(CdsEntity entity, CqnPredicate filter, Map<String, Object> paramValues,
      String path, BiPredicate<Map<String, Object>, CdsElement> assocFilter,
      Map<String, Object> data) {
    if (path != null) {
      CdsElement assoc = entity.getAssociation(path);
      cascade(entity, filter, paramValues, assocFilter, assoc, data);
    } else {
      entity.associations()//
          .filter(a -> assocFilter.test(data, a))//
          .forEach(assoc -> cascade(entity, filter, paramValues, assocFilter, assoc, data));
    }
  }

  private void cascade(CdsEntity entity, CqnPredicate filter, Map<String, Object> paramValues,
      BiPredicate<Map<String, Object>, CdsElement> assocFilter, CdsElement association,
      Map<String, Object> data) {
    String assocName = association.getName();
    CdsAssociationType assocType = (CdsAssociationType) association.getType();
    // Builds the navigation to read, e.g. root Orders with filter ID = 1 and association items
    // gives Orders[ID = 1].items, so only targets of the filtered parents are selected.
    StructuredType<?> path = CQL.entity(entity.getQualifiedName()).filter(filter).to(assocName);
    CdsEntity targetEntity = assocType.getTarget();
    // Both branches select keys the same way; the to-one branch also passes the nested data map
    // stored under the association's name down to the next level.
    if (CdsModelUtils.isSingleValued(assocType)) {
      cascadeToOne(path, targetEntity, association, paramValues, assocFilter, data);
    } else {
      cascadeToMany(path, targetEntity, association, paramValues, assocFilter);
    }
  }

  /**
   * A missing key yields an empty map; a present value is cast unchecked, so a non-map value fails
   * with ClassCastException.
   */
  private static Map<String, Object> getMap(Map<String, Object> data, String key) {
    return (Map<String, Object>) data.getOrDefault(key, Collections.emptyMap());
  }

  private void cascadeToOne(StructuredType<?> path, CdsEntity target, CdsElement association,
      Map<String, Object> paramValues, BiPredicate<Map<String, Object>, CdsElement> assocFilter,
      Map<String, Object> parentData) {
    // Target keys are gathered into a list before recursing, so the result is fully read before
    // any further query runs.
    CqnSelect selectTargetKeys = selectTargetKeys(association, path);
    Result targetData = dataStore.execute(selectTargetKeys, paramValues);
    List<EntityKeys> targetKeys = new ArrayList<>();
    Map<String, Object> newData = getMap(parentData, association.getName());
    EntityKeys.Factory keysFactory = EntityKeys.of(target);
    targetData.stream().map(keysFactory::keys).forEach(targetKeys::add);
    // Each newly seen target is cascaded with a filter matching its own keys and a null path, so
    // all of its associations that pass the filter are tried.
    targetKeys.stream()//
        .filter(this::notVisited)
        .forEach(keys -> cascade(target, ExpressionImpl.matching(keys), Collections.emptyMap(), null,
            assocFilter, newData));
  }

  private void cascadeToMany(StructuredType<?> path, CdsEntity target, CdsElement association,
      Map<String, Object> paramValues, BiPredicate<Map<String, Object>, CdsElement> assocFilter) {
    CqnSelect selectTargetKeys = selectTargetKeys(association, path);
    EntityKeys.Factory keysFactory = EntityKeys.of(target);
    // Collecting into a set removes duplicate target rows before the visited check.
    Set<EntityKeys> targetKeys =
        dataStore.execute(selectTargetKeys, paramValues).stream().map(keysFactory::keys)
            .collect(Collectors.toSet());
    targetKeys.stream()//
        .filter(this::notVisited)
        .forEach(k -> cascade(target, ExpressionImpl.matching(k), Collections.emptyMap(), null,
            assocFilter, Collections.emptyMap()));
  }

  /**
   * Projects the target entity's key elements. Key elements that are associations are expanded
   * into the elements they map to, so the selected columns are plain values.
   */
  private Select<?> selectTargetKeys(CdsElement association, StructuredType<?> path) {
    CdsAssociationType assoc = (CdsAssociationType) association.getType();
    return Select.from(path)
        .columns(assoc.getTarget().keyElements().flatMap(k -> slis(k, k.getName())));
  }

  /**
   * The path is the association prefix plus this alias. Example: key ID gives the path [ID] and
   * column ID; an association key parent whose mapped element has alias ID recurses with prefix
   * [parent] and yields parent.ID. Deeper association chains keep extending the prefix.
   */
  private static Stream<CqnSelectListItem> slis(CdsElement keyElement, String alias,
      String... association) {
    String[] path = Arrays.copyOf(association, association.length + 1);
    path[path.length - 1] = alias;
    if (keyElement.getType().isAssociation()) {
      return AssociationAnalyzer.mappingElements(keyElement)
          .flatMap(k -> slis(k.element(), k.alias(), path));
    }
    return Stream.of(sli(path));
  }

  /**
   * A single-segment reference keeps its own name. A longer path gets its dotted form as alias,
   * e.g. [parent, ID] is selected as "parent.ID", so each result column carries its full path.
   */
  private static CqnSelectListItem sli(String... path) {
    ElementRef<?> element = ElementRefImpl.elementRef(path);
    if (path.length > 1) {
      String alias = Arrays.stream(path).collect(Collectors.joining("."));
      element = element.as(alias);
    }
    return element;
  }

  /**
   * Set.add both tests and marks in one step. Marking happens before recursing, so an association
   * cycle leading back to a visited row ends there.
   */
  private boolean notVisited(EntityKeys keys) {
    return visited.add(keys);
  }

  /**
   * Collects the operations and the entry maps for one write. entries() returns the live list, not
   * a copy.
   */
  public static class EntityOperations {
    private final List<EntityOperation> operations = new ArrayList<>();
    private final List<Map<String, Object>> entries = new ArrayList<>();

    public EntityOperations() {}

    public void entries(List<Map<String, Object>> entries) {
      this.entries.addAll(entries);
    }

    public List<Map<String, Object>> entries() {
      return entries;
    }

    public boolean add(EntityOperation op) {
      return operations.add(op);
    }

    public Stream<EntityOperation> rootOps() {
      return operations.stream().filter(EntityOperation::isRootOp);
    }

    public Stream<EntityOperation> filter(EntityOperation.Operation opType) {
      return operations.stream().filter(d -> d.operation() == opType);
    }

    /**
     * One count per root operation, in the order added. With no root operations it returns a
     * single 0, so callers always get at least one element.
     */
    public long[] updateCount() {
      long[] updateCount = rootOps().mapToLong(EntityOperation::updateCount).toArray();
      if (updateCount.length == 0) {
        return new long[] {0L};
      }
      return updateCount;
    }
  }

  /**
   * The map view is the data map, seeded with the target keys. The data(...) call adds values
   * without marking them changed, while update and updateToNull record changed field names.
   * updateValues then returns only those changed fields plus the keys.
   */
  public static class EntityOperation extends ForwardingMap<String, Object> {

    public enum Operation {
      NOP, INSERT, UPDATE, UPDATE_OR_INSERT, UPSERT, DELETE
    }

    public enum State {
      UNCHANGED, INSERTED, UPDATED, DELETED
    }

    private final EntityKeys targetKeys;
    private final Map<String, Object> data = new HashMap<>();
    /**
     * Names of fields whose value was newly set or differed from the previous value.
     */
    private final Set<String> updated = new HashSet<>();
    private final boolean root;
    private final String path;

    /**
     * Unflattened data merged across update calls; it stays null until data or update is called.
     */
    private EntityData updateData;
    private SessionContext sessionContext;
    private long updateCount = 0L;
    private Operation operation;

    /**
     * Copying the keys into data first lets update detect an attempted key change and keeps the
     * key columns in every map view.
     */
    private EntityOperation(EntityKeys targetKeys, String path, Operation operation,
        SessionContext sessionContext, boolean root) {
      this.targetKeys = targetKeys;
      this.path = path;
      this.data.putAll(targetKeys);
      this.operation = operation;
      this.sessionContext = sessionContext;
      this.root = root;
    }

    /**
     * A root operation defaults to UPDATE, which isNop reports as a no-op until a non-key field
     * changes.
     */
    public static EntityOperation root(EntityKeys entity, SessionContext sessionContext) {
      return root(entity, Operation.UPDATE, sessionContext);
    }

    public static EntityOperation root(EntityKeys entity, Operation op,
        SessionContext sessionContext) {
      return new EntityOperation(entity, null, op, sessionContext, true);
    }

    public static EntityOperation nop(EntityKeys entity, String path,
        SessionContext sessionContext) {
      return new EntityOperation(entity, path, Operation.NOP, sessionContext, false);
    }

    public static EntityOperation nop(EntityKeys entity, String path, Map<String, Object> data,
        SessionContext sessionContext) {
      // The data is attached without marking anything updated, so the operation stays NOP.
      return nop(entity, path, sessionContext).data(EntityData.of(data));
    }

    public static EntityOperation upsert(EntityKeys entity, EntityData data,
        SessionContext sessionContext) {
      return new EntityOperation(entity, null, Operation.UPSERT, sessionContext, false)
          .update(data);
    }

    public static EntityOperation updateOrInsert(EntityKeys entity, EntityData data,
        SessionContext sessionContext) {
      return new EntityOperation(entity, null, Operation.UPDATE_OR_INSERT, sessionContext, false)
          .update(data);
    }

    public static EntityOperation insert(EntityKeys entity, EntityData data,
        SessionContext sessionContext) {
      // Uses data(...) rather than update, so the updated set stays empty and updateValues returns
      // only the keys.
      return new EntityOperation(entity, null, Operation.INSERT, sessionContext, false).data(data);
    }

    public static EntityOperation delete(EntityKeys targetKeys, String path,
        SessionContext sessionContext) {
      return new EntityOperation(targetKeys, path, Operation.DELETE, sessionContext, false);
    }

    public CdsEntity targetEntity() {
      return targetKeys.entity;
    }

    public String path() {
      return path;
    }

    public Operation operation() {
      return operation;
    }

    public boolean isRootOp() {
      return root;
    }

    /**
     * An UPDATE counts as a no-op when updateValues holds exactly the key names. Example: keys
     * {ID}, nothing changed gives {ID} = {ID}, so true; after changing title it gives {ID, title},
     * so false.
     */
    public boolean isNop() {
      return ((operation == Operation.NOP)
          || ((operation == Operation.UPDATE) && updateValues().keySet().equals(targetKeys().keySet())));
    }

    public long updateCount() {
      return updateCount;
    }

    /**
     * Replaces updateData and adds the flattened values and the foreign keys to the map view;
     * existing entries with the same names are overwritten.
     */
    public EntityOperation data(EntityData data) {
      this.updateData = data;
      this.data.putAll(flattenData(targetKeys.entity, data));
      this.data.putAll(data.foreignKeys());
      return this;
    }

    /**
     * Generated values whose names are not already in the map view are copied into updateData, and
     * the count becomes 1. Empty data changes nothing and returns false.
     */
    public boolean inserted(Map<String, Object> data) {
      if (!data.isEmpty()) {
        updateData.putAll(Maps.filterKeys(data, k -> !this.data.keySet().contains(k)));
        updateCount = 1L;
        return true;
      }
      return false;
    }

    /**
     * The count is stored even when no data comes back; returned values new to the map view go
     * into updateData, and root operations also take the returned version value.
     */
    public boolean updated(Map<String, Object> data, long updateCount) {
      this.updateCount = updateCount;
      if (!data.isEmpty()) {
        updateData.putAll(Maps.filterKeys(data, k -> !this.data.keySet().contains(k)));
        updateVersion(data);
        return true;
      }
      return false;
    }

    /**
     * computeIfPresent only replaces a version entry that updateData already holds; if the
     * returned data has no value for it, the entry is removed.
     */
    private void updateVersion(Map<String, Object> data) {
      if (isRootOp()) {
        OccUtils.getVersionElement(targetKeys.entity())
            .ifPresent(vers -> updateData.computeIfPresent(vers.getName(), (k, v) -> data.get(k)));
      }
    }

    public EntityOperation deleted() {
      return this;
    }

    /**
     * Each key is set to null and marked changed. The operation becomes UPDATE only if the set is
     * non-empty.
     */
    public EntityOperation updateToNull(Set<String> keys) {
      for (String key : keys) {
        data.put(key, null);
        updated.add(key);
        operation = Operation.UPDATE;
      }
      return this;
    }

    public EntityOperation update(EntityData updateData) {
      return update(updateData, updateData.foreignKeys());
    }

    /**
     * Each flattened value that is new or differs from the old one is marked changed and turns NOP
     * into UPDATE. Example: keys {ID=1} updated with {ID=2} differs and throws; {ID=1} is equal
     * and is ignored. The new value is already written when the check throws.
     */
    public EntityOperation update(Map<String, Object> updateData, Map<String, Object> fkValues) {
      mergeData(updateData);
      Map<String, Object> flattenedData = flattenData(targetEntity(), updateData);
      flattenedData.putAll(fkValues);
      flattenedData.forEach((key, newValue) -> {
        boolean valuePresent = data.containsKey(key);
        Object oldVal = data.put(key, newValue);
        if (!valuePresent || !Objects.equals(oldVal, newValue)) {
          updated.add(key);
          if (operation == Operation.NOP) {
            operation = Operation.UPDATE;
          }
          Object keyVal = targetKeys.get(key);
          if ((keyVal != null) && !keyVal.equals(newValue)) {
            throw new CdsDataException("Key values cannot be changed");
          }
        }
      });
      return this;
    }

    /**
     * On the first call the given map itself becomes updateData (wrapped if needed). Later calls
     * copy the previous plain data and overlay the new values; only the plain data part of the
     * previous updateData is copied.
     */
    private void mergeData(Map<String, Object> data) {
      Map<String, Object> merged;
      if (updateData == null) {
        merged = data;
      } else {
        merged = new HashMap<>(updateData.data);
        merged.putAll(data);
      }
      updateData = EntityData.of(merged);
    }

    /**
     * Works on a copy, in which each association entry present in the data is replaced by foreign
     * key values.
     */
    private Map<String, Object> flattenData(CdsEntity entity, Map<String, Object> updateData) {
      Map<String, Object> flatEntry = new HashMap<>(updateData);
      associationsInData(entity, updateData).forEach(a -> flattenData(a, flatEntry, updateData));
      return flatEntry;
    }

    private static Stream<CdsElement> associationsInData(CdsEntity e, Map<String, Object> d) {
      return e.associations()//
          .filter(a -> d.containsKey(a.getName()));
    }

    /**
     * Removes the association entry from the flat map. Entries of reverse associations are simply
     * dropped. Forward ones are recursively flattened and turned into foreign keys through the
     * on-condition. Foreign keys whose names already appear in the original map are also written
     * back into that map, so the caller's map is changed.
     */
    private void flattenData(CdsElement association, Map<String, Object> flatEntry,
        Map<String, Object> original) {
      if (CdsModelUtils.isReverseAssociation(association)) {
        // potential round trips are omitted
        flatEntry.remove(association.getName());
      } else {
        // mapping values references a target entity, which is already part of the execution graph
        OnConditionAnalyzer onConAnalyzer = new OnConditionAnalyzer(association, false, sessionContext);
        Map<String, Object> targetValues = (Map<String, Object>) flatEntry.remove(association.getName());
        Map<String, Object> fkValues;
        if (targetValues == null) {
          // e.g. Orders are updated to refer to other Buyer
          fkValues = onConAnalyzer.getFkValues(Collections.emptyMap());

          // ignore single key updates
          Set<String> entityKeys = targetKeys.keys.keySet();
          // Foreign keys that share a name with the operation's own keys are dropped, so the key
          // check in update is not triggered by them.
          fkValues.entrySet().removeIf(entry -> entityKeys.contains(entry.getKey()));
        } else {
          CdsAssociationType assocType = (CdsAssociationType) association.getType();
          targetValues = flattenData(assocType.getTarget(), targetValues);
          fkValues = onConAnalyzer.getFkValues(targetValues, false);
        }
        flatEntry.putAll(fkValues);
        fkValues.entrySet().stream().filter(e -> original.containsKey(e.getKey()))
            .forEach(e -> original.put(e.getKey(), e.getValue()));
      }
    }

    public EntityKeys targetKeys() {
      return targetKeys;
    }

    /**
     * Key values are added last, so they override any changed entry of the same name.
     */
    public Map<String, Object> updateValues() {
      Map<String, Object> values = new HashMap<>(Maps.filterKeys(data, updated::contains));
      values.putAll(targetKeys);
      return values;
    }

    @Override
    protected Map<String, Object> delegate() {
      return data;
    }

    /**
     * Equality and hash use the keys and the current data, not the operation, path or root flag.
     * The hash therefore changes whenever data changes.
     */
    @Override
    public int hashCode() {
      return Objects.hash(targetKeys, data);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (obj.getClass() != this.getClass()) {
        return false;
      }
      EntityOperation other = (EntityOperation) obj;
      if (!this.targetKeys.equals(other.targetKeys)) {
        return false;
      }
      return this.data.equals(other.data);
    }

    @Override
    public String toString() {
      return operation + " " + targetKeys + ": " + data.toString();
    }

  }

  /**
   * A map view over one row's key values, tagged with its entity. Equality uses the entity's
   * qualified name, so keys built from different CdsEntity objects of the same name match, as the
   * visited set relies on.
   */
  public static class EntityKeys extends ForwardingMap<String, Object> {

    private final CdsEntity entity;
    private final Map<String, Object> keys;

    private EntityKeys(CdsEntity entity, Map<String, Object> keys) {
      this.entity = entity;
      this.keys = keys;
    }

    public static Factory of(CdsEntity entity) {
      return new Factory(entity);
    }

    public static EntityKeys keys(CdsEntity entity, EntityData data) {
      return of(entity).keys(data.withFKs());
    }

    public static EntityKeys keys(CdsEntity entity, Map<String, Object> data) {
      return of(entity).keys(data);
    }

    /**
     * Read-only view over the key map.
     */
    public Map<String, Object> keys() {
      return Collections.unmodifiableMap(keys);
    }

    public CdsEntity entity() {
      return entity;
    }

    @Override
    protected Map<String, Object> delegate() {
      return keys;
    }

    @Override
    public int hashCode() {
      return Objects.hash(entity.getQualifiedName(), keys);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (obj.getClass() != this.getClass()) {
        return false;
      }
      EntityKeys other = (EntityKeys) obj;
      if (!this.entity.getQualifiedName().equals(other.entity.getQualifiedName())) {
        return false;
      }
      return this.keys.equals(other.keys);
    }

    @Override
    public String toString() {
      return entity.getQualifiedName() + "[" + keys.toString() + "]";
    }

    /**
     * Computes the concrete key names once per entity, so one factory can turn many result rows
     * into keys.
     */
    public static class Factory {
      private final CdsEntity entity;
      private final Set<String> keyNames;

      private Factory(CdsEntity entity) {
        this.entity = entity;
        this.keyNames = CdsModelUtils.concreteKeyNames(entity);
      }

      /**
       * Foreign keys are merged over the plain data before the key values are extracted.
       */
      public EntityKeys keys(EntityData data) {
        return keys(data.withFKs());
      }

      /**
       * A NullPointerException from the key lookup is reported as a CdsDataException that names
       * the entity.
       */
      public EntityKeys keys(Map<String, Object> data) {
        Map<String, Object> keyValues;
        try {
          keyValues = DataUtils.keyValues(keyNames, data, true);
        } catch (NullPointerException e) { // NOSONAR
          // key values must not be null
          throw new CdsDataException("Key values of entity " + entity + " must not be null", e);
        }
        return new EntityKeys(entity, keyValues);
      }
    }
  }

  /**
   * A data map for entity cascading. It separates 'normal' entity data fields from foreign keys
   * that are introduced by association path navigation and their deep inserts/updates.
   */
  public static class EntityData extends ForwardingMap<String, Object> {

    /**
     * The map view shows only this plain data, which is wrapped without copying; foreign keys are
     * held apart in fks.
     */
    private final Map<String, Object> data;
    /**
     * Sized for a few entries with load factor 1.
     */
    private final Map<String, Object> fks = new HashMap<>(3, 1f);

    private EntityData(Map<String, Object> data) {
      this.data = data;
    }

    public static EntityData ofFKs(Map<String, Object> fks) {
      return of().putFKs(fks);
    }

    public static EntityData of() {
      return of(new HashMap<>(2));
    }

    /**
     * An EntityData is returned as is, so its foreign keys are kept; null yields null, and any
     * other map is wrapped.
     */
    public static EntityData of(Map<String, Object> data) {
      if (data instanceof EntityData) {
        return (EntityData) data;
      }
      if (data == null) {
        return null;
      }
      return new EntityData(data);
    }

    public EntityData putFKs(Map<? extends String, ?> map) {
      fks.putAll(map);
      return this;
    }

    public Map<String, Object> data() {
      return data;
    }

    Map<String, Object> foreignKeys() {
      return fks;
    }

    /**
     * A new map in which a foreign key overrides a plain data entry of the same name.
     */
    public Map<String, Object> withFKs() {
      Map<String, Object> merged = new HashMap<>(data.size() + fks.size(), 1f);
      merged.putAll(data);
      merged.putAll(fks);
      return merged;
    }

    @Override
    protected Map<String, Object> delegate() {
      return data;
    }
  }
}
