/*
 * Joins the typed Value API with CQN element refs; as keeps the ElementRef type.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnElementRef;

public interface ElementRef<T> extends Value<T>, CqnElementRef {

	@Override
	ElementRef<T> as(String alias);


}
