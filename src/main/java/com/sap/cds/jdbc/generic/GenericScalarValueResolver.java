/*
 * Decides how values appear in generated SQL. Parameters, vectors and ordinary literals become ?
 * markers to be bound later, while booleans and temporal literals are written inline as SQL
 * literals. Select-list values are passed through the predicate mapper given at construction.
 */
package com.sap.cds.jdbc.generic;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;

import com.sap.cds.impl.sql.SQLHelper;
import com.sap.cds.jdbc.spi.PredicateMapper;
import com.sap.cds.jdbc.spi.ScalarValueResolver;
import com.sap.cds.ql.cqn.CqnBooleanLiteral;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnTemporalLiteral;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVector;
import com.sap.cds.reflect.CdsBaseType;

/**
 * Writes values as standard SQL: parameters and literals as markers, booleans and temporal
 * constants as SQL literals.
 */
public class GenericScalarValueResolver implements ScalarValueResolver {

	private final PredicateMapper predicateMapper;

	public GenericScalarValueResolver(PredicateMapper predicateMapper) {
		this.predicateMapper = predicateMapper;
	}

	@Override
	public CqnValue selectListValue(CqnValue value) {
		return predicateMapper.apply(value);
	}

	@Override
	public String parameter(CqnParameter parameter) {
		return "?";
	}

	@Override
	public String parameter(CdsBaseType type) {
		return "?";
	}

	@Override
	public String parameter(CqnVector vector) {
		return "?";
	}

	@Override
	public String literal(CqnBooleanLiteral literal) {
		// Only Boolean.TRUE gives TRUE; false and a null value both give FALSE.
		return Boolean.TRUE.equals(literal.value()) ? "TRUE" : "FALSE";
	}

	@Override
	public String literal(CqnTemporalLiteral<?> literal) {
		if (literal == null) {
			// A null literal object, not just a null value, renders as SQL NULL.
			return "NULL";
		}
		Object value = literal.value();
		// Anything that is not a LocalDate or LocalTime is typed TIMESTAMP, including an Instant.
		String type = value instanceof LocalDate ? "DATE" : value instanceof LocalTime ? "TIME" : "TIMESTAMP";
		// The ISO text of an Instant has its T replaced by a space and its Z removed, giving a
		// timestamp text without zone; LocalDate and LocalTime keep their toString form.
		String text = value instanceof Instant i ? i.toString().replace('T', ' ').replace("Z", "") : value.toString();
		// SQLHelper.literal quotes the text and doubles any single quotes, giving, for example,
		// TIMESTAMP '<text>'.
		return type + " " + SQLHelper.literal(text);
	}

	@Override
	public String literal(CqnLiteral<?> literal) {
		return "?";
	}

}
