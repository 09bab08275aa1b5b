package com.sap.cds;

/**
 * Settings of the data store, such as {@code cds.sql.max-batch-size}.
 */
public interface DataStoreConfiguration {

	/**
	 * @param key the name of the setting
	 * @return its value, or null if it is not set
	 */
	String getProperty(String key);

	/**
	 * @param key the name of the setting
	 * @param defaultValue the value if the setting is not set; its type is the type of the result
	 * @return the value, converted to the type of the default value
	 */
	@SuppressWarnings("unchecked")
	default <T> T getProperty(String key, T defaultValue) {
		// An unset key gives the default, also when the default is null.
		String value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		// Integer values are trimmed first; " 42 " gives 42, while "4 2" throws
		// NumberFormatException.
		if (defaultValue instanceof Integer) {
			return (T) Integer.valueOf(value.trim());
		}
		if (defaultValue instanceof Boolean) {
			// Anything other than "true", in any case, gives false.
			return (T) Boolean.valueOf(value.trim());
		}
		// Any other default type gets the raw string back, which fails at the caller if T is not
		// String.
		return (T) value;
	}

}
