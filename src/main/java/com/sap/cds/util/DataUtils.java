package com.sap.cds.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.sap.cds.SessionContext;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;

/**
 * Reads and writes nested data by dotted paths, such as <code>author.name</code>.
 */
public final class DataUtils {

	private DataUtils() {
	}

	/**
	 * @return a copy of the data, with copies of its nested maps and lists
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> copyMap(Map<String, Object> data) {
		// The copy is a HashMap, so key order is not kept. Values other than maps and lists are
		// shared with the original, not copied.
		Map<String, Object> copy = new HashMap<>();
		data.forEach((k, v) -> copy.put(k, copy(v)));
		return copy;
	}

	@SuppressWarnings("unchecked")
	private static Object copy(Object value) {
		if (value instanceof Map<?, ?> map) {
			return copyMap((Map<String, Object>) map);
		}
		if (value instanceof List<?> list) {
			return list.stream().map(DataUtils::copy).collect(Collectors.toList());
		}
		return value;
	}

	/**
	 * @return the values of the concrete keys of the entity in the data, null for those it lacks
	 */
	public static Map<String, Object> keyValues(CdsEntity entity, Map<String, Object> data) {
		return keyValues(CdsModelUtils.concreteKeyNames(entity), data, false);
	}

	/**
	 * @param nonNull true if a key without a value is an error
	 * @return the values of the keys in the data
	 * @throws NullPointerException if nonNull and a key has no value
	 */
	public static Map<String, Object> keyValues(Set<String> keyNames, Map<String, Object> data, boolean nonNull) {
		Map<String, Object> keyValues = new HashMap<>();
		for (String key : keyNames) {
			// Key names may be dotted paths into nested maps. A missing key, and a key mapped to
			// null, both give null.
			Object value = getOrDefault(data, key, null);
			if (nonNull) {
				Objects.requireNonNull(value, key);
			}
			keyValues.put(key, value);
		}
		return keyValues;
	}

	/**
	 * Gives each key element of type UUID that has no value in the data a random UUID.
	 *
	 * @return true if a key was generated
	 */
	public static boolean generateUuidKeys(CdsEntity entity, Map<String, Object> data) {
		boolean generated = false;
		// Only concrete keys that are not associations are considered. The data must be mutable.
		for (CdsElement key : (Iterable<CdsElement>) entity.concreteNonAssociationElements().filter(CdsElement::isKey)::iterator) {
			// An explicit null counts as missing and is replaced. The generated UUID is stored as
			// text.
			if (key.getType().isSimpleType(CdsBaseType.UUID) && data.get(key.getName()) == null) {
				data.put(key.getName(), UUID.randomUUID().toString());
				generated = true;
			}
		}
		return generated;
	}

	/**
	 * @return the value at the dotted path in the data, or the default value if there is none
	 */
	@SuppressWarnings("unchecked")
	public static Object getOrDefault(Map<String, Object> data, String path, Object defaultValue) {
		Object value = data;
		// A key that is present with a null value gives null, not the default. A non-map value
		// along the path gives the default.
		for (String segment : path.split("\\.")) {
			if (!(value instanceof Map<?, ?> map) || !map.containsKey(segment)) {
				return defaultValue;
			}
			value = ((Map<String, Object>) map).get(segment);
		}
		return value;
	}

	/**
	 * @return the name the row count of the given element is kept under
	 */
	public static String countName(String path) {
		// For example, books becomes books@count.
		return path + "@count";
	}

	/**
	 * Creates the maps along the path, up to its parent; if create is false nothing happens.
	 */
	public static void createPath(Map<String, Object> data, String path, boolean create) {
		if (!create) {
			return;
		}
		// ? marks are removed, so author?.name creates the map author. The last segment is not
		// put.
		String[] segments = path.replace("?", "").split("\\.");
		Map<String, Object> current = data;
		for (int i = 0; i < segments.length - 1; i++) {
			current = child(current, segments[i]);
		}
	}

	/**
	 * Puts the value under the path, creating the maps along it; a null value is not put.
	 */
	public static void resolvePathAndAdd(Map<String, Object> data, String path, Object value) {
		if (value == null) {
			return;
		}
		// Unlike createPath, ? is not removed from the path here.
		putPath(data, path, value);
	}

	public static void putPath(Map<String, Object> data, String path, Object value) {
		String[] segments = path.split("\\.");
		Map<String, Object> current = data;
		for (int i = 0; i < segments.length - 1; i++) {
			current = child(current, segments[i]);
		}
		// Any value already under the last segment is overwritten.
		current.put(segments[segments.length - 1], value);
	}

	/**
	 * Puts the value under the path if put is true.
	 */
	public static void putPath(Map<String, Object> data, String path, Object value, boolean put) {
		if (put) {
			putPath(data, path, value);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> child(Map<String, Object> data, String key) {
		// A key mapped to null also gets a new map. A value that is not a map throws
		// ClassCastException.
		return (Map<String, Object>) data.computeIfAbsent(key, k -> new HashMap<>());
	}

	/**
	 * @return the value under the path
	 * @throws RuntimeException from the supplier if a map along the path or the value is missing
	 */
	@SuppressWarnings("unchecked")
	public static <X extends RuntimeException> Object getPathOrElseThrow(Map<String, Object> data, String path,
			Supplier<X> exception) {
		Object current = data;
		for (String segment : path.split("\\.")) {
			// A present null is returned as null at the last segment. In the middle of the path, a
			// null makes the next segment throw.
			if (!(current instanceof Map) || !((Map<String, Object>) current).containsKey(segment)) {
				throw exception.get();
			}
			current = ((Map<String, Object>) current).get(segment);
		}
		return current;
	}

	/**
	 * @return true if the data of a forward association holds only keys its foreign keys refer to,
	 *         so it sets the reference instead of giving data of the target
	 */
	public static boolean isFkUpdate(CdsElement association, Map<String, Object> targetValues, SessionContext session) {
		// Empty values give false. Every given key must be one of the association's foreign key
		// targets.
		return !targetValues.isEmpty()
				&& new OnConditionAnalyzer(association, false, session).fwdAssocKeys().containsAll(targetValues.keySet());
	}

	/**
	 * Puts the rows of an expanded association into their parent rows: a child row belongs to a
	 * parent row if its values of the mapping's keys equal the parent row's values of the mapping's
	 * values. Helper values, whose names start with the prefix, are removed from the child rows.
	 */
	public static void merge(List<Map<String, Object>> parents, List<? extends Map<String, Object>> children,
			String name, Map<String, String> mapping, String prefix, boolean addCount) {
		List<String> childKeys = new ArrayList<>(mapping.keySet());
		// Rows are grouped before prefixed keys are removed below, because the child keys may
		// themselves be such helper values. Keys are lists compared element by element, so an
		// Integer 1 does not match a Long 1.
		Map<List<Object>, List<Map<String, Object>>> byParent = children.stream()
				.collect(Collectors.groupingBy(c -> values(c, childKeys), HashMap::new, Collectors.toList()));
		List<String> parentKeys = childKeys.stream().map(mapping::get).toList();
		for (Map<String, Object> parent : parents) {
			List<Object> key = values(parent, parentKeys);
			// A parent with any null key value gets an empty list, since null never matches. Each
			// parent gets its own list, but the row maps in it are shared with the children.
			List<Map<String, Object>> rows = key.stream().anyMatch(Objects::isNull) ? new ArrayList<>()
					: new ArrayList<>(byParent.getOrDefault(key, List.of()));
			// Child maps are changed in place.
			rows.forEach(r -> r.keySet().removeIf(k -> k.startsWith(prefix)));
			putPath(parent, name, rows);
			if (addCount) {
				putPath(parent, countName(name), (long) rows.size());
			}
		}
		// Helper values are removed from the parents only after every lookup has been done. Each
		// one is removed as a top-level key named by its whole path.
		parents.forEach(p -> parentKeys.stream().filter(k -> k.startsWith(prefix)).forEach(p::remove));
	}

	/**
	 * Puts the counts of the expanded association into their parent rows; each count row has the
	 * values of the mapping's keys and the value "count".
	 */
	public static void addCounts(List<Map<String, Object>> parents, List<? extends Map<String, Object>> counts,
			String name, Map<String, String> mapping) {
		List<String> childKeys = new ArrayList<>(mapping.keySet());
		List<String> parentKeys = childKeys.stream().map(mapping::get).toList();
		Map<List<Object>, Object> byParent = new HashMap<>();
		// Unlike merge, null key values match like any other value. A later count row with the
		// same key replaces an earlier one.
		counts.forEach(c -> byParent.put(values(c, childKeys), c.get("count")));
		for (Map<String, Object> parent : parents) {
			// A parent with no count row gets 0. A count that is not a Number throws
			// ClassCastException.
			Object count = byParent.getOrDefault(values(parent, parentKeys), 0L);
			putPath(parent, countName(name), ((Number) count).longValue());
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Object> values(Map<String, ?> data, List<String> paths) {
		List<Object> values = new ArrayList<>(paths.size());
		for (String path : paths) {
			Object current = data;
			for (String segment : path.split("\\.")) {
				// A missing segment or a value that is not a map along the path gives null.
				current = current instanceof Map ? ((Map<String, Object>) current).get(segment) : null;
			}
			values.add(current);
		}
		return values;
	}

}
