/*
 * Builds INSERT statements. The static into methods start one through the loaded CqnBuilder with
 * an identity path, and the entry methods add the data to insert.
 */
package com.sap.cds.ql;

import java.util.Map;

import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.reflect.CdsEntity;

public interface Insert extends CqnInsert {

	static Insert into(String entityName) {
		return CqnBuilder.get().insert(entityName, e -> e);
	}

	static Insert into(CdsEntity entity) {
		return CqnBuilder.get().insert(entity, e -> e);
	}

	static <E extends StructuredType<E>> Insert into(Class<E> entity) {
		return CqnBuilder.get().insert(entity, e -> e);
	}

	Insert entries(Iterable<? extends Map<String, ?>> entries);

	Insert entry(Map<String, ?> entry);

	Insert entry(String key, Object value);

	/**
	 * Adds hints for the database to the statement.
	 */
	Insert hints(Map<String, Object> hints);

}
