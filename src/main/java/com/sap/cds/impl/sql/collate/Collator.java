/*
 * Hooks for adding collation per sort item or statement-wide, plus a flag; defaults add nothing.
 */
package com.sap.cds.impl.sql.collate;

import com.sap.cds.ql.cqn.CqnSortSpecification;

import java.util.Optional;

public interface Collator {

	default Optional<String> collate(CqnSortSpecification o) {
		return Optional.empty();
	}

	default Optional<String> withCollation() {
		return Optional.empty();
	}

	default boolean usesCollate() {
		return false;
	}
}
