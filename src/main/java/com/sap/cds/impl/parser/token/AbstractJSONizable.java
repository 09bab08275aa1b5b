/*
 * Base for JSONizable types whose string form is their JSON text.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.JSONizable;

public abstract class AbstractJSONizable implements JSONizable {

	@Override
	public abstract String toJson();

	@Override
	public String toString() {
		return toJson();
	}

}
