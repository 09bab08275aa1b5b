package com.sap.cds.reflect.impl.reader.issuecollector;

/**
 * Known issues are types in this issue collector.
 */
public interface IssueCollector {
	/**
	 * Marks a critical issue with the given message.
	 *
	 * @param path    The Path that relates to the message.
	 * @param message The message to log.
	 * @param args    Any arguments that will be included in the formatted message.
	 */
	public void critical(String path, String message, Object... args);
	/**
	 * Marks an error with the given message.
	 *
	 * @param path    The Path that relates to the message.
	 * @param message The message to log.
	 * @param args    Any arguments that will be included in the formatted message.
	 */
	public void error(String path, String message, Object... args);
	/**
	 * Marks an unrecognized element with the given message.
	 *
	 * @param path    The Path that relates to the message.
	 * @param message The message to log.
	 * @param args    Any arguments that will be included in the formatted message.
	 */
	public void unrecognized(String path, String message, Object... args);
	/**
	 * Marks an unsupported element with the given message.
	 *
	 * @param path    The Path that relates to the message.
	 * @param message The message to log.
	 * @param args    Any arguments that will be included in the formatted message.
	 */
	public void unsupported(String path, String message, Object... args);
}
