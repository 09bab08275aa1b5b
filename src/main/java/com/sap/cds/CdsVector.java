package com.sap.cds;

/**
 * A vector of floats, the value of an element of type cds.Vector.
 */
public interface CdsVector {

	/**
	 * The floats of the vector, one per dimension.
	 */
	float[] floats();

}
