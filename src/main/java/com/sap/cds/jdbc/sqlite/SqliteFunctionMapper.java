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
		return switch (function.toLowerCase(Locale.US)) {
		case "contains" -> "(instr(" + args.get(0) + ", " + args.get(1) + ") > 0)";
		case "startswith" -> "(substr(" + args.get(0) + ", 1, length(" + args.get(1) + ")) = " + args.get(1) + ")";
		case "endswith" -> "(substr(" + args.get(0) + ", -length(" + args.get(1) + ")) = " + args.get(1) + ")";
		case "matchespattern" -> "(" + args.get(0) + " REGEXP " + args.get(1) + ")";
		default -> super.toSql(function, args);
		};
	}

}
