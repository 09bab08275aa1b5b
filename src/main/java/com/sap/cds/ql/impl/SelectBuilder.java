package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.SearchPredicate;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.builder.LimitBuilder;
import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Parameter;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Searchable;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Selectable;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builder for CQN queries that allows to read data from one entity. Instances of this class can be created using
 * {@link #from(Class)}.
 * 
 * @param <T>
 *            Type of the entity that is read by the builder instance.
 */
public class SelectBuilder<T extends StructuredType<?>> extends Select<T> implements FilterableStatementBuilder {

	private final List<CqnSelectListItem> columns = new ArrayList<>();
	private final Collection<String> searchableElements = new ArrayList<>();
	private final List<String> excluding = new ArrayList<>();
	private final List<CqnValue> groupBy = new ArrayList<>();
	private final Map<String, Object> hints = new HashMap<>();
	private final List<CqnTransformation> transformations = new ArrayList<>();
	private final List<CqnSortSpecification> orderBy = new ArrayList<>();

	private final Source<T> source;

	private boolean distinct;
	private boolean inlineCount;
	private CqnPredicate where;
	private CqnPredicate having;
	private CqnLimit limit;
	private CqnPredicate search;
	private CqnLock lock;

	@SuppressWarnings("unchecked")
	private SelectBuilder(Source<?> source) {
		this.source = (Source<T>) source;
	}

	/**
	 * Creates a new {@link SelectBuilder} for a known entity.
	 * 
	 * @param entity
	 *            Class object corresponding to the CDS entity in the application that is the source for this select
	 *            statement.
	 * @return a new SELECT statement builder
	 */
	public static <E extends StructuredType<E>> SelectBuilder<E> from(Class<E> entity) {
		return new SelectBuilder<>(StructuredTypeProxy.create(entity));
	}

	/**
	 * Creates a new {@link SelectBuilder} for a given entity reference.
	 * 
	 * @param ref
	 *            the entity reference
	 * @return a new SELECT statement builder
	 */
	public static SelectBuilder<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return new SelectBuilder<>(StructuredTypeImpl.create(ref));
	}

	/**
	 * Creates a new {@link SelectBuilder} for a path starting at a known entity.
	 * 
	 * @param type
	 *            Class object corresponding to the CDS entity in the application that is the source for this select
	 *            statement.
	 * @param path
	 *            function that defines a path based on the retrieved proxy
	 * @return a new SELECT statement builder
	 */
	public static <E extends StructuredType<E>, R extends StructuredType<R>> SelectBuilder<R> from(Class<E> type,
			Function<E, R> path) {
		return new SelectBuilder<>(path.apply(StructuredTypeProxy.create(type)));
	}

	/**
	 * Creates a new builder for the given source.
	 * 
	 * @param source
	 *            source entity should be read from
	 * @return a new SELECT statement builder
	 */
	public static <E extends StructuredType<E>> SelectBuilder<E> from(Source<E> source) {
		return new SelectBuilder<>(source);
	}

	/**
	 * Creates a new {@link SelectBuilder} for the entity with the given name.
	 * 
	 * @param entityName
	 *            fully qualified name of the entity in the model that should be read
	 * @return a new SELECT builder
	 */
	public static SelectBuilder<StructuredType<?>> from(String entityName) {
		return new SelectBuilder<>(StructuredTypeImpl.create(entityName));
	}

	/**
	 * Creates a new {@link SelectBuilder} for a path starting at the entity with the given name.
	 * 
	 * @param entity
	 *            fully qualified reference to the entity in the model that should be read
	 * @param path
	 *            function that defines a path based on the retrieved proxy
	 * @return a new SELECT builder
	 */
	public static SelectBuilder<StructuredType<?>> from(String entity, UnaryOperator<StructuredType<?>> path) {
		return new SelectBuilder<>(path.apply(StructuredTypeImpl.create(entity)));
	}

	/**
	 * Creates a new {@link SelectBuilder} for the given source: a ref, a query or a table function.
	 *
	 * @param source the source
	 * @return a new SELECT builder
	 */
	public static SelectBuilder<StructuredType<?>> from(CqnSource source) {
		if (source instanceof Source<?> s) {
			return new SelectBuilder<>(s);
		}
		return from(source.asRef());
	}

	/**
	 * Copies the statement; its clauses are shared with the copy, not copied.
	 */
	public static SelectBuilder<StructuredType<?>> copyShallow(CqnSelect s) {
		return copy(s);
	}

	/**
	 * Copies the statement with its clauses, changing them through the modifier.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static SelectBuilder<StructuredType<?>> copy(CqnSelect s, Modifier modifier) {
		ExpressionVisitor v = new ExpressionVisitor(modifier);
		CqnSource from = s.from();
		SelectBuilder<StructuredType<?>> select = from.isRef() ? from(v.ref(from.asRef())) : new SelectBuilder<>((Source) from);
		select.where = s.where().map(v::predicate).orElse(null);
		select.search = s.search().map(v::predicate).orElse(null);
		select.having = s.having().map(v::predicate).orElse(null);
		select.limit = s.limit().map(v::limit).orElse(null);
		select.hints.putAll(s.hints());
		select.transformations.addAll(s.transformations());
		select.lock = s.getLock().orElse(null);
		if (s instanceof SelectBuilder<?> b) {
			select.searchableElements.addAll(b.searchableElements());
		}
		return select.distinct(s.isDistinct()) //
				.columns(s.columns().stream().map(v::item)) //
				.excluding(s.excluding()) //
				.groupBy(s.groupBy().stream().map(v::value).collect(Collectors.toList())) //
				.orderBy(s.orderBy().stream().map(v::sortSpec).collect(Collectors.toList()));
	}

	/**
	 * Copies the passed CQN SELECT statement and sets it up for modification.
	 * 
	 * @param s
	 *            SELECT statement to be copied.
	 * 
	 * @return a {@code SelectBuilder}.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static SelectBuilder<StructuredType<?>> copy(CqnSelect s) {
		// Fields with no fluent setter taking a plain value are assigned directly; the rest go
		// through the setters, which clear each list before filling it.
		SelectBuilder<StructuredType<?>> select = new SelectBuilder<>((Source) s.from());
		select.where = s.where().orElse(null);
		select.search = s.search().orElse(null);
		select.having = s.having().orElse(null);
		select.limit = s.limit().orElse(null);
		// Only a SelectBuilder has searchable elements to copy.
		if (s instanceof SelectBuilder<?> b) {
			select.searchableElements.addAll(b.searchableElements());
		}
		select.hints.putAll(s.hints());
		select.transformations.addAll(s.transformations());
		select.lock = s.getLock().orElse(null);
		return select.distinct(s.isDistinct()) //
				.columns(s.columns()) //
				.excluding(s.excluding()) //
				.groupBy(s.groupBy()) //
				.orderBy(s.orderBy());
	}

	@Override
	public Source<T> from() {
		return source;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return StructuredTypeRefImpl.typeRef(source);
	}

	/**
	 * Makes this {@code SELECT} statement distinct.
	 * 
	 * @return this builder
	 * @see #distinct(boolean)
	 */
	@Override
	public SelectBuilder<T> distinct() {
		return distinct(true);
	}

	/**
	 * Sets if this {@code SELECT} statement should be distinct.
	 * 
	 * @return this builder
	 */
	public SelectBuilder<T> distinct(boolean distinct) {
		this.distinct = distinct;
		return this;
	}

	/**
	 * @return <code>true</code> if the query is marked as distinct, else <code>false</code>
	 */
	@Override
	public boolean isDistinct() {
		return distinct;
	}

	@Override
	public SelectBuilder<T> columns(List<? extends Selectable> items) {
		// Clearing first makes every columns(...) overload a full replacement; passing an empty
		// list leaves no columns.
		columns.clear();
		items.forEach(i -> columns.add((CqnSelectListItem) i));
		return this;
	}

	@Override
	public SelectBuilder<T> columns(Stream<CqnSelectListItem> items) {
		columns.clear();
		items.forEach(columns::add);
		return this;
	}

	/**
	 * Sets the passed element references as the SELECT clause.
	 * 
	 * @param elements
	 *            Element references to be set as the SELECT clause.
	 * 
	 * @return this builder.
	 */
	@Override
	public SelectBuilder<T> columns(String... elements) {
		return columns(Arrays.stream(elements).map(e -> SelectListItemBuilder.element(e).build()));
	}

	/**
	 * Adds the passed element references to the SELECT clause.
	 * 
	 * @param items
	 *            items references to be added to the SELECT clause.
	 * 
	 * @return this builder.
	 */
	public SelectBuilder<T> addColumns(List<String> items) {
		// Appends to the existing columns instead of replacing them, unlike the columns(...)
		// setters.
		columns.addAll(items.stream()
				.map(e -> SelectListItemBuilder.element(e).build())
				.collect(Collectors.toList()));
		return this;
	}

	/**
	 * Sets the passed literal, aliased as "val", as the SELECT clause.
	 * 
	 * @param literal
	 *            Literal to be set as the SELECT clause.
	 * 
	 * @return this builder.
	 */
	public Select<T> columns(CqnLiteral<?> literal) {
		// The alias "val" gives the literal column a fixed display name, since a literal has no
		// last path segment to use as a name.
		return columns(SelectListItemBuilder.element(literal).as("val").build());
	}

	@Override
	public List<CqnSelectListItem> columns() {
		// Read-only view over the live list, so later builder calls remain visible through it.
		return Collections.unmodifiableList(columns);
	}

	@Override
	public SelectBuilder<T> excluding(Collection<String> slis) {
		excluding.clear();
		excluding.addAll(slis);
		return this;
	}

	@Override
	public SelectBuilder<T> excluding(String... elements) {
		return excluding(Arrays.asList(elements));
	}

	/**
	 * Adds the passed values to the excluding clause.
	 * 
	 * @param slis
	 *            Items to be added to the excluding clause.
	 * 
	 * @return this builder.
	 */
	public SelectBuilder<T> addExcluding(List<String> slis) {
		// Appends to, rather than replaces, the current exclusions.
		excluding.addAll(slis);
		return this;
	}

	@Override
	public List<String> excluding() {
		return Collections.unmodifiableList(excluding);
	}

	@Override
	public SelectBuilder<T> where(Function<T, CqnPredicate> pred) {
		return where(pred.apply(getType()));
	}

	@Override
	public SelectBuilder<T> where(CqnPredicate pred) {
		where = predicate(pred);
		return this;
	}

	/**
	 * Maps a predicate with no tokens to null so that an empty condition is treated as no clause
	 * at all; null passes through unchanged. Shared by UpdateBuilder.
	 */
	static CqnPredicate predicate(CqnPredicate pred) {
		// Only non-null predicates are inspected, so where(null) simply clears the clause.
		if (null != pred && pred.tokens().count() == 0) {
			return null;
		}
		return pred;
	}

	/**
	 * Sets the passed optional where clause to the current builder. If the optional is empty any previously set where
	 * clause is removed.
	 * 
	 * @param optionalWhere
	 *            where clause to be set
	 * 
	 * @return current {@link SelectBuilder}
	 */
	public SelectBuilder<T> where(Optional<? extends CqnPredicate> optionalWhere) {
		where = optionalWhere.orElse(null);
		return this;
	}

	@Override
	public SelectBuilder<T> matching(Map<String, ?> values) {
		return where(ExpressionImpl.matching(values));
	}

	@Override
	public SelectBuilder<T> byId(Object idValue) {
		return where(ExpressionImpl.byId(idValue));
	}

	@Override
	public SelectBuilder<T> search(String searchTerm) {
		return search(searchTerm, Collections.emptyList());
	}

	@Override
	public SelectBuilder<T> search(String searchTerm, Iterable<String> searchableElements) {
		return search(searchable -> searchable.has(searchTerm), searchableElements);
	}

	@Override
	public SelectBuilder<T> search(Function<Searchable, Predicate> pred) {
		return search(pred, Collections.emptyList());
	}

	@Override
	public SelectBuilder<T> search(Function<Searchable, Predicate> pred, Iterable<String> searchableElements) {
		// Replaces rather than extends the searchable elements; an empty iterable leaves the list
		// empty.
		this.searchableElements.clear();
		searchableElements.forEach(this.searchableElements::add);
		// Searchable is built from SearchPredicate::new, so the term given to has() becomes a
		// SearchPredicate.
		search = pred.apply(SearchPredicate::new);
		return this;
	}

	/**
	 * Sets the search predicate of this select builder.
	 * 
	 * @param predicate
	 *            the search predicate
	 * @return current {@link SelectBuilder}
	 */
	public SelectBuilder<T> search(CqnPredicate predicate) {
		// Leaves the searchable elements as they are, unlike the function-based overloads, which
		// reset them.
		search = predicate;
		return this;
	}

	public Collection<String> searchableElements() {
		return Collections.unmodifiableCollection(searchableElements);
	}

	@Override
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	@Override
	public Optional<CqnPredicate> search() {
		return Optional.ofNullable(search);
	}

	/**
	 * Sets the passed group by clause to this query.
	 * <p>
	 * Note: Will override any previously set group by clause.
	 * 
	 * @return this builder
	 */
	@Override
	public SelectBuilder<T> groupBy(List<? extends CqnValue> items) {
		groupBy.clear();
		groupBy.addAll(items);
		return this;
	}

	/**
	 * Sets the passed group by clause to this query.
	 * <p>
	 * Note: Will override any previously set group by clause.
	 * 
	 * @return this builder
	 */
	public Select<T> groupBy(String... refs) {
		groupBy.clear();
		// Each string is parsed as an element path, so dotted paths become multi-segment
		// references.
		Arrays.stream(refs).map(ElementRefImpl::parse).forEach(groupBy::add);
		return this;
	}

	@Override
	public List<CqnValue> groupBy() {
		return Collections.unmodifiableList(groupBy);
	}

	@Override
	public SelectBuilder<T> having(Function<T, CqnPredicate> pred) {
		return having(pred.apply(getType()));
	}

	@Override
	public SelectBuilder<T> having(CqnPredicate pred) {
		having = predicate(pred);
		return this;
	}

	/**
	 * @param pred
	 *            Predicate to be set as the having clause; if empty, the having clause is removed.
	 * @return this builder.
	 */
	public SelectBuilder<T> having(Optional<CqnPredicate> pred) {
		having = pred.orElse(null);
		return this;
	}

	@Override
	public Optional<CqnPredicate> having() {
		return Optional.ofNullable(having);
	}

	/**
	 * Adds the predicate to the where clause.
	 *
	 * @param pred the predicate
	 * @return this builder
	 */
	public SelectBuilder<T> filter(CqnPredicate pred) {
		return where(where == null ? pred : Conjunction.and(where, pred));
	}

	/**
	 * Adds the item to the select list; an empty select list, which selects all elements, keeps
	 * selecting them.
	 *
	 * @param item the item
	 * @return this builder
	 */
	public SelectBuilder<T> addItem(CqnSelectListItem item) {
		if (columns.isEmpty()) {
			columns.add(CQL.star());
		}
		columns.add(item);
		return this;
	}

	@Override
	public Map<String, Object> hints() {
		return hints;
	}

	@Override
	public SelectBuilder<T> hints(Map<String, Object> hints) {
		this.hints.putAll(hints);
		return this;
	}

	@Override
	public SelectBuilder<T> hint(String hint, Object value) {
		hints.put(hint, value);
		return this;
	}

	@Override
	public SelectBuilder<T> transformations(List<? extends CqnTransformation> transformations) {
		this.transformations.addAll(transformations);
		return this;
	}

	@Override
	public List<CqnTransformation> transformations() {
		return transformations;
	}

	@Override
	public Optional<CqnLock> getLock() {
		return Optional.ofNullable(lock);
	}

	@Override
	public SelectBuilder<T> lock() {
		lock = new Lock(CqnLock.Mode.EXCLUSIVE, Optional.empty());
		return this;
	}

	@Override
	public SelectBuilder<T> lock(CqnLock.Mode mode, int timeoutSeconds) {
		lock = new Lock(mode, Optional.of(timeoutSeconds));
		return this;
	}

	private record Lock(CqnLock.Mode mode, Optional<Integer> timeout) implements CqnLock {
	}

	/**
	 * Sets the passed sort criteria to the query. Note that this overwrites the previous sort criteria.
	 * 
	 * @param sortSpec
	 *            the sort criteria
	 * @return this builder
	 */
	@Override
	public final SelectBuilder<T> orderBy(List<CqnSortSpecification> sortSpec) {
		orderBy.clear();
		orderBy.addAll(sortSpec);
		return this;
	}

	@Override
	public List<CqnSortSpecification> orderBy() {
		return Collections.unmodifiableList(orderBy);
	}

	/**
	 * Sets an order by clause with the passed element references, replacing any previous one.
	 * 
	 * @param refs
	 *            Element references to be used in the order by clause.
	 * @return this builder
	 */
	@Override
	public Select<T> orderBy(String... refs) {
		orderBy.clear();
		for (String ref : refs) {
			orderBy.add(SortSpecBuilder.by(ElementRefImpl.parse(ref)).build());
		}
		return this;
	}

	@Override
	public SelectBuilder<T> limit(long rows) {
		// A null offset makes the limit carry only a row count.
		return limit(LimitBuilder.rows(rows).build());
	}

	/**
	 * A negative number of rows means no limit; a non-positive offset means no offset.
	 */
	@Override
	public SelectBuilder<T> limit(long rows, long offset) {
		if (rows < 0 && offset <= 0) {
			return limit((CqnLimit) null);
		}
		LimitBuilder limit = LimitBuilder.rows(rows < 0 ? Integer.MAX_VALUE : rows);
		return limit(offset > 0 ? limit.offset(offset).build() : limit.build());
	}

	@Override
	public SelectBuilder<T> inlineCount() {
		inlineCount = true;
		return this;
	}

	public boolean hasInlineCount() {
		return inlineCount;
	}

	@Override
	public SelectBuilder<T> limit(Value<Integer> rows, Value<Integer> offset) {
		return limit(LimitBuilder.rows(rows).offset(offset).build());
	}

	/**
	 * Sets the passed limit clause
	 * 
	 * @param limit
	 *            The limit clause.
	 * 
	 * @return this builder
	 */
	public SelectBuilder<T> limit(CqnLimit limit) {
		this.limit = limit;
		return this;
	}

	/**
	 * Sets the passed optional limit clause. If the optional is empty any previously set limit clause is removed.
	 * 
	 * @param optionalLimit
	 *            Limit clause to be set.
	 * 
	 * @return this builder
	 */
	public SelectBuilder<T> limit(Optional<CqnLimit> optionalLimit) {
		limit = optionalLimit.orElse(null);
		return this;
	}

	@Override
	public Optional<CqnLimit> limit() {
		return Optional.ofNullable(limit);
	}

	/**
	 * @return Type of the entity that is read by this query.
	 */
	public T getType() {
		return source.getType();
	}

	/**
	 * Creates an unnamed query parameter that can be used as placeholder to create parameterized queries.
	 * 
	 * @return the parameter
	 */
	public static <U> Parameter<U> param() {
		return CqnParam.param();
	}

	/**
	 * Creates a named query parameter that can be used as placeholder to create parameterized queries.
	 * 
	 * @param name
	 *            parameter name
	 * @return the parameter
	 */
	public static <U> Parameter<U> param(String name) {
		return CqnParam.param(name);
	}

	/**
	 * @param functionName
	 *            function name
	 * @param args
	 *            arguments passed to the function
	 * @return the function call
	 */
	public static <U> FunctionCall<U> func(String functionName, CqnValue... args) {
		return ScalarFunctionCall.create(functionName, args);
	}

	/**
	 * Creates a CDS literal from the given JAVA value.
	 * 
	 * @param val
	 *            value the literal is generated from
	 * @return the literal
	 */
	public static <U> Literal<U> literal(U val) {
		return LiteralImpl.literal(val);
	}

	/**
	 * Creates a negation of the given predicate.
	 * 
	 * @param p
	 *            predicate to be negated
	 * @return negation of the handed over predicate
	 */
	public static Predicate not(Predicate p) {
		return Negation.not(p);
	}

	/**
	 * Generates the corresponding CQN JSON string.
	 */
	public String toJson() {
		// Clauses are written in a fixed order; empty lists and absent clauses are left out
		// entirely rather than written as empty values.
		Jsonizer cqn = Jsonizer.object("from", source);
		if (isDistinct()) {
			cqn.put("distinct", true);
		}
		if (!columns.isEmpty()) {
			ArrayNode cols = cqn.array("columns");
			columns.forEach(cols::addPOJO);
		}
		if (!excluding.isEmpty()) {
			ArrayNode excl = cqn.array("excluding");
			excluding.forEach(excl::add);
		}
		where().ifPresent(w -> cqn.put("where", w));
		if (!groupBy.isEmpty()) {
			ArrayNode groupByArray = cqn.array("groupBy");
			groupBy.forEach(groupByArray::addPOJO);
		}
		having().ifPresent(h -> cqn.put("having", h));
		if (!orderBy.isEmpty()) {
			ArrayNode orderByArray = cqn.array("orderBy");
			orderBy.forEach(orderByArray::addPOJO);
		}
		limit().ifPresent(l -> cqn.put("limit", l));
		search().ifPresent(s -> cqn.put("search", s));
		// Wraps the object so the result has the form {"SELECT": {...}}.
		return Jsonizer.object("SELECT", cqn).toJson();
	}

	/**
	 * @return the CQN statement that was created by this builder.
	 */
	public CqnSelect build() {
		// The builder itself is the statement; later changes to the builder also change any
		// CqnSelect returned here.
		return this;
	}

	/**
	 * Accepts a {@link CqnVisitor visitor}, allowing it to enter into each part of this CQN object.
	 * 
	 * @param visitor
	 *            the visitor object
	 */
	@Override
	public void accept(CqnVisitor visitor) {
		// The visitor sees the statement first, then its parts in clause order. The excluding list
		// is not visited, since it holds plain strings.
		visitor.visit(this);
		from().accept(visitor);
		columns().forEach(c -> c.accept(visitor));
		where().ifPresent(w -> w.accept(visitor));
		search().ifPresent(s -> s.accept(visitor));
		groupBy().forEach(c -> c.accept(visitor));
		having().ifPresent(h -> h.accept(visitor));
		orderBy().forEach(o -> o.accept(visitor));
		limit().ifPresent(l -> l.accept(visitor));
	}
}
