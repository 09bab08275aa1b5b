package com.sap.cds.ql.cqn;

import com.sap.cds.CdsException;

/**
 * A statement does not fit the model.
 */
public class CqnValidationException extends CdsException {

	private static final long serialVersionUID = 1L;

	/**
	 * Takes a message only; there is no constructor with a cause.
	 */
	public CqnValidationException(String message) {
		super(message);
	}

}
