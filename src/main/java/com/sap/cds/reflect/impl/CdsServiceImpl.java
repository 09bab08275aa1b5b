/*
 * Represents a service as a view over the whole model: it stores just its qualified name and the
 * model. Each listing method filters the model's matching stream with CdsDefinition.byNamespace
 * for that name, so nothing is cached and results follow the model's current content.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsService;

import java.util.stream.Stream;

public class CdsServiceImpl extends CdsAnnotatableImpl implements CdsService {

	private final String qualifiedName;
	private final CdsModel model;

	private CdsServiceImpl(String qualifiedName, CdsModel model) {
		this.qualifiedName = qualifiedName;
		this.model = model;
	}

	public static CdsServiceImpl create(String qualifiedName, CdsModel model) {
		return new CdsServiceImpl(qualifiedName, model);
	}

	@Override
	public boolean isAbstract() {
		// Not supported here; any caller gets an UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public Stream<CdsEvent> events() {
		// Builds a new filtered stream on every call, so a caller consumes it once and calls again
		// for a fresh one.
		return model.events()
				.filter(CdsDefinition.byNamespace(qualifiedName));
	}

	@Override
	public Stream<CdsEntity> entities() {
		return model.entities()
				.filter(CdsDefinition.byNamespace(qualifiedName));
	}

	@Override
	public Stream<CdsFunction> functions() {
		return model.functions()
				.filter(CdsDefinition.byNamespace(qualifiedName));
	}

	@Override
	public Stream<CdsAction> actions() {
		return model.actions()
				.filter(CdsDefinition.byNamespace(qualifiedName));
	}

}
