package com.sap.cds.impl;

/**
 * A value that is loaded on first access.
 */
public interface Lazy {

	/**
	 * This reports whether the value is loaded, without loading it.
	 */
	boolean isLoaded();

	/**
	 * Loads the value if it is not loaded yet.
	 *
	 * @return the value
	 */
	Object loadData();

}
