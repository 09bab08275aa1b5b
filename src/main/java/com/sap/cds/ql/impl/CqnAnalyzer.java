package com.sap.cds.ql.impl;

import com.sap.cds.impl.sql.CqnHelper;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.util.CdsModelUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Enables analyzing CQN statements
 */
@Deprecated
public class CqnAnalyzer {

	private final CdsModel model;

	private CqnAnalyzer(CdsModel model) {
		this.model = model;
	}

	/**
	 * Creates a CQN analyser for given model
	 * 
	 * @param model
	 * @deprecated use {@link com.sap.cds.ql.cqn.CqnAnalyzer#create(CdsModel)} instead
	 */
	@Deprecated
	public static CqnAnalyzer create(CdsModel model) {
		return new CqnAnalyzer(model);
	}

	/**
	 * Returns entity that is targeted by this statement
	 * 
	 * @param cqn
	 * @return target entity
	 * @deprecated use {@link com.sap.cds.ql.cqn.CqnAnalyzer#create(CdsModel)} instead
	 */
	@Deprecated
	public Optional<CdsEntity> findTargetEntity(CqnStatement cqn) {
		return findEntity(cqn, 0);
	}

	/**
	 * Returns entity that contains the target entity, for example the parent in a
	 * deep insert statement
	 * 
	 * @param cqn
	 * @return parent entity
	 * @deprecated use {@link com.sap.cds.ql.cqn.CqnAnalyzer#create(CdsModel)} instead
	 */
	@Deprecated
	public Optional<CdsEntity> findParentEntity(CqnStatement cqn) {
		return findEntity(cqn, -1);
	}

	/**
	 * Returns keys targeted by this statement
	 * 
	 * @param cqn
	 * @return target keys
	 * @deprecated use {@link com.sap.cds.ql.cqn.CqnAnalyzer#create(CdsModel)} instead
	 */
	@Deprecated
	public Map<String, Object> findTargetKeys(CqnStatement cqn) {
		return findKeys(cqn, 0);
	}

	/**
	 * Returns keys of the entity that contains the target entity, for example the
	 * parent in a deep insert statement
	 * 
	 * @param cqn
	 * @return parent keys
	 * @deprecated use {@link com.sap.cds.ql.cqn.CqnAnalyzer#create(CdsModel)} instead
	 */
	@Deprecated
	public Map<String, Object> findParentKeys(CqnStatement cqn) {
		return findKeys(cqn, -1);
	}

	/**
	 * Returns entity located left of targeted entity
	 * 
	 * <pre>
	 * {@code
	 * // entity A -> B -> C 
	 * 
	 * // expects A
	 * findEntity(cqn, -2)
	 * 
	 * // expects B
	 * findEntity(cqn, -1)
	 * 
	 * // expects C
	 * findEntity(cqn, 0)
	 * }
	 * </pre>
	 * 
	 * @param cqn          CqnStatement
	 * @param reverseIndex position relative to target entity
	 * @return entity
	 * @deprecated use {@link com.sap.cds.ql.cqn.CqnAnalyzer#create(CdsModel)} instead
	 */
	@Deprecated
	public Optional<CdsEntity> findEntity(CqnStatement cqn, int reverseIndex) {
		List<Segment> segments = CqnHelper.root(cqn).segments();
		// The path must be longer than the distance back from the target. For example, with 3
		// segments, -2 works but -3 gives an empty result.
		if (segments.size() > reverseIndex * -1) {
			// Drops the last |reverseIndex| segments, e.g. A/B/C with -1 gives A/B, so the entity
			// resolved is B.
			List<Segment> pathToParent = segments.subList(0, segments.size() + reverseIndex);
			return Optional.ofNullable(CdsModelUtils.entity(model, pathToParent));
		}
		return Optional.empty();
	}

	/**
	 * Returns key values of targeted keys
	 * 
	 * <pre>
	 * // entity A -> B -> C
	 * 
	 * findKeys(cqn, -2) // returns keys of A
	 * findKeys(cqn, -1) // returns keys of B
	 * findKeys(cqn, 0) // returns keys of C
	 * </pre>
	 * 
	 * @param cqn          statement
	 * @param reverseIndex relative position to target entity
	 * @return
	 * @deprecated use {@link com.sap.cds.ql.cqn.CqnAnalyzer#create(CdsModel)} instead
	 */
	@Deprecated
	public Map<String, Object> findKeys(CqnStatement cqn, int reverseIndex) {
		Optional<CdsEntity> findEntity = findEntity(cqn, reverseIndex);
		if(findEntity.isPresent()) {
			return findKeys(cqn, findEntity.get(), reverseIndex);
		}
		return Collections.emptyMap();
	}

	private static Map<String, Object> findKeys(CqnStatement cqn, CdsEntity entity, int reverseIndex) {
		Map<String, Object> keys = new HashMap<>();
		// Every key starts out as null. A key with no value found stays null in the result.
		entity.keyElements().map(CdsElement::getName).forEach(k -> keys.put(k, null));

		cqn.accept(new CqnVisitor() {

			boolean analyze = true;

			@Override
			public void visit(CqnStructuredTypeRef typeRef) {
				List<Segment> segments = typeRef.segments();
				// The filter is taken from the segment at the requested position. Only those
				// filter predicates are analyzed while this stays true.
				if (segments.size() > reverseIndex * -1) {
					Optional<CqnPredicate> filter = segments.get(segments.size() + reverseIndex - 1).where();
					filter.ifPresent(w -> w.accept(this));
				}
				// Runs after the segment filter is visited. The statement's where clause is
				// analyzed afterwards, and only when the target itself (index 0) is asked for.
				analyze = reverseIndex == 0;
			}

			@Override
			public void visit(CqnComparisonPredicate predicate) {
				if (analyze && predicate.operator() == CqnComparisonPredicate.Operator.EQ) {
					// Only equality with a plain element on either side is taken as a key value.
					// Other operators are ignored.
					CqnValue left = predicate.left(), right = predicate.right();
					if (left instanceof CqnElementRef)
						addKey((CqnElementRef) left, right);
					else if (right instanceof CqnElementRef)
						addKey((CqnElementRef) right, left);
				}
			}

			private void addKey(CqnElementRef element, CqnValue value) {
				if (element.segments().size() == 1) {
					String name = element.displayName();
					if (keys.containsKey(name))
						keys.put(name, value);
					else if ("$key".equals(name))
						keys.put(keys.keySet().iterator().next(), value);
				}
			}
		});

		return keys;
	}
}
