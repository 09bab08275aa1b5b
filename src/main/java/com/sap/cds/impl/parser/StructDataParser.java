package com.sap.cds.impl.parser;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.CdsDataStoreException;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsType;

/**
 * Reads data held as JSON text, such as the values of arrayed and map elements.
 */
public final class StructDataParser {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private StructDataParser() {
	}

	/**
	 * @return the JSON value as maps, lists, strings, numbers and booleans
	 */
	public static Object parse(String json) {
		try {
			// Objects become maps, arrays lists, and numbers Integer, Long, BigInteger or Double.
			return MAPPER.readValue(json, Object.class);
		} catch (JsonProcessingException e) {
			throw new CdsDataStoreException("Failed to read JSON data", e);
		}
	}

	/**
	 * @return the items of the JSON array; items of temporal and decimal types are converted from
	 *         their JSON form
	 */
	public static List<?> parseArrayOf(CdsType itemType, String json) {
		// No JSON gives null, not an empty list.
		if (json == null) {
			return null;
		}
		// The JSON must be an array, else the cast throws ClassCastException.
		List<?> items = (List<?>) parse(json);
		if (!itemType.isSimple()) {
			// Items of structured types stay the maps Jackson read.
			return items;
		}
		return items.stream().map(i -> convert(itemType.as(CdsSimpleType.class), i)).collect(Collectors.toList());
	}

	private static Object convert(CdsSimpleType type, Object value) {
		// Null items stay null.
		if (value == null) {
			return null;
		}
		return switch (type.getType()) {
		// Temporal items must be strings in the ISO forms the java.time parse methods read, else
		// they throw DateTimeParseException.
		case DATE -> LocalDate.parse(value.toString());
		case TIME -> LocalTime.parse(value.toString());
		case DATETIME, TIMESTAMP -> Instant.parse(value.toString());
		// Going through toString takes numbers and strings alike.
		case DECIMAL, DECIMAL_FLOAT -> new BigDecimal(value.toString());
		default -> value;
		};
	}

}
