/*
 * Builds UPDATE statements. Each static entity method starts one on an entity given by name, model
 * definition or generated interface. The instance methods then set the data as one map, key-value
 * pairs or several entries, and restrict the rows by predicate, matching values or id.
 */
package com.sap.cds.ql;

import java.util.Map;
import java.util.function.Function;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.reflect.CdsEntity;

/**
 * The UPDATE statement.
 *
 * @param <T> the type of the entity that is updated
 */
public interface Update<T extends StructuredType<?>> extends CqnUpdate {

	static Update<StructuredType<?>> entity(String entityName) {
		return CqnBuilder.get().update(entityName, e -> e);
	}

	static Update<StructuredType<?>> entity(CdsEntity entity) {
		return CqnBuilder.get().update(entity, e -> e);
	}

	static <E extends StructuredType<E>> Update<E> entity(Class<E> entity) {
		return CqnBuilder.get().update(entity, e -> e);
	}

	Update<T> data(Map<String, ?> data);

	Update<T> data(String key, Object value);

	Update<T> entries(Iterable<? extends Map<String, ?>> entries);

	/**
	 * Takes a function from the typed entity to the predicate.
	 */
	Update<T> where(Function<T, CqnPredicate> predicate);

	Update<T> where(CqnPredicate predicate);

	Update<T> matching(Map<String, ?> values);

	Update<T> byId(Object id);

}
