/*
 * Used by Select.search, where has turns a search term into a predicate.
 */
package com.sap.cds.ql;

@FunctionalInterface
public interface Searchable {

	Predicate has(String searchTerm);

}
