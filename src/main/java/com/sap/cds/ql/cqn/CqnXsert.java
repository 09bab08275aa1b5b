package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface CqnXsert extends CqnStatement {

	List<Map<String, Object>> entries();

	Stream<String> elements();

	enum Kind {
		INSERT, UPSERT
	}

}
