package com.sap.cds;

import java.util.Optional;

import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * A function that gives rows from the rows of its source, used as the source of a query.
 */
public interface CqnTableFunction extends CqnSource {

	/**
	 * The name of the function as used in the query.
	 */
	String name();

	CqnSource source();

	/**
	 * @return the name of the common table expression the rows are kept in, if any
	 */
	default Optional<String> cteName() {
		// By default the rows are kept in no named common table expression.
		return Optional.empty();
	}

	/**
	 * @param sourceRowType the row type of the source
	 * @return the row type of the rows the function gives
	 */
	CdsStructuredType rowType(CdsStructuredType sourceRowType);

	/**
	 * Every table function is a table function source, so callers can check the source instead of
	 * using instanceof.
	 */
	@Override
	default boolean isTableFunction() {
		return true;
	}

	@Override
	default CqnTableFunction asTableFunction() {
		return this;
	}

}
