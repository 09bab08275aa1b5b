/*
 * Implemented by results and data to give their JSON text.
 */
package com.sap.cds;

public interface JSONizable {

	String toJson();

}
