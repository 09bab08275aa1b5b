/*
 * A function definition whose return type is given directly rather than as an Optional, unlike
 * CdsAction.
 */
package com.sap.cds.reflect;

import java.util.stream.Stream;

public interface CdsFunction extends CdsDefinition {

	Stream<CdsParameter> parameters();

	CdsType getReturnType();

}
