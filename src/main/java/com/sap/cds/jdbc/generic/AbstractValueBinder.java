/*
 * Turns CDS base types into JDBC read and write functions. The functions bind parameters on a
 * PreparedStatement and read columns from a ResultSet as Java values. `setter` and `getter` pick a
 * function by type. When the type is unknown, values are bound according to their runtime class,
 * and columns are read with `getObject`. Subclasses supply the type-specific parts: dates, times,
 * instants, large strings and large binaries. This class handles null-preserving primitive reads,
 * JSON for maps and flat arrays, and string or legacy `java.sql` inputs. Shared state is the
 * timestamp precision, used for both reading and writing, plus per-thread calendars for the
 * default time zone and UTC.
 */
package com.sap.cds.jdbc.generic;

import com.sap.cds.CdsDataStoreException;
import com.sap.cds.CdsVector;
import com.sap.cds.impl.parser.StructDataParser;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.jdbc.spi.ValueBinder;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CdsTypeUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractValueBinder implements ValueBinder {

    private static final Logger logger = LoggerFactory.getLogger(AbstractValueBinder.class);

    /**
     * The time zone is captured in the lambda, so each thread gets its own calendar for it the
     * first time that thread calls `getCalendarForDefaultTimeZone`.
     */
    protected AbstractValueBinder(int timestampFractionalSeconds, TimeZone timeZone) {
        this.timestampFractionalSeconds = timestampFractionalSeconds;
        this.localCalendar = ThreadLocal.withInitial(() -> Calendar.getInstance(timeZone));
    }

    /**
     * Static, so one UTC calendar per thread is shared by all binder instances. `Calendar` is
     * mutable, which is why each thread needs its own copy.
     */
    protected static final ThreadLocal<Calendar> UTC = ThreadLocal
            .withInitial(() -> Calendar.getInstance(TimeZone.getTimeZone("UTC")));

    /**
     * Precision handed to `CdsTypeUtils.timestamp` on both the TIMESTAMP setter and the TIMESTAMP
     * getter, so written and read values are treated the same way.
     */
    private final int timestampFractionalSeconds;

    // reuse the java.util.Calendar instance per thread to reduce memory effort
    private final ThreadLocal<Calendar> localCalendar;

    /**
     * A null type yields `ResultSet::getObject`, which leaves conversion to the driver. The cast
     * to `Getter<T>` is unchecked, so the caller's `T` must match what the chosen reader returns.
     */
    public <T> Getter<T> getter(CdsBaseType cdsType, boolean isMediaType) {
        if (cdsType != null) {
            return (Getter<T>) getValueFromResult(cdsType, isMediaType);
        }
        return ResultSet::getObject;
    }

    /**
     * Only element references supply the media flag, array handling and normalization. Any other
     * select-list value is read with `isMediaType` false and is never normalized.
     */
    @Override
    public <T> ValueBinder.Getter<T> getter(CdsStructuredType targetType, CqnSelectListValue slv) {

        boolean isMediaType = false;
        Optional<CdsSimpleType> simpleType = Optional.empty();
        CqnValue value = slv.value();

        if (value instanceof CqnElementRef ref) {
            CdsType type = CdsModelUtils.element(targetType, ref).getType();
            isMediaType = CqnStatementUtils.isMediaType(targetType, ref);
            // Arrayed elements return early, so they skip both the base-type lookup and
            // `normalizeValue`. The column text is parsed with the item type.
            if (type.isArrayed()) {
                // flat arrays are stored as json
                CdsType itemsType = type.as(CdsArrayedType.class).getItemsType();
                return (result, i) -> parseListFromJson(result, i, itemsType);
            }
            // Get simple type of element ref so that we can normalize
            if (type instanceof CdsSimpleType simple) {
                simpleType = Optional.of(simple);
            }
        }
        // If no type can be found, null is passed on below, so the column is read with
        // `getObject`.
        Optional<CdsBaseType> cdsType = CqnStatementUtils.getCdsType(targetType, value);
        if (cdsType.isEmpty()) {
            logger.debug("Cannot determine CDS type of {}", slv.value());
        }
        Getter<T> getter = getter(cdsType.orElse(null), isMediaType);

        // Normalization wraps the getter only when the reference resolved to a `CdsSimpleType`.
        // Otherwise the plain getter is returned.
        return simpleType.map(st -> normalizeValue(getter, st)).orElse(getter);
    }

    /**
     * Hook for subclasses to post-process values read for simple-typed elements. By default the
     * getter is returned unchanged.
     */
    protected <T> Getter<T> normalizeValue(Getter<T> getter, CdsSimpleType st) {
        return getter;
    }

    /**
     * Resolves a new getter on every call. To read many rows, keep the result of `getter` instead.
     */
    public <T> T getValue(ResultSet result, int pos, CdsBaseType cdsType, boolean isMediaType) throws SQLException {
        return (T) getter(cdsType, isMediaType).get(result, pos);
    }

    public void setValue(PreparedStatement pstmt, int i, CdsBaseType cdsType, Object value) throws SQLException {
        setter(cdsType).set(pstmt, i, value);
    }

    /**
     * A null type defers the choice to the runtime class of each value. STRING, and any type not
     * listed, is bound with `setObject`. For example, a TIMESTAMP value is first normalized with
     * the configured precision, then bound through `setInstant`.
     */
    @Override
    public Setter setter(CdsBaseType cdsType) {
        if (cdsType == null) {
            return this::setValue;
        }
        switch (cdsType) {
            case STRING:
                break;
            case DATE:
                return this::setLocalDate;
            case DATETIME:
                return (pstmt, i, val) -> setInstant(pstmt, i, CdsTypeUtils.dateTime(val));
            case TIME:
                return this::setLocalTime;
            case TIMESTAMP:
                return (pstmt, i, val) -> setInstant(pstmt, i,
                        CdsTypeUtils.timestamp(val, timestampFractionalSeconds));
            case LARGE_BINARY:
                return this::setLargeBinary;
            case HANA_CLOB:
            case LARGE_STRING:
                return this::setLargeString;
            case VECTOR:
                return this::setRealVector;
            case MAP:
                return this::setMap;
        }
        return PreparedStatement::setObject;
    }

    /**
     * Dispatches on the value's runtime class. `ZonedDateTime` goes through the same `dateTime`
     * normalization as DATETIME. `Reader` and `InputStream` are bound as large string and large
     * binary. Null and unmatched classes fall through to `setObject`.
     */
    protected void setValue(PreparedStatement pstmt, int i, Object value) throws SQLException {
        switch (value) {
            case Instant instant -> {
                setInstant(pstmt, i, instant);
                return;
            }
            case LocalDate date -> {
                setLocalDate(pstmt, i, date);
                return;
            }
            case LocalTime time -> {
                setLocalTime(pstmt, i, time);
                return;
            }
            case ZonedDateTime time -> {
                setZonedDateTime(pstmt, i, time);
                return;
            }
            case Timestamp timestamp -> {
                setInstant(pstmt, i, timestamp.toInstant());
                return;
            }
            case Time time -> {
                setLocalTime(pstmt, i, time.toLocalTime());
                return;
            }
            case Date date -> {
                setLocalDate(pstmt, i, date.toLocalDate());
                return;
            }
            case byte[] bytes -> {
                pstmt.setBytes(i, bytes);
                return;
            }
            case Reader reader -> {
                setLargeString(pstmt, i, reader);
                return;
            }
            case InputStream stream -> {
                setLargeBinary(pstmt, i, stream);
                return;
            }
            case null, default -> {
                pstmt.setObject(i, value);
                return;
            }
        }
    }

    /**
     * Both vector methods throw by default. The VECTOR setter and getter still resolve normally,
     * so the exception appears only when a value is actually bound or read, unless a subclass
     * overrides these.
     */
    protected void setRealVector(PreparedStatement pstmt, int i, Object vector) throws SQLException {
        throw new UnsupportedOperationException("cds.Vector is not supported on this data store");
    }

    protected CdsVector getRealVector(ResultSet result, int i) throws SQLException {
        throw new UnsupportedOperationException("cds.Vector is not supported on this data store");
    }

    /**
     * Accepts a `LocalTime`, an ISO-8601 string parsed by `LocalTime.parse`, or a `java.sql.Time`.
     * A malformed string throws `DateTimeParseException`. Null and other types go to `setObject`
     * unchanged.
     */
    protected void setLocalTime(PreparedStatement pstmt, int i, Object localTime) throws SQLException {
        switch (localTime) {
            case LocalTime time -> {
                setLocalTime(pstmt, i, time);
                return;
            }
            case String string -> {
                setLocalTime(pstmt, i, LocalTime.parse(string));
                return;
            }
            case Time time -> {
                setLocalTime(pstmt, i, time.toLocalTime());
                return;
            }
            case null, default -> {
                pstmt.setObject(i, localTime);
                return;
            }
        }
    }

    protected abstract void setLocalTime(PreparedStatement pstmt, int i, LocalTime localTime) throws SQLException;

    /**
     * Same scheme as the time variant: `LocalDate`, an ISO-8601 string parsed by
     * `LocalDate.parse`, or a `java.sql.Date` is converted. Null and anything else go to
     * `setObject`.
     */
    protected void setLocalDate(PreparedStatement pstmt, int i, Object localDate) throws SQLException {
        switch (localDate) {
            case LocalDate date -> {
                setLocalDate(pstmt, i, date);
                return;
            }
            case String string -> {
                setLocalDate(pstmt, i, LocalDate.parse(string));
                return;
            }
            case Date date -> {
                setLocalDate(pstmt, i, date.toLocalDate());
                return;
            }
            case null, default -> {
                pstmt.setObject(i, localDate);
                return;
            }
        }
    }

    protected abstract void setLocalDate(PreparedStatement pstmt, int i, LocalDate localDate) throws SQLException;

    protected abstract void setInstant(PreparedStatement pstmt, int i, Instant instant) throws SQLException;

    /**
     * Only streams reach the subclass hook. Byte arrays and null are bound directly with
     * `setObject`.
     */
    private void setLargeBinary(PreparedStatement pstmt, int i, Object largeBin) throws SQLException {
        if (largeBin instanceof InputStream stream) {
            setLargeBinary(pstmt, i, stream);
        } else {
            pstmt.setObject(i, largeBin);
        }
    }

    protected abstract void setLargeBinary(PreparedStatement pstmt, int i, InputStream stream) throws SQLException;

    /**
     * The zone offset is applied when converting to an instant. The instant is then normalized
     * like a DATETIME value before binding.
     */
    private void setZonedDateTime(PreparedStatement pstmt, int i, ZonedDateTime zonedDateTime) throws SQLException {
        setInstant(pstmt, i, CdsTypeUtils.dateTime(zonedDateTime.toInstant()));
    }

    protected abstract LocalTime getLocalTime(ResultSet result, int i) throws SQLException;

    protected abstract LocalDate getLocalDate(ResultSet result, int i) throws SQLException;

    protected abstract Instant getInstant(ResultSet result, int i) throws SQLException;

    /**
     * Anything that is not a `Reader` must be a String or null, because `setString` casts it to
     * `String`.
     */
    private void setLargeString(PreparedStatement pstmt, int i, Object largeStr) throws SQLException {
        if (largeStr instanceof Reader reader) {
            setLargeString(pstmt, i, reader);
        } else {
            setString(pstmt, i, largeStr);
        }
    }

    protected abstract void setLargeString(PreparedStatement pstmt, int i, Reader reader) throws SQLException;

    protected abstract Reader getLargeString(ResultSet result, int i) throws SQLException;

    protected abstract InputStream getLargeBinary(ResultSet result, int i) throws SQLException;

    /**
     * The primitive JDBC getters return false or 0 for SQL NULL. `wasNull` must be checked right
     * after the read to turn that into null. The same pattern applies to the other numeric readers
     * below.
     */
    protected Boolean getBoolean(ResultSet result, int i) throws SQLException {
        boolean bool = result.getBoolean(i);
        return result.wasNull() ? null : bool;
    }

    protected Double getDouble(ResultSet result, int i) throws SQLException {
        double doubleValue = result.getDouble(i);
        return result.wasNull() ? null : doubleValue;
    }

    protected Short getShort(ResultSet result, int i) throws SQLException {
        short shortValue = result.getShort(i);
        return result.wasNull() ? null : shortValue;
    }

    protected Integer getInt(ResultSet result, int i) throws SQLException {
        int intValue = result.getInt(i);
        return result.wasNull() ? null : intValue;
    }

    protected Long getLong(ResultSet result, int i) throws SQLException {
        long longValue = result.getLong(i);
        return result.wasNull() ? null : longValue;
    }

    private void setString(PreparedStatement pstmt, int i, Object string) throws SQLException {
        pstmt.setString(i, (String) string);
    }

    protected Float getFloat(ResultSet result, int i) throws SQLException {
        float floatValue = result.getFloat(i);
        return result.wasNull() ? null : floatValue;
    }

    /**
     * Null is bound as a typed SQL NULL through `setJson`. A `Map` is serialized to JSON bytes.
     * Any other value throws `CdsDataStoreException`.
     */
    protected void setMap(PreparedStatement pstmt, int i, Object value) throws SQLException {
        if (value == null) {
            setJson(pstmt, i, null);
        } else if (value instanceof Map<?, ?>) {
            byte[] bytes = Jsonizer.bytes(value, false);
            setJson(pstmt, i, bytes);
        } else {
            throw new CdsDataStoreException("Unsupported data format for cds.Map type: " + value.getClass());
        }
    }

    /**
     * Null is bound with `Types.OTHER`. Only byte arrays and strings are accepted as JSON
     * payloads.
     */
    protected void setJson(PreparedStatement pstmt, int i, Object json) throws SQLException {
        switch (json) {
            case null -> pstmt.setNull(i, Types.OTHER);
            case byte[] bytes -> pstmt.setBytes(i, bytes);
            case String str -> pstmt.setString(i, str);
            default ->
                throw new CdsDataStoreException("Unsupported data format for JSON: " + json.getClass());
        }
    }

    /**
     * A NULL column gives a null list, not an empty one. Otherwise the JSON text is parsed into
     * items of `rowType`.
     */
    protected List<?> parseListFromJson(ResultSet result, int i, CdsType rowType) throws SQLException {
        String json = getJson(result, i);
        if (json == null) {
            return null;
        }
        return StructDataParser.parseArrayOf(rowType, json);
    }

    /**
     * Used for MAP columns. A NULL column gives null; otherwise the JSON text is parsed without
     * type information.
     */
    protected Object parseObjectFromJson(ResultSet result, int i) throws SQLException {
        String json = getJson(result, i);
        if (json == null) {
            return null;
        }
        return StructDataParser.parse(json);
    }

    /**
     * Reads JSON as plain column text. Subclasses can override this to change how JSON columns are
     * fetched for both maps and arrays.
     */
    protected String getJson(ResultSet result, int i) throws SQLException {
        return result.getString(i);
    }

    private Getter<?> getValueFromResult(CdsBaseType cdsType, boolean isMediaType) {
        switch (cdsType) {
            case DATE:
                return this::getLocalDate;
            case DATETIME:
                return (result, i) -> CdsTypeUtils.dateTime(getInstant(result, i));
            case TIME:
                return this::getLocalTime;
            case TIMESTAMP:
                return (result, i) -> CdsTypeUtils.timestamp(getInstant(result, i), timestampFractionalSeconds);
            // Media elements are streamed with `getLargeBinary`. Non-media LARGE_BINARY falls
            // through and is read fully as `byte[]`.
            case LARGE_BINARY:
                if (isMediaType) {
                    return this::getLargeBinary;
                }
                // fallthrough
            case HANA_BINARY:
            case BINARY:
                return ResultSet::getBytes;
            // Media text is returned as a `Reader`. Otherwise it falls through and is read fully
            // as a String.
            case HANA_CLOB:
            case LARGE_STRING:
                if (isMediaType) {
                    return this::getLargeString;
                }
                // fallthrough
            case STRING:
                return ResultSet::getString;
            case VECTOR:
                return this::getRealVector;
            case MAP:
                return this::parseObjectFromJson;
            case BOOLEAN:
                return this::getBoolean;
            // `getBigDecimal` already returns null for SQL NULL, so no `wasNull` check is needed
            // here.
            case DECIMAL:
            case HANA_SMALLDECIMAL:
            case DECIMAL_FLOAT:
                return ResultSet::getBigDecimal;
            case DOUBLE:
                return this::getDouble;
            case INTEGER:
            case INT32:
                return this::getInt;
            case INTEGER64:
            case INT64:
                return this::getLong;
            case UINT8:
            case INT16:
            case HANA_TINYINT:
            case HANA_SMALLINT:
                return this::getShort;
            case HANA_REAL:
                return this::getFloat;
            // Types without a case here are read with `getObject`.
            default:
                return ResultSet::getObject;
        }
    }

    /**
     * Returns this thread's reused calendar instance. It must not be handed to another thread.
     */
    protected Calendar getCalendarForDefaultTimeZone() {
        return this.localCalendar.get();
    }
}
