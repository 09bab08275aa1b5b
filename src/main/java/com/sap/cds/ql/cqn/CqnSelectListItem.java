package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public interface CqnSelectListItem extends com.sap.cds.JSONizable, com.sap.cds.ql.Selectable {

	CqnToken token();

	String displayName();

	default Optional<String> alias() {
		return Optional.empty();
	}

	/**
	 * @param prefixToAllElements gives the names of all elements of the entity at the end of a ref
	 * @return this item, or the items it stands for
	 */
	default Stream<CqnSelectListItem> unfold(Function<List<CqnReference.Segment>, Stream<String>> prefixToAllElements) {
		// By default an item stands only for itself, and prefixToAllElements is not called.
		return Stream.of(this);
	}

	/**
	 * Visits the token; the item itself is never passed to the visitor.
	 */
	default void accept(CqnVisitor visitor) {
		token().accept(visitor);
	}

	default boolean isStar() {
		// Only a select list value whose value is the plain * counts as the star.
		return this instanceof CqnSelectListValue slv && slv.value() instanceof CqnPlain p && "*".equals(p.plain());
	}

	default boolean isValue() {
		// The star is a select list value too, so it is left out here.
		return this instanceof CqnSelectListValue && !isStar();
	}

	default CqnSelectListValue asValue() {
		// Casts without a check; call isValue first, or a ClassCastException follows.
		return (CqnSelectListValue) this;
	}

	default boolean isRef() {
		return isValue() && asValue().value().isRef();
	}

	default CqnElementRef asRef() {
		// Call isRef first; another item has no element ref to return.
		return asValue().value().asRef();
	}

	default boolean isExpand() {
		return this instanceof CqnExpand;
	}

	default CqnExpand asExpand() {
		return (CqnExpand) this;
	}

	/**
	 * @return this item as a value, or nothing if it is no value
	 */
	default Stream<CqnSelectListValue> ofValue() {
		return isValue() ? Stream.of(asValue()) : Stream.empty();
	}

	default Stream<CqnElementRef> ofRef() {
		return isRef() ? Stream.of(asRef()) : Stream.empty();
	}

}
