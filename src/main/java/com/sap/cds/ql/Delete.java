/*
 * Builds DELETE statements. The static from methods start one through the loaded CqnBuilder, and
 * the instance methods narrow the rows it removes with a predicate, element values or a key.
 */
package com.sap.cds.ql;

import java.util.Map;
import java.util.function.Function;

import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsEntity;

/**
 * The DELETE statement.
 *
 * @param <T> the type of the entity that is deleted from
 */
public interface Delete<T extends StructuredType<?>> extends CqnDelete {

	static Delete<StructuredType<?>> from(String entityName) {
		// The identity path e -> e targets the named entity itself rather than a navigation from
		// it.
		return CqnBuilder.get().delete(entityName, e -> e);
	}

	static Delete<StructuredType<?>> from(CdsEntity entity) {
		return CqnBuilder.get().delete(entity, e -> e);
	}

	static <E extends StructuredType<E>> Delete<E> from(Class<E> entity) {
		return CqnBuilder.get().delete(entity, e -> e);
	}

	Delete<T> where(Function<T, CqnPredicate> predicate);

	Delete<T> where(CqnPredicate predicate);

	Delete<T> matching(Map<String, ?> values);

	Delete<T> byId(Object id);

}
