/*
 * The base of the model lookup exceptions here; it is a CdsException that carries only a message.
 */
package com.sap.cds.reflect;

import com.sap.cds.CdsException;

public class CdsReflectiveOperationException extends CdsException {

	private static final long serialVersionUID = 1L;

	public CdsReflectiveOperationException(String message) {
		super(message);
	}

}
