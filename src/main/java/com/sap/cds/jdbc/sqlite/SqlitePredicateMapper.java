/*
 * Maps values and predicates as the identity: each one is returned unchanged, so SQLite statements
 * use them as given.
 */
package com.sap.cds.jdbc.sqlite;

import com.sap.cds.jdbc.spi.PredicateMapper;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnValue;

public class SqlitePredicateMapper implements PredicateMapper {

	@Override
	public CqnValue apply(CqnValue v) {
		return v;
	}

	@Override
	public CqnPredicate apply(CqnPredicate p) {
		return p;
	}
}
