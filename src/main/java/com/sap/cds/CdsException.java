/*
 * Unchecked root of the library's exceptions, so callers need not declare it.
 */
package com.sap.cds;

public class CdsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CdsException(String message) {
		super(message);
	}

	public CdsException(String message, Throwable cause) {
		super(message, cause);
	}

}
