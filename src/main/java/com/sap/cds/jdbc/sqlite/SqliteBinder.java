/*
 * Converts values between Java and SQLite columns for the generic binder. Dates, times and
 * instants are written as their ISO text from toString and parsed back from text. Large strings
 * and binaries are read fully into memory and bound as one String or byte array. Decimal getters
 * are wrapped so that values read are rounded to the declared scale. Each getter returns null for
 * a NULL column before any parsing happens.
 */
package com.sap.cds.jdbc.sqlite;

import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.sap.cds.CdsException;
import com.sap.cds.jdbc.generic.GenericBinder;
import com.sap.cds.jdbc.spi.ValueBinder;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.util.CdsTypeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Function;

class SqliteBinder extends GenericBinder {
	SqliteBinder(TimeZone timeZone) {
		super(7, timeZone);
	}

	@Override
	protected Instant getInstant(ResultSet result, int i) throws SQLException {
		// Reads the instant as text, which matches setInstant storing the output of
		// Instant.toString.
		final String txt = result.getString(i);
		if (null == txt)
			return null;
		return CdsTypeUtils.parseInstant(txt);
	}

	@Override
	protected void setInstant(PreparedStatement pstmt, int i, Instant instant) throws SQLException {
		// Objects.toString with a null default binds a null instant as null, not as the text
		// "null"; the date and time setters below rely on the same rule.
		pstmt.setString(i, Objects.toString(instant, null));
	}

	@Override
	protected LocalDate getLocalDate(ResultSet result, int i) throws SQLException {
		return getAndParse(result, i, LocalDate::parse);
	}

	@Override
	protected void setLocalDate(PreparedStatement pstmt, int i, LocalDate localDate) throws SQLException {
		pstmt.setString(i, Objects.toString(localDate, null));
	}

	@Override
	protected LocalTime getLocalTime(ResultSet result, int i) throws SQLException {
		return getAndParse(result, i, LocalTime::parse);
	}

	/**
	 * Shared by the date and time getters: a NULL column yields null without calling the parser,
	 * so a parser never receives null.
	 */
	private <T> T getAndParse(ResultSet result, int i, Function<String, T> parser) throws SQLException {
		final String txt = result.getString(i);
		return null == txt ? null : parser.apply(txt);
	}

	@Override
	protected void setLocalTime(PreparedStatement pstmt, int i, LocalTime localTime) throws SQLException {
		pstmt.setString(i, Objects.toString(localTime, null));
	}

	@Override
	protected Reader getLargeString(ResultSet result, int i) throws SQLException {
		final String string = result.getString(i);
		return null == string ? null : new StringReader(string);
	}

	@Override
	protected void setLargeString(PreparedStatement pstmt, int i, Reader reader) throws SQLException {
		try {
			// The whole Reader is copied into one String before binding. An IOException is
			// rethrown as CdsException, which must be unchecked because the method may only
			// declare SQLException.
			pstmt.setString(i, CharStreams.toString(reader));
		} catch (IOException e) {
			throw new CdsException("Unable to convert Readable to a String", e);
		}
	}

	@Override
	protected InputStream getLargeBinary(ResultSet result, int i) throws SQLException {
		final byte[] bytes = result.getBytes(i);
		return null == bytes ? null : new ByteArrayInputStream(bytes);
	}

	@Override
	protected void setLargeBinary(PreparedStatement pstmt, int i, InputStream stream) throws SQLException {
		try {
			pstmt.setBytes(i, ByteStreams.toByteArray(stream));
		} catch (IOException e) {
			throw new CdsException("Unable to convert InputStream to a byte array", e);
		}
	}

	/**
	 * Rounds decimal values read from SQLite to the scale of their declared
	 * type if necessary.
	 */
	private static class DecimalGetter<T> implements ValueBinder.Getter<T> {
		private final Number scale;
		private final Getter<T> getter;

		private DecimalGetter(Number scale, Getter<T> getter) {
			this.scale = scale;
			this.getter = getter;
		}

		@Override
		public T get(ResultSet r, int i) throws SQLException {
			T t = (T) getter.get(r, i);
			// Only BigDecimal results are rescaled; other values and null pass through unchanged.
			// With scale 2 and HALF_UP, 1.005 becomes 1.01, 1.004 becomes 1.00, and 1.5 is padded
			// to 1.50.
			if (t instanceof BigDecimal) {
				final BigDecimal bd = (BigDecimal) t;
				t = (T) bd.setScale(scale.intValue(), RoundingMode.HALF_UP);
			}
			return t;
		}
	}

	@Override
	protected <T> ValueBinder.Getter<T> normalizeValue(Getter<T> getter, CdsSimpleType st) {
		final Getter<T> normalized;
		switch (st.getType()) {
		case DECIMAL:
		case HANA_SMALLDECIMAL:
		case DECIMAL_FLOAT:
			// The scale is read from the type's "scale" property. If there is none, or the type is
			// not a decimal type, the original getter is returned without a wrapper.
			final Number scale = (Number) st.get("scale"); // NOSONAR
			normalized = scale != null ? new DecimalGetter<>(scale, getter) : getter;
			break;
		default:
			normalized = getter;
		}
		return normalized;
	}
}
