package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.Optional;

/**
 * Builder for SELECT statement list items, either star (*), multi-path or expressions with alias.
 */
public class SelectListItemBuilder {

	private final CqnToken token;
	private String alias = null;

	private SelectListItemBuilder(CqnToken token) {
		this.token = token;
	}

	/**
	 * Creates a SELECT list item with the star.
	 * 
	 * @return A SelectListItem.
	 */
	public static CqnSelectListItem star() {
		return element(CqnPlainImpl.plain("*")).build();
	}

	/**
	 * Creates a SELECT list item for the given token.
	 * 
	 * @param token
	 *            Token to be parsed.
	 * 
	 * @return A SelectListItem for the passed &lt;name&gt;.
	 */
	public static SelectListItemBuilder element(CqnToken token) {
		return new SelectListItemBuilder(token);
	}

	/**
	 * Creates a SELECT list item for the given path.
	 * 
	 * @param path
	 *            Path as string to be parsed.
	 * @return A SelectListItem for the passed &lt;name&gt;.
	 */
	public static SelectListItemBuilder element(String path) {
		return element(ElementRefImpl.parse(path));
	}

	/**
	 * Creates a SELECT list item for the given &lt;name&gt; string.
	 * 
	 * @param path
	 *            Path elements to be parsed for the path.
	 * 
	 * @return A SelectListItem for the passed &lt;name&gt;.
	 */
	public static SelectListItemBuilder element(String... path) {
		return element(ElementRefImpl.element(path));
	}

	/**
	 * Sets the alias for the last segment.
	 * 
	 * @param alias
	 *            Alias to be used.
	 * 
	 * @return this builder.
	 */
	public SelectListItemBuilder as(String alias) {
		this.alias = alias;
		return this;
	}

	/**
	 * @return the SELECT list item.
	 */
	public CqnSelectListItem build() {

		String name = null;
		// Only element references have a last segment; other tokens such as expressions or "*" get
		// no name and rely on an alias for a display name.
		if (token instanceof CqnElementRef) {
			// For a path like "author.name" the name is "name", so an unaliased column displays as
			// its last segment.
			name = ((CqnElementRef) token).lastSegment();
		}

		return new CqnSelectListItemImpl(token, name, alias);
	}

	private static class CqnSelectListItemImpl implements CqnSelectListValue {

		private final CqnToken token;
		private final Optional<String> name;
		private final Optional<String> alias;

		private CqnSelectListItemImpl(CqnToken token, String name, String alias) {
			this.token = token;
			this.name = Optional.ofNullable(name);
			this.alias = Optional.ofNullable(alias);
		}

		@Override
		public CqnToken token() {
			return token;
		}

		@Override
		public CqnValue value() {
			return (CqnValue) token;
		}

		@Override
		public String displayName() {
			// Alias wins over the derived name; with neither, the display name is null.
			return alias.orElse(name.orElse(null));
		}

		@Override
		public Optional<String> alias() {
			return alias;
		}

		@Override
		public String toJson() {
			if (alias.isPresent()) {
				// Only aliased items are wrapped in an object with an "as" key; otherwise the
				// token's own JSON is used as is.
				return Jsonizer.object(token).put("as", alias.get()).toJson();
			}
			return token.toJson();
		}

		@Override
		public String toString() {
			return toJson();
		}
	}
}
