/*
 * A value carried as plain text; accept visits only itself.
 */
package com.sap.cds.ql.cqn;

public interface CqnPlain extends CqnValue {

	String plain();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

}
