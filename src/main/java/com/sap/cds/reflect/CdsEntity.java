/*
 * An entity in the model: a structured type that may be abstract, a view or a projection, with an
 * optional defining query and with parameters. Its actions and functions can each be fetched with
 * get, or looked up with find, which returns an Optional.
 */
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

import com.sap.cds.ql.cqn.CqnSelect;

public interface CdsEntity extends CdsStructuredType {

	boolean isAbstract();

	boolean isView();

	boolean isProjection();

	Optional<CqnSelect> query();

	Stream<CdsParameter> params();

	Stream<CdsAction> actions();

	CdsAction getAction(String name);

	Optional<CdsAction> findAction(String name);

	Stream<CdsFunction> functions();

	CdsFunction getFunction(String name);

	Optional<CdsFunction> findFunction(String name);

}
