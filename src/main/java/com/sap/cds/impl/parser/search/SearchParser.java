/*
 * Recursive-descent parser that turns a stream of search tokens into a predicate tree. Its grammar
 * is: expression is a term optionally followed by or and an expression; a term is a factor
 * optionally followed by and and a term; a factor is an optionally negated test; a test is a
 * parenthesised expression or a string literal. So and binds tighter than or, and both group to
 * the right. Keywords and parentheses must be plain tokens, and each term becomes a
 * SearchPredicate. The cursor state lives in instance fields that every parse call resets.
 */
package com.sap.cds.impl.parser.search;

import com.sap.cds.impl.builder.model.SearchPredicate;
import com.sap.cds.impl.parser.token.CqnStrLiteral;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SearchParser {
    private LinkedList<CqnToken> tokens;
    private CqnToken aheadToken;

    public CqnPredicate parse(Stream<CqnToken> expressionTokens) {
        List<CqnToken> tokenList = expressionTokens.collect(Collectors.toList());
        // Empty input yields null, not a predicate.
        if (tokenList.isEmpty()) {
            return null;
        }
        // prepare parse
        tokens = new LinkedList<>(tokenList);
        aheadToken = tokens.getFirst();

        CqnPredicate expression = searchExpression();

        // Tokens left after a complete expression are rejected; for a ) the term a is consumed, )
        // matches neither and nor or, and it stays ahead.
        if (aheadToken != null) {
            throw new ParseException("Unexpected symbol found: " + aheadToken);
        }

        return expression;
    }

    private CqnPredicate searchExpression() {
        CqnPredicate term = booleanTerm();
        if (is("or")) {
            CqnPredicate expr = searchExpression();
            // Right recursion makes a or b or c become or(a, or(b, c)).
            return CQL.or(term, expr);
        }

        return term;
    }

    private CqnPredicate booleanTerm() {
        CqnPredicate factor = booleanFactor();
        if (is("and")) {
            CqnPredicate term = booleanTerm();
            return CQL.and(factor, term);
        }
        return factor;
    }

    private CqnPredicate booleanFactor() {
        if (is("not")) {
            // Negates only the following test, so not a and b gives and(not a, b).
            return CQL.not(booleanTest());
        }
        return booleanTest();
    }

    private CqnPredicate booleanTest() {
        if (is("(")) {
            CqnPredicate expr = searchExpression();
            if (!is(")")) {
                throw new ParseException("Missing closing parenthesis");
            }
            return expr;
        }

        return searchPredicate();
    }

    private CqnPredicate searchPredicate() {
        return new SearchPredicate(getValue());
    }

    //
    // token and string handling
    //

    private void nextToken() {
        // Removes the head, which is always aheadToken; callers only get here after aheadToken was
        // found non-null, so the list is never empty at this point.
        tokens.pop();
        if (tokens.isEmpty()) {
            aheadToken = null;
        } else {
            aheadToken = tokens.getFirst();
        }
    }

    private String getValue() {
        // Input ended where a term was expected, for example after a trailing and.
        if (aheadToken == null) {
            throw new ParseException("Unparsable predicate");
        }
        if (aheadToken instanceof CqnStrLiteral) {
            final String value = ((CqnStrLiteral) aheadToken).value();
            nextToken();
            return value;
        }

        // Any non-string token in term position, such as a numeric literal or an unmatched
        // keyword, ends the parse.
        throw new ParseException("Unknown token found: " + aheadToken);
    }

    private boolean is(String value) {
        // The instanceof check is false for null, so at end of input nothing is consumed; the
        // keyword must match exactly, so OR is not treated as or.
        if (aheadToken instanceof CqnPlain && value.equals(((CqnPlain) aheadToken).plain())) {
            nextToken();
            return true;
        }

        return false;
    }
}
