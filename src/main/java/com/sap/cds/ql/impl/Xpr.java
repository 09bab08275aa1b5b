package com.sap.cds.ql.impl;

import com.sap.cds.ql.cqn.CqnExpression;

/**
 * An expression given as a flat list of tokens, such as <code>a = 1 and b = 2</code>; it is written
 * to SQL token by token, in brackets.
 */
public interface Xpr extends CqnExpression {

	/**
	 * @return the number of tokens
	 */
	default int size() {
		// Streams all tokens on every call; the long count is cast to int.
		return (int) tokens().count();
	}

}
