/*
 * Pairs a select list item with an optional sort order and builds an immutable specification. The
 * order can be set as an enum, through asc() or desc(), or by name. An unset order stays null, so
 * the JSON omits the sort key, while order() still reports ASC.
 */
package com.sap.cds.impl.parser.builder;

import com.sap.cds.impl.parser.token.AbstractJSONizable;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSortSpecification.Order;

import java.util.Locale;

/**
 * Builder for {@linkplain CqnSortSpecification} classes.
 */
public class SortSpecBuilder {

	private final CqnSelectListItem item;

	/**
	 * Null until one of the order methods is called; a later call replaces an earlier one.
	 */
	private CqnSortSpecification.Order order;

	public SortSpecBuilder(CqnSelectListItem item) {
		this.item = item;
	}

	public static SortSpecBuilder by(CqnSelectListItem item) {
		return new SortSpecBuilder(item);
	}

	public SortSpecBuilder order(String sort) {
		// Upper-cases with Locale.US so "desc" maps to DESC whatever the default locale is; a name
		// that is not a constant makes valueOf throw IllegalArgumentException.
		return order(Order.valueOf(sort.toUpperCase(Locale.US)));
	}

	public SortSpecBuilder asc() {
		return order(Order.ASC);
	}

	public SortSpecBuilder desc() {
		return order(Order.DESC);
	}

	public SortSpecBuilder order(Order order) {
		this.order = order;
		return this;
	}

	public CqnSortSpecification build() {
		return new SortSpecificationImpl(item, order);
	}

	/**
	 * Internal implementation of a {@linkplain CqnSortSpecification}
	 */
	static class SortSpecificationImpl extends AbstractJSONizable implements CqnSortSpecification {

		private final CqnSelectListItem item;
		private final Order order;

		public SortSpecificationImpl(CqnSelectListItem item, Order order) {
			this.item = item;
			this.order = order;
		}

		@Override
		public CqnSelectListItem item() {
			return item;
		}

		/**
		 * Without a given order the items sort ascending.
		 */
		@Override
		public Order order() {
			return order == null ? Order.ASC : order;
		}

		@Override
		public String toJson() {
			// With an order set, the item's JSON gains a sort key holding the enum name, such as
			// DESC; without one, the item's JSON is returned unchanged.
			if (order != null) {
				return Jsonizer.object(item).put("sort", order.toString()).toJson();
			}
			else
				return item.toJson();
		}
	}
}
