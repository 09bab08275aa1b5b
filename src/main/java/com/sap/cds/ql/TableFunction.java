package com.sap.cds.ql;

import com.sap.cds.CqnTableFunction;

/**
 * A table function that can be used as the source of a query and copied onto another source.
 *
 * @param <T> the type of the function
 */
public interface TableFunction<T extends TableFunction<T>> extends CqnTableFunction, Source<StructuredType<?>> {

	/**
	 * Returns a function of the same type T that reads from newSource instead.
	 */
	T copy(Source<?> newSource);

}
