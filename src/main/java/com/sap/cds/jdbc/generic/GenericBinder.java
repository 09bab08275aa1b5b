/*
 * Converts Java values to and from JDBC parameters and result columns for databases with standard
 * SQL types. Vectors go as little-endian float bytes through RealVectorUtils, and dates and times
 * go through java.sql Date and Time. Instants are written and read as timestamps with the calendar
 * from UTC, and large strings and binaries go as streams. The base class calls these hooks; the
 * constructor only passes the fractional-seconds precision and time zone on to it.
 */
package com.sap.cds.jdbc.generic;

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
import java.util.TimeZone;

import com.sap.cds.CdsVector;
import com.sap.cds.impl.builder.model.RealVector;
import com.sap.cds.impl.util.RealVectorUtils;

/**
 * Binds temporal values and large objects through the standard JDBC types; timestamps are bound
 * in UTC.
 */
public class GenericBinder extends AbstractValueBinder {

	public GenericBinder(int timestampFractionalSeconds, TimeZone timeZone) {
		super(timestampFractionalSeconds, timeZone);
	}

	/**
	 * Vectors are stored as their floats, 4 bytes each in little-endian order, as the vector
	 * functions of SQLite and H2 read them.
	 */
	@Override
	protected void setRealVector(PreparedStatement pstmt, int i, Object vector) throws SQLException {
		// A vector may arrive as a CdsVector, a raw float array or any other object, whose
		// toString text RealVector.vector parses; null stays null all the way to setBytes.
		float[] floats = switch (vector) {
			case null -> null;
			case CdsVector v -> v.floats();
			case float[] f -> f;
			default -> RealVector.vector(vector.toString()).floats();
		};
		pstmt.setBytes(i, RealVectorUtils.toByteArray(floats));
	}

	@Override
	protected CdsVector getRealVector(ResultSet result, int i) throws SQLException {
		// A NULL column yields null rather than an empty vector, and the bytes are decoded with
		// the same little-endian layout used for writing.
		byte[] bytes = result.getBytes(i);
		return bytes == null ? null : RealVector.vector(RealVectorUtils.toFloatArray(bytes));
	}

	@Override
	protected void setLocalTime(PreparedStatement pstmt, int i, LocalTime localTime) throws SQLException {
		pstmt.setTime(i, Time.valueOf(localTime));
	}

	@Override
	protected void setLocalDate(PreparedStatement pstmt, int i, LocalDate localDate) throws SQLException {
		pstmt.setDate(i, Date.valueOf(localDate));
	}

	@Override
	protected void setInstant(PreparedStatement pstmt, int i, Instant instant) throws SQLException {
		// The UTC calendar makes the driver interpret the timestamp in UTC rather than in the
		// JVM's default zone.
		pstmt.setTimestamp(i, Timestamp.from(instant), UTC.get());
	}

	@Override
	protected void setLargeBinary(PreparedStatement pstmt, int i, InputStream stream) throws SQLException {
		pstmt.setBinaryStream(i, stream);
	}

	@Override
	protected void setLargeString(PreparedStatement pstmt, int i, Reader reader) throws SQLException {
		pstmt.setCharacterStream(i, reader);
	}

	@Override
	protected LocalTime getLocalTime(ResultSet result, int i) throws SQLException {
		// NULL columns map to null, as in the other getters.
		Time time = result.getTime(i);
		return time == null ? null : time.toLocalTime();
	}

	@Override
	protected LocalDate getLocalDate(ResultSet result, int i) throws SQLException {
		Date date = result.getDate(i);
		return date == null ? null : date.toLocalDate();
	}

	@Override
	protected Instant getInstant(ResultSet result, int i) throws SQLException {
		// Reading with the same UTC calendar mirrors setInstant, so an instant that is written
		// reads back as the same instant, up to the column's precision.
		Timestamp timestamp = result.getTimestamp(i, UTC.get());
		return timestamp == null ? null : timestamp.toInstant();
	}

	@Override
	protected Reader getLargeString(ResultSet result, int i) throws SQLException {
		return result.getCharacterStream(i);
	}

	@Override
	protected InputStream getLargeBinary(ResultSet result, int i) throws SQLException {
		return result.getBinaryStream(i);
	}

}
