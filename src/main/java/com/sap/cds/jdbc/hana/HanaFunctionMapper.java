/*
 * Maps a few CQN functions to HANA SQL and hands every other function to the generic mapper. The
 * function name is matched case-insensitively.
 */
package com.sap.cds.jdbc.hana;

import com.sap.cds.jdbc.generic.GenericFunctionMapper;

import java.util.List;
import java.util.Locale;

public class HanaFunctionMapper extends GenericFunctionMapper {

  @Override
  public String toSql(String cqnFunc, List<String> args) {
    String function = cqnFunc.toLowerCase(Locale.US);

    return switch (function) {
        // String
      case "matchespattern" ->
          (args.size() == 2)
              ? "%s LIKE_REGEXPR %s".formatted(args.getFirst(), args.get(1))
              : "%s LIKE_REGEXPR %s FLAG %s".formatted(args.getFirst(), args.get(1), args.get(2));
      // LOCATE counts from 1, so 1 is subtracted to give a 0-based index, e.g. finding "b" in
      // "abc" gives 2 - 1 = 1.
      case "indexof" -> genericFuncToSql("LOCATE", args) + " - 1"; // base 0

        // Temporal differences
      case "days_between", "seconds_between", "nano100_between", "months_between", "years_between"
      ->
          genericFuncToSql(cqnFunc, args.getFirst(), args.get(1));

      default -> super.toSql(cqnFunc, args);
    };
  }
}
