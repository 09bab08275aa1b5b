package com.sap.cds.ql.cqn;

import java.util.Iterator;
import java.util.Map;

import com.sap.cds.reflect.CdsEntity;

/**
 * The entities and keys along the ref of a statement, from its root to its target.
 */
public interface AnalysisResult extends Iterable<ResolvedSegment> {

	/**
	 * Walks the segments from the target back to the root.
	 */
	Iterator<ResolvedSegment> reverse();

	CdsEntity targetEntity();

	Map<String, Object> targetKeys();

}
