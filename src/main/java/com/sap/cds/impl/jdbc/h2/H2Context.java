/*
 * Builds the H2 database context with an H2 function mapper and exception analyzer, and
 * capabilities that report a timestamp precision of 6 fractional digits; the other components are
 * not set here.
 */
package com.sap.cds.impl.jdbc.h2;

import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.impl.jdbc.DbContext;
import com.sap.cds.impl.jdbc.DbContextImpl;
import com.sap.cds.impl.jdbc.DbType;

public final class H2Context {

	private H2Context() {
	}

	public static DbContext getInstance(DataStoreConfiguration dataStoreConfiguration) {
		return DbContextImpl
				.create(DbType.H2, dataStoreConfiguration)
				.setFunctionMapper(new H2FunctionMapper())
				.setExceptionAnalyzer(new H2ExceptionAnalyzer())
				.setCapabilities(new CdsDataStoreConnector.Capabilities() {
					@Override
					public int timestampPrecision() {
						return 6;
					}
				}).build();
	}
}
