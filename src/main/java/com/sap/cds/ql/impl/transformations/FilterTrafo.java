package com.sap.cds.ql.impl.transformations;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.transformation.CqnFilterTransformation;

/**
 * A filter applied to the rows of a query.
 */
public record FilterTrafo(CqnPredicate filter) implements CqnFilterTransformation {

	/**
	 * Static factory equal to the record constructor; the filter is stored as given.
	 */
	public static FilterTrafo filter(CqnPredicate filter) {
		return new FilterTrafo(filter);
	}

}
