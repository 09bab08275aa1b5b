/*
 * Builds a row limit with an optional offset: rows is fixed when the builder is created, the
 * offset can be set afterwards, and build() returns a view that reads the builder's fields.
 */
package com.sap.cds.impl.parser.builder;

import com.sap.cds.impl.parser.token.AbstractJSONizable;
import com.sap.cds.impl.parser.token.CqnNumLiteral;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.Optional;

public class LimitBuilder {
	private final CqnValue rows;
	private Optional<CqnValue> offset = Optional.empty();

	private LimitBuilder(CqnValue row) {
		this.rows = row;
	}

	public static LimitBuilder rows(long rows) {
		return rows(new CqnNumLiteral(rows));
	}

	public static LimitBuilder rows(CqnValue rows) {
		return new LimitBuilder(rows);
	}

	public LimitBuilder offset(long offset) {
		return offset(new CqnNumLiteral(offset));
	}

	public LimitBuilder offset(CqnValue offset) {
		// Passing null resets the offset to empty instead of storing null.
		this.offset = Optional.ofNullable(offset);
		return this;
	}

	public CqnLimit build() {
		return new CqnLimitImpl();
	}

	/**
	 * A non-static inner class that reads the builder's fields on each call, so an offset set on
	 * the builder after build() also shows in limits already built.
	 */
	class CqnLimitImpl extends AbstractJSONizable implements CqnLimit {

		@Override
		public CqnValue rows() {
			return rows;
		}

		@Override
		public Optional<CqnValue> offset() {
			return offset;
		}

		@Override
		public String toJson() {
			final Jsonizer json = Jsonizer.object("rows", rows);
			// The offset key is written only when present; rows(10) alone serializes with just the
			// rows key.
			offset.ifPresent(o -> json.put("offset", o));
			return json.toJson();
		}
	}
}
