/*
 * Represents a call of a scalar function by name with an ordered argument list. Each static create
 * method builds a call with no arguments and then fills them in. The call serializes itself to CQN
 * JSON and appears as one token in token streams. It can also be turned into a window function
 * call that carries the same name and arguments.
 */
package com.sap.cds.impl.builder.model;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.WindowFunctionCall;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

public class ScalarFunctionCall<T> extends AbstractValue<T> implements FunctionCall<T> {

	private final String functionName;
	/**
	 * Every args(...) call replaces this list as a whole. The getters hand out read-only views of
	 * it, so they reflect later replacements.
	 */
	private final List<CqnValue> args = new ArrayList<>();

	private ScalarFunctionCall(String functionName) {
		this.functionName = functionName;
	}
	
	public static <T> FunctionCall<T> create(String functionName, Class<T> type, CqnValue... args) {
		return create(functionName, args);
	}
	
	public static <T> FunctionCall<T> create(String functionName, CqnValue... args) {
		ScalarFunctionCall<T> f = new ScalarFunctionCall<T>(functionName);
		f.args(args);
		return f;
	}
	
	public static <T> FunctionCall<T> create(String functionName, List<? extends CqnValue> args) {
		ScalarFunctionCall<T> f = new ScalarFunctionCall<T>(functionName);
		f.args(args);
		return f;
	}

	public String getFunctionName() {
		return functionName;
	}
	
	public List<CqnValue> getArgs() {
		return Collections.unmodifiableList(args);
	}

	@Override
	public FunctionCall<T> args(CqnValue... args) {
		return args(Arrays.asList(args));
	}

	private FunctionCall<T> args(List<? extends CqnValue> args) {
		this.args.clear();
		this.args.addAll(args);
		return this;
	}

	@Override
	public WindowFunctionCall<T> over() {
		// Passes the name and this call's own argument list. The window function returned is a new
		// object, separate from this call.
		return new WindowFunction<>(functionName, args);
	}

	@Override
	public Stream<CqnToken> tokens() {
		return Stream.of(this);
	}
	
	@Override
	protected Jsonizer json() {
		Jsonizer cqn = Jsonizer.object("func", functionName);
		// With no arguments the JSON holds only the function name under "func", and the "args" key
		// is left out entirely.
		if(!args.isEmpty()) {
			ArrayNode arg = cqn.array("args");
			args.forEach(arg::addPOJO);
		}
		
		return cqn;
	}
	
	@Override
	public String func() {
		return functionName;
	}
	
	@Override
	public List<CqnValue> args() {
		return Collections.unmodifiableList(args);
	}

}
