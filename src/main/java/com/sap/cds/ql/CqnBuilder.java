/*
 * Entry point for making statements. Its single implementation is loaded through the service
 * loader on first use and then shared. Select, Insert, Update, Delete and Upsert starts come in
 * overloads by entity name, CdsEntity or typed interface class. The copy overloads turn a CQN
 * statement into a statement of the matching builder type, and parse reads statements from CQN
 * JSON. The support object holds the low-level factories that CQL's static helpers call.
 */
package com.sap.cds.ql;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import com.sap.cds.Cds4jServiceLoader;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsEntity;

/**
 * Creates, copies and parses statements.
 */
public interface CqnBuilder {

	/**
	 * @return the builder implementation found through the service loader
	 */
	static CqnBuilder get() {
		// Reading Holder.INSTANCE triggers the initialization of Holder, so the service loader
		// runs once, on the first call, and every later call gets the same instance. The JVM's
		// class initialization makes this thread-safe.
		return Holder.INSTANCE;
	}

	<E extends StructuredType<E>> Select<E> select(Source<E> source);

	Select<StructuredType<?>> select(String entityName);

	/**
	 * The path function gets the entity's type and returns the type to target, for example by
	 * following an association; the identity e -> e, as Delete.from and Insert.into pass, targets
	 * the entity itself.
	 */
	Select<StructuredType<?>> select(String entityName, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<E>> Select<E> select(Class<E> entity);

	<E extends StructuredType<E>, R extends StructuredType<R>> Select<R> select(Class<E> entity, Function<E, R> path);

	Select<StructuredType<?>> select(CdsEntity entity);

	Select<StructuredType<?>> select(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	Insert insert(String entityName, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<E>, R extends StructuredType<R>> Insert insert(Class<E> entity, Function<E, R> path);

	Insert insert(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<?>> Insert insert(E entity);

	Upsert upsert(String entityName, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<E>, R extends StructuredType<R>> Upsert upsert(Class<E> entity, Function<E, R> path);

	Upsert upsert(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<?>> Upsert upsert(E entity);

	Update<StructuredType<?>> update(String entityName, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<E>, R extends StructuredType<R>> Update<R> update(Class<E> entity, Function<E, R> path);

	Update<StructuredType<?>> update(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<?>> Update<E> update(E entity);

	Delete<StructuredType<?>> delete(String entityName, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<E>, R extends StructuredType<R>> Delete<R> delete(Class<E> entity, Function<E, R> path);

	Delete<StructuredType<?>> delete(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<?>> Delete<E> delete(E entity);

	/**
	 * Each copy overload returns a statement of the matching kind that can then be changed with
	 * the builder methods.
	 */
	Select<StructuredType<?>> copy(CqnSelect select);

	Insert copy(CqnInsert insert);

	Upsert copy(CqnUpsert upsert);

	Update<StructuredType<?>> copy(CqnUpdate update);

	Delete<StructuredType<?>> copy(CqnDelete delete);

	CqnParser parse();

	QueryBuilderSupport support();

	interface QueryBuilderSupport {

		<T> Parameter<T> param();

		<T> Parameter<T> param(String name);

		<T> FunctionCall<T> func(String functionName, CqnValue... args);

		<T> Literal<T> literal(T value);

		Value<?> plain(String value);

		Predicate not(CqnPredicate predicate);

		/**
		 * CQL.and passes only the non-null operands here, while CQL.or passes both operands as
		 * they are given.
		 */
		Predicate connect(CqnConnectivePredicate.Operator operator, Iterable<CqnPredicate> predicates);

		Value<String> toLower(Value<String> value);

		Value<String> toUpper(Value<String> value);

		StructuredType<?> entity(String qualifiedName);

		<T> ElementRef<T> get(String path);

		StructuredType<?> to(String path);

	}

	/**
	 * Loads the implementation on first use.
	 */
	final class Holder {

		/**
		 * Runs when Holder is initialized. If load throws, the initialization of Holder fails, and
		 * every later CqnBuilder.get call fails as well.
		 */
		private static final CqnBuilder INSTANCE = Cds4jServiceLoader.load(CqnBuilder.class);

		private Holder() {
		}

	}

}
