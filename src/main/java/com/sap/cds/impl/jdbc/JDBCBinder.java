/*
 * Converts values between Java and JDBC for CDS base types: setValue binds a statement parameter
 * and getValue reads a result column, each picking a path by CDS type and by the value's Java
 * class. Temporal and large object transfers go through abstract hooks that each database subclass
 * implements. The fractional-second precision given to the constructor is applied to TIMESTAMP
 * values on both write and read, and per-thread Calendar instances are offered to subclasses.
 */
package com.sap.cds.impl.jdbc;

import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.util.CdsTypeUtils;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class JDBCBinder {

	/**
	 * The precision goes to CdsTypeUtils.timestamp both when binding TIMESTAMP strings and when
	 * reading TIMESTAMP columns, so both directions use the same precision.
	 */
	protected JDBCBinder(int timestampFractionalSeconds) {
		this.timestampFractionalSeconds = timestampFractionalSeconds;
	}

	/**
	 * Empty on each thread until getCalendarForDefaultTimeZone fills it, whereas UTC builds its
	 * calendar on first get; Calendar is mutable, so each thread holds its own instance.
	 */
	private static final ThreadLocal<Calendar> LOCAL_CALENDAR = new ThreadLocal<Calendar>();
	protected static final ThreadLocal<Calendar> UTC = ThreadLocal.withInitial(() -> Calendar.getInstance(TimeZone.getTimeZone("UTC")));

	private final int timestampFractionalSeconds;


	/**
	 * Strings with a known CDS type are parsed first and bound as typed values; LocalDate.parse
	 * and LocalTime.parse throw DateTimeParseException on text not in ISO form. Everything else is
	 * dispatched on its Java class, and a null value matches no branch and reaches setObject with
	 * null.
	 */
	public void setValue(PreparedStatement pstmt, int i, Object value, CdsBaseType cdsType)
			throws SQLException {
		if (cdsType != null && value instanceof String) {
			String val = (String) value;

			switch (cdsType) {
				case TIMESTAMP :
					setInstant(pstmt, i, CdsTypeUtils.timestamp(val, timestampFractionalSeconds));
					break;

				case DATETIME :
					setInstant(pstmt, i, CdsTypeUtils.dateTime(val));
					break;

				case DATE :
					setLocalDate(pstmt, i, LocalDate.parse(val));
					break;

				case TIME :
					setLocalTime(pstmt, i, LocalTime.parse(val));
					break;

				case UUID :
					// The UUID text is passed through CdsTypeUtils.parseUuid and bound as a
					// string, not as a native UUID value.
					pstmt.setString(i, (String) CdsTypeUtils.parseUuid(val));
					break;

				default :
					pstmt.setObject(i, val);
			}
		} else if (value instanceof Instant) {
			setInstant(pstmt, i, (Instant) value);
		} else if (value instanceof LocalDate) {
			setLocalDate(pstmt, i, (LocalDate) value);
		} else if (value instanceof LocalTime) {
			setLocalTime(pstmt, i, (LocalTime) value);
		} else if (value instanceof ZonedDateTime) {
			setZonedDateTime(pstmt, i, (ZonedDateTime) value);
		} else if (value instanceof Timestamp) {
			setInstant(pstmt, i, ((Timestamp) value).toInstant());
		} else if (value instanceof Time) {
			setLocalTime(pstmt, i, ((Time) value).toLocalTime());
		} else if (value instanceof Date) {
			setLocalDate(pstmt, i, ((Date) value).toLocalDate());
		} else if (value instanceof Reader) {
			setLargeString(pstmt, i, (Reader) value);
		} else if (value instanceof InputStream) {
			setLargeBinary(pstmt, i, (InputStream) value);
		} else {
			pstmt.setObject(i, value);
		}
	}

	/**
	 * Reuses the CdsTypeUtils.dateTime step applied to DATETIME strings; toInstant drops the zone,
	 * so only the instant is bound.
	 */
	private void setZonedDateTime(PreparedStatement pstmt, int i, ZonedDateTime zonedDateTime) throws SQLException {
		setInstant(pstmt, i, CdsTypeUtils.dateTime(zonedDateTime.toInstant()));
	}

	protected abstract void setLocalTime(PreparedStatement pstmt, int i, LocalTime value) throws SQLException;

	protected abstract void setLocalDate(PreparedStatement pstmt, int i, LocalDate value) throws SQLException;

	protected abstract void setInstant(PreparedStatement pstmt, int i, Instant value) throws SQLException;

	protected abstract void setLargeString(PreparedStatement pstmt, int i, Reader value) throws SQLException;

	protected abstract void setLargeBinary(PreparedStatement pstmt, int i, InputStream value) throws SQLException;

	/**
	 * The cast is unchecked: the caller's T must match the class the chosen branch returns, or a
	 * ClassCastException appears where the result is assigned. Without a CDS type the driver's
	 * getObject decides the class.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(ResultSet result, CdsBaseType cdsType, boolean isMediaType, int i) throws SQLException {
		if (cdsType != null) {
			return (T) getValueFromResult(result, cdsType, isMediaType, i);
		} else {
			return (T) result.getObject(i);
		}
	}

	private Object getValueFromResult(ResultSet result, CdsBaseType cdsType, boolean isMediaType, int i)
			throws SQLException {
		switch (cdsType) {
			case BINARY:
			case HANA_BINARY:
				return result.getBytes(i);
			case BOOLEAN:
				// Primitive getters return false or zero for SQL NULL, so wasNull is checked right
				// after each read to return null instead.
				boolean bool = result.getBoolean(i);
				return result.wasNull() ? null : bool;
			case DECIMAL:
			case HANA_SMALLDECIMAL:
			case DECIMAL_FLOAT:
				// getBigDecimal, like getBytes, already returns null for SQL NULL, so no wasNull
				// check is needed.
				return result.getBigDecimal(i);
			case DOUBLE:
				double dbl = result.getDouble(i);
				return result.wasNull() ? null : dbl;
			case HANA_REAL:
				float real = result.getFloat(i);
				return result.wasNull() ? null : real;
			case HANA_SMALLINT:
			case HANA_TINYINT:
				short smallInt = result.getShort(i);
				return result.wasNull() ? null : smallInt;
			case INTEGER:
				int in = result.getInt(i);
				return result.wasNull() ? null : in;
			case INTEGER64:
				long int64 = result.getLong(i);
				return result.wasNull() ? null : int64;
			case TIME:
				return getLocalTime(result, i);
			case DATE:
				return getLocalDate(result, i);
			case TIMESTAMP:
				return CdsTypeUtils.timestamp(getInstant(result, i), timestampFractionalSeconds);
			case DATETIME:
				return CdsTypeUtils.dateTime(getInstant(result, i));
			case LARGE_BINARY:
				// Media types come back as a stream from the subclass hook; other large binaries
				// are read fully into a byte array.
				if (isMediaType) {
					return getLargeBinary(result, i);
				} else {
					return result.getBytes(i);
				}
			case HANA_CLOB:
			case LARGE_STRING:
				// Non-media large strings fall through to the STRING case and are read as one
				// String.
				if (isMediaType) {
					return getLargeString(result, i);
				}
			case STRING:
				String text = result.getString(i);
				return result.wasNull() ? null : text;
			default:
				return result.getObject(i);
		}
	}

	protected abstract Object getLocalTime(ResultSet result, int i) throws SQLException;

	protected abstract Object getLocalDate(ResultSet result, int i) throws SQLException;

	protected abstract Instant getInstant(ResultSet result, int i) throws SQLException;

	protected abstract Reader getLargeString(ResultSet result, int i) throws SQLException;

	protected abstract InputStream getLargeBinary(ResultSet result, int i) throws SQLException;

	/**
	 * Returns the Calendar instance for the local timezone in ThreadLocal storage.
	 *
	 * @return Calendar for the default timezone.
	 */
	protected static Calendar getCalendarForDefaultTimeZone() {
		Calendar calendar = LOCAL_CALENDAR.get();
		// The cached calendar is replaced when the default zone's display name no longer matches,
		// for example after TimeZone.setDefault; otherwise the same instance is reused on this
		// thread.
		if (null == calendar || !calendar.getTimeZone().getDisplayName().equals(TimeZone.getDefault().getDisplayName())) {
			LOCAL_CALENDAR.set(Calendar.getInstance(TimeZone.getDefault()));
		}
		return LOCAL_CALENDAR.get();
	}

}
