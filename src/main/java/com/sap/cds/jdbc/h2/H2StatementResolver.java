package com.sap.cds.jdbc.h2;

import java.util.Optional;

import com.sap.cds.jdbc.generic.GenericStatementResolver;
import com.sap.cds.jdbc.generic.hierarchies.RecursiveCteHierarchyResolver;
import com.sap.cds.ql.Select;
import com.sap.cds.reflect.CdsModel;

/**
 * H2 takes the default upsert, MERGE INTO ... KEY, and renders hierarchies as recursive common
 * table expressions.
 */
public class H2StatementResolver extends GenericStatementResolver {

	@Override
	public Optional<String> timeoutClause(int timeoutSeconds) {
		// Example: 5 gives WAIT 5. A timeout of zero or below gives NOWAIT.
		return Optional.of(timeoutSeconds > 0 ? "WAIT " + timeoutSeconds : "NOWAIT");
	}

	@Override
	public Select<?> applyTransformations(CdsModel model, Select<?> select) {
		// Hierarchy queries are rewritten as recursive common table expressions before the SQL is
		// written.
		RecursiveCteHierarchyResolver resolver = new RecursiveCteHierarchyResolver(model, select);
		resolver.applyTransformations();
		return resolver.get();
	}
}
