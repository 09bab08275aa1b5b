/*
 * An expand in a select list, whose nested rows can be ordered by sort specifications or element
 * names.
 */
package com.sap.cds.ql;

import java.util.List;

import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnSortSpecification;

public interface Expand<T extends StructuredType<?>> extends CqnExpand {

	Expand<T> orderBy(List<CqnSortSpecification> sortSpecs);

	Expand<T> orderBy(String... refs);

}
