/*
 * Builds UPSERT statements on an entity given by name, model definition or generated interface,
 * then adds the rows as a list of maps, one map, or key-value pairs.
 */
package com.sap.cds.ql;

import java.util.Map;

import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.reflect.CdsEntity;

public interface Upsert extends CqnUpsert {

	static Upsert into(String entityName) {
		return CqnBuilder.get().upsert(entityName, e -> e);
	}

	static Upsert into(CdsEntity entity) {
		return CqnBuilder.get().upsert(entity, e -> e);
	}

	static <E extends StructuredType<E>> Upsert into(Class<E> entity) {
		return CqnBuilder.get().upsert(entity, e -> e);
	}

	Upsert entries(Iterable<? extends Map<String, ?>> entries);

	Upsert entry(Map<String, ?> entry);

	Upsert entry(String key, Object value);

}
