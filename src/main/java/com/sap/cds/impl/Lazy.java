package com.sap.cds.impl;

/**
 * A value that is loaded on first access.
 */
public interface Lazy {

	boolean isLoaded();

}
