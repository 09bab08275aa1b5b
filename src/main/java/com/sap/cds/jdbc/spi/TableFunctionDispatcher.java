package com.sap.cds.jdbc.spi;

import java.util.List;
import java.util.Map;

import com.sap.cds.CqnTableFunction;

/**
 * Creates the mappers of the table functions it handles.
 */
public interface TableFunctionDispatcher {

	boolean handles(CqnTableFunction tableFunction);

	/**
	 * Meant for table functions that handles accepted. Params is the statement's list, which the
	 * mapper may add to.
	 */
	@SuppressWarnings("rawtypes")
	TableFunctionMapper create(Object context, List params, CqnTableFunction tableFunction, Map<String, ?> ctes);

}
