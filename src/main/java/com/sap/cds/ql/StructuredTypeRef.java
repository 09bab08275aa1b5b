package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

/**
 * A ref to an entity or a path to an entity, as the builders create it.
 */
public interface StructuredTypeRef extends CqnStructuredTypeRef {

}
