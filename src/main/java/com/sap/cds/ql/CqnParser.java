/*
 * Reads CQN JSON text into statements, one method per statement kind; Select.cqn reaches it
 * through CqnBuilder.parse.
 */
package com.sap.cds.ql;

/**
 * Parses statements from CQN JSON.
 */
public interface CqnParser {

	Select<StructuredType<?>> select(String cqn);

	Insert insert(String cqn);

	Upsert upsert(String cqn);

	Update<StructuredType<?>> update(String cqn);

	Delete<StructuredType<?>> delete(String cqn);

}
