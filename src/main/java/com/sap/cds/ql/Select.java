package com.sap.cds.ql;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsEntity;

/**
 * The SELECT statement.
 *
 * @param <T> the type of the entity that is read
 */
public abstract class Select<T extends StructuredType<?>> implements CqnSelect, Source<T> {

	public static Select<StructuredType<?>> from(String entityName) {
		return CqnBuilder.get().select(entityName);
	}

	/**
	 * path maps the named entity to the type that the later clauses refer to, such as an
	 * association target.
	 */
	public static Select<StructuredType<?>> from(String entityName, UnaryOperator<StructuredType<?>> path) {
		return CqnBuilder.get().select(entityName, path);
	}

	public static Select<StructuredType<?>> from(CdsEntity entity) {
		return CqnBuilder.get().select(entity);
	}

	public static <E extends StructuredType<E>> Select<E> from(Class<E> entity) {
		return CqnBuilder.get().select(entity);
	}

	/**
	 * path maps the typed entity to the type R that the query reads, and R types the clauses after
	 * it.
	 */
	public static <E extends StructuredType<E>, R extends StructuredType<R>> Select<R> from(Class<E> entity,
			Function<E, R> path) {
		return CqnBuilder.get().select(entity, path);
	}

	public static <E extends StructuredType<E>> Select<E> from(Source<E> source) {
		return CqnBuilder.get().select(source);
	}

	/**
	 * @param source a ref, a query or a table function
	 */
	public static Select<StructuredType<?>> from(CqnSource source) {
		// Built by SelectBuilder itself, not through CqnBuilder.get() as the other factories are.
		return SelectBuilder.from(source);
	}

	/**
	 * Parses a SELECT statement in CQN JSON.
	 *
	 * @param cqn the statement as CQN JSON
	 * @return the statement
	 */
	public static Select<StructuredType<?>> cqn(String cqn) {
		return CqnBuilder.get().parse().select(cqn);
	}

	/**
	 * Narrows the source of CqnSelect to a typed Source.
	 */
	@Override
	public abstract Source<T> from();

	@Override
	public abstract CqnStructuredTypeRef ref();

	public abstract Select<T> distinct();

	public abstract Select<T> columns(List<? extends Selectable> items);

	public abstract Select<T> columns(Stream<CqnSelectListItem> items);

	public abstract Select<T> columns(String... elements);

	/**
	 * Delegates to columns(List), so a subclass only has to implement the list form.
	 */
	public Select<T> columns(CqnSelectListItem... items) {
		return columns(Arrays.asList(items));
	}

	public abstract Select<T> excluding(Collection<String> elements);

	public abstract Select<T> excluding(String... elements);

	/**
	 * The function receives the typed entity, so the predicate can refer to its elements by type.
	 */
	public abstract Select<T> where(Function<T, CqnPredicate> predicate);

	public abstract Select<T> where(CqnPredicate predicate);

	public abstract Select<T> matching(Map<String, ?> values);

	public abstract Select<T> byId(Object id);

	public abstract Select<T> search(String searchTerm);

	/**
	 * searchableElements narrows the elements that the term is searched in.
	 */
	public abstract Select<T> search(String searchTerm, Iterable<String> searchableElements);

	/**
	 * The function joins terms built from the Searchable, e.g. s -> s.has("a").and(s.has("b")).
	 */
	public abstract Select<T> search(Function<Searchable, Predicate> predicate);

	public abstract Select<T> search(Function<Searchable, Predicate> predicate, Iterable<String> searchableElements);

	public abstract Select<T> groupBy(List<? extends CqnValue> values);

	public abstract Select<T> having(Function<T, CqnPredicate> predicate);

	public abstract Select<T> having(CqnPredicate predicate);

	public abstract Select<T> orderBy(List<CqnSortSpecification> sortSpecs);

	/**
	 * Delegates to orderBy(List), so an override of the list form covers this one too.
	 */
	public Select<T> orderBy(CqnSortSpecification... sortSpecs) {
		return orderBy(Arrays.asList(sortSpecs));
	}

	public abstract Select<T> orderBy(String... refs);

	/**
	 * Adds hints for the database to the statement.
	 */
	public abstract Select<T> hints(Map<String, Object> hints);

	public abstract Select<T> hint(String hint, Object value);

	/**
	 * Adds steps that transform the rows of the query, such as hierarchy functions.
	 */
	public abstract Select<T> transformations(List<? extends CqnTransformation> transformations);

	/**
	 * rows is read back by top(); without any limit, top() gives -1.
	 */
	public abstract Select<T> limit(long rows);

	/**
	 * Locks the rows the query reads, exclusively, until the transaction ends.
	 */
	public abstract Select<T> lock();

	/**
	 * Locks the rows the query reads until the transaction ends, waiting at most the given seconds
	 * for rows that others hold locked.
	 */
	public abstract Select<T> lock(CqnLock.Mode mode, int timeoutSeconds);

	/**
	 * offset rows are skipped before rows are taken; skip() reads it back and gives 0 when there
	 * is none.
	 */
	public abstract Select<T> limit(long rows, long offset);

	/**
	 * Asks for the number of rows that match the query without its limit as well.
	 */
	public abstract Select<T> inlineCount();

	/**
	 * These values may be parameters, but top() and skip() throw CqnSyntaxException unless both
	 * are number literals.
	 */
	public abstract Select<T> limit(Value<Integer> rows, Value<Integer> offset);

	@Override
	public abstract Optional<CqnLimit> limit();

	@Override
	public abstract void accept(CqnVisitor visitor);

}
