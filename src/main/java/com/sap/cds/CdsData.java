package com.sap.cds;

import java.util.Map;

/**
 * Data of a structured type, as a map from element names to values.
 */
public interface CdsData extends Map<String, Object>, JSONizable {

	/**
	 * @return true if the entry of a delta list is to be removed
	 */
	default boolean isForRemoval() {
		return false;
	}

}
