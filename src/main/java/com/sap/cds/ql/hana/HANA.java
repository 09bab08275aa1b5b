/*
 * A static entry point to HANA's hierarchy functions. Each public method calls support(), which
 * asks Cds4jServiceLoader for a HanaSupport. It then hands the source, and the measures where
 * there are any, to that object. So the builders that callers get come from whichever
 * implementation the loader finds.
 */
package com.sap.cds.ql.hana;

import java.util.List;

import com.sap.cds.Cds4jServiceLoader;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.cqn.CqnSelectListValue;

/**
 * HANA's hierarchy functions, as sources of queries.
 */
public final class HANA {

	/**
	 * The constructor is private because the class holds only static methods.
	 */
	private HANA() {
	}

	private static HanaSupport support() {
		return Cds4jServiceLoader.load(HanaSupport.class);
	}

	public static Hierarchy hierarchy(Source<?> source) {
		return support().hierarchy(source);
	}

	public static HierarchySubset ancestors(Source<?> source) {
		return support().ancestors(source);
	}

	public static HierarchySubset descendants(Source<?> source) {
		return support().descendants(source);
	}

	public static HierarchyDescendantsAggregate descendantsAggregate(Source<?> source,
			List<CqnSelectListValue> measures) {
		return support().descendantsAggregate(source, measures);
	}

}
