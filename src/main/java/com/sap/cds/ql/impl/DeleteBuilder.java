/*
 * Builds a CQN delete from a target type and an optional filter, and is itself the resulting
 * CqnDelete, since build returns the same object. The static from overloads turn a class, a
 * reference or a name into a StructuredType before constructing. Every where-style call replaces
 * the stored predicate rather than combining with it. ref, toJson and accept read the entity and
 * filter at call time, so later builder changes show up in them.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.AbstractJSONizable;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class DeleteBuilder<T extends StructuredType<?>> extends AbstractJSONizable implements Delete<T>, FilterableStatementBuilder {

	private final T entity;
	/**
	 * Null until a filter is set; where() exposes it as an Optional.
	 */
	private CqnPredicate where;

	private DeleteBuilder(T entity) {
		this.entity = entity;
	}

	public static <T extends StructuredType<?>> DeleteBuilder<T> from(T entity) {
		return new DeleteBuilder<>(entity);
	}

	public static <T extends StructuredType<T>> DeleteBuilder<T> from(Class<T> entity) {
		return from(StructuredTypeProxy.create(entity));
	}

	public static DeleteBuilder<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return from(StructuredTypeImpl.create(ref));
	}

	public static DeleteBuilder<StructuredType<?>> from(String entityName) {
		return from(StructuredTypeRefImpl.typeRef(entityName));
	}

	public static DeleteBuilder<StructuredType<?>> copy(CqnDelete d) {
		DeleteBuilder<StructuredType<?>> delete = from(d.ref());
		// The copy gets the same target through from(d.ref()) and takes over the filter only when
		// one is present.
		d.where().ifPresent(delete::where);
		return delete;
	}

	@Override
	public DeleteBuilder<T> where(Function<T, CqnPredicate> xpr) {
		where(xpr.apply(entity.getType()));
		return this;
	}

	@Override
	public DeleteBuilder<T> matching(Map<String, ?> values) {
		// Turns a map of element names to values into one predicate; like byId it replaces any
		// earlier filter.
		return where(ExpressionImpl.matching(values));
	}

	@Override
	public DeleteBuilder<T> byId(Object idValue) {
		return where(ExpressionImpl.byId(idValue));
	}

	@Override
	public DeleteBuilder<T> where(CqnPredicate pred) {
		where = SelectBuilder.predicate(pred);
		return this;
	}

	@Override
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	@Override
	public String toJson() {
		// Produces {"DELETE":{"from":ref,"where":filter}}, leaving out the "where" key when no
		// filter is set.
		Jsonizer cqn = Jsonizer.object("from", ref());
		where().ifPresent(w -> cqn.put("where", w));
		return Jsonizer.object("DELETE", cqn).toJson();

	}

	public CqnDelete build() {
		return this;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return StructuredTypeRefImpl.typeRef(entity);
	}

	@Override
	public void accept(CqnVisitor visitor) {
		// Visits the statement first, then its target reference, then the filter if present.
		visitor.visit((CqnDelete) this);
		ref().accept(visitor);
		where().ifPresent(w -> w.accept(visitor));
	}

}
