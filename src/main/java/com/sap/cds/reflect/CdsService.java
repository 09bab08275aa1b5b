/*
 * A service definition that groups its events, entities, functions and actions, and that may be
 * abstract.
 */
package com.sap.cds.reflect;

import java.util.stream.Stream;

public interface CdsService extends CdsDefinition {

	boolean isAbstract();

	Stream<CdsEvent> events();

	Stream<CdsEntity> entities();

	Stream<CdsFunction> functions();

	Stream<CdsAction> actions();

}
