package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.sap.cds.reflect.CdsStructuredType;

public interface CqnXsert extends CqnStatement {

	List<Map<String, Object>> entries();

	Stream<String> elements();

	/**
	 * @return the names of the elements of the entries that are no associations of the entity
	 */
	default Stream<String> elements(CdsStructuredType entity) {
		// Names the entity does not know are kept. With elements author and title, where author is
		// an association, only title is left.
		return elements().filter(e -> entity.findElement(e).map(el -> !el.getType().isAssociation()).orElse(true));
	}

	enum Kind {
		INSERT, UPSERT
	}

}
