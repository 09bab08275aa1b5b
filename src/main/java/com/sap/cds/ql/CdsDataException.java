package com.sap.cds.ql;

import com.sap.cds.CdsException;

/**
 * Data given to a statement is invalid.
 */
public class CdsDataException extends CdsException {

	private static final long serialVersionUID = 1L;

	public CdsDataException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying exception as cause, so ExceptionAnalyzer.getRootCause can reach it.
	 */
	public CdsDataException(String message, Throwable cause) {
		super(message, cause);
	}

}
