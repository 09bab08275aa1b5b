/*
 * Unchecked exception for a result that has more than one row where one is expected.
 */
package com.sap.cds;

public class NonUniqueResultException extends CdsException {

	private static final long serialVersionUID = 1L;

	public NonUniqueResultException(String message) {
		super(message);
	}

}
