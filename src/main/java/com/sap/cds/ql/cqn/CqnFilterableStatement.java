package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * A statement with a where clause.
 */
public interface CqnFilterableStatement extends CqnStatement {

	/**
	 * Empty when the statement has no where clause.
	 */
	Optional<CqnPredicate> where();

}
