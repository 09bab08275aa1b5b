/*
 * Builds named query parameters that serialize as a ref holding the name plus a param flag. The
 * no-argument factory uses "?" as the name, and params turns a collection of names into a map from
 * each name to a new parameter.
 */
package com.sap.cds.impl.builder.model;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Parameter;
import com.sap.cds.ql.cqn.CqnParameter;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * <pre>
 * <code>{ "ref" : ["&lt;paramName&gt;"], "param" : true }</code>
 * </pre>
 */
public class CqnParam<T> extends AbstractValue<T> implements Parameter<T> {

	private final String name;

	private CqnParam(String name) {
		this.name = name;
	}

	public static <U> Parameter<U> param() {
		return param("?");
	}

	public static <U> Parameter<U> param(String name) {
		return new CqnParam<>(name);
	}

	public static Map<String, CqnParameter> params(Collection<String> paramNames) {
		// Collectors.toMap without a merge function throws IllegalStateException on duplicate
		// keys, so a collection with a repeated name fails here.
		return paramNames.stream().collect(Collectors.toMap(Functions.identity(), n -> CqnParam.param(n)));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("ref", Lists.newArrayList(name)).put("param", true);
	}

}
