/*
 * Immutable association type made of a target entity, a cardinality, a composition flag and an
 * optional on condition. managed creates one without an on condition and unmanaged one with it.
 * keys() falls back to the target's key elements whenever its own key list is empty.
 * CardinalityImpl holds the three cardinality bounds as strings.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Optional;
import java.util.stream.Stream;

public class CdsAssociationTypeImpl extends CdsAnnotatableImpl implements CdsAssociationType {

	private final CdsEntity target;
	private final Cardinality cardinality;
	private final boolean isComposition;
	/**
	 * Empty for managed associations, and also for unmanaged ones built with a null predicate.
	 */
	private final Optional<CqnPredicate> onCondition;
	private final Collection<CdsElement> keys = new LinkedList<>();

	private CdsAssociationTypeImpl(CdsEntity target, Cardinality cardinality, boolean isComposition, CqnPredicate onCondition) {
		this.target = target;
		this.cardinality = cardinality;
		this.isComposition = isComposition;
		this.onCondition = Optional.ofNullable(onCondition);
	}

	public static CdsAssociationTypeImpl managed(CdsEntity target, Cardinality cardinality, boolean isComposition) {
		return new CdsAssociationTypeImpl(target, cardinality, isComposition, null);
	}

	public static CdsAssociationTypeImpl unmanaged(CdsEntity target, Cardinality cardinality, boolean isComposition, CqnPredicate onCondition) {
		return new CdsAssociationTypeImpl(target, cardinality, isComposition, onCondition);
	}

	@Override
	public CdsEntity getTarget() {
		return target;
	}

	@Override
	public Cardinality getCardinality() {
		return cardinality;
	}

	@Override
	public boolean isComposition() {
		return isComposition;
	}

	@Override
	public Stream<CdsElement> keys() {
		// Calls getTarget(), so an empty own key list needs a non-null target.
		return keys.isEmpty() ? getTarget().keyElements() : keys.stream();
	}

	@Override
	public Optional<CqnPredicate> onCondition() {
		return onCondition;
	}

	/**
	 * Bounds stay strings such as "*" or "1", exactly as read, with no numeric parsing.
	 */
	public static class CardinalityImpl implements Cardinality {

		private final String sourceMax;
		private final String targetMin;
		private final String targetMax;

		public static Cardinality create(String sourceMax, String targetMin, String targetMax) {
			return new CardinalityImpl(sourceMax, targetMin, targetMax);
		}

		CardinalityImpl(String sourceMax, String targetMin, String targetMax) {
			this.sourceMax = sourceMax;
			this.targetMin = targetMin;
			this.targetMax = targetMax;
		}

		@Override
		public String getSourceMax() {
			return sourceMax;
		}

		@Override
        public String getTargetMin() {
			return targetMin;
		}

		@Override
        public String getTargetMax() {
			return targetMax;
		}
	}

}
