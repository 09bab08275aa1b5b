package com.sap.cds.reflect.impl.reader.issuecollector;

/**
 * Enumeration for the type of a given {@link Issue}.
 */
public enum IssueType {
	/** Unrecognized issues, that cannot be connected to a given type. */
	UNRECOGNIZED,
	/** Unsupported feature of the model. */
	UNSUPPORTED,
	/** General error type. Can be used if no other suiting types were found. */
	ERROR,
	/** Critical error that needs to be fixed. */
	CRITICAL;

}
