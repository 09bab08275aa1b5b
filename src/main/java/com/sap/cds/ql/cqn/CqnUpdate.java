package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.sap.cds.reflect.CdsStructuredType;

public interface CqnUpdate extends CqnFilterableStatement {

	Optional<CqnPredicate> where();

	Map<String, Object> data();

	List<Map<String, Object>> entries();

	Stream<String> elements();

	/**
	 * @return the names of the elements of the data that are no associations of the entity
	 */
	default Stream<String> elements(CdsStructuredType entity) {
		// Names the entity does not know are kept; only names of known association elements are
		// dropped.
		return elements().filter(e -> entity.findElement(e).map(el -> !el.getType().isAssociation()).orElse(true));
	}

	/**
	 * @return the elements that are set to the value of an expression, such as stock = stock - 1
	 */
	default Map<String, CqnValue> setters() {
		// Empty by default: no element is set by an expression.
		return Map.of();
	}

}
