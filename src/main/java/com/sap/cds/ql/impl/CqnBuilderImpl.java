/*
 * Creates the entry points for building CQN statements. Static factories make entity, path,
 * element and star references. Instance methods turn a target into a Select, Insert, Upsert,
 * Update or Delete builder; the target can be a name, a CdsEntity, a generated interface class or
 * a ready StructuredType. Name-based insert, upsert, update and delete go through applyPath, so
 * their path lambda starts from a root built from the qualified name. Class-based overloads hand
 * the lambda a StructuredTypeProxy of the interface instead. The copy methods delegate to each
 * builder's copy, parse hands out one shared parser, and support returns a stateless helper for
 * parameters, literals, functions and predicates.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.Connective;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.Star;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.CqnBuilder;
import com.sap.cds.ql.CqnParser;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Parameter;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsEntity;

import java.util.function.Function;
import java.util.function.UnaryOperator;

public class CqnBuilderImpl implements CqnBuilder {

	/**
	 * Created once per builder and returned by every parse() call, so all callers of parse() on
	 * this builder share the same parser instance.
	 */
	private final CqnParserImpl parser = new CqnParserImpl();

	/**
	 * Hands the whole qualified name to StructuredTypeImpl.create without splitting it, unlike
	 * to(path).
	 */
	public static StructuredType<?> entity(String qualifiedName) {
		return StructuredTypeImpl.create(qualifiedName);
	}

	public static StructuredType<?> to(String path) {
		// The dot is escaped because String.split takes a regex; "my.Books.author" becomes the
		// segments "my", "Books", "author", and a trailing dot is dropped, so "a.b." yields only
		// "a" and "b".
		return StructuredTypeImpl.create(StructuredTypeRefImpl.typeRef(path.split("\\.")));
	}

	/**
	 * Deprecated alias that returns exactly what to(path) returns.
	 */
	@Deprecated
	public static StructuredType<?> ref(String path) {
		return to(path);
	}

	/**
	 * The whole path string goes to ElementRefImpl.parse; T is only chosen by the caller at
	 * compile time.
	 */
	public static <T> ElementRef<T> get(String path) {
		return ElementRefImpl.parse(path);
	}

	@Deprecated
	public static <T> ElementRef<T> element(String path) {
		return get(path);
	}

	/**
	 * A new Star object is returned on each call.
	 */
	public static CqnSelectListItem star() {
		return new Star();
	}

	@Override
	public <E extends StructuredType<E>> Select<E> select(Source<E> source) {
		return SelectBuilder.from(source);
	}

	@Override
	public Select<StructuredType<?>> select(String entityName) {
		return SelectBuilder.from(entityName);
	}

	@Override
	public Select<StructuredType<?>> select(String entityName, UnaryOperator<StructuredType<?>> path) {
		return SelectBuilder.from(entityName, path);
	}

	@Override
	public Insert insert(String entityName, UnaryOperator<StructuredType<?>> path) {
		// The lambda navigates from a root built from entityName, and the resulting reference is
		// the insert target; upsert, update and delete below follow the same two steps.
		CqnStructuredTypeRef structType = applyPath(entityName, path);
		return XsertBuilder.insert(structType);
	}

	@Override
	public Upsert upsert(String entityName, UnaryOperator<StructuredType<?>> path) {
		CqnStructuredTypeRef structType = applyPath(entityName, path);
		return XsertBuilder.upsert(structType);
	}

	@Override
	public Update<StructuredType<?>> update(String entityName, UnaryOperator<StructuredType<?>> path) {
		CqnStructuredTypeRef structType = applyPath(entityName, path);
		return UpdateBuilder.entity(structType);
	}

	@Override
	public Update<StructuredType<?>> update(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		// CdsEntity overloads forward only the qualified name, so they behave exactly like the
		// String overloads.
		return update(entity.getQualifiedName(), path);
	}

	@Override
	public Delete<StructuredType<?>> delete(String entityName, UnaryOperator<StructuredType<?>> path) {
		CqnStructuredTypeRef structType = applyPath(entityName, path);
		return DeleteBuilder.from(structType);
	}

	/**
	 * With an identity lambda such as b -> b the reference points at the entity itself; a lambda
	 * that navigates returns another type, and typeRef turns whichever type comes back into the
	 * statement's target reference.
	 */
	private static CqnStructuredTypeRef applyPath(String entityName, UnaryOperator<StructuredType<?>> path) {
		StructuredTypeImpl root = StructuredTypeImpl.create(entityName);
		return StructuredTypeRefImpl.typeRef(path.apply(root));
	}

	@Override
	public <E extends StructuredType<E>> Select<E> select(Class<E> entity) {
		// Wraps the interface class in a StructuredTypeProxy and reuses select(Source).
		return select(StructuredTypeProxy.create(entity));
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Select<R> select(Class<E> entity,
			Function<E, R> path) {
		// The path function receives the proxy for E and returns R, so the resulting statement is
		// typed by the navigation target R rather than by E.
		return select(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Insert insert(Class<E> entity,
			Function<E, R> path) {
		return XsertBuilder.insert(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Upsert upsert(Class<E> entity,
			Function<E, R> path) {
		return XsertBuilder.upsert(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Update<R> update(Class<E> entity,
			Function<E, R> path) {
		return UpdateBuilder.entity(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Delete<R> delete(Class<E> entity,
			Function<E, R> path) {
		return DeleteBuilder.from(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public Select<StructuredType<?>> select(CdsEntity entity) {
		return select(entity.getQualifiedName());
	}

	@Override
	public Select<StructuredType<?>> select(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return select(entity.getQualifiedName(), path);
	}

	@Override
	public Insert insert(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return insert(entity.getQualifiedName(), path);
	}

	@Override
	public Upsert upsert(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return upsert(entity.getQualifiedName(), path);
	}

	@Override
	public Delete<StructuredType<?>> delete(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return delete(entity.getQualifiedName(), path);
	}

	@Override
	public <E extends StructuredType<?>> Delete<E> delete(E entity) {
		// Takes the given type as it stands, without applyPath, so any navigation already on it is
		// kept as the delete target.
		return DeleteBuilder.from(entity);
	}

	@Override
	public <E extends StructuredType<?>> Insert insert(E entity) {
		return XsertBuilder.insert(entity);
	}

	@Override
	public <E extends StructuredType<?>> Upsert upsert(E entity) {
		return XsertBuilder.upsert(entity);
	}

	@Override
	public <E extends StructuredType<?>> Update<E> update(E entity) {
		return UpdateBuilder.entity(entity);
	}

	@Override
	public Select<StructuredType<?>> copy(CqnSelect select) {
		// Each copy delegates to the matching builder's copy to start a new builder from an
		// existing statement; DeleteBuilder.copy, for instance, takes over the reference and the
		// filter.
		return SelectBuilder.copy(select);
	}

	@Override
	public Insert copy(CqnInsert insert) {
		return XsertBuilder.copy(insert);
	}

	@Override
	public Upsert copy(CqnUpsert upsert) {
		return XsertBuilder.copy(upsert);
	}

	@Override
	public Update<StructuredType<?>> copy(CqnUpdate update) {
		return UpdateBuilder.copy(update);
	}

	@Override
	public Delete<StructuredType<?>> copy(CqnDelete delete) {
		return DeleteBuilder.copy(delete);
	}

	@Override
	public CqnParser parse() {
		// Returns the same field on every call rather than a new parser.
		return parser;
	}

	@Override
	public QueryBuilderSupport support() {
		// A new anonymous helper is created on each call; it holds no state and only forwards to
		// static factories.
		return new QueryBuilderSupport() {

			@Override
			public <T> Parameter<T> param() {
				return CqnParam.param();
			}

			@Override
			public <T> Parameter<T> param(String name) {
				return CqnParam.param(name);
			}

			@Override
			public <T> FunctionCall<T> func(String functionName, CqnValue... args) {
				// The function name and arguments are passed unchanged to
				// ScalarFunctionCall.create.
				return ScalarFunctionCall.create(functionName, args);
			}

			@Override
			public <T> Literal<T> literal(T val) {
				return LiteralImpl.literal(val);
			}

			@Override
			public Value<?> plain(String val) {
				return CqnPlainImpl.plain(val);
			}

			@Override
			public Predicate not(CqnPredicate p) {
				return Negation.not(p);
			}

			@Override
			public Predicate connect(CqnConnectivePredicate.Operator operator, Iterable<CqnPredicate> predicates) {
				// Combines all given predicates with the one operator, for example AND or OR, into
				// a single connective predicate.
				return Connective.connective(operator, predicates);
			}

			@Override
			public Value<String> toLower(Value<String> val) {
				// Wraps the value in a scalar function call named "tolower"; toUpper below does
				// the same with "toupper".
				return ScalarFunctionCall.create("tolower", val);
			}

			@Override
			public Value<String> toUpper(Value<String> val) {
				return ScalarFunctionCall.create("toupper", val);
			}
			
			@Override
			public StructuredType<?> entity(String qualifiedName) {
				// entity, get and to here forward to the static methods of the same names, so they
				// give the same results.
				return CqnBuilderImpl.entity(qualifiedName);
			}
			
			@Override
			public <T> ElementRef<T> get(String path) {
				return CqnBuilderImpl.get(path);
			}
			
			@Override
			public StructuredType<?> to(String path) {
				return CqnBuilderImpl.to(path);
			}
			
		};
	}

}
