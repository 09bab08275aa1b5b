package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

public class DraftAdapter {

	private static final String DRAFTS_SUFFIX_ENTITY = "_drafts";
	private static final String DRAFTS_SUFFIX_TABLE = "_DRAFTS";
	private static final String SIBLING_ENTITY = "SiblingEntity";
	private static final String IS_ACTIVE_ENTITY = "IsActiveEntity";
	private static final String HAS_ACTIVE_ENTITY = "HasActiveEntity";
	private static final String HAS_DRAFT_ENTITY =  "HasDraftEntity";
	private static final String DRAFT_ADMINISTRATIVE_DATA = "DraftAdministrativeData";
	private static final String ADMINSTRATIVE_DATA_TABLE = "DRAFT.DraftAdministrativeData";
	private static final String DRAFT_UUID = "DraftAdministrativeData_DraftUUID";

	private static final ObjectMapper mapper = new ObjectMapper();

	private final boolean adaptDrafts;

	private final Map<String, JsonNode> entityObjects;

	/**
	 * Insertion order is kept, so drafts entities are added in the order processEntity saw them.
	 */
	private final Map<String, JsonNode> draftEntities = Maps.newLinkedHashMap();

	/**
	 * entityObjects is modified in place: associations are added to its entities and the drafts
	 * entities are put into it.
	 */
	public DraftAdapter(boolean adaptDrafts, Map<String, JsonNode> entityObjects) {
		this.adaptDrafts = adaptDrafts;
		this.entityObjects = entityObjects;
	}

	public void processEntity(String name, JsonNode object) {
		if(adaptDrafts && isDraftEnabled(object)) {
			draftEntities.put(name, object);
		}
	}

	public void adaptDraftEntities() {
		if(adaptDrafts) {
			// This pass adds the "_drafts" associations to the original elements before any copy
			// is taken, so the drafts copies made below inherit them. It reads draftEntities, so
			// processEntity must already have run for every entity.
			for(Entry<String, JsonNode> entry : entityObjects.entrySet()) {
				addAssociationsToDraftEntities(entry.getValue(), entry.getKey());
			}
			for (Entry<String, JsonNode> entry : draftEntities.entrySet()) {
				JsonNode object = entry.getValue();
				String name = entry.getKey();
				// The copy must be taken before line 69 strips the draft fields from the original,
				// because the drafts entity keeps IsActiveEntity, HasActiveEntity, HasDraftEntity
				// and the administrative data.
				ObjectNode copy = (ObjectNode) object.deepCopy();
				changeCompositionTargets(copy);
				changeAssociations(copy, name);
				if(copy.has("@cds.persistence.name")) {
					// The table name gets the upper-case suffix, for example "BOOKS" becomes
					// "BOOKS_DRAFTS".
					copy.put("@cds.persistence.name", copy.get("@cds.persistence.name").asText() + DRAFTS_SUFFIX_TABLE);
				}
				copy.remove("query");
				removeSiblingActiveEntityCondition(copy);
				// In the drafts copy, IsActiveEntity is no longer a key element.
				removeActiveEntityKeyQualifier(copy);
				adaptDraftAdministrativeData(copy);
				entityObjects.put(getDraftsEntity(name), copy);
				removeDraftFieldsAndChangeSibling(object);
			}
		}
	}

	/**
	 * Returns <code>true</code> if the entity is draft enabled
	 * @param entity - The entity to check
	 * @return <code>true</code> if the entity has the '@odata.draft.enabled' annotation set to
	 * <code>true</code> or has the '@Common.DraftNode.PreparationAction' annotation,
	 * <code>false</code> otherwise
	 */
	private static boolean isDraftEnabled(JsonNode entity) {
		// asBoolean(false) yields false for values that cannot be read as a boolean.
		return (entity.has("@odata.draft.enabled") && entity.get("@odata.draft.enabled").asBoolean(false)) || entity.has("@Common.DraftNode.PreparationAction");
	}

	/**
	 * Checks all associations of type cds.Association
	 * and if they are relevant also for the drafts entity.
	 * Only associations to entities which are draft
	 * enabled need to be added to draft entities.
	 *
	 * @param entity - The entity of which associations are checked
	 */
	private void addAssociationsToDraftEntities(JsonNode entity, String name) {
		if (entity.has("elements")) {
			// The elements are collected into a list first because addDraftAssociation adds new
			// fields to this same elements object while the loop runs.
			List<Entry<String, JsonNode>> elements = new ArrayList<>(entity.get("elements").size());
			entity.get("elements").fields().forEachRemaining(elements::add);
			elements.forEach(e ->
				addDraftAssociation(entity, e.getKey(), e.getValue(), name)
			);
		}
	}

	/**
	 * Based on the original association a new association is added as element.
	 * The name of the new element is the old name extended with the '_drafts' suffix
	 * and the target is changed to the drafts variant of the entity.
	 *
	 * @param entity - The original entity without the association
	 * @param fieldName - The fieldName of the association
	 * @param element - The element itself
	 * @param entityName - The name of the entity
	 */
	private void addDraftAssociation(JsonNode entity, String fieldName, JsonNode element, String entityName) {
		// SiblingEntity is skipped here because removeDraftFieldsAndChangeSibling retargets it
		// separately.
		if (isAssociation(element) && !SIBLING_ENTITY.equals(fieldName)) {
			// An association back to a composition parent is not duplicated here. In the drafts
			// copy, changeAssociations redirects it to the parent's drafts entity instead.
			if(!isParent(element, entityName)) {
				String targetName = element.get("target").textValue();
				JsonNode target = entityObjects.get(targetName);
				if(isDraftEnabled(target)) {
					ObjectNode copy = (ObjectNode) element.deepCopy();
					copy.put("target", getDraftsEntity(copy.get("target").textValue()));
					String draftAssociationName = getDraftsEntity(fieldName);
					// A managed association has no array "on", so one is built from its foreign
					// keys. For field "author" with keys [{ref:["ID"]}] this gives
					// [{ref:["author_drafts","ID"]}, "=", {ref:["author_ID"]}]; several keys are
					// joined with "and".
					if(!copy.has("on") || !copy.get("on").isArray()) {
						ArrayNode on = mapper.createArrayNode();
						for (JsonNode key : copy.get("keys")) {
							String keyName = key.get("ref").get(0).asText();
							if (!on.isEmpty())
								on.add("and");
							ObjectNode draftKey = mapper.createObjectNode();
							ArrayNode draftKeyPath = mapper.createArrayNode();
							draftKeyPath.insert(0, draftAssociationName);
							draftKeyPath.insert(1, keyName);
							draftKey.set("ref", draftKeyPath);
							on.add(draftKey);
							on.add("=");
							ObjectNode foreignKey = mapper.createObjectNode();
							ArrayNode foreignKeyPath = mapper.createArrayNode();
							foreignKeyPath.insert(0, fieldName + "_" + keyName);
							foreignKey.set("ref", foreignKeyPath);
							on.add(foreignKey);
						}
						copy.set("on", on);
					} else {
						changeOnCondition(copy, fieldName, draftAssociationName);
					}
					((ObjectNode) entity.get("elements")).set(draftAssociationName, copy);
				}
			}
		}
	}

	private boolean isAssociation(JsonNode node) {
		return node.has("type") && "cds.Association".equals(node.get("type").textValue());
	}

	private void changeOnCondition(ObjectNode copy, String fieldName, String draftAssociationName) {
		ArrayNode onCopy = (ArrayNode) copy.get("on");
		for(int j = 0; j < onCopy.size(); ++j) {
			if(onCopy.get(j).has("ref") && onCopy.get(j).get("ref").isArray()) {
				ArrayNode refCopy = (ArrayNode) onCopy.get(j).get("ref");
				for(int i = 0; i < refCopy.size(); ++i) {
					if(fieldName.equals(refCopy.get(i).asText())) {
						// Removing and inserting at the same index replaces the entry without
						// changing the array size.
						refCopy.remove(i);
						refCopy.insert(i, draftAssociationName);
					}
				}
			}
		}
	}

	/**
	 * Checks for all compositions if the target points to an entity which has an
	 * corresponding drafts entity. If this is the case the target is
	 * adapted to point to the drafts entity.
	 *
	 * @param entity - The entity which is checked for compositions with an adapted value
	 */
	private void changeCompositionTargets(JsonNode entity) {
		forCompositions(entity, (node, target) -> {
			if (draftEntities.containsKey(target)) {
				node.put("target", getDraftsEntity(target));
			}
		});
	}


	/**
	 * Checks all associations and adapts the referenced tables in case they have a corresponding
	 * drafts table.
	 *
	 * @param entity - The entity which is checked for associations
	 * @param name - The name of the entity
	 */
	private void changeAssociations(JsonNode entity, String name) {
		// findParents searches the whole subtree, so nested associations are found too, not only
		// direct elements.
		for(JsonNode node : entity.findParents("type")) {
			String type = node.get("type").asText();
			if("cds.Association".equals(type)) {
				checkTarget(node, name);
			}
		}
	}

	/**
	 * Checks to which entity the association points. If it points to an entity which has a drafts
	 * entity, the target is changed to point to their drafts entity
	 *
	 * @param node - The association element
	 * @param name - The name of the entity
	 */
	private void checkTarget(JsonNode node, String name) {
		if(node.has("target")) {
			String target = node.get("target").asText();
			if(draftEntities.containsKey(target)) {
				JsonNode parent = draftEntities.get(target);
				// The target is redirected only when the target entity composes this entity, that
				// is, for a child-to-parent association.
				forCompositions(parent, (n, tParent) -> {
					if(tParent.equals(name)) {
						((ObjectNode) node).put("target", getDraftsEntity(target));
					}
				});
			}
		}
	}

	/**
	 * Checks if the given entity is the parent entity.
	 *
	 * @param node - The element of the entity to check
	 * @param name - The name of the entity
	 * @return <code>true</code> if the given entity is the parent entity of the entity in the node
	 * <code>false</code> otherwise
	 */
	private boolean isParent(JsonNode node, String name) {
		// An AtomicBoolean is used because the lambda cannot assign a local variable.
		AtomicBoolean result = new AtomicBoolean(false);
		if(node.has("target")) {
			String target = node.get("target").asText();
			if(draftEntities.containsKey(target)) {
				JsonNode parent = draftEntities.get(target);
				forCompositions(parent, (n, tParent) -> {
					if(tParent.equals(name)) {
						result.set(true);
					}
				});
			}
		}
		return result.get();
	}

	/**
	 * Returns the name of the drafts entity name of the corresponding table name
	 * @param entity - The entity to get the drafts variant
	 * @return The drafts variant of the entity
	 */
	private static String getDraftsEntity(String entity) {
		return entity + DRAFTS_SUFFIX_ENTITY;
	}

	/**
	 * Checks if the draft administrative data are used for the drafts entity.
	 * In this case the target of this association is adapted to point to the central
	 * administrative data.
	 *
	 * @param entity - The entity which is checked
	 */
	private void adaptDraftAdministrativeData(ObjectNode entity) {
		ObjectNode adminData = (ObjectNode) entity.findValue(DRAFT_ADMINISTRATIVE_DATA);
		if(adminData != null && adminData.has("target")) {
			adminData.put("target", ADMINSTRATIVE_DATA_TABLE);
			adminData.put("@cascade.all", true);
		}
	}

	/**
	 * Removes the key qualifier of the 'IsActiveEntity' element.
	 *
	 * @param entity - The entity object which is checked
	 */
	private void removeActiveEntityKeyQualifier(ObjectNode entity) {
		ObjectNode activeEntity = (ObjectNode) entity.findValue(IS_ACTIVE_ENTITY);
		if(activeEntity != null) {
			activeEntity.remove("key");
		}
	}

	private void forCompositions(JsonNode entity, BiConsumer<ObjectNode, String> action) {
		for (JsonNode node : entity.findParents("type")) {
			String type = node.get("type").asText();
			if ("cds.Composition".equals(type) && node.has("target")) {
				String target = node.get("target").asText();
				action.accept((ObjectNode) node, target);
			}
		}
	}

	private void removeSiblingActiveEntityCondition(ObjectNode entity) {
		JsonNode sibling = entity.findValue(SIBLING_ENTITY);
		if (sibling != null) {
			JsonNode on = sibling.findValue("on");
			if (on != null) {
				removeActiveEntityCondition(on);
				// After the IsActiveEntity comparisons are removed, a trailing textual token such
				// as "and" would dangle. For [{ref:[SiblingEntity,ID]}, "=", {ref:[ID]}, "and",
				// {ref:[SiblingEntity,IsActiveEntity]}, "!=", {ref:[IsActiveEntity]}], removal
				// leaves [..., "and"], and the loop below drops that last "and".
				Iterator<JsonNode> iter = on.elements();
				JsonNode node = null;
				while(iter.hasNext()) {
					node = iter.next();
				}
				if(node != null && node.isTextual()) {
					iter.remove();
				}
			}
		}
	}

	private void removeActiveEntityCondition(JsonNode on) {
		Iterator<JsonNode> iter = on.elements();
		while (iter.hasNext()) {
			JsonNode ref = iter.next().findValue("ref");
			if (ref != null && contains(ref, IS_ACTIVE_ENTITY)) {
				iter.remove();
				// A matching operand is removed together with the token after it. A match in last
				// position has no follower, so nothing more is removed.
				if (iter.hasNext()) {
					iter.next(); // remove "and"
					iter.remove();
				}
			}
		}
	}

	private static boolean contains(JsonNode ref, String str) {
		Iterator<JsonNode> iter = ref.elements();
		while (iter.hasNext()) {
			JsonNode current = iter.next();
			if(current.isTextual() && str.equals(current.asText())) {
				return true;
			}
		}
		return false;
	}

	private void removeDraftFieldsAndChangeSibling(JsonNode object) {
		if (object.has("elements")) {
			ObjectNode elements = (ObjectNode) object.findValue("elements");
			elements.remove(Arrays
					.asList(IS_ACTIVE_ENTITY, HAS_ACTIVE_ENTITY, HAS_DRAFT_ENTITY, DRAFT_ADMINISTRATIVE_DATA, DRAFT_UUID));
			if (elements.has(SIBLING_ENTITY)) {
				ObjectNode sibling = (ObjectNode) elements.get(SIBLING_ENTITY);
				if (sibling.has("target") && sibling.get("target").isTextual()) {
					String target = sibling.get("target").asText();
					sibling.put("target", getDraftsEntity(target));
					// In the active entity, SiblingEntity now targets the drafts entity, and its
					// IsActiveEntity condition is dropped as well.
					removeSiblingActiveEntityCondition(elements);
				}
			}
		}
	}

}
