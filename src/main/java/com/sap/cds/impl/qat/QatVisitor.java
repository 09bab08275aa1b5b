/*
 * Every method here does nothing by default. The three root overloads forward to the
 * selectable-node method, so overriding that method alone covers every root kind.
 */
package com.sap.cds.impl.qat;

/**
 * Visitor for {@link QatNode}s.
 *
 */
public interface QatVisitor {

	default void visit(QatSelectableNode node) {};

	default void visit(QatEntityRootNode node) {
		visit((QatSelectableNode) node);
	};

	default void visit(QatSelectRootNode node) {
		visit((QatSelectableNode) node);
	}

	default void visit(QatTableFunctionRootNode node) {
		visit((QatSelectableNode) node);
	}

	default void visit(QatElementNode element) {};
	
	default void visit(QatAssociationNode association) {};
	
	default void visit(QatStructuredElementNode structuredElement) {};

}
