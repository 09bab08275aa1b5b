package com.sap.cds.transaction;

import com.sap.cds.CdsException;

/**
 * A statement needs an active transaction, but there is none.
 */
public class TransactionRequiredException extends CdsException {

	private static final long serialVersionUID = 1L;

	public TransactionRequiredException() {
		// Without an argument, a fixed default message is used.
		this("An active transaction is required");
	}

	public TransactionRequiredException(String message) {
		super(message);
	}

}
