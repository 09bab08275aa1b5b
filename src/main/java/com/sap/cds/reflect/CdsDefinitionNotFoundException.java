/*
 * Signals that a definition was not found; as a CdsReflectiveOperationException, it can also be
 * caught as a CdsException.
 */
package com.sap.cds.reflect;

public class CdsDefinitionNotFoundException extends CdsReflectiveOperationException {

	private static final long serialVersionUID = 1L;

	public CdsDefinitionNotFoundException(String message) {
		super(message);
	}

}
