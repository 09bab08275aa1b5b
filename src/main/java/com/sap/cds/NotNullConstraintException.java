package com.sap.cds;

import java.util.List;
import java.util.stream.Collectors;

import com.sap.cds.reflect.CdsElement;

/**
 * A value of an element that must not be null is missing.
 */
public class NotNullConstraintException extends CdsDataStoreException {

	private static final long serialVersionUID = 1L;

	public NotNullConstraintException(List<CdsElement> elements, Throwable cause) {
		// An empty list gives only the first part; otherwise names are joined, as in ": value
		// required for title, stock".
		super("Not null constraint violated" + (elements.isEmpty() ? ""
				: ": value required for " + elements.stream().map(CdsElement::getName).collect(Collectors.joining(", "))),
				cause);
	}

}
