package com.sap.cds.ql;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;

/**
 * An entity or a path to an entity, from which element references and paths are built.
 *
 * @param <T> the type itself
 */
public interface StructuredType<T extends StructuredType<T>> extends Source<T> {

	<E> ElementRef<E> get(String path);

	<E> ElementRef<E> get(String path, Class<E> type);

	/**
	 * Navigates a path to another structured type; the typed overload returns it as the given
	 * class.
	 */
	StructuredType<?> to(String path);

	<U extends StructuredType<U>> U to(String path, Class<U> type);

	/**
	 * Returns T, so filters can be chained on the same typed path.
	 */
	T filter(CqnPredicate predicate);

	T filter(Function<T, CqnPredicate> predicate);

	T matching(Map<String, ?> values);

	/**
	 * @return the type filtered by elements that equal the parameters of the same names
	 */
	T filterByParams(Collection<String> elementNames);

	Expand<T> expand();

	Expand<T> expand(String... refs);

	Expand<T> expand(CqnSelectListItem... items);

	Expand<T> expand(List<Function<T, CqnSelectListItem>> items);

	/**
	 * Unlike expand, which nests the rows, an inline item adds the elements to the parent row.
	 */
	CqnSelectListItem inline();

	CqnSelectListItem inline(List<Function<T, CqnSelectListItem>> items);

	CqnSelectListItem inline(String... refs);

	CqnSelectListItem inline(CqnSelectListItem... items);

	@Override
	StructuredTypeRef asRef();

	/**
	 * A structured type is always a ref when used as a source, so asRef needs no check.
	 */
	@Override
	default boolean isRef() {
		return true;
	}

}
