/*
 * An event definition with elements; find returns an Optional, while getElement returns the
 * element directly.
 */
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsEvent extends CdsDefinition {

	Stream<CdsElement> elements();

	Optional<CdsElement> findElement(String name);

	CdsElement getElement(String name);

}
