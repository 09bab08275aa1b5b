/*
 * Collects delete statements for the entities reached from a root entity through associations
 * marked as cascading on delete. Callers call create, then from, then optionally where, then
 * cascade. from must run before cascade. cascade copies the ref's segments into a path and merges
 * the filter into it. It then walks cascading associations depth-first, extending the path by one
 * association name per step and recording a delete for each extended path. Only the association
 * targets get deletes; the root entity's own delete is never added.
 */
package com.sap.cds.impl;

import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.CqnBuilder;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnDelete;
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

public class DeleteCascader {

	private final CdsEntity entity;
	/**
	 * Qualified names of associations already followed; reaching any association a second time
	 * makes cascade throw.
	 */
	private final Set<String> visited = new HashSet<>();

	/**
	 * Deletes are pushed to the front, so after the walk a child's delete comes before its
	 * parent's, e.g. root→b→c yields [delete b.c, delete b].
	 */
	private final LinkedList<CqnDelete> deletes = new LinkedList<>();

	private CqnStructuredTypeRef ref;
	private CqnPredicate filter;

	private DeleteCascader(CdsEntity entity) {
		this.entity = entity;
	}

	public static DeleteCascader create(CdsEntity entity) {
		return new DeleteCascader(entity);
	}

	public DeleteCascader from(CqnStructuredTypeRef ref) {
		this.ref = ref;
		return this;
	}

	public DeleteCascader where(Optional<CqnPredicate> filter) {
		// An exists subquery anywhere in the filter is rejected here, before any cascading starts.
		filter.ifPresent(f -> f.accept(new CqnVisitor() {
			@Override
			public void visit(CqnExistsSubquery query) {
				throw new UnsupportedOperationException("Cascading delete is not supported for where exists");
			}
		}));
		this.filter = filter.orElse(null);
		return this;
	}

	public void cascade(Consumer<CqnDelete> action) {
		StructuredType<?> path = CQL.to(RefSegmentImpl.copy(ref.segments()));
		if (filter != null) {
			// The filter is ANDed with any filter already on the ref's target segment, e.g.
			// Books[ID=1] plus where(stock=0) gives Books[ID=1 and stock=0].
			path.filter(ref.targetSegment().filter().map(f -> CQL.and(f, filter)).orElse((Predicate) filter));
		}

		cascade(path, entity);
		deletes.forEach(d -> action.accept(d));
	}

	private void cascade(StructuredType<?> path, CdsEntity entity) {
		entity.associations().filter(a -> CdsModelUtils.isCascading(CdsModelUtils.CascadeType.DELETE, a))
				.forEach(assoc -> cascade(path, assoc));
	}

	@SuppressWarnings("unchecked")
	private void cascade(StructuredType<?> path, CdsElement association) {
		CdsAssociationType assocType = association.getType();
		CdsEntity target = assocType.getTarget();
		if (!visited.add(association.getQualifiedName())) {
			throw new UnsupportedOperationException("Cascading delete is not supported for cyclic models");
		}
		StructuredType<?> p = path.to(association.getName());
		deletes.addFirst(CqnBuilder.get().delete(p));
		cascade(p, target);
	}
}
