/*
 * Turns the "@"-prefixed fields of a JSON object into annotations. read walks the object's fields
 * and keeps only keys that isAnnotation accepts. It converts each value with Jackson into plain
 * Java objects and stores it under the key without its "@". Other readers call isAnnotation to
 * skip these keys.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.sap.cds.reflect.CdsAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CdsAnnotationReader {

	private static final ObjectMapper jackson = new ObjectMapper();
	private static final JavaType UNKNOWN_TYPE = TypeFactory.unknownType();

	private CdsAnnotationReader() {

	}

	public static List<CdsAnnotation<?>> read(JsonNode jsonObject) {
		List<CdsAnnotation<?>> list = new ArrayList<>();
		Iterator<Map.Entry<String, JsonNode>> fields = jsonObject.fields();
		while (fields.hasNext()) {
			String name = fields.next().getKey();
			if (isAnnotation(name)) {
				JsonNode value = jsonObject.get(name);
				Object val;
				try {
					// Round-trips the node through its JSON text; with the unknown type Jackson
					// yields maps, lists, strings, numbers, booleans or null, so {"a":1} becomes a
					// Map with a=1.
					val = jackson.readValue(value.toString(), UNKNOWN_TYPE);
				} catch (IOException e) {
					// If conversion fails, the raw JSON text is kept as a String rather than
					// dropping the annotation.
					val = value.toString();
				}
				// isAnnotation guarantees a leading "@", so "@readonly" is stored as "readonly".
				list.add(new CdsAnnotatableImpl.CdsAnnotationImpl<Object>(name.substring(1), val));
			}
		}

		return list;
	}

	public static boolean isAnnotation(String key) {
		return key.startsWith("@");
	}

}
