package com.sap.cds;

import java.util.HashMap;
import java.util.Map;

import com.sap.cds.impl.RowImpl;
import com.sap.cds.util.DataUtils;

/**
 * Data of a structured type, as a map from element names to values.
 */
public interface CdsData extends Map<String, Object>, JSONizable {

	/**
	 * @return true if the entry of a delta list is to be removed
	 */
	default boolean isForRemoval() {
		// Plain data is never marked for removal; delta entries override this.
		return false;
	}

	/**
	 * Puts the value at the dotted path, creating the maps on the way.
	 */
	default void putPath(String path, Object value) {
		DataUtils.putPath(this, path, value);
	}

	static CdsData create() {
		// The row is backed by a new HashMap, so it is mutable and its keys have no order.
		return RowImpl.row(new HashMap<>());
	}

}
