/*
 * Holds a tuple of values, such as the key columns compared against a subquery. The given
 * collection is copied into a list of its own, so later changes to the caller's collection do not
 * reach it. json writes the tuple under the key list.
 */
package com.sap.cds.impl.builder.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * A tuple of values, written as <code>{"list":[...]}</code>.
 */
public class ListValue extends AbstractValue<Object> implements CqnListValue {

	private final List<CqnValue> values;

	private ListValue(Collection<? extends CqnValue> values) {
		this.values = new ArrayList<>(values);
	}

	public static ListValue of(Collection<? extends CqnValue> values) {
		return new ListValue(values);
	}

	@Override
	public Stream<CqnValue> values() {
		return values.stream();
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("list", values);
	}

}
