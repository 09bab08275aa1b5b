package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * The rows of an association, read as nested data of each row.
 */
public interface CqnExpand extends CqnSelectListItem, CqnToken {

	CqnStructuredTypeRef ref();

	List<CqnSelectListItem> items();

	List<CqnSortSpecification> orderBy();

	/**
	 * @return the maximum number of rows per parent row, or -1 for no limit
	 */
	default long top() {
		return -1;
	}

	default long skip() {
		return 0;
	}

	default boolean hasLimit() {
		// top 0 counts as a limit; only -1 means none, and any skip above 0 counts as well.
		return top() >= 0 || skip() > 0;
	}

	/**
	 * @return true if the number of rows is read as well
	 */
	default boolean hasInlineCount() {
		return false;
	}

	/**
	 * Empty, so a visitor reaches neither the ref nor the items of an expand.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
	}

}
