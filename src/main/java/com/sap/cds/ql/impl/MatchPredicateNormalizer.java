/*
 * Rewrites anyMatch/allMatch match predicates in a CQN statement or predicate into correlated
 * EXISTS subqueries over the association target. Two copy passes run in order: Path2Nested splits
 * a match path at each to-many association before its last segment into nested matches, then
 * Match2Exists turns each match into a Select whose where clause is the association's
 * on-condition, rebased onto the $outer row, joined with the match filter. Infix filters in refs
 * and expands are normalized recursively by a fresh normalizer whose target is the row type
 * reached at that segment.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.impl.AssociationAnalyzer;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExistsSubquery;
import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.impl.builder.model.MatchPredicate;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValidationException;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsModelUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MatchPredicateNormalizer {
	/**
	 * Leading segment given to references that must point at the enclosing query's row from inside
	 * the generated subquery.
	 */
	private static final CqnReference.Segment $OUTER = RefSegmentImpl.refSegment("$outer");
	
	private final AssociationAnalyzer associationAnalyzer = new AssociationAnalyzer();
	private final CdsModel model;
	private final CdsStructuredType target;

	public MatchPredicateNormalizer(CdsModel model, CdsStructuredType target) {
		this.model = model;
		this.target = target;
	}

	/**
	 * Path2Nested must run first so that each match reaching Match2Exists has no to-many
	 * association before its final segment.
	 */
	public <S extends CqnStatement> S normalize(S statement) {
		statement = CQL.copy(statement, new Path2Nested());
		statement = CQL.copy(statement, new Match2Exists());
		return statement;
	}

	/**
	 * Same two passes as the statement overload, applied to a standalone predicate.
	 */
	public Predicate normalize(CqnPredicate pred) {
		Predicate copy = CQL.copy(pred, new Path2Nested());
		copy = CQL.copy(copy, new Match2Exists());
		return copy;
	}

	/*
	 * Splits a match predicate whose path traverses a to-many association
	 * before its last segment into nested match predicates, one level per
	 * to-many association on the path.
	 */
	private class Path2Nested implements LeanModifier {
		@Override
		public Predicate match(CqnMatchPredicate match) {
			return convertToNestedIfNecessary(target, match.ref(), match.predicate().orElse(null), match.quantifier());
		}

		/**
		 * Checks each segment except the last. Example: items.product with items to-many,
		 * quantifier ANY and filter p splits at i=1 into prefix [items] and suffix [product]. The
		 * recursive call on the items target has one segment, so its loop does not run and it
		 * returns match(product, ANY, p); the result is match(items, ANY, match(product, ANY, p)).
		 * Structured elements only move rowType without splitting, and the quantifier is repeated
		 * at every level.
		 */
		private Predicate convertToNestedIfNecessary(CdsStructuredType rowType, CqnStructuredTypeRef ref, CqnPredicate pred, CqnMatchPredicate.Quantifier quantifier) {
			List<? extends CqnReference.Segment> segments = ref.segments();
			int n = segments.size();
			for (int i = 1; i < n; i++) {
				// check whether the first i segments are all to1
				CqnReference.Segment segment = segments.get(i - 1);
				CdsElement element = rowType.getElement(segment.id());
				CdsType elementType = element.getType();
				if (elementType.isStructured()) {
					rowType = elementType.as(CdsStructuredType.class);
				} else if (elementType.isAssociation()) {
					// an association
					rowType = elementType.as(CdsAssociationType.class).getTarget();
					if (!CdsModelUtils.isSingleValued(elementType)) {
						// The prefix ends with the to-many association; the suffix is resolved
						// against that association's target.
						CqnStructuredTypeRef prefix = StructuredTypeRefImpl.typeRef(segments.subList(0, i), null);
						CqnStructuredTypeRef suffix = StructuredTypeRefImpl.typeRef(segments.subList(i, n), null);
						Predicate nested = convertToNestedIfNecessary(rowType, suffix, pred, quantifier);
						return MatchPredicate.match(prefix, quantifier, nested);
					}
				}
			}
			return MatchPredicate.match(ref, quantifier, pred);
		}
	}

	/**
	 * Rewrite match predicates as correlated subqueries based on a 1:1 mapping
	 * from match to exists.
	 */
	private class Match2Exists implements LeanModifier {

		@Override
		public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
			// The first segment names an entity in the model, which gives the row type for the
			// first segment's filter.
			return resolveInfixFilters(model.getStructuredType(ref.firstSegment()), ref);
		}

		/**
		 * Rebuilds the ref one segment at a time, normalizing each infix filter against the row
		 * type reached at that segment; navigate moves the row type forward before each later
		 * segment.
		 */
		private CqnStructuredTypeRef resolveInfixFilters(CdsStructuredType rowType, CqnStructuredTypeRef ref) {
			Iterator<? extends CqnReference.Segment> iter = ref.segments().iterator();
			List<CqnReference.Segment> segments = new ArrayList<>(ref.size());
			CqnReference.Segment seg = iter.next();
			segments.add(normalizeSegment(seg, rowType));
			while (iter.hasNext()) {
				seg = iter.next();
				rowType = navigate(rowType, seg.id());
				segments.add(normalizeSegment(seg, rowType));
			}
			return CQL.to(segments).asRef();
		}

		@Override
		public CqnSelectListItem expand(CqnExpand expand) {
			// The expand's first segment is resolved from the normalizer's target, so the expand
			// must start from an element of that type.
			CdsStructuredType rowType = target.getTargetOf(expand.ref().firstSegment());
			// The cast requires the expand to be an ExpandBuilder; it is needed to carry over the
			// lazy flag into the rebuilt expand.
			ExpandBuilder<?> source = (ExpandBuilder<?>) expand;
			return ExpandBuilder.expand(StructuredTypeImpl.create(resolveInfixFilters(rowType, expand.ref())), source.lazy())
					.select(expand.items()).orderBy(expand.orderBy());
		}

		@Override
		public Predicate match(CqnMatchPredicate match) {
			CqnStructuredTypeRef ref = match.ref();
			CqnPredicate pred = match.predicate().orElse(null);
			CqnMatchPredicate.Quantifier quantifier = match.quantifier();
			CdsElement association = getAssociation(ref);
			CdsEntity target = association.getType().as(CdsAssociationType.class).getTarget();
			// The subquery selects from the association target, keeping only the last segment's
			// filter.
			StructuredTypeRef from = absoluteRef(target, ref);
			rejectToManyPathInFilter(target, pred);
			// Correlates subquery rows to the outer row through the association's on-condition.
			CqnPredicate where = innerToOuter(getPrefix(ref) , association);
			if (pred != null) {
				pred = normalize(target, pred);
				// ALL becomes NOT EXISTS(on AND NOT p): the outer row passes only when no target
				// row fails p.
				if (quantifier == CqnMatchPredicate.Quantifier.ALL)
					pred = CQL.not(pred);
				where = Conjunction.and(where, pred);
			}
			CqnSelect subquery = Select.from(from).where(where);
			ExistsSubquery exists = new ExistsSubquery(subquery);
			if (quantifier == CqnMatchPredicate.Quantifier.ALL)
				return exists.not();
			return exists;
		}

		/**
		 * Throws if any element reference in the filter goes through a to-many association,
		 * including one reached through structured elements or to-one associations.
		 */
		private void rejectToManyPathInFilter(CdsEntity entity, CqnPredicate pred) {
			if (pred == null)
				return;
			CqnVisitor visitor = new CqnVisitor() {
				@Override
				public void visit(CqnElementRef ref) {
					CdsStructuredType structType = entity;
					for (CqnReference.Segment segment : ref.segments()) {
						CdsType elType = structType.getElement(segment.id()).getType();
						if (elType.isStructured())
							structType = elType.as(CdsStructuredType.class);
						else if (elType.isAssociation()) {
							CdsAssociationType assoc = elType.as(CdsAssociationType.class);
							structType = assoc.getTarget();
							if (CdsModelUtils.isToMany(assoc)) {
								String message = "Association ''{0}'' with to-many target cardinality in anyMatch/allMatch is not supported";
								throw new CqnValidationException(MessageFormat.format(message, segment.id()));
							}
						}
							
					}
				}
			};
			pred.accept(visitor);
		}
		
		/**
		 * References starting with the association name point into the target, so that segment is
		 * dropped; every other reference belongs to the source side and gets $outer plus the path
		 * before the association. Example: on-condition items.order_ID = ID for ref items gives
		 * order_ID = $outer.ID.
		 */
		private CqnPredicate innerToOuter(List<CqnReference.Segment> outerPrefix, CdsElement association) {
			CqnPredicate on = associationAnalyzer.getOnCondition(association);
			LeanModifier modifier = new LeanModifier() {
				@Override
				public CqnValue ref(CqnElementRef ref) {
					List<CqnReference.Segment> segments = new ArrayList<>(ref.segments());
					if (ref.firstSegment().equals(association.getName()))
						segments.remove(0);
					else
						segments.addAll(0, outerPrefix);
					
					return ElementRefImpl.elementRef(segments, null, null);
				}
			};
			on = ExpressionVisitor.copy(on, modifier);
			return on;
		}

		private StructuredTypeRef absoluteRef(CdsEntity target, CqnStructuredTypeRef ref) {
			// Only the filter of the final segment is copied into the FROM clause.
			CqnPredicate filter = ref.targetSegment().filter().map(ExpressionVisitor::copy).orElse(null);
			return CQL.entity(target.getQualifiedName()).filter(filter).asRef();
		}

		private CqnReference.Segment normalizeSegment(CqnReference.Segment seg, CdsStructuredType rowType) {
			CqnPredicate filter = seg.filter().map(f -> normalize(rowType, f)).orElse(null);
			return RefSegmentImpl.refSegment(seg.id(), filter);
		}

		/**
		 * A new normalizer with rowType as target lets nested matches in the filter resolve
		 * against that row type.
		 */
		private Predicate normalize(CdsStructuredType rowType, CqnPredicate pred) {
			return new MatchPredicateNormalizer(model, rowType).normalize(pred);
		}

		/**
		 * Drops the final association segment and puts $outer first; for a.b.c the result is
		 * [$outer, a, b].
		 */
		private List<CqnReference.Segment> getPrefix(CqnStructuredTypeRef ref) {
			List<? extends CqnReference.Segment> all = ref.segments();
			int size = all.size();
			List<? extends CqnReference.Segment> start = all.subList(0, size - 1);
			List<CqnReference.Segment> prefix = new ArrayList<>(size);
			prefix.add($OUTER);
			prefix.addAll(start);
			return prefix;
		}

		/**
		 * Resolves the whole path from the normalizer's target and requires the final element to
		 * be an association; otherwise a CqnValidationException names the root type and path.
		 */
		private CdsElement getAssociation(CqnStructuredTypeRef ref) {
			CdsStructuredType rowType = target;
			String root = rowType.getQualifiedName();
			CdsElement element = CdsModelUtils.element(rowType, ref.segments());
			CdsType elementType = element.getType();
			if (!elementType.isAssociation()) {
				String message = "The reference {0}.{1} does not terminate in an association and can''t be used with the anyMatch predicate.";
				throw new CqnValidationException(MessageFormat.format(message, root, ref.path()));
			}
			return element;
		}
	}

	/**
	 * Returns the structured type or the association target for element id. Any other element type
	 * ends in a CqnValidationException, while CdsElementNotFoundException is rethrown unchanged.
	 */
	private static CdsStructuredType navigate(CdsStructuredType rowType, String id) {
		try {
			CdsType type = rowType.getElement(id).getType();
			if (type.isStructured())
				return type.as(CdsStructuredType.class);
			else if (type.isAssociation())
				return type.as(CdsAssociationType.class).getTarget();
		} catch (CdsElementNotFoundException e) {
			throw e;
		}
		String message = "The reference {0}.{1} does not terminate in an association and can''t be used with the anyMatch predicate.";
		throw new CqnValidationException(MessageFormat.format(message, rowType.getQualifiedName(), id));
	}

}
