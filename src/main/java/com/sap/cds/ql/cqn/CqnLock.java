package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * A pessimistic lock on the rows a query reads.
 */
public interface CqnLock {

	/**
	 * Select.lock() with no arguments requests EXCLUSIVE.
	 */
	Mode mode();

	/**
	 * @return the seconds to wait for the lock
	 */
	Optional<Integer> timeout();

	enum Mode {
		SHARED, EXCLUSIVE
	}

}
