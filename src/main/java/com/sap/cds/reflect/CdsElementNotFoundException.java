/*
 * Narrows the not-found case to elements; a catch of CdsDefinitionNotFoundException also catches
 * it.
 */
package com.sap.cds.reflect;

public class CdsElementNotFoundException extends CdsDefinitionNotFoundException {

	private static final long serialVersionUID = 1L;

	public CdsElementNotFoundException(String message) {
		super(message);
	}

}
