package com.sap.cds.jdbc.spi;

import com.sap.cds.ql.cqn.CqnSelect;

/**
 * Turns the search of a query into predicates over the searchable elements.
 */
public interface SearchResolver {

	CqnSelect resolve(CqnSelect select);

}
