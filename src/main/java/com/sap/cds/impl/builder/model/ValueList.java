/*
 * A list of values whose entries are added to its own list at creation, so later changes to the
 * list passed in do not affect it. It serializes as a JSON object with one "list" key holding the
 * values.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnValueList;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ValueList implements CqnValueList {

	private final List<CqnValue> values = new ArrayList<>();

	private ValueList(List<CqnValue> values) {
		this.values.addAll(values);
	}
	
	public static ValueList of(List<CqnValue> values) {
		return new ValueList(values);
	}

	@Override
	public Stream<CqnValue> values() {
		return values.stream();
	}

	@Override
	public String toJson() {
		return Jsonizer.object("list", values).toJson();
	}

}
