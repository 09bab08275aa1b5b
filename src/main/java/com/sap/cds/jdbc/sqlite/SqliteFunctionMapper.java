package com.sap.cds.jdbc.sqlite;

import java.util.List;
import java.util.Locale;

import com.sap.cds.jdbc.generic.GenericFunctionMapper;

/**
 * Writes functions as SQLite SQL; containment is tested case-sensitively, as SQLite's LIKE ignores
 * the case of ASCII letters.
 */
public class SqliteFunctionMapper extends GenericFunctionMapper {

	@Override
	public String toSql(String function, List<String> args) {
		// Locale.US keeps lower-casing stable in every default locale, such as Turkish.
		return switch (function.toLowerCase(Locale.US)) {
		// instr compares case-sensitively and knows no wildcards, so % and _ in the argument match
		// literally.
		case "contains" -> "(instr(" + args.get(0) + ", " + args.get(1) + ") > 0)";
		// instr gives a one-based position and 0 when absent, so 1 means a prefix.
		case "startswith" -> "(instr(" + args.get(0) + ", " + args.get(1) + ") = 1)";
		// GLOB compares case-sensitively; its wildcards in the argument are put in brackets
		case "endswith" -> "(" + args.get(0) + " GLOB '*' || replace(replace(replace(" + args.get(1)
				+ ", '[', '[[]'), '*', '[*]'), '?', '[?]'))";
		// SQLite runs REGEXP through a function named regexp; the query fails unless
		// LikeRegexpFunction was registered on the connection.
		case "matchespattern" -> "(" + args.get(0) + " REGEXP " + args.get(1) + ")";
		default -> super.toSql(function, args);
		};
	}

}
