package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public interface CqnUpdate extends CqnFilterableStatement {

	Optional<CqnPredicate> where();

	Map<String, Object> data();

	List<Map<String, Object>> entries();

	Stream<String> elements();

}
