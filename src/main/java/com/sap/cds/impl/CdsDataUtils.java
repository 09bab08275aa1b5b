package com.sap.cds.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Utilities to process lists and maps which represent CDS data.
 */
public class CdsDataUtils {

	private CdsDataUtils() {}
	
	@SuppressWarnings("unchecked")
	public static <T> List<T> copyList(List<T> original) {
		// Every element goes through copyIfListOrMap, so nested lists and maps are copied all the
		// way down, and scalar values are kept.
		return original.stream().map(e -> (T) copyIfListOrMap(e)).collect(Collectors.toList());
	}
	
	public static Map<String,Object> copyMap(Map<String,?> original) {
		// Collects into a HashMap with put, which keeps null values where Collectors.toMap would
		// throw.
		return original.entrySet().stream().collect(HashMap::new,
				(m,e) -> m.put(e.getKey(), copyIfListOrMap(e.getValue())), HashMap::putAll);
	}
	
	/**
	 * When presented with CDS data, performs a deep copy of contained lists and maps.
	 *
	 * @param original the source
	 * @return a deep copy
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object copyIfListOrMap(Object original) {
		if(original instanceof List) {
			return copyList((List) original);
		}
		if(original instanceof Map) {
			return copyMap((Map) original);
		}
		// Any other value, including null, is returned as is and shared with the original.
		return original;
	}
}
