/*
 * The base of CQN parts: by default a token is its only token and accepts no visit.
 */
package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

import com.sap.cds.JSONizable;

public interface CqnToken extends JSONizable {

	default Stream<CqnToken> tokens() {
		return Stream.of(this);
	}

	default void accept(CqnVisitor visitor) {
	}

}
