/*
 * One ref segment with the entity it resolves to and its keys.
 */
package com.sap.cds.ql.cqn;

import java.util.Map;

import com.sap.cds.reflect.CdsEntity;

public interface ResolvedSegment {

	CqnReference.Segment segment();

	CdsEntity entity();

	Map<String, Object> keys();

}
