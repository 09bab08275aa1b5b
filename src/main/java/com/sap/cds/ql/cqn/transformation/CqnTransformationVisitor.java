package com.sap.cds.ql.cqn.transformation;

/**
 * Visits transformations; each visit does nothing unless it is overridden.
 */
public interface CqnTransformationVisitor {

	/**
	 * No-op defaults let a visitor handle only some kinds; the other kinds are skipped.
	 */
	default void visit(CqnFilterTransformation filter) {
	}

	default void visit(CqnSearchTransformation search) {
	}

	default void visit(CqnOrderByTransformation orderBy) {
	}

	default void visit(CqnTopLevelsTransformation topLevels) {
	}

	default void visit(CqnAncestorsTransformation ancestors) {
	}

	default void visit(CqnDescendantsTransformation descendants) {
	}

}
