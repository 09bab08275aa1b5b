/*
 * Checks statements before they run. Every statement kind is rejected if its target entity is
 * abstract. A select is also rejected if it asks for a lock while the capabilities report no lock
 * support. A failed check throws CqnValidationException. A passed check returns without changing
 * anything.
 */
package com.sap.cds.impl;

import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.cqn.CqnValidationException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

/**
 * Rejects statements the model or the database cannot run: statements on abstract entities of the
 * model, and locks where the database has none.
 */
public class CqnValidatorImpl implements CqnValidator {

	private final CdsModel model;
	private final CdsDataStoreConnector.Capabilities capabilities;

	public CqnValidatorImpl(CdsModel model, CdsDataStoreConnector.Capabilities capabilities) {
		this.model = model;
		this.capabilities = capabilities;
	}

	@Override
	public void validate(CqnSelect select, CdsEntity entity) {
		// The abstract check runs first, so a locked select on an abstract entity reports the
		// abstract entity, not the lock.
		concrete(entity);
		if (select.getLock().isPresent() && !capabilities.supportsLock()) {
			throw new CqnValidationException("The database does not support locks");
		}
	}

	@Override
	public void validate(CqnInsert insert, CdsEntity entity) {
		concrete(entity);
	}

	@Override
	public void validate(CqnUpdate update, CdsEntity entity) {
		concrete(entity);
	}

	@Override
	public void validate(CqnUpsert upsert, CdsEntity entity) {
		concrete(entity);
	}

	@Override
	public void validate(CqnDelete delete, CdsEntity entity) {
		concrete(entity);
	}

	private void concrete(CdsEntity entity) {
		// A null entity passes, so a statement whose target was not resolved to an entity is not
		// rejected here.
		if (entity != null && entity.isAbstract()) {
			throw new CqnValidationException("The entity " + entity.getQualifiedName() + " is abstract and has no data");
		}
	}

}
