/*
 * Presents an existing map as a Row: every Map operation goes to that same map object, and typed
 * access is built through Struct.
 */
package com.sap.cds.impl;

import com.google.common.collect.ForwardingMap;
import com.sap.cds.Row;
import com.sap.cds.Struct;
import com.sap.cds.impl.parser.token.Jsonizer;

import java.util.Map;

/**
 * {@link Row} wrapper forwarding to a {@link Map}
 */
public class RowImpl extends ForwardingMap<String, Object> implements Row {

	private final Map<String, Object> data;
	
	public RowImpl(Map<String, Object> data) {
		this.data = data;
	}

	public static RowImpl row(Map<String, Object> data) {
		return new RowImpl(data);
	}
	
	@Override
	public String toJson() {
		return Jsonizer.json(this);
	}

	@Override
	protected Map<String, Object> delegate() {
		return data;
	}

	@Override
	public <T> T as(Class<T> type) {
		// Passes this row itself to Struct.access, so the typed view is built over the forwarding
		// wrapper rather than the inner map.
		return Struct.access(this).as(type);
	}
}
