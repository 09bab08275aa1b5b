/*
 * Gathers the string names used to read a CDS model held as JSON. These include annotation names
 * that start with "@", attribute names such as "definitions", "elements" and "kind", and type
 * names such as "cds.Association". The class holds no state and cannot be instantiated, so callers
 * only reference its static fields.
 */
package com.sap.cds.reflect.impl.reader.model;

/**
 * This class contains the constants used to read and interpret the CDS Model.
 */
public final class CdsConstants {

	/**
	 * Private so that the class stays a holder of static fields and no instance can be made from
	 * outside.
	 */
	private CdsConstants() {
		// Prevent instantiation
	}

	// ------------------------------------------------------------------------------------
	// Commonly used constants for the CDS Model
	// ------------------------------------------------------------------------------------
	public static final String ANNOTATION_ISDELETABLE = "@Capabilities.DeleteRestrictions.Deletable";
	/**
	 * The three capability annotation names differ only in their operation word. Each one ends
	 * with that word, so Insertable pairs with InsertRestrictions.
	 */
	public static final String ANNOTATION_ISINSERTABLE = "@Capabilities.InsertRestrictions.Insertable";
	public static final String ANNOTATION_ISUPDATABLE = "@Capabilities.UpdateRestrictions.Updatable";
	public static final String ANNOTATION_DRAFT_ENABLED = "@odata.draft.enabled";
	public static final String ANNOTATION_PERSISTENCE_NAME = "@cds.persistence.name";
	public static final String ANNOTATION_CASCADE_ALL = "@cascade.all";
	public static final String ANNOTATION_DRAFT_PREPARE_ACTION = "@Common.DraftNode.PreparationAction";
	/**
	 * Unlike its neighbours, this value has no "@" prefix, so it is a plain attribute name and not
	 * an annotation name.
	 */
	public static final String DEFAULT = "default";

	// ------------------------------------------------------------------------------------
	// The following attributes of the cds JSON model are part of the CDS compiled model.
	// If this structure changes, these constants need to be adjusted accordingly.
	// ------------------------------------------------------------------------------------

	public static final String VIEW = "view";
	/**
	 * Every field here is a static final String with a literal value, which makes it a
	 * compile-time constant. Code that uses one must be recompiled after its value changes.
	 */
	public static final String DEFINITIONS = "definitions";
	public static final String KIND = "kind";
	public static final String ELEMENTS = "elements";
	public static final String CONTEXT = "context";
	public static final String SERVICE = "service";
	public static final String ENTITY = "entity";
	public static final String ABSTRACT = "abstract";
	public static final String ITEMS = "items";
	public static final String TYPE = "type";
	public static final String KEY = "key";
	public static final String NOT_NULL = "notNull";
	public static final String LENGTH = "length";
	public static final String PRECISION = "precision";
	public static final String SCALE = "scale";
	/**
	 * These two hold qualified type names with the "cds." prefix, unlike the bare attribute names
	 * around them.
	 */
	public static final String ASSOCIATION = "cds.Association";
	public static final String COMPOSITION = "cds.Composition";
	public static final String TARGET = "target";
	public static final String CARDINALITY = "cardinality";
	public static final String ON = "on";
	public static final String QUERY = "query";
	public static final String IMPL = "impl";
	public static final String ACTIONS = "actions";
	public static final String ACTION = "action";
	public static final String FUNCTION = "function";
	public static final String RETURNS = "returns";
	public static final String PARAMS = "params";
	public static final String INDEXNUM = "indexNo";
	public static final String SRC = "src";
	public static final String MAX = "max";
	public static final String MIN = "min";
	public static final String FOREIGNKEYS = "foreignKeys";
	public static final String REDIRECTED = "redirected";
	public static final String PATH = "path";
	public static final String ONCOND = "onCond";
	public static final String ARGS = "args";
	public static final String OP = "op";
	public static final String ORIGIN = "origin";
	public static final String GENERATED_FIELD_NAME = "generatedFieldName";
	public static final String ENUM = "enum";
	public static final String FUNC = "func";
	public static final String CALL = "call";

	/**
	 * Java allows "$" in identifiers, so these field names copy the literal text, leading "$"
	 * included.
	 */
	public static final String $SELF = "$self";
	public static final String $INFERRED = "$inferred";

	public static final String VIRTUAL = "virtual";
	public static final String VERSION = "version";
	public static final String CREATOR = "creator";
	public static final String CSN = "csn";
	public static final String LOCALIZED = "localized";
	/**
	 * This value begins with "@" like an annotation name, although it sits among the plain
	 * attribute names.
	 */
	public static final String SQL_MAPPING = "@sql_mapping";
	public static final String VALUE = "value";
	public static final String SOURCE = "source";
	public static final String KEYS = "keys";

	public static final String NAMESPACE = "namespace";

	/**
	 * These three are bare lowercase names with no prefix, written the same way as the attribute
	 * names above.
	 */
	public static final String META = "meta";
	public static final String EVENT = "event";
	public static final String PAYLOAD = "payload";
}
