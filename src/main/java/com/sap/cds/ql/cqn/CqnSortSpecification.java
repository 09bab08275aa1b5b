package com.sap.cds.ql.cqn;

import java.util.Locale;

public interface CqnSortSpecification extends CqnToken {

	CqnSelectListItem item();

	/**
	 * @return the value to sort by
	 */
	default CqnValue value() {
		// Casts without a check, so the token of the item must be a CqnValue.
		return (CqnValue) item().token();
	}

	Order order();

	@Override
	default void accept(CqnVisitor visitor) {
		item().accept(visitor);
		visitor.visit(this);
	}

	enum Order {
		ASC, DESC, ASC_NULLS_LAST, DESC_NULLS_FIRST;

		/**
		 * @return the name in lower case, as CQN writes it
		 */
		@Override
		public String toString() {
			// Locale.US keeps the result the same under any default locale, e.g. ASC_NULLS_LAST
			// gives asc_nulls_last.
			return name().toLowerCase(Locale.US);
		}
	}

}
