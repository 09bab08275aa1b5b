/*
 * Unchecked exception for a result that has no row where one is required.
 */
package com.sap.cds;

public class EmptyResultException extends CdsException {

	private static final long serialVersionUID = 1L;

	public EmptyResultException(String message) {
		super(message);
	}

}
