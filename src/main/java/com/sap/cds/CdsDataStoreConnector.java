package com.sap.cds;

/**
 * Connects data stores to a database.
 */
public interface CdsDataStoreConnector {

	CdsDataStore connect(SessionContext session);

	/**
	 * Used to check statements against what the database can do.
	 */
	Capabilities capabilities();

	/**
	 * What the database supports.
	 */
	interface Capabilities {

		/**
		 * Databases are assumed to support locks unless the connector says otherwise.
		 */
		default boolean supportsLock() {
			return true;
		}

		/**
		 * @return the number of fractional digits of seconds that timestamps keep
		 */
		default int timestampPrecision() {
			// Seven digits are steps of 100 nanoseconds.
			return 7;
		}

	}

}
