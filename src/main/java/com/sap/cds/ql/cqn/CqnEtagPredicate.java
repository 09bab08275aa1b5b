package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * A predicate on the version element of an entity, which an update checks for optimistic
 * concurrency control.
 */
public interface CqnEtagPredicate extends CqnPredicate {

	/**
	 * @return the versions the entity may have
	 */
	List<CqnValue> values();

}
