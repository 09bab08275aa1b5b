package com.sap.cds.reflect;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Map;

import com.sap.cds.CdsException;

/**
 * The built-in CDS types, each with its name in CSN and the Java type of its values.
 */
public enum CdsBaseType {

	/**
	 * Several names share a Java type, for example Int32 and Integer both give Integer, so a Java
	 * type cannot be mapped back to a single base type.
	 */
	UUID("cds.UUID", String.class), //
	BOOLEAN("cds.Boolean", Boolean.class), //
	/**
	 * Held as Short because Java's byte is signed and cannot hold 128 to 255.
	 */
	UINT8("cds.UInt8", Short.class), //
	INT16("cds.Int16", Short.class), //
	INT32("cds.Int32", Integer.class), //
	INTEGER("cds.Integer", Integer.class), //
	INT64("cds.Int64", Long.class), //
	INTEGER64("cds.Integer64", Long.class), //
	DECIMAL("cds.Decimal", BigDecimal.class), //
	DECIMAL_FLOAT("cds.DecimalFloat", BigDecimal.class), //
	DOUBLE("cds.Double", Double.class), //
	DATE("cds.Date", LocalDate.class), //
	TIME("cds.Time", LocalTime.class), //
	DATETIME("cds.DateTime", Instant.class), //
	TIMESTAMP("cds.Timestamp", Instant.class), //
	STRING("cds.String", String.class), //
	LARGE_STRING("cds.LargeString", String.class), //
	BINARY("cds.Binary", byte[].class), //
	LARGE_BINARY("cds.LargeBinary", byte[].class), //
	VECTOR("cds.Vector", com.sap.cds.CdsVector.class), //
	MAP("cds.Map", Map.class), //
	HANA_SMALLINT("cds.hana.SMALLINT", Short.class), //
	HANA_TINYINT("cds.hana.TINYINT", Short.class), //
	HANA_SMALLDECIMAL("cds.hana.SMALLDECIMAL", BigDecimal.class), //
	HANA_REAL("cds.hana.REAL", Float.class), //
	HANA_CLOB("cds.hana.CLOB", String.class), //
	HANA_BINARY("cds.hana.BINARY", byte[].class), //
	/**
	 * Fallback entry with Object as its Java type.
	 */
	UNDEFINED("cds.undefined", Object.class);

	private final String cdsName;
	private final Class<?> javaType;

	CdsBaseType(String cdsName, Class<?> javaType) {
		this.cdsName = cdsName;
		this.javaType = javaType;
	}

	public String cdsName() {
		return cdsName;
	}

	public Class<?> javaType() {
		return javaType;
	}

	/**
	 * @param cdsName the CSN name of the type, e.g. {@code cds.String}
	 * @return the base type with that name
	 * @throws CdsException if there is no base type with that name
	 */
	public static CdsBaseType cdsType(String cdsName) {
		// Exact, case-sensitive match on the CSN name, found by a linear search. An unknown name
		// such as cds.string throws CdsException instead of returning null.
		return Arrays.stream(values()).filter(t -> t.cdsName.equals(cdsName)).findFirst()
				.orElseThrow(() -> new CdsException("Unknown CDS base type " + cdsName));
	}

}
