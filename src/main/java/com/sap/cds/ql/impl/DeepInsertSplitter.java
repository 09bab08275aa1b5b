package com.sap.cds.ql.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.sap.cds.SessionContext;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.Insert;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.DataUtils;
import com.sap.cds.util.OnConditionAnalyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DeepInsertSplitter {

  private final CdsEntity entity;

  /*
   * Maps {@code String:entityName} to list of flat data sets.
   */
  private final Map<String, List<Map<String, Object>>> insertEntries = new LinkedHashMap<>();

  private final SessionContext sessionContext;

  private final Map<String, Object> hints;

  private final Map<AnalyzerCacheKey, OnConditionAnalyzer> analyzers = new HashMap<>();

  private final Map<String, Map<String, CdsElement>> structElementsCache = new HashMap<>();

  public DeepInsertSplitter(CdsModel model, String entityName, SessionContext sessionContext) {
    this(model.getEntity(entityName), sessionContext, Collections.emptyMap());
  }

  public DeepInsertSplitter(CdsEntity entity, SessionContext sessionContext,
      Map<String, Object> hints) {
    this.entity = entity;
    this.sessionContext = sessionContext;
    this.hints = hints;
  }

  /**
   * Recursively splits nested insert structures into single table inserts. As an example, an insert
   * into table A, containing associations to table B and C is split into three different inserts
   * into A, B and C (where the data for B and C could again contain deep inserts).
   *
   * @param entries list of entries of data for insert operation, that can be deep nested
   * @return list of {@link Insert} which should be executed, the order of returned statements
   *         should be kept during execution
   */
  public List<Insert> split(List<Map<String, Object>> entries) {
    // All entries share one insertEntries map, so rows for the same entity across entries end up
    // in a single Insert.
    entries.forEach(entry -> flattenEntry(entity, entry, true));
    return computeInserts();
  }

  @VisibleForTesting
  List<Insert> split(Map<String, Object> entry) {
    flattenEntry(entity, entry, true);
    return computeInserts();
  }

  private List<Insert> computeInserts() {
    List<Insert> inserts = insertEntries.entrySet().stream() //
        .map(e -> {
          String entity = e.getKey();
          return Insert.into(entity).entries(e.getValue()).hints(hints);
        })
        .collect(Collectors.toList());
    // insertEntries holds entities in the order they were first flattened, and a parent entity is
    // recorded only after its children, so the reversed list runs parent first. For example, A
    // with a cascading forward association to B and a reverse composition to C is recorded as C,
    // B, A and executed as A, B, C.
    return Lists.reverse(inserts);
  }

  private Map<String, Object> flattenEntry(CdsEntity entity, Map<String, Object> entry,
      boolean addInserts) {

    Map<String, Object> flatEntry = new HashMap<>();
    List<CdsElement> toFlatten = new ArrayList<>();

    Map<String, CdsElement> assocOrStructs = assocOrStructs(entity);

    entry.forEach((k, v) -> {
      CdsElement assocOrStruct = assocOrStructs.get(k);
      if (assocOrStruct != null) {
        // A null association or structure value is not added to flatEntry at all, so the column is
        // left to its default instead of being set explicitly.
        if (v != null) {
          toFlatten.add(assocOrStruct);
        }
        // ignore empty (null) values, they would be set to null anyway...
      } else {
        flatEntry.put(k, v);
      }
    });

    // put all associations and structures to the flat entry
    for (CdsElement element : toFlatten) {
      Object value = entry.get(element.getName());
      if (element.getType().isAssociation()) {
        if (CdsModelUtils.isReverseAssociation(element)) {
          handleReverseAssociation(entity, element, entry, value, addInserts);
        } else {
          handleForwardAssociation(flatEntry, entry, entity.getName(), value, element, addInserts);
        }
      } else if (element.getType().isStructured()) {
        // A structured element stays nested in the flat entry as a map. Only its associations are
        // resolved into foreign key values.
        flatEntry.put(element.getName(), collectStructElement(value, element, addInserts));
      }
    }

    // Nested forward targets come through here with addInserts false first, so no rows are
    // recorded for them on that pass.
    if (addInserts) {
      insertEntries.computeIfAbsent(entity.getQualifiedName(), k -> new ArrayList<>())
          .add(flatEntry);
    }

    return flatEntry;
  }

  private Map<String, CdsElement> assocOrStructs(CdsEntity entity) {
    // Cached per qualified entity name for the lifetime of this splitter. The collector throws if
    // two elements share a name.
    return structElementsCache.computeIfAbsent(entity.getQualifiedName(),
        n -> entity.elements()
            .filter(e -> e.getType().isAssociation() || e.getType().isStructured())
            .collect(Collectors.toMap(CdsElementDefinition::getName, e -> e)));
  }

  private void handleForwardAssociation(Map<String, Object> flatEntry,
      Map<String, Object> original, String entityName, Object value, CdsElement association,
      boolean addInserts) {
    Map<String, Object> targetValues = asMap(entityName, association.getName(), value);

    CdsAssociationType assocType = (CdsAssociationType) association.getType();
    // The target is flattened with addInserts false only to read the values the on-condition
    // needs. No rows are recorded here; a cascading insert flattens the target again below.
    Map<String, Object> flatTargetValues = flattenEntry(assocType.getTarget(), targetValues, false);
    OnConditionAnalyzer onConditionAnalyzer = onConditionAnalyzer(association, false);
    Map<String, Object> fkValues = onConditionAnalyzer.getFkValues(flatTargetValues, false);

    flatEntry.putAll(fkValues);

    /*
     * If there is a mapping back from references to the source table, we also write the fk values
     * back into the original entry, allowing the caller to read them back.
     */
    fkValues.entrySet().stream()
        .filter(e -> original.containsKey(e.getKey()))
        .forEach(e -> original.put(e.getKey(), e.getValue()));

    // Without cascading, the target is only referenced. Its map is cut down to the foreign key
    // elements of the association, and this changes the caller's data in place.
    if (cascadeInsert(association)) {
      assertInputDataContainsKeys(association, targetValues);
      flattenEntry(assocType.getTarget(), targetValues, addInserts);
    } else {
      Set<String> assocKeys = onConditionAnalyzer.fwdAssocKeys();
      // retainAll changes targetValues in place, which is the same map object as the caller's
      // nested value.
      targetValues.keySet().retainAll(assocKeys);
    }
  }

  /**
   * Handles deep insert to structured elements. Expects associations, if there are any, that they
   * contain foreign key values.
   */
  private Map<String, Object> collectStructElement(Object value, CdsElement element,
      boolean addInserts) {
    Map<String, Object> flatEntry = new HashMap<>();
    Map<String, Object> valueMap = (Map<String, Object>) value;
    CdsStructuredType structElement = element.getType().as(CdsStructuredType.class);

    structElement.nonAssociationElements()
        .filter(f -> valueMap.keySet().contains(f.getName()))
        .forEach(e -> {
          if (e.getType().isStructured()) {
            // Nested structures recurse. The associations of each level are handled with the
            // declaring type of the enclosing element as entity name, which is used only in error
            // messages.
            flatEntry.put(e.getName(), collectStructElement(valueMap.get(e.getName()), e, addInserts));
          } else {
            flatEntry.put(e.getName(), valueMap.get(e.getName()));
          }
        });

    structElement.associations()
        .filter(f -> valueMap.keySet().contains(f.getName()))
        .forEach(
            assoc -> handleForwardAssociation(flatEntry, valueMap,
                element.getDeclaringType().getName(), valueMap.get(assoc.getName()), assoc,
                addInserts));

    return flatEntry;
  }

  @SuppressWarnings("unchecked")
  private void handleReverseAssociation(CdsEntity entity, CdsElement association,
      Map<String, Object> entry, Object targetVal, boolean addInserts) {

    if (cascadeInsert(association)) {
      CdsAssociationType assoc = (CdsAssociationType) association.getType();
      // Keys of the parent entry are copied into every child so that the children point back at
      // the parent.
      Map<String, Object> fkValues = onConditionAnalyzer(association, true).getFkValues(entry);
      // A single map is accepted and treated as a one-element list. Any other type raises
      // CdsDataException.
      List<Map<String, Object>> targetValues = asList(entity.getName(), association.getName(), targetVal);

      for (Map<String, Object> child : targetValues) {
        // Children are changed in place, and parent key values win over values the child already
        // has.
        child.putAll(fkValues);

        flattenEntry(assoc.getTarget(), child, addInserts);
      }
    } else if (CdsModelUtils.isSingleValued(association.getType())) {
      throw new UnsupportedOperationException("Cannot set reference " + entity.getQualifiedName() + "."
          + association.getName() + ". Reverse associations are not supported.");
    }
  }

  // source entity qualified name, association name, direction
  record AnalyzerCacheKey(String entity, String assoc, boolean reverse) {}

  /**
   * Returns OnCondition analyzer for given assoc. The method assures that no two analyzer objects
   * are generated for the same association, therefore we use explicit caching mechanism with
   * {@link #analyzers}.
   */
  private OnConditionAnalyzer onConditionAnalyzer(CdsElement association, boolean reverse) {
    // The key includes the direction, because the same association is analyzed differently for
    // forward and reverse use.
    AnalyzerCacheKey key = new AnalyzerCacheKey(association.getDeclaringType().getQualifiedName(),
        association.getName(), reverse);
    return analyzers.computeIfAbsent(key,
        k -> new OnConditionAnalyzer(association, reverse, sessionContext));
  }

  private static boolean cascadeInsert(CdsElement element) {
    return CdsModelUtils.isCascading(CdsModelUtils.CascadeType.INSERT, element);
  }

  private void assertInputDataContainsKeys(CdsElement association,
      Map<String, Object> targetValues) {
    CdsAssociationType assoc = (CdsAssociationType) association.getType();
    Set<String> keyNames = CdsModelUtils.concreteKeyNames(assoc.getTarget());
    // A missing target key is accepted only when the data amounts to a foreign key update of the
    // association.
    if (!targetValues.keySet().containsAll(keyNames)) {
      if (DataUtils.isFkUpdate(association, targetValues, sessionContext)) {
        return;
      }
      throw new CdsDataException("Data set " + targetValues.keySet()
          + " for association " + association.getQualifiedName()
          + " does not contain values for all target entity keys " + keyNames + ".");
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> asMap(String entityName, String associationName, Object value) {
    try {
      // The unchecked cast can only fail here when the value is not a Map. Generic type arguments
      // are not checked.
      return (Map<String, Object>) value;
    } catch (ClassCastException ex) {
      throw badValue(entityName, associationName, ex);
    }
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> asList(String entityName, String associationName,
      Object value) {
    // A null value is neither a List nor a Map, so it also ends in badValue.
    if (value instanceof List) {
      return (List<Map<String, Object>>) value;
    } else if (value instanceof Map) {
      return Collections.singletonList((Map<String, Object>) value);
    } else {
      throw badValue(entityName, associationName, null);
    }
  }

  private static RuntimeException badValue(String entityName, String associationName,
      RuntimeException cause) {
    return new CdsDataException("Unexpected value: Entity '" + entityName
        + "' contains unexpected value for the association '" + associationName + "'. ", cause);
  }

}
