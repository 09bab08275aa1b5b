package com.sap.cds.reflect.impl;

import com.sap.cds.CdsException;

/**
 * A definition in the CSN that cannot be read; the reader reports it and skips the definition.
 */
public class InvalidCsnException extends CdsException {

	private static final long serialVersionUID = 1L;

	public InvalidCsnException(String message) {
		super(message);
	}

}
