package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnSource;

/**
 * The source a statement reads from or writes to.
 *
 * @param <T> the type of the entity
 */
public interface Source<T extends StructuredType<?>> extends CqnSource {

	/**
	 * @return the type used to build element references relative to this source
	 */
	<S> S getType();

}
