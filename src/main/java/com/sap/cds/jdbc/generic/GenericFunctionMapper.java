/*
 * Renders CQN function calls as standard SQL text from argument snippets that are already
 * rendered. A few names get special forms, and all others are written as name(arg1, arg2).
 * Hierarchy paths are built by concatenating node ids with '/' around them and are matched by LIKE
 * prefix.
 */
package com.sap.cds.jdbc.generic;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.sap.cds.jdbc.spi.FunctionMapper;
import com.sap.cds.reflect.CdsBaseType;

/**
 * Writes CQN functions as standard SQL; hierarchy paths are strings of node ids between slashes,
 * such as /1/4/.
 */
public class GenericFunctionMapper implements FunctionMapper {

	@Override
	public String toSql(String function, List<String> args) {
		// Matching ignores case by way of Locale.US, so ToLower and tolower map alike; the default
		// branch keeps the caller's spelling.
		return switch (function.toLowerCase(Locale.US)) {
		case "tolower" -> genericFuncToSql("lower", args);
		case "toupper" -> genericFuncToSql("upper", args);
		case "countdistinct" -> "count(distinct " + args.get(0) + ")";
		case "concat" -> "(" + String.join(" || ", args) + ")";
		// the wildcards of the argument are escaped, so that it matches as text
		case "contains" -> "(" + args.get(0) + " LIKE '%' || replace(replace(replace(" + args.get(1)
				+ ", '\\', '\\\\'), '%', '\\%'), '_', '\\_') || '%' ESCAPE '\\')";
		// With args a and 'x' this yields (a LIKE 'x' || '%').
		case "startswith" -> "(" + args.get(0) + " LIKE " + args.get(1) + " || '%')";
		case "endswith" -> "(" + args.get(0) + " LIKE '%' || " + args.get(1) + ")";
		default -> genericFuncToSql(function, args);
		};
	}

	protected String genericFuncToSql(String function, List<String> args) {
		return function + "(" + String.join(", ", args) + ")";
	}

	protected String genericFuncToSql(String function, String... args) {
		return genericFuncToSql(function, Arrays.asList(args));
	}

	@Override
	public String pathOf(String nodeId, CdsBaseType nodeIdType) {
		return "('/' || " + nodeId + " || '/')";
	}

	@Override
	public String appendPath(String path, String nodeId) {
		// Appending 7 to /1/4/ gives /1/4/7/, which keeps the trailing slash that prefix matching
		// relies on.
		return "(" + path + " || " + nodeId + " || '/')";
	}

	@Override
	public String pathStartsWith(String path, String prefix, String prefixLevel) {
		// Path /1/4/7/ matches prefix /1/4/, and the trailing slash keeps prefix /1/ from matching
		// /14/.
		return "(" + path + " LIKE " + prefix + " || '%')";
	}

}
