package com.sap.cds.jdbc.sqlite.functions;

import java.sql.SQLException;
import java.util.regex.Pattern;

import org.sqlite.Function;
import org.sqlite.SQLiteConnection;

/**
 * The SQLite function {@code regexp(pattern, value)} behind {@code value REGEXP pattern}: true if
 * the pattern is found in the value.
 */
public class LikeRegexpFunction extends Function {

	private static final LikeRegexpFunction INSTANCE = new LikeRegexpFunction();

	public static void register(SQLiteConnection sqliteConn) throws SQLException {
		// SQLite calls X REGEXP Y as regexp(Y, X), so the pattern comes first. Deterministic, as
		// the result depends on the arguments alone.
		Function.create(sqliteConn, "regexp", INSTANCE, 2, Function.FLAG_DETERMINISTIC);
	}

	@Override
	protected void xFunc() throws SQLException {
		String pattern = value_text(0);
		String value = value_text(1);
		// A null operand gives SQL NULL, as other comparisons do.
		if (pattern == null || value == null) {
			result();
		} else {
			// find, not matches, so the pattern may match anywhere. The pattern is compiled on
			// each call; an invalid one throws PatternSyntaxException.
			result(Pattern.compile(pattern).matcher(value).find() ? 1 : 0);
		}
	}

}
