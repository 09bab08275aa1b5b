/*
 * Holds a prepared native statement together with what is needed to run it and read its results:
 * the target ref and type, select-list items, expand processors, excluded element names and an
 * ordered parameter list. Instances are made only through create, or through createUpdate, which
 * leaves the three select-related lists empty. At execution time each Parameter subclass resolves
 * its value from a map. A CqnParam is a named parameter with an optional default, a DataParam
 * follows a dotted path into nested data, a ValueParam comes from a supplier, and a JsonParam
 * streams the whole map as JSON.
 */
package com.sap.cds.impl;

import com.sap.cds.CdsDataStoreException;
import com.sap.cds.CdsException;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.ExpandProcessor;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsTypeUtils;

import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public class PreparedCqnStmt implements PreparedCqnStatement {

    private final CqnStructuredTypeRef ref;
    private final CdsStructuredType targetType;

    private final String nativeStatement;
    private final List<CqnSelectListItem> selectListItems;
    private final List<ExpandProcessor> expands;
    private final List<String> excluding;
    private final List<Parameter> params;

    private PreparedCqnStmt(CqnStructuredTypeRef ref, CdsStructuredType targetType, String nativeStatement,
            List<CqnSelectListItem> selectListItems, List<ExpandProcessor> expands, List<String> excluding,
            List<Parameter> parameters) {
        this.ref = ref;
        this.targetType = targetType;
        this.nativeStatement = nativeStatement;
        this.params = parameters;
        this.selectListItems = selectListItems;
        this.expands = expands;
        this.excluding = excluding;
    }

    public static PreparedCqnStmt create(String nativeStatement, List<CqnSelectListItem> selectListItems,
            List<ExpandProcessor> expands, List<String> excluding, List<Parameter> parameters, CqnStructuredTypeRef ref,
            CdsStructuredType targetType) {
        return new PreparedCqnStmt(ref, targetType, nativeStatement, selectListItems, expands, excluding, parameters);
    }

    public static PreparedCqnStmt createUpdate(String nativeStatement, List<Parameter> parameters, CqnStructuredTypeRef ref,
            CdsEntity entity) {
        // Passing empty lists means selectListItems, expands and excluding return empty lists for
        // update statements rather than null.
        return new PreparedCqnStmt(ref, entity, nativeStatement, Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), parameters);
    }

    protected String toNative() {
        return nativeStatement;
    }

    public List<CqnSelectListItem> selectListItems() {
        // Wraps the stored list in a read-only view on each call, whereas expands returns its list
        // as stored.
        return Collections.unmodifiableList(selectListItems);
    }

    public List<ExpandProcessor> expands() {
        return expands;
    }

    public List<String> excluding() {
        return Collections.unmodifiableList(excluding);
    }

    /**
     * The cast is unchecked: the caller chooses T, and a mismatch only fails with
     * ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    public <T extends CdsStructuredType> T targetType() {
        return (T) targetType;
    }

    public CqnStructuredTypeRef ref() {
        return ref;
    }

    public static abstract class Parameter {

        protected CdsBaseType type;

        public abstract Object get(Map<String, Object> cqnParameters);

        public abstract String name();

        public Optional<Object> defaultValue() {
            return Optional.empty();
        }

        public CdsBaseType type() {
            return type;
        }

        @Override
        public String toString() {
            return name();
        }

        /**
         * Maps a type name through CdsBaseType.cdsType, and an empty Optional sets the type to
         * null; both setters return this so they can be chained.
         */
        public Parameter type(Optional<String> type) {
            this.type = type.map(CdsBaseType::cdsType).orElse(null);
            return this;
        }

        public Parameter type(CdsBaseType type) {
            this.type = type;
            return this;
        }
    }

    public static class CqnParam extends Parameter {

        final String name;
        final Object defaultValue;

        public CqnParam(String name) {
            this(name, null);
        }

        public CqnParam(String name, Object defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        @Override
        public Object get(Map<String, Object> values) {
            // Uses containsKey rather than a null check, so a key that is present with a null
            // value yields null, not the default.
            if (values.containsKey(name)) {
                Object value = values.get(name);
                // Only the UUID type has its raw value parsed, through CdsTypeUtils.parseUuid;
                // values of other types pass through unchanged.
                if (type == CdsBaseType.UUID) {
                    value = CdsTypeUtils.parseUuid(value);
                }
                return value;
            } else if (defaultValue != null) {
                return defaultValue;
            } else {
                throw new CdsException("Missing value for parameter " + name);
            }
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public Optional<Object> defaultValue() {
            return Optional.ofNullable(defaultValue);
        }
    }

    public static class DataParam extends Parameter {

        private final String name;

        private final String[] segs;

        public DataParam(String name, CdsBaseType type) {
            this.name = name;
            this.type = type;
            // Splits on literal dots; for example, "address.city" gives the segs ["address",
            // "city"].
            this.segs = name.split("\\.");
        }

        @Override
        public Object get(Map<String, Object> values) {
            if (values == null) {
                return null;
            }

            // Walks the nested maps one segment at a time. For {address={city=X}} and the name
            // "address.city", the result is X. A missing or null value at any level returns null,
            // and a value that is not a map partway along makes asMap throw CdsDataException.
            Object result = values;
            for (String seg : segs) {
                result = asMap(result).get(seg);
                if (result == null) {
                    return null;
                }
            }
            return result;
        }

        @Override
        public String name() {
            return name;
        }
    }

    public static class ValueParam extends Parameter {

        final Supplier<Object> valueSupplier;

        public ValueParam(Supplier<Object> valueSupplier) {
            this.valueSupplier = valueSupplier;
        }

        @Override
        public Object get(Map<String, Object> cqnParameters) {
            return valueSupplier.get();
        }

        @Override
        public String name() {
            // The name is the string form of the supplied value, so asking for the name calls the
            // supplier; without a supplier the name is "null".
            return valueSupplier != null ? String.valueOf(valueSupplier.get()) : "null";
        }
    }

    public static class JsonParam extends Parameter {

        @Override
        public Reader get(Map<String, Object> map) {
            try {
                // Connecting the pipe can throw IOException, which is wrapped below in
                // CdsDataStoreException; the reader is returned while the JSON is still being
                // written.
                PipedWriter writer = new PipedWriter();
                PipedReader reader = new PipedReader(writer);
                // the data is serialized asynchronously into the pipe read by the caller
                CompletableFuture.runAsync(() -> {
                    try {
                        Jsonizer.write(writer, map);
                    } catch (IOException ioException) {
                        throw new CdsDataException(
                                "Failed to serialize JSON data parameter: ", ioException);
                    }
                });
                return reader;
            } catch (IOException e) {
                throw new CdsDataStoreException("IO Exception during serialization of JSON content", e);
            }
        }

        @Override
        public CdsBaseType type() {
            return CdsBaseType.LARGE_STRING;
        }

        @Override
        public String name() {
            return "$json";
        }
    }

    public List<Parameter> parameters() {
        return params;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object result) {
        try {
            // The cast only checks that the value is a Map, not the types of its entries; a value
            // that is not a map becomes a CdsDataException naming its actual class.
            return (Map<String, Object>) result;
        } catch (ClassCastException e) {
            throw new CdsDataException("Data has unexpected type " + result.getClass().getName(), e);
        }
    }

    @Override
    public String toString() {
        return nativeStatement;
    }

}
