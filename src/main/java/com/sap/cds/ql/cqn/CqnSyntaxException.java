/*
 * Thrown for malformed CQN, such as a select limit that is no number literal.
 */
package com.sap.cds.ql.cqn;

import com.sap.cds.CdsException;

public class CqnSyntaxException extends CdsException {

	private static final long serialVersionUID = 1L;

	public CqnSyntaxException(String message) {
		super(message);
	}

	public CqnSyntaxException(String message, Throwable cause) {
		super(message, cause);
	}

}
