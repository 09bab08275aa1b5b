/*
 * A DELETE statement, with an optional where clause that restricts the rows.
 */
package com.sap.cds.ql.cqn;

import java.util.Optional;

public interface CqnDelete extends CqnFilterableStatement {

	Optional<CqnPredicate> where();

}
