/*
 * Resolves the path segments of a reference, select or delete into the entities they navigate to,
 * and finds the key values that a statement pins its target to. Each analyze method maps the
 * segments to entities, pairs each segment with its entity and its own path filter in a
 * ResolvedSeg, and wraps them in a Result together with the statement's where clause. Target keys
 * come from the last segment: its path filter, then the where clause if present, is visited by a
 * KeyExtractor. That extractor fills a map of key names and leaves null every key that no single
 * equality fixes.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class CqnAnalyzerImpl implements com.sap.cds.ql.cqn.CqnAnalyzer.CqnAnalyzerSPI {
		
	public AnalysisResult analyze(CdsModel model, CqnStructuredTypeRef ref) {
		List<ResolvedSegment> segments = resolveSegments(model, ref.segments());
		// A bare reference has no where clause, so target keys come from path filters only.
		return new Result(segments, Optional.empty());
	}

	public AnalysisResult analyze(CdsModel model, CqnSelect select) {
		List<ResolvedSegment> segments = resolveSegments(model, select.ref().segments());
		return new Result(segments, select.where());
	}

	public AnalysisResult analyze(CdsModel model, CqnDelete delete) {
		List<ResolvedSegment> segments = resolveSegments(model, delete.ref().segments());
		return new Result(segments, delete.where());
	}

	private List<ResolvedSegment> resolveSegments(CdsModel model, List<Segment> segments) {
		List<CdsEntity> entities = CdsModelUtils.entities(model, segments);
		// Pairs by index, relying on the entity list holding one entity per segment: the root is
		// found in the model, then each later segment is followed by association.
		return IntStream.range(0, segments.size()).mapToObj(i -> new ResolvedSeg(segments.get(i), entities.get(i), Optional.empty()))
				.collect(Collectors.toList());
	}
	
	private static class Result implements AnalysisResult {
		
		private final List<ResolvedSegment> segments;
		private final Optional<CqnPredicate> where;
		
		public Result(List<ResolvedSegment> segments, Optional<CqnPredicate> where) {
			// Copied so that changes to the caller's list do not alter iteration or the target.
			this.segments = new ArrayList<>(segments);
			this.where = where;
		}

		@Override
		public Iterator<ResolvedSegment> iterator() {
			return segments.iterator();
		}

		@Override
		public Iterator<ResolvedSegment> reverse() {
			// Starts after the last element so that previous() walks from the target back to the
			// root.
			ListIterator<ResolvedSegment> li = segments.listIterator(segments.size());
			return new Iterator<ResolvedSegment>() {

				@Override
				public boolean hasNext() {
					return li.hasPrevious();
				}

				@Override
				public ResolvedSegment next() {
					return li.previous();
				}
			};
		}

		@Override
		public CdsEntity targetEntity() {
			return segments.get(segments.size() -1).entity();
		}

		@Override
		public Map<String, Object> targetKeys() {
			ResolvedSegment target = segments.get(segments.size()-1);
			if(where.isPresent()) {
				// A temporary segment is built with the where clause appended after the path
				// filter; the stored segment keeps only its own filter.
				return new ResolvedSeg(target.segment(), target.entity(), where).keys();
			}
			return target.keys();
		}
		
	}

	private static class ResolvedSeg implements ResolvedSegment {
		
		private final Segment segment;
		private final CdsEntity entity;
		private final List<CqnPredicate> filters = new ArrayList<>(1);
		
		private ResolvedSeg(Segment segment, CdsEntity entity, Optional<CqnPredicate> where) {
			this.segment = segment;
			this.entity = entity;
			// Order matters: the path filter is visited before the where clause.
			segment.filter().ifPresent(filters::add);
			where.ifPresent(filters::add);
		}

		public Segment segment() {
			return segment;
		}

		public CdsEntity entity() {
			return entity;
		}
		
		@Override
		public Map<String, Object> keys() {
			Map<String, Object> keys = keyMap(entity);
			KeyExtractor keyExtractor = new KeyExtractor(keys);
			filters.forEach(f -> {
				// Skips later filters once every key has a value; e.g. with path filter [ID=5] and
				// key ID, the where clause is never visited.
				if(keys.values().contains(null)) {
					f.accept(keyExtractor);
				}
			});
			return keys;
		}

		private static Map<String, Object> keyMap(CdsEntity entity) {
			Map<String, Object> keys = new HashMap<>();
			entity.keyElements().map(CdsElement::getName).forEach(k -> keys.put(k, null));
			return keys;
		}
	}

	private static final class KeyExtractor implements CqnVisitor {
		
		private final Map<String, Object> keys;
		/**
		 * Once set, it stays set for every later filter, so no key is recorded again and the map
		 * stays all null.
		 */
		private boolean ambiguous;
		
		private KeyExtractor(Map<String, Object> keys) {
			this.keys = keys;
		}

		@Override
		public void visit(CqnComparisonPredicate predicate) {
			if (predicate.operator() == CqnComparisonPredicate.Operator.EQ) {
				CqnValue left = predicate.left(), right = predicate.right();
				if (left instanceof CqnElementRef)
					addKey((CqnElementRef) left, right);
				else if (right instanceof CqnElementRef)
					addKey((CqnElementRef) right, left);
			}
		}
		
		@Override
		public void visit(CqnConnectivePredicate con) {
			// An OR means no equality need hold, so values collected so far are dropped.
			if (con.operator() == CqnConnectivePredicate.Operator.OR) {
				clearKeyValues();
			}
		}
		
		@Override
		public void visit(CqnNegation neg) {
			clearKeyValues();
		}
		
		private void clearKeyValues() {
			keys.keySet().forEach(k -> keys.put(k, null));
		}

		private void addKey(CqnElementRef element, CqnValue value) {
			// Only unqualified refs count; a path such as author.ID is ignored.
			if (element.segments().size() == 1) {
				// Literals are unwrapped to their plain value; any other value, such as a
				// parameter, is stored as the CqnValue itself.
				Object val = value instanceof CqnLiteral ? ((CqnLiteral) value).value() : value;
				// $key becomes the first name the HashMap yields, which names a definite key only
				// when the entity has one key.
				String name = "$key".equals(element.displayName()) ? keys.keySet().iterator().next() : element.displayName();
				if(!ambiguous && keys.containsKey(name)) {
					// E.g. ID = 1 and ID = 2: the first sets ID to 1, the second finds it filled,
					// marks the result ambiguous and clears all values.
					if(keys.get(name) == null) {
						keys.put(name, val);
					} else {
						ambiguous = true;
						// the same key is restricted more than once, so reset what we have found so far
						clearKeyValues();
					}
				}
			}
		}
	}
}
