/*
 * Turns CQN values into the SQL text of one database, one method per kind of value. The exception
 * is selectListValue, which returns a CQN value rather than text.
 */
package com.sap.cds.jdbc.spi;

import com.sap.cds.ql.cqn.CqnBooleanLiteral;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnTemporalLiteral;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVector;
import com.sap.cds.reflect.CdsBaseType;

/**
 * Writes values, parameters and literals as SQL of the database.
 */
public interface ScalarValueResolver {

	CqnValue selectListValue(CqnValue value);

	String parameter(CqnParameter parameter);

	String parameter(CdsBaseType type);

	String parameter(CqnVector vector);

	String literal(CqnBooleanLiteral literal);

	String literal(CqnTemporalLiteral<?> literal);

	/**
	 * The boolean and temporal overloads are more specific, and Java picks the overload by the
	 * argument's static type, so only arguments typed as a plain CqnLiteral come here.
	 */
	String literal(CqnLiteral<?> literal);

}
