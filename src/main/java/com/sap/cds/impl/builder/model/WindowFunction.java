/*
 * Represents a window function call with a name, arguments and an ordering that orderBy calls
 * extend. window returns a view with no partitioning whose order list is this same live list. json
 * writes func, args and an over object that holds the ordering.
 */
package com.sap.cds.impl.builder.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.WindowFunctionCall;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * A function over a window of rows, such as {@code row_number() over (order by x)}.
 */
public class WindowFunction<T> extends AbstractValue<T> implements WindowFunctionCall<T> {

	private final String func;
	private final List<CqnValue> args;
	private final List<CqnSortSpecification> orderBy = new ArrayList<>();

	WindowFunction(String func, List<CqnValue> args) {
		this.func = func;
		this.args = args;
	}

	@Override
	public String func() {
		return func;
	}

	@Override
	public List<CqnValue> args() {
		return args;
	}

	@Override
	public WindowSpecification window() {
		return new WindowSpecification() {

			@Override
			public List<CqnValue> partitionBy() {
				return List.of();
			}

			@Override
			public List<CqnSortSpecification> orderBy() {
				return orderBy;
			}
		};
	}

	@Override
	public WindowFunctionCall<T> orderBy(CqnSortSpecification... sortSpecs) {
		// Each call appends rather than replaces, so orderBy(a) followed by orderBy(b) orders by
		// a, then b.
		orderBy.addAll(Arrays.asList(sortSpecs));
		return this;
	}

	@Override
	protected Jsonizer json() {
		Jsonizer json = Jsonizer.object("func", func);
		json.put("args", args);
		json.object("over").putPOJO("orderBy", orderBy);
		return json;
	}

}
