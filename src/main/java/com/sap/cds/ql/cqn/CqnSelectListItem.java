package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public interface CqnSelectListItem extends com.sap.cds.JSONizable {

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
		return Stream.of(this);
	}

	default void accept(CqnVisitor visitor) {
		token().accept(visitor);
	}

}
