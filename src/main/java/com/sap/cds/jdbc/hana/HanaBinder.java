/*
 * Binds and reads vectors in HANA's REAL_VECTOR binary form through HanaVectorUtils, keeping the
 * other bindings of GenericBinder, with a timestamp precision of 7.
 */
package com.sap.cds.jdbc.hana;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TimeZone;

import com.sap.cds.CdsVector;
import com.sap.cds.impl.builder.model.RealVector;
import com.sap.cds.jdbc.generic.GenericBinder;

/**
 * Binds vectors in HANA's binary form of REAL_VECTOR.
 */
class HanaBinder extends GenericBinder {

	HanaBinder(TimeZone timeZone) {
		// The precision is fixed here instead of coming from the capabilities.
		super(7, timeZone);
	}

	@Override
	protected void setRealVector(PreparedStatement pstmt, int i, Object vector) throws SQLException {
		byte[] bytes = switch (vector) {
			case null -> null;
			case CdsVector v -> HanaVectorUtils.toByteArray(v.floats());
			case float[] f -> HanaVectorUtils.toByteArray(f);
			// Other objects are converted from their toString text by HanaVectorUtils.
			default -> HanaVectorUtils.toByteArray(vector.toString());
		};
		pstmt.setBytes(i, bytes);
	}

	@Override
	protected CdsVector getRealVector(ResultSet result, int i) throws SQLException {
		byte[] bytes = result.getBytes(i);
		// A NULL column gives null; other columns are decoded by HanaVectorUtils.
		return bytes == null ? null : RealVector.vector(HanaVectorUtils.toFloatArray(bytes));
	}

}
