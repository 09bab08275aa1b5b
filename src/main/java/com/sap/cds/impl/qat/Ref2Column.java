package com.sap.cds.impl.qat;

import java.util.stream.Stream;

import com.sap.cds.ql.cqn.CqnElementRef;

/**
 * Resolves an element ref to the columns it stands for, as they are written in the given clause.
 */
@FunctionalInterface
public interface Ref2Column {

	/**
	 * One ref may stand for several columns, so the result is a stream. The clause lets the
	 * resolver write a column differently in each clause.
	 */
	Stream<String> apply(Clause clause, CqnElementRef ref);

	enum Clause {
		SELECT, WHERE, ORDERBY
	}

}
