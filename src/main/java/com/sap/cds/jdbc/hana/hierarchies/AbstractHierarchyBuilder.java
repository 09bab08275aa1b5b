/*
 * Serves as the base for hierarchy function sources that wrap another query source. The wrapped
 * source is both the source it reports and the provider of its row type, and visiting it does
 * nothing.
 */
package com.sap.cds.jdbc.hana.hierarchies;

import com.sap.cds.ql.Source;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnVisitor;

abstract class AbstractHierarchyBuilder implements Source<StructuredType<?>> {

	protected final Source<?> source;

	protected AbstractHierarchyBuilder(Source<?> source) {
		this.source = source;
	}

	public CqnSource source() {
		return source;
	}

	public StructuredType<?> getType() {
		return source.getType();
	}

	public void accept(CqnVisitor visitor) {
		// not implemented
	}
}
