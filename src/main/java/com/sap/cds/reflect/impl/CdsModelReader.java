/*
 * Turns CSN JSON text into a CdsModel and caches the result. Every public read path ends in
 * readCached, which hashes the text and looks it up in one of two bounded caches chosen by the
 * draft flag, parsing only on a miss. Parsing builds a reader over the JSON tree and an empty
 * CdsModelImpl; read() sorts definitions by kind, creates every definition first, and only then
 * fills in elements, item types, parameters and return types, because those references are
 * resolved against definitions already in the model. Failures while reading, parsing or loading
 * are wrapped in CdsException.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Charsets;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.CharStreams;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.sap.cds.CdsException;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

public class CdsModelReader {

	private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsModelReader.class);

	private static final ObjectMapper jackson = new ObjectMapper();

	/**
	 * Used only as an in-memory cache key; Guava's goodFastHash gives at least the requested 160
	 * bits, and its algorithm may differ between runs, so the hashes are never stored.
	 */
	private static final HashFunction hasher = Hashing.goodFastHash(160);

	/**
	 * Each cache holds at most 100 models and evicts beyond that. Draft and non-draft results are
	 * kept apart because the same text gives different models; while cached, every caller reading
	 * that text shares one model instance.
	 */
	private static final Cache<HashCode, CdsModel> nonDraftModels = CacheBuilder.newBuilder().maximumSize(100).build();
	private static final Cache<HashCode, CdsModel> draftModels = CacheBuilder.newBuilder().maximumSize(100).build();

	private final JsonNode csn;
	private final CdsModelImpl cdsModel;
	/**
	 * Passed to DraftAdapter and also selects which cache the resulting model is stored in.
	 */
	private final boolean adaptDraftEntities;

	private CdsModelReader(JsonNode csn, boolean adaptDraftEntities) {
		this.csn = csn;
		this.adaptDraftEntities = adaptDraftEntities;
		this.cdsModel = CdsModelImpl.create();
	}

	public static CdsModel read(byte[] data) {
		// Bytes are decoded as UTF-8 and read without draft adaptation.
		return read(new String(data, Charsets.UTF_8), false);
	}

	@Deprecated
	public static CdsModel readCsn(InputStream is) {
		return read(is);
	}

	public static CdsModel read(InputStream is) {
		return read(is, false);
	}

	public static CdsModel read(InputStream is, boolean adaptDraftEntities) {
		// Checked first so a null stream gets a plain message rather than a wrapped
		// NullPointerException.
		if (is == null) {
			throw new CdsException("Cannot read CDS model: InputStream must not be null");
		}
		try {
			// Closing the reader also closes the caller's stream, so the stream cannot be reused
			// after this call.
			try (Reader reader = new InputStreamReader(is, Charsets.UTF_8)) {
				return read(CharStreams.toString(reader), adaptDraftEntities);
			}
		} catch (Exception e) {
			// Catches everything, including a CdsException from the cached read, so such errors
			// arrive wrapped one level deeper.
			throw new CdsException("Cannot read CDS model: ", e);
		}
	}

	public static CdsModel read(String csn, boolean adaptDraftEntities) {
		return readCached(csn, adaptDraftEntities);
	}

	public static CdsModel read(JsonNode jObject) {
		return read(jObject, false);
	}

	public static CdsModel read(JsonNode jObject, boolean adaptDraftEntities) {
		// The tree is serialized back to text so it shares the string-keyed cache; trees with
		// identical JSON output hit the same entry.
		return readCached(jObject.toString(), adaptDraftEntities);
	}

	private static CdsModel readCached(String csn, boolean adaptDraftEntities) {

		// Only identical text hits the cache: the same JSON with different whitespace or key order
		// hashes differently and is parsed again.
		HashCode hash = hasher.hashString(csn, Charsets.UTF_8);
		Cache<HashCode, CdsModel> cache = adaptDraftEntities ? draftModels : nonDraftModels;
		try {
			// On a miss Guava runs the loader; a CdsException from parse arrives as
			// UncheckedExecutionException and is wrapped again. A failed load stores nothing, so
			// the next call with the same text tries again.
			return cache.get(hash, () -> parse(csn, adaptDraftEntities));
		} catch (ExecutionException | UncheckedExecutionException e) {
			throw new CdsException("Cannot load CDS model: ", e);
		}
	}

	private static CdsModel parse(String csn, boolean adaptDraftEntities) {
		try {
			JsonNode jObject = jackson.readTree(csn);
			return new CdsModelReader(jObject, adaptDraftEntities).read();
		} catch (Exception e) {
			throw new CdsException("Cannot parse CDS model: ", e);
		}
	}

	/**
	 * Substitutes an empty object for a missing node so callers can still call fields() or get();
	 * get() on it returns null.
	 */
	private static JsonNode asObject(JsonNode element) {
		if (element != null) {
			return element;
		} else {
			return new ObjectNode(null);
		}
	}

	private CdsModel read() {

		// A CSN without 'definitions' yields a model that carries only meta info.
		JsonNode definitions = asObject(csn.get("definitions"));

		Map<String, JsonNode> typeObjects = new HashMap<>();
		Map<String, JsonNode> contextObjects = new HashMap<>();
		Map<String, JsonNode> serviceObjects = new HashMap<>();
		Map<String, JsonNode> entityObjects = new HashMap<>();
		Map<String, JsonNode> actionObjects = new HashMap<>();
		Map<String, JsonNode> functionObjects = new HashMap<>();
		Map<String, JsonNode> eventObjects = new HashMap<>();

		Iterator<Entry<String, JsonNode>> fields = definitions.fields();

		// Shares the entityObjects map that the scan fills; adaptDraftEntities() runs after the
		// scan and before any entity is read, so whatever it does to those definitions is in place
		// for readEntities.
		DraftAdapter draftAdapter = new DraftAdapter(adaptDraftEntities, entityObjects);

		// 1. Scan all definition objects in CSN and prepare data structures
		// for the following steps
		while (fields.hasNext()) {
			String name = fields.next().getKey();
			JsonNode object = definitions.get(name);
			// Every definition must carry 'kind'; without it get returns null, and the resulting
			// NullPointerException is wrapped in CdsException by parse.
			String kind = object.get("kind").asText();
			switch (kind) {
			case "context":
				contextObjects.put(name, object);
				break;
			case "service":
				serviceObjects.put(name, object);
				break;
			case "entity":
				entityObjects.put(name, object);
				draftAdapter.processEntity(name, object);
				break;
			case "type":
				typeObjects.put(name, object);
				break;
			case "action":
				actionObjects.put(name, object);
				break;
			case "function":
				functionObjects.put(name, object);
				break;
			case "event":
				eventObjects.put(name, object);
				break;
			default:
				// Unknown kinds are reported to the issue collector and skipped, so the read
				// continues.
				issueCollector.unrecognized(name,
						"The CDS model contains a definition with name '%s' that has an unrecognized type '%s'.", name,
						kind);
			}
		}

		draftAdapter.adaptDraftEntities();

		// 2. Populate context-independent entities of the model from the
		// previously filled data structures.
		readMetaInfo();
		// Creates entities, services, actions, functions and types without their elements or
		// parameters; those follow in step 5 so that any definition can refer to any other
		// regardless of scan order.
		readEntities(entityObjects);
		readServices(serviceObjects);
		readUnboundActions(actionObjects);
		readUnboundFunctions(functionObjects);
		readTypes(typeObjects);

		// 3. Read the annotations of the contexts.
		readAnnotations(contextObjects);

		// 4. Read the events.
		readEvents(eventObjects);

		// 5. Add elements to all the previously created entities.
		addElementsToTypes(typeObjects);
		// Runs after readTypes, so an item type that names another definition resolves through
		// findType; an inline item type is read with an empty path instead.
		addTypesToArrayedTypes(typeObjects);
		addElementsToEntities(entityObjects);
		addElementsToUnboundActions(actionObjects);
		addElementsToUnboundFunctions(functionObjects);

		// 6. Add elements of bound actions/functions to all the previously created entities.
		addElementsToBoundActions(entityObjects);
		// Bound functions are completed only after every entity has its elements, so parameter and
		// return types can refer to them.
		addElementsToBoundFunctions(entityObjects);

		return cdsModel;
	}

	private void readMetaInfo() {
		if (csn.has("version")) {
			JsonNode version = asObject(csn.get("version"));
			// Keeps only version.csn; a 'version' object without 'csn' makes get return null and
			// the call fails.
			cdsModel.addMeta("version", version.get("csn").asText());
		}
		if (csn.has("meta")) {
			JsonNode meta = asObject(csn.get("meta"));
			// Keeps only meta.creator; a 'meta' object without 'creator' fails the same way.
			cdsModel.addMeta("creator", meta.get("creator").asText());
		}
	}

	private void readEntities(Map<String, JsonNode> entityDefs) {

		for (Entry<String, JsonNode> entry : entityDefs.entrySet()) {
			CdsEntity entity = CdsEntityReader.read(entry.getKey(), entry.getValue());
			cdsModel.addEntity(entity);
		}
	}

	private void readServices(Map<String, JsonNode> serviceDefs) {

		for (Entry<String, JsonNode> entry : serviceDefs.entrySet()) {
			// Each service holds a reference to the model it belongs to, set at creation.
			CdsServiceImpl service = CdsServiceImpl.create(entry.getKey(), cdsModel);
			service.addAnnotations(CdsAnnotationReader.read(entry.getValue()));
			cdsModel.addService(service);
		}
	}

	private void readTypes(Map<String, JsonNode> typeObjects) {
		for (Entry<String, JsonNode> entry : typeObjects.entrySet()) {
			CdsType type = readTypeDefinition(entry.getKey(), entry.getValue(), typeObjects);
			cdsModel.addType(entry.getKey(), type);
		}
	}

	/**
	 * Tries, in order: 'elements' gives a structured shell, 'items' an arrayed shell, association
	 * or composition, a built-in 'cds.' simple type, then a named type defined in this CSN,
	 * followed recursively. If A has type 'B' and B has type 'cds.String', the result is a simple
	 * type read under path 'B' yet stored under key 'A'. Anything else, including a named type not
	 * among typeDefs, throws.
	 */
	private CdsType readTypeDefinition(String path, JsonNode csn, Map<String, JsonNode> typeDefs) {
		if (csn.has("elements")) {
			return CdsStructuredTypeImpl.create(path);
		}
		if (csn.has("items")) {
			return new CdsArrayedTypeImpl(path);
		}
		JsonNode typeName = csn.get("type");
		if (typeName != null) {
			String type = typeName.asText();

			if (type.equals("cds.Association") || type.equals("cds.Composition")) {
				return new CdsAssociationReader(cdsModel).read(path, csn);
			}
			if (type.startsWith("cds.")) {
				return CdsSimpleTypeReader.read(path, csn);
			}

			if (typeDefs.containsKey(type)) {
				JsonNode jsonNode = typeDefs.get(type);
				return readTypeDefinition(type, jsonNode, typeDefs);
			}
		}
		throw new CdsException("Failed to read type " + path);
	}

	private void readAnnotations(Map<String, JsonNode> contextObjects) {
		// Each context's annotations are stored under the context's name, the key
		// annotations(namespace) looks up.
		contextObjects.forEach((key, value) -> cdsModel.addAnnotations(key, CdsAnnotationReader.read(value)));
	}

	private void addElementsToTypes(Map<String, JsonNode> typeObjects) {
		for (Entry<String, JsonNode> entry : typeObjects.entrySet()) {
			// Only structured types get elements here. Other type kinds were already complete when
			// they were created. A type that names another one has its elements in that one's
			// definition, whose name it carries.
			Optional<CdsType> typeDefinition = cdsModel.findType(entry.getKey());
			if (typeDefinition.isPresent()) {
				CdsType type = typeDefinition.get();
				if (type.isStructured()) {
					CdsStructuredTypeImpl structuredType = (CdsStructuredTypeImpl) type;
					// Reads elements from the definition named by the type's qualified name, which
					// for 'A' resolved through 'B' is B's JSON.
					List<CdsElementImpl<?>> elements = CdsStructuredTypeReader.readElementList(type.getQualifiedName(),
							typeObjects.get(type.getQualifiedName()), cdsModel);
					structuredType.addElements(elements);
				}
			}
		}
	}

	private void addTypesToArrayedTypes(Map<String, JsonNode> typeObjects) {
		for (Entry<String, JsonNode> entry : typeObjects.entrySet()) {
			Optional<CdsType> typeDefinition = cdsModel.findType(entry.getKey());
			if (typeDefinition.isPresent()) {
				CdsType type = typeDefinition.get();
				if (type.isArrayed()) {
					CdsArrayedTypeImpl arrayedType = (CdsArrayedTypeImpl) type;
					// Uses the type's own qualified name, so a type resolved through another named
					// definition takes that definition's 'items'.
					JsonNode itemsTypeJSON = typeObjects.get(type.getQualifiedName()).get("items");
					// Prefers a named type already in the model; otherwise reads the inline item
					// type with an empty path.
					CdsType itemsType = findType(itemsTypeJSON, cdsModel)
							.orElseGet(() -> readType("", itemsTypeJSON, cdsModel));
					arrayedType.setItemsType(itemsType);
				}
			}
		}
	}

	private void readEvents(Map<String, JsonNode> nodeObjects) {

		for (Entry<String, JsonNode> entry : nodeObjects.entrySet()) {
			CdsEvent event = CdsEventReader.read(entry.getKey(), entry.getValue(), cdsModel);
			cdsModel.addEvent(event);
		}
	}

	private void addElementsToEntities(Map<String, JsonNode> entityObjects) {

		for (Entry<String, JsonNode> entry : entityObjects.entrySet()) {
			Optional<CdsEntity> entityOptional = cdsModel.findEntity(entry.getKey());
			if (entityOptional.isPresent()) {
				// Assumes CdsEntityReader produced a CdsEntityImpl, since elements are added
				// through that class.
				CdsEntityImpl entity = (CdsEntityImpl) entityOptional.get();
				List<CdsElementImpl<?>> elements = CdsStructuredTypeReader.readElementList(entry.getKey(),
					entry.getValue(), cdsModel);
				entity.addElements(elements);
			}
		}
	}

	private void addElementsToBoundActions(Map<String, JsonNode> entityObjects) {
		// Visits only concrete entities with at least one bound action; each action's JSON is
		// taken from the entity's 'actions' object under the action's qualified name, then
		// parameters and return type are read as for unbound actions.
		Stream<CdsEntity> boundedActionEntities = cdsModel.concreteEntities().filter(e -> e.actions().findFirst().isPresent());
		boundedActionEntities.forEach(e -> e.actions().forEach(a -> {
			JsonNode actionNode = entityObjects.get(((CdsEntityImpl)e).getQualifiedName()).get("actions").get(a.getQualifiedName());
			List<CdsParameter> params = CdsUnboundActionAndFunctionReader.readParameterList(a.getQualifiedName(), actionNode, cdsModel);
			((CdsActionImpl) a).addParameters(params);
			((CdsActionImpl) a).setReturnType(CdsUnboundActionAndFunctionReader.readReturnType(actionNode, cdsModel));
		}));
	}

	private void addElementsToBoundFunctions(Map<String, JsonNode> entityObjects) {
		Stream<CdsEntity> boundedFunctionEntities = cdsModel.concreteEntities().filter(e -> e.functions().findFirst().isPresent());
		boundedFunctionEntities.forEach(e -> e.functions().forEach(f -> {
			// Bound functions are looked up in the same 'actions' object as bound actions, so the
			// entity's JSON holds both kinds under that key.
			JsonNode functionNode = entityObjects.get(((CdsEntityImpl)e).getQualifiedName()).get("actions").get(f.getQualifiedName());
			List<CdsParameter> params = CdsUnboundActionAndFunctionReader.readParameterList(f.getQualifiedName(), functionNode, cdsModel);
			((CdsFunctionImpl) f).addParameters(params);
			((CdsFunctionImpl) f).setReturnType(CdsUnboundActionAndFunctionReader.readReturnType(functionNode, cdsModel));
		}));
	}

	private void addElementsToUnboundActions(Map<String, JsonNode> actionObjects) {

		for (Entry<String, JsonNode> entry : actionObjects.entrySet()) {
			Optional<CdsAction> actionOptional = cdsModel.findAction(entry.getKey());
			if (actionOptional.isPresent()) {
				CdsActionImpl action = (CdsActionImpl) actionOptional.get();
				// Parameters are read only now, after every type and entity exists, so their type
				// references resolve against the model.
				List<CdsParameter> params = CdsUnboundActionAndFunctionReader.readParameterList(entry.getKey(),
						entry.getValue(), cdsModel);
				action.addParameters(params);
				action.setReturnType(CdsUnboundActionAndFunctionReader.readReturnType(entry.getValue(), cdsModel));
			}
		}
	}

	private void addElementsToUnboundFunctions(Map<String, JsonNode> functionObjects) {

		for (Entry<String, JsonNode> entry : functionObjects.entrySet()) {
			Optional<CdsFunction> functionOptional = cdsModel.findFunction(entry.getKey());
			if (functionOptional.isPresent()) {
				CdsFunctionImpl function = (CdsFunctionImpl) functionOptional.get();

				List<CdsParameter> params = CdsUnboundActionAndFunctionReader.readParameterList(entry.getKey(),
						entry.getValue(), cdsModel);
				function.addParameters(params);

				function.setReturnType(CdsUnboundActionAndFunctionReader.readReturnType(entry.getValue(), cdsModel));
			}
		}
	}

	private void readUnboundActions(Map<String, JsonNode> actionDefs) {

		for (Entry<String, JsonNode> entry : actionDefs.entrySet()) {
			// Creates the action without parameters or return type; addElementsToUnboundActions
			// adds them later.
			CdsAction action = CdsUnboundActionAndFunctionReader.readAction(entry.getKey(), entry.getValue());
			cdsModel.addAction(action);
		}
	}

	private void readUnboundFunctions(Map<String, JsonNode> functionDefs) {

		for (Entry<String, JsonNode> entry : functionDefs.entrySet()) {
			CdsFunction function = CdsUnboundActionAndFunctionReader.readFunction(entry.getKey(), entry.getValue());
			cdsModel.addFunction(function);
		}
	}

	/**
	 * Reads an inline element type: 'elements' or 'payload' give a structured type read with an
	 * empty name, 'items' an arrayed type whose item type is found by name or read recursively,
	 * then association or composition and 'cds.' simple types. A named non-'cds.' type is not
	 * resolved here, so the item-type calls in this class try findType first; anything left
	 * unresolved throws.
	 */
	public static CdsType readType(String pathToElement, JsonNode csn, CdsModel model) {
		if (csn.has("elements") || csn.has("payload")) {
			return CdsStructuredTypeReader.read("", csn, model);
		}
		if (csn.has("items")) {
			JsonNode items = csn.get("items");
			CdsType type = findType(items, model).orElseGet(() -> readType(pathToElement, items, model));
			return new CdsArrayedTypeImpl(pathToElement, type);
		}
		if (csn.has("type")) {
			JsonNode typeName = csn.get("type");
			if (typeName != null) {
				String type = typeName.asText();
				if (type.equals("cds.Association") || type.equals("cds.Composition")) {
					return new CdsAssociationReader(model).read(pathToElement, csn);
				}
				if (type.startsWith("cds.")) {
					return CdsSimpleTypeReader.read(pathToElement, csn);
				}
			}
		}
		throw new CdsException(
				"Missing type for element '" + pathToElement + "'. Please add the element type in the CDS model.");
	}

	/**
	 * Returns empty when the node has no 'type'; otherwise asks the model, and with a CdsModelImpl
	 * a name that is only an entity is also found.
	 */
	public static Optional<CdsType> findType(JsonNode csn, CdsModel model) {
		if (csn.has("type")) {
			JsonNode typeName = csn.get("type");
			if (typeName != null) {
				return model.findType(typeName.asText());
			}
		}
		return Optional.empty();
	}
}
