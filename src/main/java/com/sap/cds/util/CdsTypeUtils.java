package com.sap.cds.util;

import com.sap.cds.CdsException;
import com.sap.cds.reflect.CdsBaseType;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

public class CdsTypeUtils {

	private static final DateTimeFormatter SQL_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private CdsTypeUtils() {}
	
	/**
	 * Returns the CDS base type for a Java type
	 * 
	 * @param javaType
	 *            the Java type of the CDS type
	 * @return the corresponding CDS base type
	 */
	public static CdsBaseType cdsType(Class<?> javaType) {
		// Only boxed types map; primitives such as int have other names and fall through to the
		// exception.
		switch (javaType.getName()) {
		case "java.lang.Boolean":
			return CdsBaseType.BOOLEAN;
		case "java.util.UUID":
			return CdsBaseType.UUID;
		case "java.lang.Integer":
			return CdsBaseType.INTEGER;
		case "java.lang.Long":
			return CdsBaseType.INTEGER64;
		case "java.math.BigDecimal":
			return CdsBaseType.DECIMAL;
		case "java.lang.Double":
			return CdsBaseType.DOUBLE;
		case "java.time.LocalDate":
			return CdsBaseType.DATE;
		case "java.time.LocalTime":
			return CdsBaseType.TIME;
		case "java.time.Instant":
			return CdsBaseType.TIMESTAMP;
		case "java.lang.String":
			return CdsBaseType.STRING;

		}
		throw new CdsException("Cannot find CDS base type for Java type '" + javaType + "'");
	}
	
	/**
	 * Accepts Instant, ZonedDateTime, ISO zoned string or SQL Timestamp; null passes through as
	 * null.
	 */
	private static Instant instant(Object object) {
		if (object == null) {
			return null;
		} else if (object instanceof Instant) {
			return (Instant) object;
		} else if (object instanceof ZonedDateTime) {
			return ((ZonedDateTime) object).toInstant();
		} else if (object instanceof String) {
			// Strings need a zone or offset, for example "2020-01-01T10:00:00Z"; a local string
			// without one fails to parse.
			return ZonedDateTime.parse((CharSequence) object).toInstant();
		} else if (object instanceof Timestamp) {
			return ((Timestamp) object).toInstant();
		} else {
			throw new IllegalArgumentException(
					"Unexpected Java class for element with type cds.Timestamp: " + object.getClass().getName());
		}
	}
	
	/**
	 * Converts the given time to the {@link CdsBaseType#TIMESTAMP timestamp} base
	 * type of CAP
	 * 
	 * @param object
	 *            the time
	 * @return the converted {@link Instant}
	 */
	public static Instant timestamp(Object object) {
		return timestamp(instant(object));
	}
	/**
	 * For example 10:00:00.1234567 becomes 10:00:00.123456.
	 */
	public static Instant timestamp(Instant i) {
		if (i == null) {
			return null;
		} else {
			// truncate to micros for consistency
			return i.truncatedTo(ChronoUnit.MICROS);
		}
	}

	/**
	 * Converts the given time to a timestamp with the given number of fractional digits of seconds.
	 */
	public static Instant timestamp(Object object, int fractionalSeconds) {
		return timestamp(instant(object), fractionalSeconds);
	}

	/**
	 * Cuts the instant to the given number of fractional digits of seconds.
	 */
	public static Instant timestamp(Instant i, int fractionalSeconds) {
		if (i == null) {
			return null;
		}
		long unit = (long) Math.pow(10, 9 - Math.max(0, Math.min(9, fractionalSeconds)));
		return i.minusNanos(i.getNano() % unit);
	}

	/**
	 * Writes the instant as SQL timestamp text in UTC, e.g. 2020-01-02 03:04:05.1234567, with the
	 * given number of fractional digits; null gives null.
	 */
	public static String sqlTimestamp(Instant i, int fractionalSeconds) {
		if (i == null) {
			return null;
		}
		String text = SQL_TIMESTAMP.format(i.atOffset(ZoneOffset.UTC));
		if (fractionalSeconds > 0) {
			String nanos = String.format("%09d", i.getNano());
			text += "." + nanos.substring(0, Math.min(9, fractionalSeconds));
		}
		return text;
	}

	/**
	 * Reads an instant from ISO text with an offset, or from SQL timestamp text in UTC.
	 */
	public static Instant parseInstant(String text) {
		try {
			return ZonedDateTime.parse(text).toInstant();
		} catch (DateTimeParseException e) {
			return LocalDateTime.parse(text.trim().replace(' ', 'T')).toInstant(ZoneOffset.UTC);
		}
	}

	/**
	 * @return the UUID as text in lower case; other values are returned as they are
	 */
	public static Object parseUuid(Object value) {
		if (value instanceof UUID || value instanceof String) {
			return UUID.fromString(value.toString()).toString();
		}
		return value;
	}

	/**
	 * Converts the given time to the {@link CdsBaseType#DATETIME datetime} base
	 * type of CAP
	 * 
	 * @param object
	 *            the time
	 * @return the converted {@link Instant}
	 */
	public static Instant dateTime(Object object) {
		return dateTime(instant(object));
	}
	/**
	 * For example 10:00:00.999 becomes 10:00:00, truncated rather than rounded.
	 */
	public static Instant dateTime(Instant i) {
		if (i == null) {
			return null;
		} else {
			// truncate to seconds for consistency
			return i.truncatedTo(ChronoUnit.SECONDS);
		}
	}
}
