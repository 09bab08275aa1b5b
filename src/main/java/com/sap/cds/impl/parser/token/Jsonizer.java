package com.sap.cds.impl.parser.token;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.util.RawValue;
import com.sap.cds.JSONizable;
import com.sap.cds.Row;
import com.sap.cds.impl.Lazy;
import com.sap.cds.ql.cqn.CqnSyntaxException;

import java.io.IOException;
import java.io.Writer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * A customized converter class for JSON objects with Jackson {@link ObjectMapper} configured according to the following
 * rules:
 * <ul>
 * <li>Class specific implementations of {@link JSONizable} should be converted into their respective JSON
 * representation with toJson and any associated JSON objects must be encoded as raw values.</li>
 * <li>An {@link Instant} should be converted into a string according to ISO 8601 via
 * {@link DateTimeFormatter#ISO_INSTANT}.</li>
 * <li>A {@link LocalDate} should be converted into a string according to ISO 8601 to get the pattern {@code yyyy-MM-dd}
 * via {@link DateTimeFormatter#ISO_DATE} .</li>
 * <li>A {@link LocalTime} should be converted into a string according to ISO 8601 to get the pattern {@code HH:mm:ss}
 * via {@link DateTimeFormatter#ISO_TIME}.</li>
 * </ul>
 */
public class Jsonizer implements JSONizable {
	/**
	 * One mapper shared by all instances. Include.ALWAYS writes null properties instead of
	 * dropping them, and FIELD visibility ANY lets POJOs without getters serialize their fields.
	 */
	private static ObjectMapper mapper = new ObjectMapper()
			.setSerializationInclusion(JsonInclude.Include.ALWAYS)
			.registerModule(new SimpleModule()
					.addSerializer(new JSONizableSerializer())
					.addSerializer(new InstantSerializer())
					.addSerializer(new LocalDateSerializer())
					.addSerializer(new LocalTimeSerializer())
					.addSerializer(new RowSerializer()))
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

	private final ObjectNode object;

	private Jsonizer(ObjectNode o) {
		object = o;
	}

	/**
	 * Creates a {@link JSONizable JSONizable} converter for an JSON object serialization of a
	 * {@link JSONizable JSONizable}.
	 *
	 * @param j
	 *            The JSONizable to be serialized
	 */
	public static Jsonizer object(JSONizable j) {
		// The JSONizable's text must parse to a JSON object; an array or scalar fails the
		// ObjectNode cast.
		return new Jsonizer(readObject(j.toJson()));
	}

	/**
	 * Creates a {@link JSONizable JSONizable} converter for an JSON object serialization of a POJO.
	 *
	 * @param fieldName
	 *            A property name
	 * @param pojo
	 *            A property value
	 */
	public static Jsonizer object(String fieldName, Object pojo) {
		return new Jsonizer(mapper.createObjectNode().putPOJO(fieldName, pojo));
	}

	/**
	 * Creates a {@link JSONizable JSONizable} converter for an JSON object serialization of a POJO.
	 *
	 * @param fieldName
	 *            A property name
	 * @param jsonizable
	 *            A property value to be serialized
	 */
	public static Jsonizer object(String fieldName, JSONizable jsonizable) {
		// The toJson output is embedded verbatim, without re-parsing, so it must already be valid
		// JSON.
		return new Jsonizer(mapper.createObjectNode().putRawValue(fieldName, new RawValue(jsonizable.toJson())));
	}

	/**
	 * Creates a JSON representation of a POJO according to the ObjectMapper configuration of {@link Jsonizer}.
	 *
	 * @param pojo
	 *            A POJO
	 * @return The JSON String for the POJO
	 */
	public static String json(Object pojo) {
		try {
			return mapper.writeValueAsString(pojo);
		} catch (JsonProcessingException e) {
			// Rethrown unchecked so callers need no checked exception; the message includes the
			// POJO's toString.
			throw new IllegalStateException("Failed to serialize " + pojo + " to json: ", e);
		}
	}

	/**
	 * Writes the data as JSON to the writer and closes it.
	 */
	public static void write(Writer writer, Object data) throws IOException {
		mapper.writeValue(writer, data);
	}

	/**
	 * @return the data as JSON in UTF-8, indented if pretty is true
	 */
	public static byte[] bytes(Object data, boolean pretty) {
		try {
			return pretty ? mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(data) : mapper.writeValueAsBytes(data);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Failed to serialize " + data + " to json: ", e);
		}
	}

	private static ObjectNode readObject(String json) {
		try {
			// Throws ClassCastException, not CqnSyntaxException, when valid JSON is not an object,
			// e.g. "[1]".
			return (ObjectNode) mapper.readTree(json);
		} catch (IOException e) {
			throw new CqnSyntaxException("Failed to parse '" + json + "': ", e);
		}
	}

	/**
	 * Puts property with POJO value to a {@link JSONizable JSONizable} converter.
	 *
	 * @param fieldName
	 *            A property name
	 * @param pojo
	 *            A property value
	 * @return This {@link Jsonizer JSONizable} converter object
	 */
	public Jsonizer put(String fieldName, Object pojo) {
		// The POJO is serialized only when toJson runs, using the custom serializers, so later
		// changes to it still show up.
		object.putPOJO(fieldName, pojo);
		return this;
	}

	/**
	 * Add a property with JSON object value to a {@link JSONizable JSONizable} converter.
	 *
	 * @param fieldName
	 *            The field name
	 * @return The {@link ObjectNode} that was created and added as property to the object of this
	 *         {@link JSONizable JSONizable} converter. The returned object can then be filled with other properties
	 *         using a chaining-friendly syntax.
	 */
	public ObjectNode object(String fieldName) {
		return object.putObject(fieldName);
	}

	/**
	 * Add a property with JSON array value to a {@link JSONizable JSONizable} converter.
	 *
	 * @param fieldName
	 *            The field name
	 * @return The {@link ArrayNode} that was created and added as property to the object of this {@link JSONizable
	 *         JSONizable} converter. The returned object can then be filled with other properties using a
	 *         chaining-friendly syntax.
	 */
	public ArrayNode array(String fieldName) {
		return object.putArray(fieldName);
	}

	@Override
	public String toJson() {
		// Serializes through the shared mapper, so JSONizable values put as POJOs are written
		// through their own toJson.
		return json(object);
	}

	/**
	 * Covers every JSONizable reached as a POJO, writing its toJson text raw so nested values are
	 * not quoted twice.
	 */
	private static class JSONizableSerializer extends StdSerializer<JSONizable> {

		private static final long serialVersionUID = 1L;

		public JSONizableSerializer() {
			this(null);
		}

		public JSONizableSerializer(Class<JSONizable> t) {
			super(t);
		}

		@Override
		public Class<JSONizable> handledType() {
			return JSONizable.class;
		}

		@Override
		public void serialize(JSONizable value, JsonGenerator gen, SerializerProvider provider)
				throws IOException {
			String json = value.toJson();
			// A null toJson result is written as JSON null; writeRawValue would fail on null.
			if (json != null)
				gen.writeRawValue(json);
			else
				gen.writeNull();
		}

	}

	private static class InstantSerializer extends StdSerializer<Instant> {

		private static final long serialVersionUID = 1L;

		public InstantSerializer() {
			this(null);
		}

		public InstantSerializer(Class<Instant> t) {
			super(t);
		}

		@Override
		public Class<Instant> handledType() {
			return Instant.class;
		}

		@Override
		public void serialize(Instant value, JsonGenerator gen, SerializerProvider provider) throws IOException {
			// Always UTC with a trailing Z, e.g. 2020-01-02T03:04:05Z; nanoseconds are written
			// only when they are not zero.
			gen.writeString(DateTimeFormatter.ISO_INSTANT.format(value));
		}

	}

	private static class LocalDateSerializer extends StdSerializer<LocalDate> {

		private static final long serialVersionUID = 1L;

		public LocalDateSerializer() {
			this(null);
		}

		public LocalDateSerializer(Class<LocalDate> t) {
			super(t);
		}

		@Override
		public Class<LocalDate> handledType() {
			return LocalDate.class;
		}

		@Override
		public void serialize(LocalDate value, JsonGenerator gen, SerializerProvider provider) throws IOException {
			// A LocalDate has no offset, so ISO_DATE writes just yyyy-MM-dd, e.g. 2020-01-02.
			gen.writeString(DateTimeFormatter.ISO_DATE.format(value));
		}

	}

	private static class LocalTimeSerializer extends StdSerializer<LocalTime> {

		private static final long serialVersionUID = 1L;

		public LocalTimeSerializer() {
			this(null);
		}

		public LocalTimeSerializer(Class<LocalTime> t) {
			super(t);
		}

		@Override
		public Class<LocalTime> handledType() {
			return LocalTime.class;
		}

		@Override
		public void serialize(LocalTime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
			// Seconds and fractions are written only when set, so 10:15 stays "10:15" and does not
			// become "10:15:00".
			gen.writeString(DateTimeFormatter.ISO_TIME.format(value));
		}

	}

	private static class RowSerializer extends StdSerializer<Row> {

		private static final long serialVersionUID = 1L;

		public RowSerializer() {
			this(null);
		}

		public RowSerializer(Class<Row> t) {
			super(t);
		}

		@Override
		public Class<Row> handledType() {
			return Row.class;
		}

		@Override
		public void serialize(Row value, JsonGenerator gen, SerializerProvider provider) throws IOException {
			// Writes the Row as a plain object field by field, so the mapper does not treat it as
			// a bean or map.
			gen.writeStartObject();
			for (Map.Entry<String, Object> entry : value.entrySet()) {
				Object v = entry.getValue();
				// skip any lazy entry which has not been loaded
				if (v instanceof Lazy && !((Lazy) v).isLoaded())
					continue;

				gen.writeFieldName(entry.getKey());
				// The value goes back through the mapper, so nested Rows, temporals and
				// JSONizables use the custom serializers.
				gen.writeObject(v);
			}
			gen.writeEndObject();
		}

	}

}
