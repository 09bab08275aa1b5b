package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSortSpecification;

public interface ElementRef<T> extends Value<T>, CqnElementRef {

	CqnSortSpecification asc();

	CqnSortSpecification desc();

}
