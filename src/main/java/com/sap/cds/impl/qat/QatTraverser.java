package com.sap.cds.impl.qat;

/**
 * Walks a query tree depth first, each node before its children.
 */
public final class QatTraverser {

	private final QatVisitor visitor;

	private QatTraverser(QatVisitor visitor) {
		this.visitor = visitor;
	}

	public static QatTraverser take(QatVisitor visitor) {
		return new QatTraverser(visitor);
	}

	/**
	 * Pre-order: the visitor sees a node before any of its children. The recursion goes as deep as
	 * the tree.
	 */
	public void traverse(QatNode node) {
		node.accept(visitor);
		node.children().forEach(this::traverse);
	}

}
