/*
 * Collects, for an entity and a cascade type, the paths to every entity reachable through
 * cascading associations, and hands them to an action with children first. from and where set the
 * optional start reference and filter; cascade then walks the model depth first. It returns false
 * without calling the action when the filter holds an exists subquery, or when the same
 * association is reached twice.
 */
package com.sap.cds.impl;

import static com.sap.cds.impl.parser.token.RefSegmentImpl.copy;
import static com.sap.cds.ql.CQL.and;
import static com.sap.cds.ql.CQL.to;
import static com.sap.cds.util.CdsModelUtils.isCascading;

import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.util.CdsModelUtils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cascader {

	private static final Logger logger = LoggerFactory.getLogger(Cascader.class);

	private final CdsModelUtils.CascadeType cascadeType;
	private final CdsEntity entity;
	/**
	 * Qualified names of associations already walked; an association reached again by a different
	 * route also counts as a repeat.
	 */
	private final Set<String> visited = new HashSet<>();
	/**
	 * Each new path is added at the front, so every path comes before its parent's path, for
	 * example [items.notes, items].
	 */
	private final LinkedList<StructuredType<?>> paths = new LinkedList<>();
	private CqnStructuredTypeRef ref;
	private CqnPredicate filter;
	private boolean unsupported = false;

	private Cascader(CdsModelUtils.CascadeType cascadeType, CdsEntity entity) {
		this.cascadeType = cascadeType;
		this.entity = entity;
	}

	public static Cascader create(CdsModelUtils.CascadeType cascadeType, CdsEntity entity) {
		return new Cascader(cascadeType, entity);
	}

	public Cascader from(String path) {
		return from(path != null ? to(path).asRef() : null);
	}

	public Cascader from(CqnStructuredTypeRef ref) {
		this.ref = ref;
		return this;
	}

	public Cascader where(Optional<CqnPredicate> filter) {
		filter.ifPresent(f -> f.accept(new CqnVisitor() {
			@Override
			public void visit(CqnExistsSubquery query) {
				logger.debug("Cascading delete on {} cannot be optimized due to condition: {}", entity.getQualifiedName(),
						f);
				unsupported = true;
			}
		}));
		this.filter = filter.orElse(null);
		return this;
	}

	public boolean cascade(Consumer<StructuredType<?>> action) {
		if (unsupported)
			return false;

		// Copies the segments so that adding the filter leaves the caller's ref untouched. Without
		// a ref, paths start at the association names and the filter is not applied.
		StructuredType<?> path = ref != null ? to(copy(ref.segments())) : null;
		if (path != null && filter != null)
			path.filter(ref.targetSegment().filter().map(f -> and(f, filter)).orElse((Predicate) filter));

		// visited and paths are not reset, so a second call on the same instance finds every
		// association already visited.
		boolean acyclic = cascade(path, entity);
		if (acyclic)
			paths.forEach(action::accept);
		return acyclic;
	}

	private boolean cascade(StructuredType<?> path, CdsEntity entity) {
		return entity.associations()
				.filter(a -> isCascading(cascadeType, a))
				.allMatch(assoc -> cascade(path, assoc));
	}

	private boolean cascade(StructuredType<?> path, CdsElement association) {
		CdsAssociationType assocType = (CdsAssociationType) association.getType();
		CdsEntity target = assocType.getTarget();

		if (!visited.add(association.getQualifiedName())) {
			logger.debug("Cascading delete on {} cannot be optimized due to cycle in delete graph: {}",
					entity.getQualifiedName(), association.getQualifiedName());
			return false;
		}

		StructuredType<?> p = path != null
				? path.to(association.getName())
				: to(association.getName());
		paths.addFirst(p); // paths are kept in reverse order of traversal

		return cascade(p, target);
	}
}
