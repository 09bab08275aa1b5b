package com.sap.cds.reflect.impl.reader.issuecollector;

/**
 * An issue found while reading a model: its type, the path of the definition, the message and the
 * reader that reported it.
 */
public record Issue(IssueType type, String path, String message, String reporter) {

	public static Issue create(IssueType type, String path, String message, String reporter) {
		return new Issue(type, path, message, reporter);
	}

	/**
	 * Returns the same value as the record accessor type().
	 */
	public IssueType getType() {
		return type;
	}

}
