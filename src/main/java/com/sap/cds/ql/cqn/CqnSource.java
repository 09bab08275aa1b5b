/*
 * A source of a query, which can be a ref, a query or a table function. Each is-method defaults to
 * false, and each as-method throws IllegalStateException with the source's JSON, so callers check
 * first.
 */
package com.sap.cds.ql.cqn;

import com.sap.cds.CqnTableFunction;

public interface CqnSource extends CqnToken {

	default boolean isRef() {
		return false;
	}

	default CqnStructuredTypeRef asRef() {
		throw new IllegalStateException("The source is no ref: " + toJson());
	}

	default boolean isSelect() {
		return false;
	}

	default CqnSelect asSelect() {
		throw new IllegalStateException("The source is no query: " + toJson());
	}

	default boolean isTableFunction() {
		return false;
	}

	default CqnTableFunction asTableFunction() {
		throw new IllegalStateException("The source is no table function: " + toJson());
	}

}
