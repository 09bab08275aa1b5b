package com.sap.cds.impl.qat;

import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnPredicate;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Associations can be used multiple time to follow different paths or the same path but with different filters.
 * For {@link CqnStructuredTypeRef}s with filters it makes a difference with which filter a association was used.
 * As such, the association name with the filter leads to an different path in the {@link QatNode}s.
 *
 */
public abstract class QatNode {
	
	/**
	 * Keys are equal when the name and the filter's JSON are equal. No filter is stored as "[]".
	 * Filters with the same meaning but different JSON give different keys.
	 */
	public static class Key {
		final String name;
		final String filterAsJson;
		/**
		 * Cached because the key never changes and is hashed on every map lookup.
		 */
		final int hashCode;

		/**
		 * Unique identifier of a {@link QatNode}. Consists of the name (of the {@link CdsElement}/{@link QatAssociation})
		 *           w/ an optional filter ({@link CqnPredicate}). If no filter is present the filter is represented
		 *           by an empty JSON array
		
		 * @param name {@link CdsElement} or {@link QatAssociation} name
		 * @param filter optional fitler of an structured type ref   
		 */
		public Key(String name, Optional<CqnPredicate> filter) {
			this.name = name;
			this.filterAsJson = filter.map(CqnExpression::toJson).orElse("[]");
			this.hashCode = calculateHash(name, filterAsJson);
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (obj.getClass() != getClass())
				return false;
			
			Key other = (Key) obj;
			// Differing cached hashes reject unequal keys before the strings are compared.
			if (hashCode != other.hashCode)
				return false;
			if (!name.equals(other.name))
				return false;
			if (!filterAsJson.equals(other.filterAsJson))
				return false;

			return true;
		}

		private static int calculateHash(String name, String filterAsJson) {
			final int prime = 31;
			int result = 1;
			result = prime * result + filterAsJson.hashCode();
			result = prime * result + name.hashCode();
			return result;
		}
	}

	private final QatNode parent;
	
	/**
	 * Insertion order keeps traversal, and so alias numbering, in the order refs were first met.
	 */
	private final Map<Key, QatNode> children = new LinkedHashMap<>();
	
	public QatNode(QatNode parent) {
		this.parent = parent;
	}

	/**
	 * Name of the node. Either name of the element or association.
	 * 
	 * @return name of the element
	 */
	public abstract String name();
	
	/**
	 * Returns true if the node is an association marked as in source.
	 * 
	 * @return true if the node is an association marked as in source
	 */
	public abstract boolean inSource();
	
	/**
	 * Accepts a {@link QatVisitor}.
	 * 
	 * @param visitor the visitor
	 */
	public abstract void accept(QatVisitor visitor);

	public QatNode parent() {
		return parent;
	}

	/**
	 * Returns all immediate child nodes of this {@link QatNode}.
	 * 
	 * @return all immediate child nodes of this {@link QatNode}
	 */
	public Collection<QatNode> children() {
		return Collections.unmodifiableCollection(children.values());
	}

	/**
	 * Returns <code>true</code> if this {@link QatNode} has immediate child nodes, <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if this {@link QatNode} has immediate child nodes, <code>false</code> otherwise
	 */
	public boolean hasChildren() {
		return !children().isEmpty();
	}

	/**
	 * Get an immediate child with the name. Can be <code>null</code> if the child does not exist.
	 * 
	 * @param name    name of the child
	 * @param filter  the filter of the child, if the child is an association w/ filter
	 * @return the child <code>null</code> if no child with the name exists
	 */
	public QatNode child(String name, Optional<CqnPredicate> filter) {
		// Returns null when no child has this name and filter.
		return children.get(new Key(name, filter));
	}
	
	/**
	 * Adds a child with the given filter and returns the child if it already exists or the passed node if not.
	 * 
	 * @param <T> a {@link QatNode}
	 * @param child the child
	 * @param filter the filter of the child
	 * @return the child that was already added or the passed node
	 */
	@SuppressWarnings("unchecked")
	public <T extends QatNode> T addChild(T child, Optional<CqnPredicate> filter) {
		// The first child added under a key wins and later ones are discarded, so callers must use
		// the returned node.
		Key key = new Key(child.name(), filter);
		children.putIfAbsent(key, child);
		QatNode node = children.get(key);
		return (T) node;
	}
	
	/**
	 * Adds a child w/o filter and returns the child if it already exists or the passed node if not.
	 * 
	 * @param <T> a {@link QatNode}
	 * @param child the child
	 * @return the child that was already added or the passed node
	 */
	public <T extends QatNode> T addChild(T child) {
		return addChild(child, Optional.empty());
	}
	
	@Override
	public String toString() {
		return name();
	}
	
}
