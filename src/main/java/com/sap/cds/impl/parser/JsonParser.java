/*
 * Reads one JSON object from a reader into a map using a shared Jackson mapper. The reader is
 * closed in every case, and read failures become a CdsDataStoreException.
 */
package com.sap.cds.impl.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.CdsDataStoreException;

/**
 * Reads JSON objects into maps.
 */
public final class JsonParser {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonParser() {
	}

	public static Map<String, Object> map(Reader reader) {
		try (Reader r = reader) {
			return MAPPER.readValue(r, new TypeReference<Map<String, Object>>() {
			});
		} catch (IOException e) {
			throw new CdsDataStoreException("Failed to read JSON data", e);
		}
	}

}
