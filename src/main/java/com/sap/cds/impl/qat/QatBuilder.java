/*
 * Builds the node tree for one select. The constructor picks a root node from the select's source:
 * an entity reference, a nested select or a table function. create() then walks the select with a
 * CQN visitor, which adds or reuses a child node for each segment of each reference, and finally
 * gives table aliases to selectable and association nodes. References are collected first so that
 * every association node exists before aliases are handed out.
 */
package com.sap.cds.impl.qat;

import com.sap.cds.impl.AssociationAnalyzer;
import com.sap.cds.impl.builder.model.ExistsSubquery;
import com.sap.cds.impl.util.Stack;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsModelUtils;

import java.util.Deque;
import java.util.List;
import java.util.Optional;

/**
 * Builder for {@link QatSelectableNode}.
 */
public class QatBuilder {
	
	/**
	 * Held as an int so that adding queryDepth shifts the alias letter. For example, 'T' + 1 gives
	 * 'U', so a query one level down gets aliases U0, U1 and so on.
	 */
	private static final int T = 'T';

	/**
	 * The alias of the root of a main query.
	 */
	public static final String ROOT_ALIAS = "T0";

	private final CqnSelect select;
	private final int queryDepth;
	private final QatSelectableNode root;

	public QatBuilder(Deque<QatSelectableNode> outer, CqnSelect select, CdsStructuredType sourceType) {
		this.select = select;
		// Counts the nodes of the enclosing queries; the main query has depth 0.
		this.queryDepth = outer.size();
		CqnSource source = select.from();
		if (source.isRef()) {
			CqnReference.Segment rootSegment = source.asRef().rootSegment();
			// A reference source requires sourceType to be an entity. The root segment's filter is
			// kept on the root node.
			root = new QatEntityRootNode((CdsEntity) sourceType, rootSegment.filter());
		} else if (source.isSelect()){
			root = new QatSelectRootNode(source.asSelect(), sourceType);
		} else if (source.isTableFunction()) {
			root = new QatTableFunctionRootNode(source.asTableFunction(), sourceType);
		} else {
			throw new UnsupportedOperationException("Joins are not supported");
		}
	}
	
	public QatSelectableNode create() {
		collectRefs();
		assignTableAliases();
		return root;
	}

	private void assignTableAliases() {
		QatVisitor assignAlias = new QatVisitor() {
			int i = 0;

			@Override
			public void visit(QatSelectableNode root) {
				assignAlias(root);
			}

			@Override
			public void visit(QatAssociationNode association) {
				assignAlias(association);
			}
			
			private void assignAlias(QatSelectableNode node) {
				// The counter rises once per aliased node, in the traverser's order. At depth 0
				// with a counter of 0 the alias is "T0".
				node.setAlias(String.valueOf((char) (T + queryDepth)) + i++);
			}
		};
		
		QatTraverser.take(assignAlias).traverse(root);
	}

	private void collectRefs() {
		CqnVisitor visitor = new CollectRefsVisitor(root);
		select.accept(visitor);
	}

	class CollectRefsVisitor implements CqnVisitor {

		private final AssociationAnalyzer associationAnalyzer = new AssociationAnalyzer();

		private final String rootEntity;
		
		/**
		 * Holds the node that element refs are resolved against. Segment filters push their own
		 * node on top while they are visited.
		 */
		private final Stack<QatNode> base = new Stack<>();

		private CollectRefsVisitor(QatSelectableNode root) {
			base.push(root);
			rootEntity = root.rowType().getQualifiedName();
		}

		@Override
		public void visit(CqnStructuredTypeRef ref) {
			// The root filter is visited while the base is still the root, so its refs resolve
			// against the source entity.
			ref.rootSegment().filter().ifPresent(f -> f.accept(this));
			// The first segment is the root itself. The deepest node reached replaces the base, so
			// refs visited afterwards resolve against the reference's target.
			QatNode root = followRef(base.pop(), skipFirst(ref), true);
			base.push(root);
		}

		@Override
		public void visit(CqnElementRef ref) {
			// ignore this node for predicates of $outer and if it is a context access
			if (ref.firstSegment().equals("$outer") || CdsModelUtils.isContextElementRef(ref)) {
				return;
			}

			List<? extends Segment> segments = ref.segments();
			// A ref qualified by the root entity's name drops that prefix. With root "Books", the
			// ref [Books, title] becomes [title].
			if (ref.firstSegment().equals(rootEntity)) {
				segments = skipFirst(ref);
			}
			
			followRef(base.peek(), segments, false);
		}

		@Override
		public void visit(CqnExistsSubquery exists) {
			final QatNode outer = base.peek();
			((ExistsSubquery) exists).setOuter(outer);

			// check for any refs in the subquery that use '$outer'
			CqnVisitor v = new CqnVisitor() {
				@Override
				public void visit(CqnElementRef ref) {
					if (ref.firstSegment().equals("$outer")) {
						// A $outer ref becomes a path under the outer query's node, not under the
						// subquery.
						followRef(outer, skipFirst(ref), false);
					}
				}
			};
			// Only $outer refs inside the subquery reach this tree; its other refs are not added.
			exists.subquery().accept(v);
		}

		@Override
		public void visit(CqnContainmentTest test) {
			test.args().forEach(a -> a.accept(this));
		}

		private QatNode followRef(QatNode current, List<? extends Segment> segments, boolean inSource) {
			for (Segment seg : segments) {
				// If a child with the same name and filter already exists, it is reused, so
				// repeated paths share one node.
				current = addChild(current, seg, inSource);
				traverseFilter(current, seg);
			}

			return current;
		}

		private QatNode addChild(QatNode node, Segment seg, boolean inSource) {
			String id = seg.id();
			Optional<CqnPredicate> filter = seg.filter();
			// Every segment except the last must name an association or a structured element, so
			// that the current node has a row type.
			CdsStructuredType rowType = ((QatStructuredNode) node).rowType();
			CdsElement element = rowType.getElement(id);
			CdsType type = element.getType();
			QatNode child;			
			if (type.isAssociation()) {
				QatAssociation assoc = handleAssociation(element);
				child = new QatAssociationNode(node, assoc, filter, inSource);
			} else if (type.isStructured()) {
				child = new QatStructuredElementNode(node, element);
			} else {
				child = new QatElementNode(node, element);
			}
			return node.addChild(child, filter);
		}
		
		private void traverseFilter(QatNode node, Segment seg) {
			seg.filter().ifPresent(f -> {
				// The push and pop are paired, so the filter's refs resolve against this segment's
				// node and the base is left as it was.
				base.push(node);
				f.accept(this);
				base.pop();
			});
		}

		private QatAssociation handleAssociation(CdsElement association) {
			CdsEntity target = association.getType().as(CdsAssociationType.class).getTarget();
			CqnPredicate on = associationAnalyzer.getOnCondition(association);
			return new QatAssociation(target, association.getName(), on);
		}

	}

	/**
	 * @return the node the query reads from: the last in-source node below the root of the node's
	 *         tree
	 */
	public static QatSelectableNode findSourceNode(QatNode node) {
		QatNode root = node;
		while (root.parent() != null) {
			root = root.parent();
		}
		Optional<QatNode> next;
		// Starting at the tree root, each step takes the first in-source child until none remains.
		while ((next = root.children().stream().filter(QatNode::inSource).findFirst()).isPresent()) {
			root = next.get();
		}
		return (QatSelectableNode) root;
	}

	private static List<? extends Segment> skipFirst(CqnReference ref) {
		List<? extends Segment> segments = ref.segments();
		// Returns a view of the remaining segments. The reference must have at least one segment.
		return segments.subList(1, segments.size());
	}
}
