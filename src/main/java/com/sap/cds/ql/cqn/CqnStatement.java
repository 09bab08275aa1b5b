/*
 * A CQN statement with its target ref and a visitor entry point. The is-methods test the runtime
 * type, and the as-methods cast without checking, so an as-call on the wrong kind throws
 * ClassCastException; CqnSelect overrides the select pair.
 */
package com.sap.cds.ql.cqn;

import com.sap.cds.JSONizable;

public interface CqnStatement extends JSONizable {

	CqnStructuredTypeRef ref();

	void accept(CqnVisitor visitor);

	default boolean isSelect() {
		return this instanceof CqnSelect;
	}

	default CqnSelect asSelect() {
		return (CqnSelect) this;
	}

	default boolean isInsert() {
		return this instanceof CqnInsert;
	}

	default CqnInsert asInsert() {
		return (CqnInsert) this;
	}

	default boolean isUpsert() {
		return this instanceof CqnUpsert;
	}

	default CqnUpsert asUpsert() {
		return (CqnUpsert) this;
	}

	default boolean isUpdate() {
		return this instanceof CqnUpdate;
	}

	default CqnUpdate asUpdate() {
		return (CqnUpdate) this;
	}

	default boolean isDelete() {
		return this instanceof CqnDelete;
	}

	default CqnDelete asDelete() {
		return (CqnDelete) this;
	}

}
