/*
 * Unchecked exception SearchParser throws for search tokens it cannot parse.
 */
package com.sap.cds.impl.parser.search;

public class ParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
