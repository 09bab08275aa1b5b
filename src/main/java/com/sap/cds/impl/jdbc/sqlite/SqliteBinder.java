/*
 * Binds and reads SQLite column values for the JDBC layer. Instant, LocalDate and LocalTime are
 * written as ISO-8601 text from their toString, and they are read back by parsing that text. Large
 * strings and binaries are fully materialized: readers and input streams are drained into a String
 * or byte array before binding, and results are wrapped in in-memory StringReader or
 * ByteArrayInputStream objects. Every getter returns null when the column is SQL NULL instead of
 * attempting a parse.
 */
package com.sap.cds.impl.jdbc.sqlite;

import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.sap.cds.CdsException;
import com.sap.cds.impl.jdbc.JDBCBinder;
import com.sap.cds.util.CdsTypeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.function.Function;

class SqliteBinder extends JDBCBinder {

  SqliteBinder() {
    super(7);
  }

  @Override
  protected Instant getInstant(ResultSet rs, int columnIndex) throws SQLException {
    String txt = rs.getString(columnIndex);
    // A SQL NULL column yields a null Instant; without this check the parse would receive null.
    if (txt == null) {
      return null;
    }
    return CdsTypeUtils.parseInstant(txt);
  }

  @Override
  protected void setInstant(PreparedStatement ps, int columnIndex, Instant instant)
      throws SQLException {
    // Writes the ISO-8601 text of Instant.toString, the form getInstant parses back.
    ps.setString(columnIndex, instant.toString());
  }

  @Override
  protected LocalDate getLocalDate(ResultSet resultSet, int i) throws SQLException {
    return getAndParse(resultSet, i, LocalDate::parse);
  }

  @Override
  protected void setLocalDate(PreparedStatement preparedStatement, int i, LocalDate localDate)
      throws SQLException {
    preparedStatement.setString(i, localDate.toString());
  }

  @Override
  protected LocalTime getLocalTime(ResultSet resultSet, int i) throws SQLException {
    return getAndParse(resultSet, i, LocalTime::parse);
  }

  /**
   * Shared null-aware read: a null column yields null, otherwise the parser's result is returned.
   * Parse errors such as DateTimeParseException propagate unchanged.
   */
  private <T> T getAndParse(ResultSet rs, int columnIndex, Function<String, T> parse) throws SQLException {
    String txt = rs.getString(columnIndex);
    return txt != null ? parse.apply(txt) : null;
  }

  @Override
  protected void setLocalTime(PreparedStatement ps, int i, LocalTime localTime) throws SQLException {
    ps.setString(i, localTime.toString());
  }

  @Override
  protected Reader getLargeString(ResultSet rs, int columnIndex) throws SQLException {
    String txt = rs.getString(columnIndex);
    return (null != txt) ? new StringReader(txt) : null;
  }

  @Override
  protected void setLargeString(PreparedStatement ps, int columnIndex, Reader reader)
      throws SQLException {
    try {
      // Reads the whole reader into memory; an IOException is wrapped in an unchecked
      // CdsException.
      ps.setString(columnIndex, CharStreams.toString(reader));
    } catch (IOException e) {
      throw new CdsException("Unable to convert Readable to a String", e);
    }
  }

  @Override
  protected InputStream getLargeBinary(ResultSet rs, int columnIndex) throws SQLException {
    byte[] bytes = rs.getBytes(columnIndex);
    return (null != bytes) ? new ByteArrayInputStream(bytes) : null;
  }

  @Override
  protected void setLargeBinary(PreparedStatement ps, int columnIndex, InputStream inputStream)
      throws SQLException {
    try {
      // Reads the stream to its end into one byte array; an IOException is wrapped in
      // CdsException.
      ps.setBytes(columnIndex, ByteStreams.toByteArray(inputStream));
    } catch (IOException e) {
      throw new CdsException("Unable to convert InputStream to a byte array", e);
    }
  }
}
