/*
 * An action definition with its parameters and a return type that may be absent.
 */
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsAction extends CdsDefinition {

	Stream<CdsParameter> parameters();

	Optional<CdsType> returnType();

}
