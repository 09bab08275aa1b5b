/*
 * Supplies, for each CDS type, a getter that reads a value from a JDBC result set and a setter
 * that binds one to a prepared statement.
 */
package com.sap.cds.jdbc.spi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * Binds values of CDS types to statements and reads them from results.
 */
public interface ValueBinder {

	<T> Getter<T> getter(CdsBaseType type, boolean isMediaType);

	<T> Getter<T> getter(CdsStructuredType targetType, CqnSelectListValue value);

	Setter setter(CdsBaseType type);

	@FunctionalInterface
	interface Getter<T> {

		/**
		 * The position is the JDBC column index, which counts from 1.
		 */
		Object get(ResultSet result, int position) throws SQLException;

	}

	@FunctionalInterface
	interface Setter {

		/**
		 * The position is the JDBC parameter index, which counts from 1; value is the Java object
		 * to bind.
		 */
		void set(PreparedStatement statement, int position, Object value) throws SQLException;

	}

}
