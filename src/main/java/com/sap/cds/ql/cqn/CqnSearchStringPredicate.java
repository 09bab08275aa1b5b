package com.sap.cds.ql.cqn;

/**
 * A search string that is handed to the database in its own search syntax.
 */
public interface CqnSearchStringPredicate extends CqnPredicate {

	/**
	 * HANA is the only syntax; syntax() tells how searchString is read.
	 */
	enum SearchSyntax {
		HANA
	}

	String searchString();

	SearchSyntax syntax();

}
