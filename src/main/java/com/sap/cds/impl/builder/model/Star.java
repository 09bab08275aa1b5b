/*
 * The all-elements item of a select list. It serializes to the JSON string "*", and through
 * toString it also backs Jackson serialization.
 */
package com.sap.cds.impl.builder.model;

import com.fasterxml.jackson.annotation.JsonValue;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnToken;

public class Star implements CqnSelectListItem {

	@Override
	public String displayName() {
		throw new IllegalStateException("Star does not have a display name");
	}

	@Override
	public String toJson() {
		return "\"*\"";
	}

	@JsonValue
	@Override
	public String toString() {
		return toJson();
	}

	@Override
	public boolean isStar() {
		return true;
	}

	@Override
	public CqnToken token() {
		return CqnPlainImpl.star();
	}
	
	public static boolean isStar(CqnToken token) {
		// Detects a star by its JSON text, so any token that serializes to exactly "*" counts.
		return token.toJson().equals("\"*\"");
	}
}
