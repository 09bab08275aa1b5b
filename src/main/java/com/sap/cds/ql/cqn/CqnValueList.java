/*
 * A list value; it only redeclares values() and keeps the accept of CqnListValue.
 */
package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

public interface CqnValueList extends CqnListValue {

	Stream<CqnValue> values();

}
