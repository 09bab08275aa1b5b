/*
 * A SELECT statement that can also serve as the source of another query. top() and skip() read the
 * limit and accept only literal numbers; hasLimit() is true when either of them is set.
 */
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.sap.cds.ql.cqn.transformation.CqnTransformation;

public interface CqnSelect extends CqnFilterableStatement, CqnSource {

	CqnSource from();

	boolean isDistinct();

	List<CqnSelectListItem> columns();

	/**
	 * @return the select list
	 */
	default List<CqnSelectListItem> items() {
		return columns();
	}

	List<String> excluding();

	@Override
	Optional<CqnPredicate> where();

	Optional<CqnPredicate> search();

	List<CqnValue> groupBy();

	Optional<CqnPredicate> having();

	List<CqnSortSpecification> orderBy();

	Optional<CqnLimit> limit();

	/**
	 * @return the maximum number of rows, or -1 for no limit
	 */
	default long top() {
		return limit().map(l -> number(l.rows())).orElse(-1L);
	}

	/**
	 * @return the number of rows to skip
	 */
	default long skip() {
		// A missing offset, or no limit at all, gives 0.
		return limit().flatMap(CqnLimit::offset).map(CqnSelect::number).orElse(0L);
	}

	default boolean hasLimit() {
		// A limit of 0 rows gives top 0, which still counts as a limit.
		return top() >= 0 || skip() > 0;
	}

	private static long number(CqnValue value) {
		// Accepts any literal whose value is a Number and converts it with longValue(), so 2.5
		// gives 2; a parameter or an expression throws.
		if (value instanceof CqnLiteral<?> l && l.value() instanceof Number n) {
			return n.longValue();
		}
		throw new CqnSyntaxException("The limit must be a number: " + value.toJson());
	}

	Map<String, Object> hints();

	List<CqnTransformation> transformations();

	Optional<CqnLock> getLock();

	@Override
	void accept(CqnVisitor visitor);

	@Override
	default boolean isSelect() {
		return true;
	}

	@Override
	default CqnSelect asSelect() {
		return this;
	}

}
